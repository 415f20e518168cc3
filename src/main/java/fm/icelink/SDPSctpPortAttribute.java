/*
 * Stores the port as decimal text in the value; SDPAttribute.parse reads it from the first token.
 */
package fm.icelink;

class SDPSctpPortAttribute extends SDPAttribute
{
	public SDPSctpPortAttribute(int port)
	{
		super("sctp-port", String.valueOf(port));
	}
}
