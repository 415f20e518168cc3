/*
 * ERROR chunk (type 9) whose value is the given causes concatenated, with null entries skipped.
 */
package fm.icelink;

class SCTPErrorChunk extends SCTPControlChunk {

	SCTPErrorChunk(SCTPErrorCause[] errorCauses) {
		super(9, 0, SCTPChunk.join(errorCauses));
	}
}
