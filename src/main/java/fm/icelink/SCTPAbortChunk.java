/*
 * An ABORT chunk that parses its value into error causes when it is constructed; that parsing may
 * throw.
 */
package fm.icelink;

class SCTPAbortChunk extends SCTPChunk {

	private SCTPErrorCause[] _errorCauses;

	SCTPAbortChunk(int flags, byte[] value) throws Exception {
		super(SCTPChunkType.getAbort(), flags, value);
		_errorCauses = SCTPErrorCause.parseCauses(value);
	}

	SCTPErrorCause[] getErrorCauses() {
		return _errorCauses;
	}
}
