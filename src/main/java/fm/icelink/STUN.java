package fm.icelink;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

// STUN credentials (RFC 5389 section 15.4).
class STUN
{
	public static byte[] createShortTermKey(String password)
	{
		return saslPrep(password).getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] createLongTermKey(String username, String realm, String password)
	{
		return Crypto.getMd5Hash(username + ":" + realm + ":" + saslPrep(password));
	}

	// SASLprep (RFC 4013) mapping and normalization: non-ASCII spaces become spaces, the
	// characters "commonly mapped to nothing" (RFC 3454 table B.1) go, then NFKC.
	static String saslPrep(String value)
	{
		StringBuilder mapped = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (Character.isSpaceChar(c))
			{
				mapped.append(' ');
			}
			else if ("\u00AD\u034F\u1806\u180B\u180C\u180D\u200B\u200C\u200D\u2060\uFEFF".indexOf(c) < 0 && (c < '\uFE00' || c > '\uFE0F'))
			{
				mapped.append(c);
			}
		}
		return Normalizer.normalize(mapped, Normalizer.Form.NFKC);
	}
}
