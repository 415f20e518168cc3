package fm.icelink;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class RTPPacketTest
{
	// V=2, P, X, CC=2; M, PT 96; seq 65534; timestamp; SSRC; 2 CSRCs; extension of one word; payload 1 2 3; 4 bytes of padding
	private static final byte[] PACKET = new byte[] {
		(byte)0xB2, (byte)0xE0, (byte)0xFF, (byte)0xFE, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xF0, (byte)0x89, (byte)0xAB, (byte)0xCD, (byte)0xEF,
		0, 0, 0, 7, (byte)0x80, 0, 0, 8,
		(byte)0xBE, (byte)0xDE, 0, 1, 0x10, 0x20, 0x30, 0x40,
		1, 2, 3,
		0, 0, 0, 4 };

	@Test(timeout = 5000)
	public void parsesAndSerializesCsrcsExtensionAndPadding()
	{
		RTPPacket packet = RTPPacket.parseBytes(PACKET, PACKET.length);
		assertEquals(96, packet.getPayloadType());
		assertEquals(65534, packet.getSequenceNumber());
		assertEquals(0xFFFFFFF0L, packet.getTimestamp());
		assertEquals(0x89ABCDEFL, packet.getSynchronizationSource());
		assertArrayEquals(new byte[] { 1, 2, 3 }, packet.getPayload());
		assertArrayEquals(PACKET, packet.getBytes());

		assertEquals(4, RTPPacket.getSequenceNumberDelta(2, 65534));
		assertEquals(-4, RTPPacket.getSequenceNumberDelta(65534, 2));
	}

	@Test(timeout = 5000)
	public void refusesTruncatedOrInvalidBytes()
	{
		// any cut inside the header, CSRCs or extension
		for (int length = 0; length < 28; length++)
		{
			assertNull(RTPPacket.parseBytes(PACKET, length));
		}
		assertNull(RTPPacket.parseBytes(PACKET, PACKET.length + 1));
		// padding count larger than what follows the header
		byte[] data = PACKET.clone();
		data[data.length - 1] = 9;
		assertNull(RTPPacket.parseBytes(data, data.length));
		data = Arrays.copyOf(PACKET, 12);
		data[0] = (byte)0x40;
		assertNull(RTPPacket.parseBytes(data, 12));
	}
}
