/*
 * A Binding request that gets a new random 12-byte transaction id.
 */
package fm.icelink;

class STUNBindingRequest extends STUNMessage
{
	public STUNBindingRequest()
	{
		super(Binding, STUNMessageType.Request, null);
	}
}
