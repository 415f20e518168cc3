package fm.icelink.webrtc;

import fm.NetworkBuffer;

/*
 * Finds an IDR slice (NAL unit type 5, RFC 6184) in an H.264 frame. The frame is read as an
 * Annex B byte stream (start codes 00 00 01); without a start code it is one NAL unit, which may
 * be a STAP-A (type 24, units each after a 16-bit size) or an FU-A fragment (type 28, the type
 * of the unit in its second byte).
 */
class H264Padep {
	public static boolean isKeyFrame(byte[] frame) {
		if (frame == null) {
			return false;
		}
		boolean startCode = false;
		for (int i = 0; i + 3 < frame.length; i++) {
			if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
				startCode = true;
				if ((frame[i + 3] & 0x1f) == 5) {
					return true;
				}
			}
		}
		if (startCode || frame.length < 2) {
			return false;
		}
		int type = frame[0] & 0x1f;
		if (type == 24) {
			for (int i = 1; i + 2 < frame.length; i += 2 + NetworkBuffer.fromData16(frame, i)) {
				if ((frame[i + 2] & 0x1f) == 5) {
					return true;
				}
			}
			return false;
		}
		return type == 5 || (type == 28 && (frame[1] & 0x1f) == 5);
	}
}
