// Stand-in for an audio codec that a caller hands in (no codec ships with this project): G.711 mu-law (PCMU).
package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

// Each RTP payload is one frame (RFC 3551 section 4.5.14); it decodes to 16-bit little-endian PCM.
class PcmuCodec extends AudioCodec {
	public PcmuCodec(int payloadType) {
		super("PCMU", 8000, payloadType);
	}

	public byte[] depacketize(RTPPacket packet) {
		return packet.getPayload();
	}

	public AudioBuffer decodeInternal(byte[] encodedFrame) {
		byte[] pcm = new byte[encodedFrame.length * 2];
		for (int i = 0; i < encodedFrame.length; i++) {
			// G.711: the complemented byte is sign, 3-bit exponent and 4-bit mantissa.
			int u = ~encodedFrame[i] & 0xff;
			int magnitude = ((((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4)) - 0x84;
			int sample = (u & 0x80) != 0 ? -magnitude : magnitude;
			pcm[2 * i] = (byte)sample;
			pcm[2 * i + 1] = (byte)(sample >> 8);
		}
		return new AudioBuffer(pcm);
	}
}
