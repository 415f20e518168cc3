package fm.icelink.webrtc;

class VideoStream {
	public static String getVp8EncodingName() {
		return "VP8";
	}

	public static String getH264EncodingName() {
		return "H264";
	}

	public static String getRedEncodingName() {
		return "red";
	}

	public static String getUlpFecEncodingName() {
		return "ulpfec";
	}
}
