package fm.icelink.webrtc;

/*
 * Reads the VP8 frame header (RFC 6386 section 9.1): bit 0 of the first byte is 0 on a key frame,
 * whose start code 9D 01 2A is at bytes 3 to 5, followed by the 14-bit little-endian width and
 * height at bytes 6 and 8 (the top two bits of each are the scale).
 */
class Vp8Padep {
	public static boolean isKeyFrame(byte[] frame) {
		return frame != null && frame.length >= 10 && (frame[0] & 1) == 0
			&& (frame[3] & 0xff) == 0x9d && frame[4] == 0x01 && frame[5] == 0x2a;
	}

	public static int getWidth(byte[] frame) {
		return isKeyFrame(frame) ? read14(frame, 6) : 0;
	}

	public static int getHeight(byte[] frame) {
		return isKeyFrame(frame) ? read14(frame, 8) : 0;
	}

	private static int read14(byte[] frame, int index) {
		return (frame[index] & 0xff) | ((frame[index + 1] & 0x3f) << 8);
	}
}
