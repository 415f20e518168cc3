/*
 * A Connect request (RFC 6062) with a new random transaction id.
 */
package fm.icelink;

class STUNConnectRequest extends STUNMessage
{
	public STUNConnectRequest()
	{
		super(Connect, STUNMessageType.Request, null);
	}
}
