// Stand-in for a VP8 video codec that a caller hands in (no codec ships with this project). Its
// depacketizer is real; its decoder is not: it yields a blank I420 image of the size that the
// last key frame header gives (Vp8Padep), and nothing before the first key frame.
package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.io.ByteArrayOutputStream;

class Vp8Codec extends VideoCodec {
	private ByteArrayOutputStream _frame = new ByteArrayOutputStream();
	private boolean _assembling;
	private int _lastSequenceNumber;
	private int _width;
	private int _height;

	public Vp8Codec(int payloadType) {
		super("VP8", 90000, payloadType);
	}

	// RFC 7741 section 4.2: a frame starts with S=1 and partition index 0 and ends with the marker bit.
	public byte[] depacketize(RTPPacket packet) {
		byte[] payload = packet.getPayload();
		int index = 1;
		if (payload.length > 1 && (payload[0] & 0x80) != 0) {
			int extension = payload[1];
			index = 2;
			if ((extension & 0x80) != 0) {
				// a 15-bit picture id when its first bit is set
				index += (payload[index] & 0x80) != 0 ? 2 : 1;
			}
			if ((extension & 0x40) != 0) {
				index++;
			}
			if ((extension & 0x30) != 0) {
				index++;
			}
		}
		int sequenceNumber = packet.getSequenceNumber();
		if ((payload.length > 0 && (payload[0] & 0x17) == 0x10)) {
			_frame.reset();
			_assembling = true;
		} else if (sequenceNumber != (_lastSequenceNumber + 1) % 65536) {
			// a packet of this frame is missing
			_assembling = false;
		}
		_lastSequenceNumber = sequenceNumber;
		if (!_assembling || index > payload.length) {
			return null;
		}
		_frame.write(payload, index, payload.length - index);
		if (!packet.getMarker()) {
			return null;
		}
		_assembling = false;
		return _frame.toByteArray();
	}

	public VideoBuffer decodeInternal(byte[] encodedFrame) {
		if (Vp8Padep.isKeyFrame(encodedFrame)) {
			_width = Vp8Padep.getWidth(encodedFrame);
			_height = Vp8Padep.getHeight(encodedFrame);
		}
		if (decoderNeedsKeyFrame()) {
			return null;
		}
		return new VideoBuffer(_width, _height, new VideoPlane(new byte[_width * _height * 3 / 2]));
	}

	public boolean decoderNeedsKeyFrame() {
		return _width == 0;
	}
}
