/*
 * A Binding success or error response that keeps the given transaction id.
 */
package fm.icelink;

class STUNBindingResponse extends STUNMessage
{
	public STUNBindingResponse(byte[] transactionId, boolean success)
	{
		super(Binding, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
