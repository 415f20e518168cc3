/*
 * A Connect success or error response that reuses the given transaction id.
 */
package fm.icelink;

class STUNConnectResponse extends STUNMessage
{
	public STUNConnectResponse(byte[] transactionId, boolean success)
	{
		super(Connect, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
