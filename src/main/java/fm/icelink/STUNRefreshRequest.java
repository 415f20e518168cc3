/*
 * A Refresh request (RFC 5766) with a new random transaction id.
 */
package fm.icelink;

class STUNRefreshRequest extends STUNMessage
{
	public STUNRefreshRequest()
	{
		super(Refresh, STUNMessageType.Request, null);
	}
}
