/*
 * A failure of the client's own response check, with code 0 and only a message.
 */
package fm.icelink;

class STUNInvalidErrorCodeException extends STUNException
{
	public STUNInvalidErrorCodeException(String message)
	{
		super(message, 0);
	}
}
