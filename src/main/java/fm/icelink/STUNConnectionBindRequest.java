/*
 * A ConnectionBind request (RFC 6062) with a new random transaction id.
 */
package fm.icelink;

class STUNConnectionBindRequest extends STUNMessage
{
	public STUNConnectionBindRequest()
	{
		super(ConnectionBind, STUNMessageType.Request, null);
	}
}
