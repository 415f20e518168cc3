/*
 * Error cause 6 whose information is the unrecognized chunk's bytes, header included.
 */
package fm.icelink;

class SCTPUnrecognizedChunkType extends SCTPErrorCause {

	SCTPUnrecognizedChunkType(SCTPChunk unrecognizedChunk) {
		super(6, unrecognizedChunk.getBytes());
	}
}
