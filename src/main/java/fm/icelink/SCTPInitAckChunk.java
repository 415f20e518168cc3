package fm.icelink;

/**
 * INIT ACK chunk (RFC 4960 section 3.3.3): an INIT with the State Cookie parameter.
 */
class SCTPInitAckChunk extends SCTPInitChunk {

	SCTPInitAckChunk(long initiateTag, long aRwnd, int os, int mis, long itsn, SCTPStateCookieChunkParameter stateCookie, SCTPGenericChunkParameter parameter1, SCTPGenericChunkParameter parameter2, SCTPUnrecognizedParameterChunkParameter unrecognizedParameters) {
		super(SCTPChunkType.getInitAck(), initiateTag, aRwnd, os, mis, itsn, new SCTPGenericChunkParameter[] { stateCookie, parameter1, parameter2, unrecognizedParameters });
	}

	SCTPInitAckChunk(byte[] value) throws Exception {
		super(SCTPChunkType.getInitAck(), value);
	}

	/**
	 * @return the State Cookie parameter; its bytes are null when the INIT ACK carries none.
	 */
	SCTPStateCookieChunkParameter getStateCookieChunk() {
		for (SCTPGenericChunkParameter parameter : getParameters()) {
			if (parameter instanceof SCTPStateCookieChunkParameter) {
				return (SCTPStateCookieChunkParameter)parameter;
			}
			if (parameter.getType() == 7) {
				return new SCTPStateCookieChunkParameter(parameter.getValue());
			}
		}
		return new SCTPStateCookieChunkParameter((byte[])null);
	}
}
