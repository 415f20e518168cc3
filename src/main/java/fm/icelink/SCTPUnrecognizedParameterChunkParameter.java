/*
 * Builds a chunk parameter with type code 8 whose value is SCTPChunk.join applied to the given
 * unrecognized parameters.
 */
package fm.icelink;

class SCTPUnrecognizedParameterChunkParameter extends SCTPGenericChunkParameter {

	SCTPUnrecognizedParameterChunkParameter(SCTPGenericChunkParameter[] unrecognizedParameters) {
		super(8, SCTPChunk.join(unrecognizedParameters));
	}
}
