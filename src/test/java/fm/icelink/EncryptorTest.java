/*
 * Checks the SRTP transforms against the RFC 3711 appendix B vectors for the AES counter-mode
 * keystream and key derivation. It then runs an Encryptor pair in four modes through a
 * sequence-number wrap, altered and replayed SRTP packets, and SRTCP protection with altered,
 * replayed and misdirected packets.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

public class EncryptorTest
{
	/**
	 * The 01 prefix keeps BigInteger from dropping leading zero bytes or adding a sign byte, and
	 * is cut off again: "00ff" parses as 0x0100ff, bytes {01, 00, ff}, returned as {00, ff}.
	 */
	private static byte[] hex(String value)
	{
		byte[] bytes = new BigInteger("01" + value, 16).toByteArray();
		return Arrays.copyOfRange(bytes, 1, bytes.length);
	}

	private static RTPPacket rtp(int sequenceNumber)
	{
		// A 12-byte RTP header (version 2, payload type 96, the given sequence number, timestamp
		// 0x1000, SSRC 0x12345678) followed by payload bytes 01 to 0a.
		byte[] data = hex("8060" + String.format("%04x", sequenceNumber) + "0000100012345678" + "0102030405060708090a");
		return RTPPacket.parseBytes(data, data.length);
	}

	@Test
	public void rfc3711AesCmKeystream() throws Exception
	{
		// appendix B.2: session key and salt, SSRC 0, index 0
		byte[] keystream = new byte[48];
		// Transforming a zeroed buffer XORs the keystream with zeros, so the buffer ends up
		// holding the keystream itself.
		Encryptor.transform(Encryptor.createCipher(), hex("2B7E151628AED2A6ABF7158809CF4F3C"), Encryptor.getIV(hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD"), 0, 0), keystream, 0, 48);
		assertArrayEquals(hex("E03EAD0935C95E80E166B16DD92B4EB4D23513162B02D0F72A43A2FE4A5F97AB41E95B3BB0A2E8DD477901E4FCA894C0"), keystream);
	}

	@Test
	public void rfc3711KeyDerivation() throws Exception
	{
		// appendix B.3
		byte[] masterKey = hex("E1D1A04BBDFB00F95C07463AF37BB78B");
		byte[] masterSalt = hex("0EC675AD498AFEEBB6960B3AABE6");
		Cipher cipher = Encryptor.createCipher();
		// Labels 0, 1 and 2 derive the session encryption key, authentication key and salt, of 16,
		// 20 and 14 bytes.
		assertArrayEquals(hex("C68F6A88ABBDE30D49907B1B13300BA6"), Encryptor.deriveKey(cipher, masterKey, masterSalt, 0, 16));
		assertArrayEquals(hex("CEE518CD1F5209C74600F8D3EB46D8F445A83CD5"), Encryptor.deriveKey(cipher, masterKey, masterSalt, 1, 20));
		assertArrayEquals(hex("30B2A1B3BB5D65E6AEDD841258F6"), Encryptor.deriveKey(cipher, masterKey, masterSalt, 2, 14));
	}

	@Test
	public void pairRoundTripsAcrossRolloverAndRefusesChangedOrReplayedPackets() throws Exception
	{
		byte[] clientKey = hex("00112233445566778899AABBCCDDEEFF");
		byte[] clientSalt = hex("0102030405060708090A0B0C0D0E");
		byte[] serverKey = hex("FFEEDDCCBBAA99887766554433221100");
		byte[] serverSalt = hex("0E0D0C0B0A09080706050403020100");
		EncryptionMode[] modes = { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong, EncryptionMode.NullWeak };
		// 10 bytes for an 80-bit tag, 4 for a 32-bit one.
		int[] tagLengths = { 10, 4, 10, 4 };
		for (int m = 0; m < modes.length; m++)
		{
			Encryptor client = new Encryptor(StreamProtocol.Rtp, modes[m], clientKey, clientSalt, serverKey, serverSalt);
			Encryptor server = new Encryptor(StreamProtocol.Rtp, modes[m], serverKey, serverSalt, clientKey, clientSalt);
			// The first two modes encrypt the payload; the Null modes leave it readable but still
			// append a tag.
			boolean encrypted = m < 2;
			// 65535 to 0 rolls the ROC over; both sides must follow it
			for (int sequenceNumber : new int[] { 65534, 65535, 0, 1 })
			{
				RTPPacket packet = rtp(sequenceNumber);
				byte[] data = client.encryptRTP(packet);
				assertEquals(packet.getBytes().length + tagLengths[m], data.length);
				// Byte 12 is the first payload byte, 01 in the clear.
				assertEquals(encrypted, data[12] != 1);
				RTPPacket decrypted = server.decryptRTP(data);
				assertEquals(sequenceNumber, decrypted.getSequenceNumber());
				assertArrayEquals(packet.getPayload(), decrypted.getPayload());
			}

			byte[] changed = client.encryptRTP(rtp(2));
			// Byte 14 lies in the payload, so only the authentication tag can catch the flip, in
			// the Null modes too.
			changed[14] ^= 1;
			try
			{
				server.decryptRTP(changed);
				fail("changed SRTP packet accepted");
			}
			catch (Exception expected)
			{
			}
			byte[] replayed = client.encryptRTP(rtp(3));
			assertNotNull(server.decryptRTP(replayed));
			try
			{
				server.decryptRTP(replayed);
				fail("replayed SRTP packet accepted");
			}
			catch (Exception expected)
			{
			}

			byte[] rtcp = server.encryptRTCP(new RTCPPacket[] { new RTCPByePacket(new long[] { 0x12345678L }) });
			// Stepping back over a 10-byte tag and the 4-byte index reaches the byte whose top bit
			// is the encryption flag, so this holds only if SRTCP uses a 10-byte tag in every
			// mode.
			assertEquals(encrypted, (rtcp[rtcp.length - 14] & 0x80) != 0);
			assertNull(client.decryptRTP(rtcp));
			byte[] changedRtcp = rtcp.clone();
			changedRtcp[9] ^= 1;
			// Unlike decryptRTP, a failed SRTCP check returns null rather than throwing; the
			// repeated decryption below is refused as a replay.
			assertNull(client.decryptRTCP(changedRtcp));
			RTCPPacket[] packets = client.decryptRTCP(rtcp);
			assertEquals(1, packets.length);
			assertTrue(packets[0] instanceof RTCPByePacket);
			assertNull(client.decryptRTCP(rtcp));
		}
	}
}
