package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.RTPPacket;

import org.junit.Test;

public class RemoteCaptureJitterBufferTest {
	private static RTPPacket packet(int sequenceNumber) {
		return Packets.rtp(0, sequenceNumber, sequenceNumber * 160L, false, new byte[] { (byte)sequenceNumber });
	}

	private static String pull(RemoteCaptureJitterBuffer buffer) {
		String sequenceNumbers = "";
		for (RTPPacket packet : buffer.pull()) {
			sequenceNumbers += packet.getSequenceNumber() + " ";
		}
		return sequenceNumbers.trim();
	}

	@Test(timeout = 5000)
	public void reordersSkipsGapsAfterLengthAndWaitsLongerAfterLatePackets() {
		// 20 ms packets at 8000 Hz; a gap is waited for while less than 60 ms is held behind it.
		RemoteCaptureJitterBuffer buffer = new RemoteCaptureJitterBuffer("audio", 8000, 60, 200);
		assertTrue(buffer.push(packet(65534)));
		assertEquals("65534", pull(buffer));
		assertTrue(buffer.push(packet(0)));
		assertEquals("", pull(buffer));
		assertTrue(buffer.push(packet(65535)));
		assertEquals("65535 0", pull(buffer));

		assertTrue(buffer.push(packet(2)));
		assertTrue(buffer.push(packet(4)));
		assertEquals("", pull(buffer));
		assertTrue(buffer.push(packet(5)));
		assertEquals("2", pull(buffer));
		assertFalse("packet 1 was skipped", buffer.push(packet(1)));
		assertFalse(buffer.push(packet(0)));
		assertTrue(buffer.push(packet(3)));
		assertEquals("3 4 5", pull(buffer));

		// The late packets made the wait grow to the 200 ms maximum, so 60 ms no longer skips a gap.
		assertTrue(buffer.push(packet(7)));
		assertTrue(buffer.push(packet(10)));
		assertEquals("", pull(buffer));
		assertTrue(buffer.push(packet(6)));
		assertEquals("6 7", pull(buffer));
	}
}
