/*
 * Holds an ICE ufrag as the attribute value and makes random strings from the 64 ice-chars.
 * SDPIcePasswordAttribute uses the same generator.
 */
package fm.icelink;

import java.security.SecureRandom;

class SDPIceUfragAttribute extends SDPAttribute
{
	/**
	 * 64 symbols, so each character carries 6 bits; 8 characters give 48 bits.
	 */
	private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final SecureRandom RANDOM = new SecureRandom();

	public SDPIceUfragAttribute(String ufrag)
	{
		super("ice-ufrag", ufrag);
	}

	public String getUfrag()
	{
		return getValue();
	}

	/// 8 ice-chars: 48 random bits (RFC 8445 asks at least 24).
	public static String generateUfrag()
	{
		return randomIceChars(8);
	}

	static String randomIceChars(int length)
	{
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
		{
			// nextInt(64) gives each symbol equal odds.
			chars[i] = ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length()));
		}
		return new String(chars);
	}
}
