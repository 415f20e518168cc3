/*
 * Static helpers: the MD5 digest of a string's UTF-8 bytes, and a new array of the requested
 * length filled from one shared SecureRandom.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;
import java.security.*;

class Crypto
{
	private static SecureRandom _random = new SecureRandom();

	public static byte[] getMd5Hash(String value)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static byte[] secureRandom(int length)
	{
		byte[] bytes = new byte[length];
		_random.nextBytes(bytes);
		return bytes;
	}
}
