/*
 * The 442 error, which Server raises for anything other than TCP relaying over TCP.
 */
package fm.icelink;

class STUNUnsupportedTransportProtocolException extends STUNException
{
	public STUNUnsupportedTransportProtocolException()
	{
		super("Unsupported Transport Protocol", 442);
	}
}
