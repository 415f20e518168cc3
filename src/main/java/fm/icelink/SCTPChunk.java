package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A chunk (RFC 4960 section 3.2): type, flags, length and a value padded to 4 bytes.
 * Chunk types the manager does not handle (SHUTDOWN, ECNE, ...) stay plain SCTPChunk objects.
 */
class SCTPChunk {

	private int _type;
	private int _flags;
	private byte[] _value;

	SCTPChunk(int type, int flags, byte[] value) {
		_type = type;
		_flags = flags;
		_value = value;
	}

	int getType() {
		return _type;
	}

	int getFlags() {
		return _flags;
	}

	byte[] getValue() {
		return _value;
	}

	byte[] getBytes() {
		return tlv((getType() << 8) | getFlags(), getValue());
	}

	/**
	 * Writes a 16-bit head, the 16-bit length (4 + value) and the value padded to 4 bytes.
	 * Chunks, parameters and error causes share this layout.
	 */
	static byte[] tlv(int head, byte[] value) {
		int length = 4 + value.length;
		return ByteBuffer.allocate((length + 3) & ~3).putShort((short)head).putShort((short)length).put(value).array();
	}

	static byte[] join(SCTPGenericChunkParameter[] items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (SCTPGenericChunkParameter item : items) {
			if (item != null) {
				out.writeBytes(item.getBytes());
			}
		}
		return out.toByteArray();
	}

	/**
	 * Splits the TLVs between offset and end; the head is the 16-bit type (or chunk type and flags).
	 */
	static ArrayList<SCTPGenericChunkParameter> parseTLVs(byte[] bytes, int offset, int end) throws Exception {
		ArrayList<SCTPGenericChunkParameter> items = new ArrayList<SCTPGenericChunkParameter>();
		while (offset + 4 <= end) {
			int head = ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
			int length = ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
			if (length < 4 || offset + length > end) {
				throw new Exception("SCTP: malformed length field.");
			}
			byte[] value = new byte[length - 4];
			System.arraycopy(bytes, offset + 4, value, 0, value.length);
			items.add(new SCTPGenericChunkParameter(head, value));
			offset += (length + 3) & ~3;
		}
		return items;
	}

	/**
	 * @return the chunk of a type of RFC 4960, or null for an unknown type.
	 */
	static SCTPChunk parse(int type, int flags, byte[] value) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(value);
		switch (type) {
			case 0:
				long tsn = b.getInt() & 0xFFFFFFFFL;
				int streamIdentifier = b.getShort() & 0xFFFF;
				int streamSequenceNumber = b.getShort() & 0xFFFF;
				long payloadProtocolIdentifier = b.getInt() & 0xFFFFFFFFL;
				byte[] data = new byte[b.remaining()];
				b.get(data);
				return new SCTPDataChunk((flags & 4) != 0, (flags & 2) != 0, (flags & 1) != 0, tsn, streamIdentifier, streamSequenceNumber, payloadProtocolIdentifier, data);
			case 1:
				return new SCTPInitChunk(1, value);
			case 2:
				return new SCTPInitAckChunk(value);
			case 3:
				long cumulativeTSNAck = b.getInt() & 0xFFFFFFFFL;
				long aRwnd = b.getInt() & 0xFFFFFFFFL;
				SCTPGapAckBlock[] gapAckBlocks = new SCTPGapAckBlock[b.getShort() & 0xFFFF];
				long[] duplicateTSNs = new long[b.getShort() & 0xFFFF];
				for (int i = 0; i < gapAckBlocks.length; i++) {
					gapAckBlocks[i] = new SCTPGapAckBlock(b.getShort() & 0xFFFF, b.getShort() & 0xFFFF);
				}
				for (int i = 0; i < duplicateTSNs.length; i++) {
					duplicateTSNs[i] = b.getInt() & 0xFFFFFFFFL;
				}
				return new SCTPSackChunk(cumulativeTSNAck, aRwnd, gapAckBlocks, duplicateTSNs);
			case 4:
				return new SCTPHeartbeatChunk(value);
			case 5:
				return new SCTPHeartbeatAckChunk(value);
			case 6:
				return new SCTPAbortChunk(flags, value);
			case 9:
				return new SCTPErrorChunk(SCTPErrorCause.parseCauses(value));
			case 10:
				return new SCTPCookieEchoChunk(value);
			case 11:
				return new SCTPCookieAckChunk();
			case 7:
			case 8:
			case 12:
			case 13:
			case 14:
				return new SCTPChunk(type, flags, value);
			default:
				return null;
		}
	}
}
