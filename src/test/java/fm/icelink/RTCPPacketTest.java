/*
 * Builds a compound RTCP packet of a sender report, source description, generic NACK, PLI and BYE,
 * and serializes it with RTCPPacket.getBytes. It then checks that parseBytes recovers each field
 * and that re-serializing gives the same bytes. A compound that is truncated or has the wrong
 * version must yield an empty array.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import org.junit.Test;

public class RTCPPacketTest
{
	/**
	 * Several values lie outside Java's signed int or short range (0xFFFFFFFE, 0xF0000000, 65535),
	 * so the round trip shows they are kept unsigned.
	 */
	private static byte[] compound()
	{
		RTCPSrPacket sr = new RTCPSrPacket();
		sr.setSynchronizationSource(0x89ABCDEFL);
		sr.setNTPTimestamp(NetworkTimeProtocol.dateTimeToNTP(new Date(1500)));
		sr.setRTPTimestamp(0xFFFFFFFEL);
		sr.setPacketCount(7);
		sr.setOctetCount(700);
		RTCPReportBlock block = new RTCPReportBlock();
		block.setSynchronizationSource(5);
		block.setFractionLost((short)200);
		block.setCumulativeNumberOfPacketsLost(-3);
		block.setExtendedHighestSequenceNumberReceived(0x1FFFFL);
		block.setInterarrivalJitter(12);
		block.setLastSenderReportTimestamp(0x12345678);
		block.setDelaySinceLastSenderReport(0xF0000000L);
		sr.setReportBlocks(new RTCPReportBlock[] { block });

		RTCPSourceDescriptionItem cname = new RTCPSourceDescriptionItem();
		cname.setType((byte)1);
		cname.setText("user@host");
		RTCPSourceDescriptionChunk chunk = new RTCPSourceDescriptionChunk();
		chunk.setSynchronizationSource(0x89ABCDEFL);
		chunk.setSourceDescriptionItems(new RTCPSourceDescriptionItem[] { cname });
		RTCPSdesPacket sdes = new RTCPSdesPacket();
		sdes.setSourceDescriptionChunks(new RTCPSourceDescriptionChunk[] { chunk });

		RTCPFbGenericNack entry = new RTCPFbGenericNack();
		entry.setPacketId(65535);
		entry.setLostPacketIdPlus16(true);
		RTCPGenericNackPacket nack = new RTCPGenericNackPacket();
		nack.setPacketSenderSynchronizationSource(0x89ABCDEFL);
		nack.setMediaSourceSynchronizationSource(5);
		nack.addGenericNACK(entry);

		RTCPByePacket bye = new RTCPByePacket(new long[] { 0x89ABCDEFL });
		bye.setReasonForLeaving("done");
		return RTCPPacket.getBytes(new RTCPPacket[] { sr, sdes, nack, new RTCPPliPacket(), bye });
	}

	@Test(timeout = 5000)
	public void compoundPacketRoundTrip()
	{
		byte[] bytes = compound();
		RTCPPacket[] packets = RTCPPacket.parseBytes(bytes);
		assertEquals(5, packets.length);

		RTCPSrPacket sr = (RTCPSrPacket)packets[0];
		// Date(1500) is 1.5 s past the Unix epoch; adding the 2208988800 s between the NTP and
		// Unix epochs gives 2208988801 whole seconds, and the half second is 0x80000000 in the
		// 32-bit fraction.
		assertEquals((2208988801L << 32) | 0x80000000L, sr.getNTPTimestamp());
		assertEquals(0xFFFFFFFEL, sr.getRTPTimestamp());
		assertEquals(700, sr.getOctetCount());
		RTCPReportBlock block = sr.getReportBlocks()[0];
		assertEquals(200, block.getFractionLost());
		assertEquals(-3, block.getCumulativeNumberOfPacketsLost());
		assertEquals(0x1FFFFL, block.getExtendedHighestSequenceNumberReceived());
		assertEquals(0x12345678, block.getLastSenderReportTimestamp());
		assertEquals(0xF0000000L, block.getDelaySinceLastSenderReport());

		assertEquals(1, ((RTCPSdesPacket)packets[1]).getSourceDescriptionChunks()[0].getSourceDescriptionItems()[0].getType());
		RTCPFbGenericNack entry = ((RTCPGenericNackPacket)packets[2]).getGenericNACKs()[0];
		assertEquals(65535, entry.getPacketId());
		assertTrue(entry.getLostPacketIdPlus16());
		assertFalse(entry.getLostPacketIdPlus15());
		assertTrue(packets[3] instanceof RTCPPliPacket);
		assertTrue(packets[4] instanceof RTCPByePacket);
		// Re-serializing the parsed packets must reproduce the input exactly, so any field that
		// parsing drops or alters fails here.
		assertArrayEquals(bytes, RTCPPacket.getBytes(packets));
	}

	@Test(timeout = 5000)
	public void refusesTruncatedOrInvalidCompound()
	{
		byte[] bytes = compound();
		// Losing the last byte leaves the final packet incomplete, and the whole compound is
		// refused, not only that packet.
		assertEquals(0, RTCPPacket.parseBytes(Arrays.copyOf(bytes, bytes.length - 1)).length);
		// Three bytes are fewer than one 4-byte RTCP header.
		assertEquals(0, RTCPPacket.parseBytes(Arrays.copyOf(bytes, 3)).length);
		// Keeps the low six bits of the first byte but sets the version bits to 1 instead of 2.
		bytes[0] = (byte)(0x40 | (bytes[0] & 0x3F));
		assertEquals(0, RTCPPacket.parseBytes(bytes).length);
	}
}
