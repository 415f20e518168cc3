package fm.icelink.webrtc;

// What AudioBuffer and VideoBuffer share.
class MediaBuffer<TBuffer> {
	private boolean _encoded;
	private long _presentationTimestamp;
	private TBuffer[] _previousBuffers;

	public boolean getEncoded() {
		return _encoded;
	}

	public void setEncoded(boolean value) {
		_encoded = value;
	}

	public long getPresentationTimestamp() {
		return _presentationTimestamp;
	}

	public void setPresentationTimestamp(long value) {
		_presentationTimestamp = value;
	}

	// Frames a decoder produced before this one from the same input, raised ahead of it.
	public TBuffer[] getPreviousBuffers() {
		return _previousBuffers;
	}

	public void setPreviousBuffers(TBuffer[] value) {
		_previousBuffers = value;
	}
}
