package fm.icelink.webrtc;

// A video frame: an image of width by height once decoded, or the encoded frame when getEncoded is true.
class VideoBuffer extends MediaBuffer<VideoBuffer> {
	private int _width;
	private int _height;
	private VideoPlane _plane;

	public VideoBuffer(int width, int height, VideoPlane plane) {
		_width = width;
		_height = height;
		_plane = plane;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public VideoPlane getPlane() {
		return _plane;
	}
}
