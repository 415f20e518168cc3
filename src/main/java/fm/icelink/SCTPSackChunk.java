/*
 * Holds a SACK's cumulative TSN ack, receiver window, gap ack blocks and duplicate TSNs, turning
 * null arrays into empty ones. It writes them out trimmed to a size limit, with gap blocks taking
 * the room first.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * SACK chunk (RFC 4960 section 3.3.4).
 */
class SCTPSackChunk extends SCTPChunk {

	private long _cumulativeTSNAck;
	private long _aRwnd;
	private SCTPGapAckBlock[] _gapAckBlocks;
	private long[] _duplicateTSNs;

	SCTPSackChunk(long cumulativeTSNAck, long aRwnd, SCTPGapAckBlock[] gapAckBlocks, long[] duplicateTSNs) {
		super(SCTPChunkType.getSack(), 0, null);
		_cumulativeTSNAck = cumulativeTSNAck;
		_aRwnd = aRwnd;
		_gapAckBlocks = gapAckBlocks == null ? new SCTPGapAckBlock[0] : gapAckBlocks;
		_duplicateTSNs = duplicateTSNs == null ? new long[0] : duplicateTSNs;
	}

	long getCumulativeTSNACK() {
		return _cumulativeTSNAck;
	}

	SCTPGapAckBlock[] getGapAckBlocks() {
		return _gapAckBlocks;
	}

	byte[] getBytes() {
		// With no real limit, every block and duplicate is written.
		return getBytes(Integer.MAX_VALUE);
	}

	/**
	 * Leaves out duplicate TSNs, then the last gap ack blocks, until the chunk fits into maximumSize bytes.
	 */
	byte[] getBytes(int maximumSize) {
		// 16 bytes hold the chunk header and fixed fields, and each block or duplicate takes 4; a
		// limit under 16 still yields a 16-byte chunk. Example: maximumSize 40 gives room 6, so 5
		// blocks and 3 duplicates become 5 blocks and 1 duplicate, a 40-byte chunk.
		int room = Math.max(0, (maximumSize - 16) / 4);
		int gaps = Math.min(_gapAckBlocks.length, room);
		int duplicates = Math.min(_duplicateTSNs.length, room - gaps);
		ByteBuffer b = ByteBuffer.allocate(12 + 4 * (gaps + duplicates)).putInt((int)_cumulativeTSNAck).putInt((int)_aRwnd).putShort((short)gaps).putShort((short)duplicates);
		for (int i = 0; i < gaps; i++) {
			b.putShort((short)_gapAckBlocks[i].getGapAckBlockStart()).putShort((short)_gapAckBlocks[i].getGapAckBlockEnd());
		}
		for (int i = 0; i < duplicates; i++) {
			b.putInt((int)_duplicateTSNs[i]);
		}
		return SCTPChunk.tlv(SCTPChunkType.getSack() << 8, b.array());
	}
}
