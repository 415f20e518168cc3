package fm.icelink.webrtc;

abstract class AudioCodec extends Codec {
	protected AudioCodec(String encodingName, int clockRate, int payloadType) {
		super(encodingName, clockRate, payloadType);
	}

	// The decoded frame, or null when there is none yet.
	public abstract AudioBuffer decodeInternal(byte[] encodedFrame);
}
