/*
 * encryptRTP and encryptRTCP serialise packets and protect the bytes with the local Context;
 * decryptRTP and decryptRTCP unprotect with the remote Context and then parse. Each Context
 * derives six session keys from its master key and salt when built, and keeps per-SSRC IndexState
 * for rollover counting and replay checks. Every method that touches a context is synchronized.
 * After clear, protecting or unprotecting throws.
 */
package fm.icelink;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP and SRTCP (RFC 3711) with AES-128 counter mode or the NULL cipher and HMAC-SHA1
 * authentication. The local master key and salt protect what is sent, the remote ones
 * unprotect what is received. EncryptionMode.Null only serialises and parses.
 */
class Encryptor
{
	/**
	 * SRTCP always uses a 10-byte tag, whatever the mode's RTP tag length.
	 */
	private static final int SRTCP_TAG_LENGTH = 10;

	private EncryptionMode _encryptionMode;
	private Context _local;
	private Context _remote;

	public Encryptor(StreamProtocol protocol, EncryptionMode encryptionMode, byte[] localKey, byte[] localSalt, byte[] remoteKey, byte[] remoteSalt) throws Exception
	{
		_encryptionMode = encryptionMode;
		if (encryptionMode != EncryptionMode.Null)
		{
			// Default encrypts with a 10-byte RTP tag and Aes128Weak with a 4-byte one; NullStrong
			// only authenticates, with 10 bytes, and NullWeak with 4.
			boolean encrypt = encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak;
			int tagLength = (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong) ? 10 : 4;
			_local = new Context(localKey, localSalt, encrypt, tagLength);
			_remote = new Context(remoteKey, remoteSalt, encrypt, tagLength);
		}
	}

	public EncryptionMode getEncryptionMode()
	{
		return _encryptionMode;
	}

	/**
	 * Zeroes both contexts' keys and salts and drops them; later protect or unprotect calls throw
	 * through getContext.
	 */
	public synchronized void clear()
	{
		if (_local != null)
		{
			_local.clear();
			_remote.clear();
		}
		_local = null;
		_remote = null;
	}

	public synchronized byte[] encryptRTP(RTPPacket packet) throws Exception
	{
		byte[] data = packet.getBytes();
		return _encryptionMode == EncryptionMode.Null ? data : getContext(_local).protectRtp(data);
	}

	public synchronized byte[] encryptRTCP(RTCPPacket[] packets) throws Exception
	{
		byte[] data = RTCPPacket.getBytes(packets);
		return _encryptionMode == EncryptionMode.Null ? data : getContext(_local).protectRtcp(data);
	}

	// Null for an RTCP datagram (second byte 192 to 223, RFC 5761 section 4), so that the
	// caller tries decryptRTCP; throws when authentication fails or the packet is replayed.
	public synchronized RTPPacket decryptRTP(byte[] data) throws Exception
	{
		// Example: a second byte of 200 falls in the RTCP range and returns null, as does a buffer
		// shorter than 2 bytes.
		if (data.length < 2 || ((data[1] & 0xFF) >= 192 && (data[1] & 0xFF) <= 223))
		{
			return null;
		}
		if (_encryptionMode != EncryptionMode.Null)
		{
			data = getContext(_remote).unprotectRtp(data);
		}
		return RTPPacket.parseBytes(data, data.length);
	}

	// Null when authentication fails or the packet is replayed.
	public synchronized RTCPPacket[] decryptRTCP(byte[] data) throws Exception
	{
		if (_encryptionMode != EncryptionMode.Null)
		{
			data = getContext(_remote).unprotectRtcp(data);
			if (data == null)
			{
				return null;
			}
		}
		return RTCPPacket.parseBytes(data);
	}

	private static Context getContext(Context context) throws Exception
	{
		if (context == null)
		{
			throw new Exception("The encryptor has been cleared.");
		}
		return context;
	}

	static Cipher createCipher() throws Exception
	{
		return Cipher.getInstance("AES/CTR/NoPadding");
	}

