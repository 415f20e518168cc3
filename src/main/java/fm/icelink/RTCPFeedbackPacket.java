/*
 * Lays out the body shared by feedback messages: the packet-sender SSRC, the media-source SSRC,
 * then the feedback control information. writeBody and readBody handle the two SSRCs and call
 * writeFeedbackControlInformation and readFeedbackControlInformation for the rest. A subclass
 * changes only the FCI part by overriding that pair. writeBody returns the format for the header's
 * low five bits.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/*
 * A transport-layer (RTPFB, 205) or payload-specific (PSFB, 206) feedback message (RFC 4585
 * section 6.1). Subclasses that do not read their feedback control information keep it as
 * bytes.
 */
class RTCPFeedbackPacket extends RTCPPacket
{
	/**
	 * Returned as the header's count field, which for these packet types carries FMT; parseBytes
	 * chooses the subclass from that same value.
	 */
	private int _format;
	private long _packetSenderSynchronizationSource;
	private long _mediaSourceSynchronizationSource;
	private byte[] _feedbackControlInformation = new byte[0];

	RTCPFeedbackPacket(int payloadType, int format)
	{
		super(payloadType);
		_format = format;
	}

	void setPacketSenderSynchronizationSource(long value)
	{
		_packetSenderSynchronizationSource = value;
	}

	void setMediaSourceSynchronizationSource(long value)
	{
		_mediaSourceSynchronizationSource = value;
	}

	void writeFeedbackControlInformation(ByteArrayOutputStream out)
	{
		out.writeBytes(_feedbackControlInformation);
	}

	void readFeedbackControlInformation(ByteBuffer body)
	{
		_feedbackControlInformation = new byte[body.remaining()];
		body.get(_feedbackControlInformation);
	}

	int writeBody(ByteArrayOutputStream out)
	{
		write(out, _packetSenderSynchronizationSource, 4);
		write(out, _mediaSourceSynchronizationSource, 4);
		writeFeedbackControlInformation(out);
		return _format;
	}

	/**
	 * The header count is ignored here, because the constructor has already fixed the format.
	 */
	void readBody(ByteBuffer body, int count)
	{
		_packetSenderSynchronizationSource = readUnsigned32(body);
		_mediaSourceSynchronizationSource = readUnsigned32(body);
		readFeedbackControlInformation(body);
	}
}
