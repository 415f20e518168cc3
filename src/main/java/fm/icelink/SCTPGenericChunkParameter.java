package fm.icelink;

/**
 * A parameter of an INIT or INIT ACK chunk as a raw type-length-value (RFC 4960 section 3.2.1).
 */
class SCTPGenericChunkParameter {

	private int _type;
	private byte[] _value;

	SCTPGenericChunkParameter(int type, byte[] value) {
		_type = type;
		_value = value;
	}

	int getType() {
		return _type;
	}

	byte[] getValue() {
		return _value;
	}

	byte[] getBytes() {
		return SCTPChunk.tlv(_type, _value);
	}
}
