/*
 * A response whose transaction id fails the client's check, raised with code 0.
 */
package fm.icelink;

class STUNInvalidTransactionIdException extends STUNException
{
	public STUNInvalidTransactionIdException(String message)
	{
		super(message, 0);
	}
}
