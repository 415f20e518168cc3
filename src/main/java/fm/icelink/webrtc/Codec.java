package fm.icelink.webrtc;

import fm.StringExtensions;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

// What AudioCodec and VideoCodec share: the negotiated format, and the depacketizer for its RTP payloads.
abstract class Codec {
	private String _encodingName;
	private int _clockRate;
	private int _payloadType;

	protected Codec(String encodingName, int clockRate, int payloadType) {
		_encodingName = encodingName;
		_clockRate = clockRate;
		_payloadType = payloadType;
	}

	public String getEncodingName() {
		return _encodingName;
	}

	public int getClockRate() {
		return _clockRate;
	}

	public int getPayloadType() {
		return _payloadType;
	}

	public String getKey() {
		return StringExtensions.format("{0}/{1}/{2}", _encodingName, Integer.valueOf(_clockRate), Integer.valueOf(_payloadType));
	}

	// The encoded frame once the packet completes one, otherwise null.
	public abstract byte[] depacketize(RTPPacket packet);

	public void processRTCP(RTCPPacket[] packets) {
	}

	public void destroyInternal() {
	}
}
