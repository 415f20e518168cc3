/*
 * The 447 error of RFC 6062, with its fixed reason phrase.
 */
package fm.icelink;

class STUNConnectionTimeoutOrFailureException extends STUNException
{
	public STUNConnectionTimeoutOrFailureException()
	{
		super("Connection Timeout or Failure", 447);
	}
}
