package fm.icelink;

/// SDES crypto suite names (RFC 4568) and the EncryptionMode of each.
class SDPCryptoSuite
{
	public static String getAESCM128HMACSHA180()
	{
		return "AES_CM_128_HMAC_SHA1_80";
	}

	public static String getAESCM128HMACSHA132()
	{
		return "AES_CM_128_HMAC_SHA1_32";
	}

	public static String getNULLHMACSHA180()
	{
		return "NULL_HMAC_SHA1_80";
	}

	public static String getNULLHMACSHA132()
	{
		return "NULL_HMAC_SHA1_32";
	}

	/// Null for EncryptionMode.Null, which has no suite.
	public static String getCryptoSuite(EncryptionMode encryptionMode)
	{
		switch (encryptionMode)
		{
			case Default: return getAESCM128HMACSHA180();
			case Aes128Weak: return getAESCM128HMACSHA132();
			case NullStrong: return getNULLHMACSHA180();
			case NullWeak: return getNULLHMACSHA132();
			default: return null;
		}
	}

	/// Null for a suite not named here.
	public static EncryptionMode getEncryptionMode(String cryptoSuite)
	{
		for (EncryptionMode mode : EncryptionMode.values())
		{
			String suite = getCryptoSuite(mode);
			if (suite != null && suite.equals(cryptoSuite))
			{
				return mode;
			}
		}
		return null;
	}
}
