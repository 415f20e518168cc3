package fm.icelink.webrtc;

// An audio frame: 16-bit PCM once decoded, or the encoded frame when getEncoded is true.
class AudioBuffer extends MediaBuffer<AudioBuffer> {
	private byte[] _data;

	public AudioBuffer(byte[] data) {
		_data = data;
	}

	public byte[] getData() {
		return _data;
	}

	public int getLength() {
		return _data.length;
	}
}
