/*
 * Replaces the base class's raw FCI bytes with a list of RTCPFbGenericNack entries. Each entry is
 * written as packet id and then bitmask, and read back in the same order.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

// Generic NACK (RTPFB, FMT 1; RFC 4585 section 6.2.1): one 32-bit entry per lost packet run.
public class RTCPGenericNackPacket extends RTCPFeedbackPacket
{
	private ArrayList<RTCPFbGenericNack> _genericNACKs = new ArrayList<RTCPFbGenericNack>();

	public RTCPGenericNackPacket()
	{
		super(205, 1);
	}

	public RTCPFbGenericNack[] getGenericNACKs()
	{
		// Builds a new array on each call, so changing the array leaves the list alone; the entry
		// objects themselves are shared.
		return _genericNACKs.toArray(new RTCPFbGenericNack[0]);
	}

	public void addGenericNACK(RTCPFbGenericNack value)
	{
		_genericNACKs.add(value);
	}

	void writeFeedbackControlInformation(ByteArrayOutputStream out)
	{
		for (RTCPFbGenericNack nack : _genericNACKs)
		{
			write(out, nack.getPacketId(), 2);
			write(out, nack.getBitmask(), 2);
		}
	}

	void readFeedbackControlInformation(ByteBuffer body)
	{
		// Stops once fewer than four bytes remain, so a trailing partial entry is dropped. Entries
		// are appended to any already in the list.
		while (body.remaining() >= 4)
		{
			RTCPFbGenericNack nack = new RTCPFbGenericNack();
			nack.setPacketId(body.getShort() & 0xFFFF);
			nack.setBitmask(body.getShort() & 0xFFFF);
			_genericNACKs.add(nack);
		}
	}
}
