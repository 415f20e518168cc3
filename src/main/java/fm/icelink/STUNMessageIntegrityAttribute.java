package fm.icelink;

import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// MESSAGE-INTEGRITY (RFC 5389 section 15.4): built with the key for sending, the HMAC is then
// computed when the message is serialized; a parsed one keeps the message bytes for isValid.
class STUNMessageIntegrityAttribute extends STUNAttribute
{
	private byte[] _key;
	private byte[] _message;

	public STUNMessageIntegrityAttribute(byte[] key)
	{
		super(MessageIntegrity, new byte[20]);
		_key = key;
	}

	// message: the received message up to this attribute
	STUNMessageIntegrityAttribute(byte[] message, byte[] value)
	{
		super(MessageIntegrity, value);
		_message = message;
	}

	public boolean isValid(byte[] key) throws Exception
	{
		return _message != null && MessageDigest.isEqual(getValueBytes(), compute(key, _message));
	}

	byte[] getKey()
	{
		return _key;
	}

	// HMAC-SHA1 of the message before the attribute, its length field counting the attribute.
	static byte[] compute(byte[] key, byte[] message) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(STUNMessage.withLength(message, 24));
	}
}