	// AES in counter mode (RFC 3711 section 4.1.1) over data[offset, offset + length), in place,
	// with a cipher from createCipher that the caller keeps, since getting one per packet is costly.
	static void transform(Cipher cipher, byte[] key, byte[] iv, byte[] data, int offset, int length) throws Exception
	{
		// Counter mode is its own inverse, so ENCRYPT_MODE both encrypts and decrypts;
		// re-initialising restarts the keystream at this IV.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		cipher.doFinal(data, offset, length, data, offset);
	}

	// IV = (salt * 2^16) XOR (SSRC * 2^64) XOR (index * 2^16)
	static byte[] getIV(byte[] salt, long ssrc, long index)
	{
		// The 14-byte salt is padded with two zero counter bytes; the SSRC goes into bytes 4 to 7
		// and the 48-bit index into bytes 8 to 13.
		byte[] iv = Arrays.copyOf(salt, 16);
		for (int i = 0; i < 4; i++)
		{
			iv[4 + i] ^= (byte)(ssrc >> (24 - 8 * i));
		}
		for (int i = 0; i < 6; i++)
		{
			iv[8 + i] ^= (byte)(index >> (40 - 8 * i));
		}
		return iv;
	}

	// AES-CM key derivation (RFC 3711 section 4.3) with a key derivation rate of 0.
	static byte[] deriveKey(Cipher cipher, byte[] masterKey, byte[] masterSalt, int label, int length) throws Exception
	{
		byte[] iv = Arrays.copyOf(masterSalt, 16);
		// The label goes into byte 7 of the salt; encrypting a zero buffer yields the keystream
		// itself, so label 0 with 16 bytes gives the RTP cipher key.
		iv[7] ^= (byte)label;
		byte[] key = new byte[length];
		transform(cipher, masterKey, iv, key, 0, length);
		return key;
	}

