/*
 * Returns the three role strings as constants for building or comparing a=setup values.
 */
package fm.icelink;

/// Roles of a=setup (RFC 4145).
class SDPSetup
{
	public static String getActive()
	{
		return "active";
	}

	public static String getPassive()
	{
		return "passive";
	}

	public static String getActPass()
	{
		return "actpass";
	}
}
