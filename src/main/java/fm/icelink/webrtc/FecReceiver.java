package fm.icelink.webrtc;

import fm.NetworkBuffer;
import fm.SingleAction;

import java.util.ArrayList;

/*
 * Receives RED packets (RFC 2198) that carry media and ULPFEC (RFC 5109) blocks. The media block
 * becomes an RTP packet again, with the RED packet's header and the block's payload type, and is
 * handed to the callback. Each FEC block is kept with the SSRC of its RED packet until the media
 * packets it protects are all there, or all but one, which it then recovers (level 0 only).
 */
class FecReceiver {
	private SingleAction<FecRawPacket> _callback;
	private ArrayList<byte[]> _receivedMedia = new ArrayList<byte[]>();
	// SSRC (4 bytes) followed by the FEC block, oldest first
	private ArrayList<byte[]> _fecPackets = new ArrayList<byte[]>();
	// the last media packets, in slot sequence number % 1024
	private byte[][] _media = new byte[1024][];
	private boolean _lastPacketReceivedSoloFec;

	public FecReceiver(SingleAction<FecRawPacket> callback) {
		_callback = callback;
	}

	public boolean getLastPacketReceivedSoloFec() {
		return _lastPacketReceivedSoloFec;
	}

	public boolean addReceivedRedPacket(int headerLength, int sequenceNumber, byte[] packet, int length, int fecPayloadType) {
		// Block headers: F|PT, 14-bit timestamp offset and 10-bit length, then the primary one (F=0|PT).
		int position = headerLength;
		while (position < length && (packet[position] & 0x80) != 0) {
			position += 4;
		}
		if (position >= length) {
			return false;
		}
		int offset = position + 1;
		boolean media = false;
		for (int header = headerLength; header <= position; header += 4) {
			int blockLength = (header == position) ? length - offset : ((packet[header + 2] & 0x03) << 8) | (packet[header + 3] & 0xff);
			if (offset + blockLength > length) {
				return false;
			}
			int payloadType = packet[header] & 0x7f;
			if (payloadType == fecPayloadType) {
				byte[] fec = new byte[4 + blockLength];
				System.arraycopy(packet, 8, fec, 0, 4);
				System.arraycopy(packet, offset, fec, 4, blockLength);
				_fecPackets.add(fec);
				if (_fecPackets.size() > 48) {
					_fecPackets.remove(0);
				}
			} else if (header == position) {
				// Only the primary block has the RED packet's sequence number; redundant media copies are dropped.
				byte[] rtp = new byte[headerLength + blockLength];
				System.arraycopy(packet, 0, rtp, 0, headerLength);
				System.arraycopy(packet, offset, rtp, headerLength, blockLength);
				rtp[1] = (byte)((packet[1] & 0x80) | payloadType);
				_receivedMedia.add(rtp);
				media = true;
			}
			offset += blockLength;
		}
		_lastPacketReceivedSoloFec = !media;
		return true;
	}

	public boolean processReceivedFec() {
		for (byte[] rtp : _receivedMedia) {
			if (getMedia(NetworkBuffer.fromData16(rtp, 2)) == null) {
				addMedia(rtp);
			}
		}
		_receivedMedia.clear();
		boolean recovered = true;
		while (recovered) {
			recovered = false;
			for (int i = 0; i < _fecPackets.size(); i++) {
				int missing = recover(_fecPackets.get(i));
				if (missing <= 1) {
					_fecPackets.remove(i--);
					recovered |= missing == 1;
				}
			}
		}
		return true;
	}

	// Returns how many protected packets are missing, after recovering the one when it is alone.
	private int recover(byte[] fec) {
		int maskLength = ((fec[4] & 0x40) != 0) ? 6 : 2;
		int protectionLength = NetworkBuffer.fromData16(fec, 14);
		int payloadOffset = 16 + maskLength;
		if (payloadOffset > fec.length) {
			return 0;
		}
		int missing = 0;
		int missingSequenceNumber = 0;
		for (int i = 0; i < maskLength * 8; i++) {
			int sequenceNumber = getProtectedSequenceNumber(fec, i);
			if (sequenceNumber != -1 && getMedia(sequenceNumber) == null) {
				missing++;
				missingSequenceNumber = sequenceNumber;
			}
		}
		// Only a lone missing packet can be recovered, so the XOR is done for that case alone.
		if (missing != 1) {
			return missing;
		}
		// P|X|CC, M|PT, timestamp and length recovery, then the payload
		byte[] bits = new byte[8 + protectionLength];
		System.arraycopy(fec, 4, bits, 0, 2);
		System.arraycopy(fec, 8, bits, 2, 6);
		System.arraycopy(fec, payloadOffset, bits, 8, Math.min(protectionLength, fec.length - payloadOffset));
		for (int i = 0; i < maskLength * 8; i++) {
			int sequenceNumber = getProtectedSequenceNumber(fec, i);
			if (sequenceNumber == -1 || sequenceNumber == missingSequenceNumber) {
				continue;
			}
			byte[] rtp = getMedia(sequenceNumber);
			int length = rtp.length - 12;
			bits[0] ^= rtp[0];
			bits[1] ^= rtp[1];
			for (int j = 0; j < 4; j++) {
				bits[2 + j] ^= rtp[4 + j];
			}
			bits[6] ^= (byte)(length >> 8);
			bits[7] ^= (byte)length;
			for (int j = 0; j < length && j < protectionLength; j++) {
				bits[8 + j] ^= rtp[12 + j];
			}
		}
		int length = NetworkBuffer.fromData16(bits, 6);
		if (length <= protectionLength) {
			byte[] rtp = new byte[12 + length];
			rtp[0] = (byte)(0x80 | (bits[0] & 0x3f));
			rtp[1] = bits[1];
			rtp[2] = (byte)(missingSequenceNumber >> 8);
			rtp[3] = (byte)missingSequenceNumber;
			System.arraycopy(bits, 2, rtp, 4, 4);
			System.arraycopy(fec, 0, rtp, 8, 4);
			System.arraycopy(bits, 8, rtp, 12, length);
			addMedia(rtp);
		}
		return missing;
	}

	// The sequence number that bit i of the block's mask protects, or -1 when the bit is clear.
	private static int getProtectedSequenceNumber(byte[] fec, int i) {
		if ((fec[16 + i / 8] & (0x80 >> (i % 8))) == 0) {
			return -1;
		}
		return (NetworkBuffer.fromData16(fec, 6) + i) & 0xffff;
	}

	private void addMedia(byte[] rtp) {
		_media[NetworkBuffer.fromData16(rtp, 2) % _media.length] = rtp;
		_callback.invoke(new FecRawPacket(rtp, rtp.length));
	}

	private byte[] getMedia(int sequenceNumber) {
		byte[] rtp = _media[sequenceNumber % _media.length];
		return (rtp != null && NetworkBuffer.fromData16(rtp, 2) == sequenceNumber) ? rtp : null;
	}
}