	private static long readUInt(byte[] data, int offset, int length)
	{
		long value = 0;
		for (int i = 0; i < length; i++)
		{
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	// Highest index seen and a 64-packet replay window behind it, per SSRC.
	private static class IndexState
	{
		long highest = -1;
		/**
		 * Bit n set means index highest - n was accepted; bit 0 is highest itself.
		 */
		long window;

		// RFC 3711 appendix A: the ROC guess that puts seq closest to the highest index.
		long estimate(int seq)
		{
			if (highest < 0)
			{
				return seq;
			}
			long roc = highest >>> 16;
			long last = highest & 0xFFFF;
			// Example: highest 0x1FFF0 (ROC 1, last 65520) with seq 5 gives ROC 2 and index
			// 0x20005; highest 0x20005 with seq 65530 gives ROC 1 and index 0x1FFFA.
			if (last < 32768 && seq - last > 32768)
			{
				roc--;
			}
			else if (last >= 32768 && last - 32768 > seq)
			{
				roc++;
			}
			return (roc << 16) | seq;
		}

		boolean isReplay(long index)
		{
			long delta = highest - index;
			// An index newer than highest is never a replay, and one 64 or more behind always is;
			// with highest 100 and bit 3 set, index 97 is a replay.
			return highest >= 0 && delta >= 0 && (delta >= 64 || ((window >>> delta) & 1) == 1);
		}

		void accept(long index)
		{
			if (index > highest)
			{
				// Example: highest 100 and index 103 shift the window 3 places and set bit 0; a
				// jump of 64 or more starts a fresh window.
				window = (index - highest >= 64) ? 1 : (window << (index - highest)) | 1;
				highest = index;
			}
			else
			{
				window |= 1L << (highest - index);
			}
		}
	}

	private static class Context
	{
		private byte[] _rtpKey;
		private byte[] _rtpSalt;
		private Mac _rtpAuth;
		private byte[] _rtcpKey;
		private byte[] _rtcpSalt;
		private Mac _rtcpAuth;
		// one for both keys, since the encryptor's methods are synchronized
		private Cipher _cipher = createCipher();
		private boolean _encrypt;
		private int _tagLength;
		private HashMap<Long, IndexState> _rtpStates = new HashMap<Long, IndexState>();
		private HashMap<Long, IndexState> _rtcpStates = new HashMap<Long, IndexState>();

		Context(byte[] masterKey, byte[] masterSalt, boolean encrypt, int tagLength) throws Exception
		{
			_encrypt = encrypt;
			_tagLength = tagLength;
			// Labels 0 to 5 of RFC 3711 section 4.3: cipher key, authentication key and salt for
			// SRTP, then the same three for SRTCP.
			_rtpKey = deriveKey(_cipher, masterKey, masterSalt, 0, 16);
			_rtpAuth = createMac(deriveKey(_cipher, masterKey, masterSalt, 1, 20));
			_rtpSalt = deriveKey(_cipher, masterKey, masterSalt, 2, 14);
			_rtcpKey = deriveKey(_cipher, masterKey, masterSalt, 3, 16);
			_rtcpAuth = createMac(deriveKey(_cipher, masterKey, masterSalt, 4, 20));
			_rtcpSalt = deriveKey(_cipher, masterKey, masterSalt, 5, 14);
		}

		private static Mac createMac(byte[] key) throws Exception
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			// Once the Mac is initialised, the raw authentication key is zeroed.
			Arrays.fill(key, (byte)0);
			return mac;
		}

		void clear()
		{
			Arrays.fill(_rtpKey, (byte)0);
			Arrays.fill(_rtpSalt, (byte)0);
			Arrays.fill(_rtcpKey, (byte)0);
			Arrays.fill(_rtcpSalt, (byte)0);
			_rtpAuth = null;
			_rtcpAuth = null;
			_cipher = null;
		}

		private static IndexState getState(HashMap<Long, IndexState> states, long ssrc)
		{
			IndexState state = states.get(ssrc);
			if (state == null)
			{
				state = new IndexState();
				states.put(ssrc, state);
			}
			return state;
		}

		// HMAC-SHA1 over data[0, length), followed by the ROC for SRTP (roc >= 0).
		private static byte[] sign(Mac mac, byte[] data, int length, long roc)
		{
			mac.update(data, 0, length);
			if (roc >= 0)
			{
				// The ROC goes in as 4 big-endian bytes; SRTCP passes -1 because its index already
				// lies inside the signed bytes.
				mac.update(new byte[] { (byte)(roc >> 24), (byte)(roc >> 16), (byte)(roc >> 8), (byte)roc });
			}
			return mac.doFinal();
		}

		private static boolean verify(byte[] tag, byte[] data, int offset, int length)
		{
			// Compares the first length bytes of the 20-byte HMAC with the tag in data, in
			// constant time.
			return MessageDigest.isEqual(Arrays.copyOf(tag, length), Arrays.copyOfRange(data, offset, offset + length));
		}

		private static int getHeaderLength(byte[] data)
		{
			// Example: first byte 0x92 has CSRC count 2, giving 20 bytes, and its extension bit
			// adds 4 plus 4 per length word, so a length of 3 gives 36.
			int length = 12 + 4 * (data[0] & 0x0F);
			if ((data[0] & 0x10) != 0)
			{
				length += 4 + 4 * (int)readUInt(data, length + 2, 2);
			}
			return length;
		}

		byte[] protectRtp(byte[] data) throws Exception
		{
			long ssrc = readUInt(data, 8, 4);
			IndexState state = getState(_rtpStates, ssrc);
			long index = state.estimate((int)readUInt(data, 2, 2));
			// The sender accepts its own index without a replay check, so the ROC advances when
			// the sequence number wraps.
			state.accept(index);
			byte[] output = Arrays.copyOf(data, data.length + _tagLength);
			if (_encrypt)
			{
				int headerLength = getHeaderLength(data);
				// Only the payload after the header is encrypted; header fields stay in the clear.
				transform(_cipher, _rtpKey, getIV(_rtpSalt, ssrc, index), output, headerLength, data.length - headerLength);
			}
			// The tag covers the header, the encrypted payload and the ROC (index >>> 16), cut to
			// _tagLength.
			System.arraycopy(sign(_rtpAuth, output, data.length, index >>> 16), 0, output, data.length, _tagLength);
			return output;
		}

		byte[] unprotectRtp(byte[] data) throws Exception
		{
			// Example: a 172-byte packet in Default mode has 162 bytes before its 10-byte tag.
			int length = data.length - _tagLength;
			if (length < 12)
			{
				throw new Exception("SRTP packet is too short.");
			}
			long ssrc = readUInt(data, 8, 4);
			IndexState state = getState(_rtpStates, ssrc);
			long index = state.estimate((int)readUInt(data, 2, 2));
			// The tag is checked before the replay test and before accept, so a forged packet
			// never moves the window.
			if (!verify(sign(_rtpAuth, data, length, index >>> 16), data, length, _tagLength))
			{
				throw new Exception("SRTP authentication failed.");
			}
			if (state.isReplay(index))
			{
				throw new Exception("SRTP packet is a replay.");
			}
			state.accept(index);
			byte[] output = Arrays.copyOf(data, length);
			if (_encrypt)
			{
				int headerLength = getHeaderLength(output);
				transform(_cipher, _rtpKey, getIV(_rtpSalt, ssrc, index), output, headerLength, length - headerLength);
			}
			return output;
		}

		// SRTCP: encrypted from octet 8, then E flag and 31-bit index, then an 80-bit tag.
		byte[] protectRtcp(byte[] data) throws Exception
		{
			long ssrc = readUInt(data, 4, 4);
			IndexState state = getState(_rtcpStates, ssrc);
			// The sender's SRTCP index starts at 0 and wraps from 2^31 - 1 back to 0.
			long index = (state.highest + 1) & 0x7FFFFFFFL;
			state.highest = index;
			byte[] output = Arrays.copyOf(data, data.length + 4 + SRTCP_TAG_LENGTH);
			if (_encrypt)
			{
				// Encryption starts at octet 8, after the first header word and the SSRC.
				transform(_cipher, _rtcpKey, getIV(_rtcpSalt, ssrc, index), output, 8, data.length - 8);
			}
			long flagAndIndex = (_encrypt ? 0x80000000L : 0) | index;
			for (int i = 0; i < 4; i++)
			{
				output[data.length + i] = (byte)(flagAndIndex >> (24 - 8 * i));
			}
			System.arraycopy(sign(_rtcpAuth, output, data.length + 4, -1), 0, output, data.length + 4, SRTCP_TAG_LENGTH);
			return output;
		}

		byte[] unprotectRtcp(byte[] data) throws Exception
		{
			int length = data.length - SRTCP_TAG_LENGTH;
			// Short or unauthenticated packets yield null, which decryptRTCP passes on; 12 covers
			// the 8 clear octets and the index word.
			if (length < 12 || !verify(sign(_rtcpAuth, data, length, -1), data, length, SRTCP_TAG_LENGTH))
			{
				return null;
			}
			long flagAndIndex = readUInt(data, length - 4, 4);
			long index = flagAndIndex & 0x7FFFFFFFL;
			long ssrc = readUInt(data, 4, 4);
			IndexState state = getState(_rtcpStates, ssrc);
			if (state.isReplay(index))
			{
				return null;
			}
			state.accept(index);
			byte[] output = Arrays.copyOf(data, length - 4);
			// Decrypts only when this context encrypts and the packet's E flag is set; otherwise
			// the payload is taken as it is.
			if (_encrypt && (flagAndIndex & 0x80000000L) != 0)
			{
				transform(_cipher, _rtcpKey, getIV(_rtcpSalt, ssrc, index), output, 8, output.length - 8);
			}
			return output;
		}
	}
}
