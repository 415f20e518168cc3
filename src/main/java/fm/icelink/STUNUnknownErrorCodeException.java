/*
 * Keeps any given code and message, for codes that have no class of their own.
 */
package fm.icelink;

class STUNUnknownErrorCodeException extends STUNException
{
	public STUNUnknownErrorCodeException(String message, int code)
	{
		super(message, code);
	}
}
