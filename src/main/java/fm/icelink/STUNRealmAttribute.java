/*
 * REALM as UTF-8 text, read back through the inherited string getter.
 */
package fm.icelink;

class STUNRealmAttribute extends STUNAttribute
{
	public STUNRealmAttribute(String value)
	{
		super(Realm, utf8(value));
	}

	public String getValue()
	{
		return getString();
	}
}
