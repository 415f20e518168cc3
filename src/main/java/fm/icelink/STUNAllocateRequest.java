/*
 * An Allocate-method STUN request built with null as its third constructor argument.
 */
package fm.icelink;

class STUNAllocateRequest extends STUNMessage
{
	public STUNAllocateRequest()
	{
		super(Allocate, STUNMessageType.Request, null);
	}
}
