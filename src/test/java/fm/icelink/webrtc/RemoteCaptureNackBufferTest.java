/*
 * Tests the NACK buffer alone. Packets go in with write, leaving holes, and come out one sequence
 * number at a time with read. Read fills the holder with a generic NACK only when the packet asked
 * for is absent but later ones have come. Checks cover the NACK's lost-packet bits, their survival
 * through RTCP bytes, a late resend, and a run across the 65535 to 0 wrap.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.Holder;
import fm.icelink.RTCPFbGenericNack;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import org.junit.Test;

public class RemoteCaptureNackBufferTest
{
	private static RTPPacket packet(int sequenceNumber, int timestamp)
	{
		return Packets.rtp(96, sequenceNumber, timestamp, false, new byte[] { 42 });
	}

	@Test(timeout = 5000)
	public void readsInOrderAndNacksMissingPackets()
	{
		RemoteCaptureNackBuffer buffer = new RemoteCaptureNackBuffer("video");
		for (int seq = 10; seq <= 20; seq++)
		{
			if (seq != 13 && seq != 15)
			{
				assertTrue(buffer.write(packet(seq, seq * 10)));
			}
		}
		Holder<RTCPGenericNackPacket> nack = new Holder<RTCPGenericNackPacket>(null);
		for (int seq = 10; seq <= 20; seq++)
		{
			// The holder is overwritten on every read, so it is null again after each packet that
			// is present.
			RTPPacket read = buffer.read(seq, nack);
			if (seq == 13 || seq == 15)
			{
				assertNull(read);
				assertNotNull(nack.getValue());
			}
			else
			{
				assertEquals(seq, read.getSequenceNumber());
				assertNull(nack.getValue());
			}
			if (seq == 13)
			{
				RTCPFbGenericNack entry = nack.getValue().getGenericNACKs()[0];
				assertEquals(13, entry.getPacketId());
				// From 13 the next loss is 15, two further on, so only the plus-2 bit is set; 14
				// and 16 arrived.
				assertFalse(entry.getLostPacketIdPlus1());
				assertTrue(entry.getLostPacketIdPlus2());
				assertFalse(entry.getLostPacketIdPlus3());

				// Serializing and parsing again checks that the same packet id and bits come back.
				RTCPPacket[] parsed = RTCPPacket.parseBytes(RTCPPacket.getBytes(new RTCPPacket[] { nack.getValue() }));
				assertEquals(1, parsed.length);
				RTCPFbGenericNack back = ((RTCPGenericNackPacket)parsed[0]).getGenericNACKs()[0];
				assertEquals(13, back.getPacketId());
				assertFalse(back.getLostPacketIdPlus1());
				assertTrue(back.getLostPacketIdPlus2());
				assertFalse(back.getLostPacketIdPlus16());
			}
		}
		// 21 has not arrived yet: neither a packet nor a NACK
		assertNull(buffer.read(21, nack));
		assertNull(nack.getValue());

		// a packet resent in answer to a NACK is older than the newest one; the newest stays readable
		buffer = new RemoteCaptureNackBuffer("video");
		buffer.write(packet(10, 100));
		buffer.write(packet(12, 120));
		// 11 is missing while 12 has come, so reading it asks for 11.
		assertNull(buffer.read(11, nack));
		assertEquals(11, nack.getValue().getGenericNACKs()[0].getPacketId());
		buffer.write(packet(11, 110));
		assertEquals(11, buffer.read(11, nack).getSequenceNumber());
		assertEquals(12, buffer.read(12, nack).getSequenceNumber());
		assertNull(nack.getValue());
	}

	@Test(timeout = 5000)
	public void returnsPacketsAcrossSequenceWrap()
	{
		RemoteCaptureNackBuffer buffer = new RemoteCaptureNackBuffer("video");
		for (int i = 0; i < 12; i++)
		{
			if (i != 5)
			{
				assertTrue(buffer.write(packet((65530 + i) % 65536, i)));
			}
		}
		Holder<RTCPGenericNackPacket> nack = new Holder<RTCPGenericNackPacket>(null);
		for (int i = 0; i < 12; i++)
		{
			int seq = (65530 + i) % 65536;
			RTPPacket read = buffer.read(seq, nack);
			if (i == 5)
			{
				// 65535 is missing; 0 to 5, past the wrap, arrived, so the low byte of the NACK bitmask is 0
				assertNull(read);
				// The 12 bytes of header and SSRCs and the 2-byte packet id come first, so byte 15
				// is the low byte of the bitmask, covering 0 to 7 after 65535.
				assertEquals(0, RTCPPacket.getBytes(new RTCPPacket[] { nack.getValue() })[15]);
			}
			else
			{
				assertEquals(seq, read.getSequenceNumber());
				assertNull(nack.getValue());
			}
		}
	}
}
