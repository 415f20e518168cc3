/*
 * Serializes a common header and its chunks into one packet, then stamps the CRC32c of the result
 * into bytes 8 to 11. Parsing goes the other way: it reads the header, splits the chunk TLVs and
 * builds typed chunks through SCTPChunk.parse. parseBytes does not check the checksum itself, so
 * verifyCRC32cChecksum is a separate call.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.CRC32C;

/**
 * SCTP packet (RFC 4960 section 3): common header and chunks, protected by a CRC32c (appendix B).
 */
class SCTPPacket {

	private SCTPCommonHeader _header;
	private SCTPChunk[] _chunks;
	private SCTPChunk[] _unrecognizedChunksThatShouldBeReportedToSender;

	SCTPPacket(SCTPCommonHeader header, SCTPChunk[] chunks) {
		_header = header;
		_chunks = chunks;
	}

	SCTPCommonHeader getHeader() {
		return _header;
	}

	SCTPChunk[] getChunks() {
		return _chunks;
	}

	SCTPChunk[] getUnrecognizedChunksThatShouldBeReportedToSender() {
		return _unrecognizedChunksThatShouldBeReportedToSender;
	}

	byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(_header.getBytes());
		for (SCTPChunk chunk : _chunks) {
			out.writeBytes(chunk.getBytes());
		}
		byte[] bytes = out.toByteArray();
		// The header leaves the checksum field zero and crc32c skips that field anyway, so hashing
		// the whole array and then overwriting those four bytes is consistent.
		ByteBuffer.wrap(bytes, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putInt((int)crc32c(bytes, 0, bytes.length));
		return bytes;
	}

	/**
	 * The CRC32c over the packet with the checksum field taken as zero.
	 */
	private static long crc32c(byte[] bytes, int offset, int length) {
		CRC32C crc = new CRC32C();
		// Feeding four zero bytes in place of the stored checksum lets one routine serve both
		// computing and verifying. Length must be at least 12, or the third update gets a negative
		// length.
		crc.update(bytes, offset, 8);
		crc.update(new byte[4]);
		crc.update(bytes, offset + 12, length - 12);
		return crc.getValue();
	}

	/**
	 * The checksum field holds the CRC32c little-endian.
	 */
	static boolean verifyCRC32cChecksum(byte[] bytes, int offset, int length) {
		// Example: a CRC32c of 0x12345678 is stored as bytes 78 56 34 12 at offset 8.
		return length >= 12 && (ByteBuffer.wrap(bytes, offset + 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL) == crc32c(bytes, offset, length);
	}

	/**
	 * Unknown chunk types are handled by their two top bits: 00 stop, 01 stop and report, 10 skip, 11 skip and report.
	 */
	static SCTPPacket parseBytes(byte[] bytes, int offset, int length) throws Exception {
		// Input shorter than the 12-byte common header yields null rather than an exception.
		if (length < 12) {
			return null;
		}
		ByteBuffer b = ByteBuffer.wrap(bytes, offset, 8);
		SCTPCommonHeader header = new SCTPCommonHeader(b.getShort() & 0xFFFF, b.getShort() & 0xFFFF, b.getInt() & 0xFFFFFFFFL);
		ArrayList<SCTPChunk> chunks = new ArrayList<SCTPChunk>();
		ArrayList<SCTPChunk> unrecognized = new ArrayList<SCTPChunk>();
		for (SCTPGenericChunkParameter tlv : SCTPChunk.parseTLVs(bytes, offset + 12, offset + length)) {
			// The TLV head holds the chunk type in its high byte and the flags in its low byte.
			int type = tlv.getType() >> 8;
			SCTPChunk chunk = SCTPChunk.parse(type, tlv.getType() & 0xFF, tlv.getValue());
			if (chunk != null) {
				chunks.add(chunk);
				continue;
			}
			// Example: unknown type 0x40 (bits 01) is reported and stops parsing, dropping later
			// chunks, while 0xC0 is reported and skipped.
			if ((type & 0x40) != 0) {
				unrecognized.add(new SCTPChunk(type, tlv.getType() & 0xFF, tlv.getValue()));
			}
			if ((type & 0x80) == 0) {
				break;
			}
		}
		SCTPPacket packet = new SCTPPacket(header, chunks.toArray(new SCTPChunk[0]));
		// Set directly because the constructor takes only the header and chunks; packets built for
		// sending leave it null.
		packet._unrecognizedChunksThatShouldBeReportedToSender = unrecognized.toArray(new SCTPChunk[0]);
		return packet;
	}
}
