package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// The part that sender and receiver reports share: the sender's SSRC and the report blocks.
abstract class RTCPReportPacket extends RTCPPacket
{
	private long _synchronizationSource;
	private RTCPReportBlock[] _reportBlocks;

	RTCPReportPacket(int payloadType)
	{
		super(payloadType);
	}

	void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	RTCPReportBlock[] getReportBlocks()
	{
		return _reportBlocks;
	}

	void setReportBlocks(RTCPReportBlock[] value)
	{
		_reportBlocks = value;
	}

	// The sender info of a sender report, between the SSRC and the report blocks.
	void writeSenderInfo(ByteArrayOutputStream out)
	{
	}

	void readSenderInfo(ByteBuffer body)
	{
	}

	int writeBody(ByteArrayOutputStream out)
	{
		write(out, _synchronizationSource, 4);
		writeSenderInfo(out);
		if (_reportBlocks == null)
		{
			return 0;
		}
		for (RTCPReportBlock block : _reportBlocks)
		{
			block.write(out);
		}
		return _reportBlocks.length;
	}

	void readBody(ByteBuffer body, int count)
	{
		_synchronizationSource = readUnsigned32(body);
		readSenderInfo(body);
		_reportBlocks = new RTCPReportBlock[count];
		for (int i = 0; i < count; i++)
		{
			_reportBlocks[i] = new RTCPReportBlock();
			_reportBlocks[i].read(body);
		}
	}
}
