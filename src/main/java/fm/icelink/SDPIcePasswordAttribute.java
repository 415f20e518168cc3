package fm.icelink;

class SDPIcePasswordAttribute extends SDPAttribute
{
	public SDPIcePasswordAttribute(String password)
	{
		super("ice-pwd", password);
	}

	public String getPassword()
	{
		return getValue();
	}

	/// 24 ice-chars: 144 random bits (RFC 8445 asks at least 128). The password owes nothing to the ufrag.
	public static String generatePassword(String ufrag)
	{
		return SDPIceUfragAttribute.randomIceChars(24);
	}
}
