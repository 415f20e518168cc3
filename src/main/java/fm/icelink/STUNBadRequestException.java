/*
 * The 400 error, raised when a request lacks a required attribute.
 */
package fm.icelink;

class STUNBadRequestException extends STUNException
{
	public STUNBadRequestException()
	{
		super("Bad Request", 400);
	}
}
