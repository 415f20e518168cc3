/*
 * USERNAME as UTF-8 text, read back through the inherited string getter.
 */
package fm.icelink;

class STUNUsernameAttribute extends STUNAttribute
{
	public STUNUsernameAttribute(String value)
	{
		super(Username, utf8(value));
	}

	public String getValue()
	{
		return getString();
	}
}
