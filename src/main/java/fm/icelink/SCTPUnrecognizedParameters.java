/*
 * Builds an SCTP error cause with code 8 whose body is SCTPChunk.join of the unrecognized
 * parameters.
 */
package fm.icelink;

class SCTPUnrecognizedParameters extends SCTPErrorCause {

	SCTPUnrecognizedParameters(SCTPGenericChunkParameter[] unrecognizedParameters) {
		super(8, SCTPChunk.join(unrecognizedParameters));
	}
}
