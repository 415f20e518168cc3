/*
 * Keeps the role text as the attribute value; getSetup returns it unchanged.
 */
package fm.icelink;

class SDPSetupAttribute extends SDPAttribute
{
	public SDPSetupAttribute(String setup)
	{
		super("setup", setup);
	}

	public String getSetup()
	{
		return getValue();
	}
}
