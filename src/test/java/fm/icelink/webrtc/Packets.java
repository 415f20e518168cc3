package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.nio.ByteBuffer;

// Builds RTP packets for the tests; the SSRC is left 0 for the sending media stream to fill in.
class Packets {
	static RTPPacket rtp(int payloadType, int sequenceNumber, long timestamp, boolean marker, byte[] payload) {
		ByteBuffer data = ByteBuffer.allocate(12 + payload.length);
		data.put((byte)0x80).put((byte)((marker ? 0x80 : 0) | payloadType)).putShort((short)sequenceNumber).putInt((int)timestamp).putInt(0).put(payload);
		return RTPPacket.parseBytes(data.array(), data.capacity());
	}
}
