/*
 * The 441 error, which Server raises when an allocation belongs to another username.
 */
package fm.icelink;

class STUNWrongCredentialsException extends STUNException
{
	public STUNWrongCredentialsException()
	{
		super("Wrong Credentials", 441);
	}
}
