package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/*
 * An RTP packet (RFC 3550 section 5.1) with its CSRCs, header extension and padding. A sequence
 * number below 0 and an SSRC of 0 mean "not set yet": the sending stream fills them in.
 */
public class RTPPacket
{
	private boolean _marker;
	private byte _payloadType;
	private int _sequenceNumber = -1;
	private long _timestamp;
	private long _synchronizationSource;
	private long[] _contributingSources = new long[0];
	private int _extensionProfile;
	// null when the packet has no header extension
	private byte[] _extension;
	private byte[] _payload = new byte[0];
	private int _paddingLength;

	public static int getHeaderLength()
	{
		return 12;
	}

	// The signed distance from otherSequenceNumber to sequenceNumber, modulo 2^16.
	public static int getSequenceNumberDelta(int sequenceNumber, int otherSequenceNumber)
	{
		return (short)(sequenceNumber - otherSequenceNumber);
	}

	public byte getPayloadType()
	{
		return _payloadType;
	}

	void setPayloadType(byte value)
	{
		_payloadType = value;
	}

	public int getSequenceNumber()
	{
		return _sequenceNumber;
	}

	void setSequenceNumber(int value)
	{
		_sequenceNumber = value;
	}

	public long getTimestamp()
	{
		return _timestamp;
	}

	long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	public byte[] getPayload()
	{
		return _payload;
	}

	public boolean getMarker()
	{
		return _marker;
	}

	// Parses the first length bytes of data; null when they are not a whole RTP packet.
	public static RTPPacket parseBytes(byte[] data, int length)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
			int first = buffer.get() & 0xFF;
			int second = buffer.get() & 0xFF;
			if ((first >> 6) != 2)
			{
				return null;
			}
			RTPPacket packet = new RTPPacket();
			packet._marker = (second & 0x80) != 0;
			packet._payloadType = (byte)(second & 0x7F);
			packet._sequenceNumber = buffer.getShort() & 0xFFFF;
			packet._timestamp = RTCPPacket.readUnsigned32(buffer);
			packet._synchronizationSource = RTCPPacket.readUnsigned32(buffer);
			packet._contributingSources = new long[first & 0x0F];
			for (int i = 0; i < packet._contributingSources.length; i++)
			{
				packet._contributingSources[i] = RTCPPacket.readUnsigned32(buffer);
			}
			if ((first & 0x10) != 0)
			{
				packet._extensionProfile = buffer.getShort() & 0xFFFF;
				packet._extension = new byte[(buffer.getShort() & 0xFFFF) * 4];
				buffer.get(packet._extension);
			}
			if ((first & 0x20) != 0)
			{
				// the last byte counts the padding bytes, itself included
				packet._paddingLength = data[length - 1] & 0xFF;
				if (packet._paddingLength < 1 || packet._paddingLength > buffer.remaining())
				{
					return null;
				}
			}
			packet._payload = new byte[buffer.remaining() - packet._paddingLength];
			buffer.get(packet._payload);
			return packet;
		}
		catch (RuntimeException ex)
		{
			return null;
		}
	}

	public byte[] getBytes()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x80 | (_paddingLength > 0 ? 0x20 : 0) | (_extension != null ? 0x10 : 0) | _contributingSources.length);
		out.write((_marker ? 0x80 : 0) | _payloadType);
		RTCPPacket.write(out, _sequenceNumber, 2);
		RTCPPacket.write(out, _timestamp, 4);
		RTCPPacket.write(out, _synchronizationSource, 4);
		for (long source : _contributingSources)
		{
			RTCPPacket.write(out, source, 4);
		}
		if (_extension != null)
		{
			RTCPPacket.write(out, _extensionProfile, 2);
			RTCPPacket.write(out, _extension.length / 4, 2);
			out.writeBytes(_extension);
		}
		out.writeBytes(_payload);
		if (_paddingLength > 0)
		{
			out.writeBytes(new byte[_paddingLength - 1]);
			out.write(_paddingLength);
		}
		return out.toByteArray();
	}
}
