/*
 * COOKIE ACK chunk with no flags and an empty value.
 */
package fm.icelink;

class SCTPCookieAckChunk extends SCTPControlChunk {

	SCTPCookieAckChunk() {
		super(SCTPChunkType.getCookieAck(), 0, new byte[0]);
	}
}
