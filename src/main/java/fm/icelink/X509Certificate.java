package fm.icelink;

import java.security.MessageDigest;

// The DER encoding of a certificate and its fingerprints as SDP writes them (RFC 4572).
class X509Certificate
{
	private byte[] _der;

	public X509Certificate(byte[] der)
	{
		_der = der;
	}

	byte[] getDer()
	{
		return _der;
	}

	public String getSha256FingerprintString() throws Exception
	{
		return getFingerprintString("sha-256");
	}

	// Upper-case hex bytes of the hash joined by ':', for a hash function named as in SDP ("sha-256").
	public String getFingerprintString(String hashFunction) throws Exception
	{
		byte[] hash = MessageDigest.getInstance(hashFunction.toUpperCase()).digest(_der);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hash.length; i++)
		{
			if (i > 0)
			{
				sb.append(':');
			}
			sb.append(String.format("%02X", hash[i] & 0xFF));
		}
		return sb.toString();
	}
}
