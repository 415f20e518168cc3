/*
 * The 446 error of RFC 6062, with its fixed reason phrase.
 */
package fm.icelink;

class STUNConnectionAlreadyExistsException extends STUNException
{
	public STUNConnectionAlreadyExistsException()
	{
		super("Connection Already Exists", 446);
	}
}
