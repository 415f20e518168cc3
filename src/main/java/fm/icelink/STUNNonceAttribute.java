/*
 * NONCE as UTF-8 text, read back through the inherited string getter.
 */
package fm.icelink;

class STUNNonceAttribute extends STUNAttribute
{
	public STUNNonceAttribute(String value)
	{
		super(Nonce, utf8(value));
	}

	public String getValue()
	{
		return getString();
	}
}
