/*
 * Feeds FecReceiver hand-built RED packets carrying ULPFEC blocks and checks which media packets
 * its callback delivers and in what order. Among these is a lost packet rebuilt from FEC. media
 * builds RTP packets, redPacket wraps a payload and an optional redundant FEC block, and fec
 * computes the XOR block over a run of packets. The receiver keeps state across calls, so the
 * steps in the test must run in order.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.icelink.RTPPacket;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class FecReceiverTest {
	/**
	 * Payload types written into the RED packets; ulpfec is also passed to addReceivedRedPacket to
	 * mark FEC blocks.
	 */
	private static final int red = 116, ulpfec = 117;

	// A RED packet (RFC 2198) like the media packet, with the given redundant block before its primary block.
	private static byte[] redPacket(byte[] media, byte[] redundantFec, byte[] primary, int primaryType) {
		// A 1-byte header for the primary block, plus 4 bytes for a redundant block when there is
		// one. For a 19-byte FEC block and a 1-byte payload, the packet is 12 + 5 + 19 + 1 = 37
		// bytes.
		int headers = redundantFec == null ? 1 : 5;
		byte[] packet = new byte[12 + headers + (redundantFec == null ? 0 : redundantFec.length) + primary.length];
		System.arraycopy(media, 0, packet, 0, 12);
		packet[1] = (byte)red;
		// The final block header has its top bit clear and holds only the primary block's payload
		// type.
		packet[12 + headers - 1] = (byte)primaryType;
		if (redundantFec != null) {
			// The top bit marks a following header. Timestamp offset bits stay zero, and byte 15
			// holds the block length's low 8 bits, so the block must be under 256 bytes. Its data
			// starts at 17, after the primary header at 16.
			packet[12] = (byte)(0x80 | ulpfec);
			packet[15] = (byte)redundantFec.length;
			System.arraycopy(redundantFec, 0, packet, 17, redundantFec.length);
		}
		System.arraycopy(primary, 0, packet, packet.length - primary.length, primary.length);
		return packet;
	}

	// A ULPFEC block (RFC 5109) protecting the packets, the first being the sequence number base.
	private static byte[] fec(byte[][] packets, int protectionLength) {
		// 10 bytes of FEC header, then a 4-byte level header with a 16-bit mask, then the
		// protection bytes.
		byte[] fec = new byte[14 + protectionLength];
		for (int i = 0; i < packets.length; i++) {
			byte[] p = packets[i];
			// XORs the first two RTP header bytes and the timestamp into their recovery fields.
			fec[0] ^= p[0];
			fec[1] ^= p[1];
			for (int j = 0; j < 4; j++) {
				fec[4 + j] ^= p[4 + j];
			}
			// Length recovery is the XOR of the payload lengths, the packet length minus the
			// 12-byte RTP header.
			fec[8] ^= (byte)((p.length - 12) >> 8);
			fec[9] ^= (byte)(p.length - 12);
			for (int j = 12; j < p.length; j++) {
				// Each payload must be no longer than protectionLength; the test uses payloads of
				// 3, 5 and 1 bytes with a length of 5.
				fec[14 + j - 12] ^= p[j];
			}
			// Packet i sets mask bit i counted from the top: i = 0 gives 0x80 in byte 12, i = 2
			// gives 0x20.
			fec[12 + i / 8] |= (byte)(0x80 >> (i % 8));
		}
		// Clears the top two bits of the first byte, which select the header variant with the
		// 16-bit mask.
		fec[0] &= 0x3f;
		// The sequence number base is the first packet's sequence number.
		System.arraycopy(packets[0], 2, fec, 2, 2);
		// Only the low byte of the protection length is written; byte 10 stays zero.
		fec[11] = (byte)protectionLength;
		return fec;
	}

	private static byte[] media(int sequenceNumber, boolean marker, byte[] payload) {
		// Payload type 96, with a timestamp of 3000 per sequence number.
		return Packets.rtp(96, sequenceNumber, 3000L * sequenceNumber, marker, payload).getBytes();
	}

	@Test(timeout = 5000)
	public void redPacketsWithUlpfecRecoverLostMediaPacket() {
		byte[][] packets = { media(10, false, new byte[] { 1, 2, 3 }), media(11, true, new byte[] { 4, 5, 6, 7, 8 }), media(12, false, new byte[] { 9 }) };
		final ArrayList<byte[]> delivered = new ArrayList<byte[]>();
		FecReceiver receiver = new FecReceiver(new SingleAction<FecRawPacket>() {
			public void invoke(FecRawPacket raw) {
				delivered.add(Arrays.copyOf(raw.getData(), raw.getLength()));
			}
		});

		byte[] first = redPacket(packets[0], null, Arrays.copyOfRange(packets[0], 12, packets[0].length), 96);
		assertTrue(receiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), 10, first, first.length, ulpfec));
		assertFalse(receiver.getLastPacketReceivedSoloFec());
		assertTrue(receiver.processReceivedFec());
		// The delivered bytes equal the original RTP packet, so the RED header is replaced by the
		// media payload type and the RED block header is removed.
		assertArrayEquals(packets[0], delivered.get(0));

		// Packet 11 is lost; packet 12 carries the FEC block as redundant data.
		byte[] third = redPacket(packets[2], fec(packets, 5), Arrays.copyOfRange(packets[2], 12, packets[2].length), 96);
		assertTrue(receiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), 12, third, third.length, ulpfec));
		assertTrue(receiver.processReceivedFec());
		assertEquals(3, delivered.size());
		assertArrayEquals(packets[2], delivered.get(1));
		// The received primary comes first, then the packet rebuilt by XORing the FEC block with
		// packets 10 and 12.
		assertArrayEquals(packets[1], delivered.get(2));

		// A RED packet with the FEC block alone; everything it protects is there, so nothing more comes.
		byte[] solo = redPacket(media(13, false, new byte[0]), null, fec(packets, 5), ulpfec);
		assertTrue(receiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), 13, solo, solo.length, ulpfec));
		assertTrue(receiver.getLastPacketReceivedSoloFec());
		assertTrue(receiver.processReceivedFec());
		// Nothing in this block is missing, so nothing new is delivered.
		assertEquals(3, delivered.size());

		byte[] truncated = Arrays.copyOf(third, 16);
		// Sixteen bytes hold the RTP header and only 4 of the 5 block-header bytes, so the packet
		// is refused.
		assertFalse(receiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), 12, truncated, truncated.length, ulpfec));
	}
}
