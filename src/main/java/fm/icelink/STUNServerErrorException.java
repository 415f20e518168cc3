/*
 * The 500 error, which Server also uses for any exception that is not a STUN one.
 */
package fm.icelink;

class STUNServerErrorException extends STUNException
{
	public STUNServerErrorException()
	{
		super("Server Error", 500);
	}
}
