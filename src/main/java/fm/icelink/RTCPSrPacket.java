/*
 * A sender report. It overrides the sender-info hooks that RTCPReportPacket calls between the SSRC
 * and the report blocks, adding 20 bytes: the NTP timestamp, the RTP timestamp, the packet count
 * and the octet count.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

class RTCPSrPacket extends RTCPReportPacket
{
	/**
	 * A 64-bit NTP value in the layout NetworkTimeProtocol.dateTimeToNTP produces, with seconds in
	 * the high 32 bits; all eight bytes are written and read.
	 */
	private long _ntpTimestamp;
	private long _rtpTimestamp;
	private long _packetCount;
	private long _octetCount;

	RTCPSrPacket()
	{
		super(200);
	}

	long getNTPTimestamp()
	{
		return _ntpTimestamp;
	}

	void setNTPTimestamp(long value)
	{
		_ntpTimestamp = value;
	}

	long getRTPTimestamp()
	{
		return _rtpTimestamp;
	}

	void setRTPTimestamp(long value)
	{
		_rtpTimestamp = value;
	}

	long getPacketCount()
	{
		return _packetCount;
	}

	void setPacketCount(long value)
	{
		_packetCount = value;
	}

	long getOctetCount()
	{
		return _octetCount;
	}

	void setOctetCount(long value)
	{
		_octetCount = value;
	}

	void writeSenderInfo(ByteArrayOutputStream out)
	{
		write(out, _ntpTimestamp, 8);
		write(out, _rtpTimestamp, 4);
		write(out, _packetCount, 4);
		write(out, _octetCount, 4);
	}

	void readSenderInfo(ByteBuffer body)
	{
		_ntpTimestamp = body.getLong();
		// The other three fields are unsigned 32-bit values held in longs, so they never read as
		// negative.
		_rtpTimestamp = readUnsigned32(body);
		_packetCount = readUnsigned32(body);
		_octetCount = readUnsigned32(body);
	}
}
