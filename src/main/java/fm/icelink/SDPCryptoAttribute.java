/*
 * Stores the tag, suite name, key and salt of an SDES crypto line. parseValue splits the inline
 * key material into key and salt, and getValue joins them again with Base64.
 */
package fm.icelink;

import java.util.Base64;

/// a=crypto (RFC 4568 section 9.1): tag suite inline:base64(key||salt)[|lifetime][|MKI:length].
class SDPCryptoAttribute extends SDPAttribute
{
	/**
	 * The salt is the last 14 bytes of the decoded key material, and the key is whatever comes
	 * before it.
	 */
	private static final int SALT_LENGTH = 14;

	private int _tag;
	private String _cryptoSuite;
	private byte[] _key;
	private byte[] _salt;

	public SDPCryptoAttribute(int tag, String cryptoSuite)
	{
		super("crypto", null);
		_tag = tag;
		_cryptoSuite = cryptoSuite;
	}

	/// The first key's lifetime and MKI and any session parameters are dropped.
	static SDPCryptoAttribute parseValue(String value) throws Exception
	{
		String[] p = value.trim().split(" +");
		if (p.length < 3 || !p[2].startsWith("inline:"))
		{
			throw new Exception("Malformed SDP crypto '" + value + "'.");
		}
		// Removes the "inline:" prefix and cuts the text at the first '|' or ';'. Base64 text that
		// fails to decode throws IllegalArgumentException.
		byte[] keySalt = Base64.getDecoder().decode(p[2].substring(7).split("[|;]")[0]);
		// Needs at least one key byte. For example, 30 decoded bytes give a 16-byte key and a
		// 14-byte salt, while 14 or fewer bytes are refused.
		if (keySalt.length <= SALT_LENGTH)
		{
			throw new Exception("SDP crypto key is too short.");
		}
		byte[] key = new byte[keySalt.length - SALT_LENGTH];
		byte[] salt = new byte[SALT_LENGTH];
		System.arraycopy(keySalt, 0, key, 0, key.length);
		System.arraycopy(keySalt, key.length, salt, 0, SALT_LENGTH);
		// A tag that is not numeric throws NumberFormatException.
		return new SDPCryptoAttribute(Integer.parseInt(p[0]), p[1]).setKeySalt(key, salt);
	}

	@Override
	String getValue()
	{
		// setKeySalt must be called first, because _key and _salt start as null. The output
		// carries no lifetime or MKI.
		byte[] keySalt = new byte[_key.length + _salt.length];
		System.arraycopy(_key, 0, keySalt, 0, _key.length);
		System.arraycopy(_salt, 0, keySalt, _key.length, _salt.length);
		return _tag + " " + _cryptoSuite + " inline:" + Base64.getEncoder().encodeToString(keySalt);
	}

	/**
	 * Keeps the given arrays themselves and returns this, so it can be chained after the
	 * constructor.
	 */
	public SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt)
	{
		_key = key;
		_salt = salt;
		return this;
	}

	public byte[] getKey()
	{
		return _key;
	}

	public byte[] getSalt()
	{
		return _salt;
	}

	public int getTag()
	{
		return _tag;
	}

	public void setTag(int tag)
	{
		_tag = tag;
	}

	public String getCryptoSuite()
	{
		return _cryptoSuite;
	}
}
