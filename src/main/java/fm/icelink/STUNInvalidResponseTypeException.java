/*
 * A response whose type fails the client's check, raised with code 0.
 */
package fm.icelink;

class STUNInvalidResponseTypeException extends STUNException
{
	public STUNInvalidResponseTypeException(String message)
	{
		super(message, 0);
	}
}
