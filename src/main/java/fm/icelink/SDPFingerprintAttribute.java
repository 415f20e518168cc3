/*
 * Holds the hash function name and the fingerprint text exactly as given. getValue rejoins them
 * with a single space, and SDPAttribute.parse drops any tokens after the second.
 */
package fm.icelink;

/// a=fingerprint (RFC 8122): hash function and upper-case hex pairs.
class SDPFingerprintAttribute extends SDPAttribute
{
	private String _hashFunction;
	private String _fingerprint;

	public SDPFingerprintAttribute(String hashFunction, String fingerprint)
	{
		super("fingerprint", null);
		_hashFunction = hashFunction;
		_fingerprint = fingerprint;
	}

	@Override
	String getValue()
	{
		return _hashFunction + " " + _fingerprint;
	}

	public String getHashFunction()
	{
		return _hashFunction;
	}

	public String getFingerprint()
	{
		return _fingerprint;
	}
}
