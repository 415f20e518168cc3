package fm.icelink;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

// FINGERPRINT (RFC 5389 section 15.5): the value is computed when the message is serialized.
class STUNFingerprintAttribute extends STUNAttribute
{
	public STUNFingerprintAttribute()
	{
		super(Fingerprint, new byte[4]);
	}

	// CRC-32 of the message before the attribute, its length field counting the attribute, XOR 0x5354554E.
	static byte[] compute(byte[] message)
	{
		CRC32 crc = new CRC32();
		crc.update(STUNMessage.withLength(message, 8));
		return ByteBuffer.allocate(4).putInt((int)crc.getValue() ^ 0x5354554E).array();
	}
}
