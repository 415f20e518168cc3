package fm.icelink.webrtc;

abstract class VideoCodec extends Codec {
	protected VideoCodec(String encodingName, int clockRate, int payloadType) {
		super(encodingName, clockRate, payloadType);
	}

	// The decoded frame, or null when there is none yet.
	public abstract VideoBuffer decodeInternal(byte[] encodedFrame);

	// True while the decoder cannot go on without a key frame.
	public abstract boolean decoderNeedsKeyFrame();
}
