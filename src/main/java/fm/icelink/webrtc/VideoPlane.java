/*
 * Holds one byte array and returns that same array, not a copy, from getData.
 */
package fm.icelink.webrtc;

class VideoPlane {
	private byte[] _data;

	public VideoPlane(byte[] data) {
		_data = data;
	}

	public byte[] getData() {
		return _data;
	}
}
