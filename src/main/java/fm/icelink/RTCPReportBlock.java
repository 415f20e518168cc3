/*
 * Writes and reads the 24-byte reception report block that RTCPReportPacket places after its SSRC
 * and sender info, one block per header count. write emits the fields in wire order through
 * RTCPPacket.write, and read fills them from a ByteBuffer in the same order.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// A reception report block (RFC 3550 section 6.4.1). -1 in a field means "not filled in yet".
class RTCPReportBlock
{
	private long _synchronizationSource;
	/**
	 * Fraction lost is one unsigned byte, 0 to 255, which a short can hold. The default -1 is
	 * written as 0xFF.
	 */
	private short _fractionLost = -1;
	private int _cumulativeNumberOfPacketsLost = -1;
	private long _extendedHighestSequenceNumberReceived = -1;
	private long _interarrivalJitter = -1;
	private int _lastSenderReportTimestamp = -1;
	private long _delaySinceLastSenderReport = -1;

	void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	short getFractionLost()
	{
		return _fractionLost;
	}

	void setFractionLost(short value)
	{
		_fractionLost = value;
	}

	int getCumulativeNumberOfPacketsLost()
	{
		return _cumulativeNumberOfPacketsLost;
	}

	void setCumulativeNumberOfPacketsLost(int value)
	{
		_cumulativeNumberOfPacketsLost = value;
	}

	long getExtendedHighestSequenceNumberReceived()
	{
		return _extendedHighestSequenceNumberReceived;
	}

	void setExtendedHighestSequenceNumberReceived(long value)
	{
		_extendedHighestSequenceNumberReceived = value;
	}

	long getInterarrivalJitter()
	{
		return _interarrivalJitter;
	}

	void setInterarrivalJitter(long value)
	{
		_interarrivalJitter = value;
	}

	int getLastSenderReportTimestamp()
	{
		return _lastSenderReportTimestamp;
	}

	void setLastSenderReportTimestamp(int value)
	{
		_lastSenderReportTimestamp = value;
	}

	long getDelaySinceLastSenderReport()
	{
		return _delaySinceLastSenderReport;
	}

	void setDelaySinceLastSenderReport(long value)
	{
		_delaySinceLastSenderReport = value;
	}

	void write(ByteArrayOutputStream out)
	{
		RTCPPacket.write(out, _synchronizationSource, 4);
		RTCPPacket.write(out, _fractionLost, 1);
		// Only the low three bytes are written, so -2 goes out as 0xFFFFFE, the 24-bit two's
		// complement form that read sign-extends back to -2.
		RTCPPacket.write(out, _cumulativeNumberOfPacketsLost, 3);
		RTCPPacket.write(out, _extendedHighestSequenceNumberReceived, 4);
		RTCPPacket.write(out, _interarrivalJitter, 4);
		RTCPPacket.write(out, _lastSenderReportTimestamp, 4);
		RTCPPacket.write(out, _delaySinceLastSenderReport, 4);
	}

	void read(ByteBuffer body)
	{
		_synchronizationSource = RTCPPacket.readUnsigned32(body);
		int lost = body.getInt();
		// The top byte of the word is the fraction lost; >>> keeps it unsigned, so 0xFF reads as
		// 255 and not -1.
		_fractionLost = (short)(lost >>> 24);
		// the cumulative number lost is a signed 24-bit value
		_cumulativeNumberOfPacketsLost = (lost << 8) >> 8;
		// The unsigned 32-bit fields go into longs through readUnsigned32, so values at or above
		// 2^31 stay positive.
		_extendedHighestSequenceNumberReceived = RTCPPacket.readUnsigned32(body);
		_interarrivalJitter = RTCPPacket.readUnsigned32(body);
		// Read as a signed int, so a timestamp with its top bit set comes back negative; write
		// still emits the same four bytes.
		_lastSenderReportTimestamp = body.getInt();
		_delaySinceLastSenderReport = RTCPPacket.readUnsigned32(body);
	}
}
