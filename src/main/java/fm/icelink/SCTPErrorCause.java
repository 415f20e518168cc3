package fm.icelink;

import java.util.ArrayList;

/**
 * An error cause (RFC 4960 section 3.3.10): code, length and information, laid out as a parameter is.
 */
class SCTPErrorCause extends SCTPGenericChunkParameter {

	SCTPErrorCause(int code, byte[] information) {
		super(code, information);
	}

	static SCTPErrorCause[] parseCauses(byte[] value) throws Exception {
		ArrayList<SCTPErrorCause> causes = new ArrayList<SCTPErrorCause>();
		for (SCTPGenericChunkParameter tlv : SCTPChunk.parseTLVs(value, 0, value.length)) {
			causes.add(new SCTPErrorCause(tlv.getType(), tlv.getValue()));
		}
		return causes.toArray(new SCTPErrorCause[0]);
	}
}
