/*
 * A Stream of type Video whose static getters return the encoding name strings VP8, H264, red and
 * ulpfec.
 */
package fm.icelink.webrtc;

import fm.icelink.Stream;
import fm.icelink.StreamType;

class VideoStream extends Stream {
	public VideoStream() {
		super(StreamType.Video);
	}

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
