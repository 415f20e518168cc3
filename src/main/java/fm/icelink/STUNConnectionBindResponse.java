/*
 * A ConnectionBind success or error response that keeps the given transaction id.
 */
package fm.icelink;

class STUNConnectionBindResponse extends STUNMessage
{
	public STUNConnectionBindResponse(byte[] transactionId, boolean success)
	{
		super(ConnectionBind, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
