/*
 * One user message: payload bytes are set at construction, and an unordered flag and a payload
 * type default to false and 0 until they are set.
 */
package fm.icelink;

class SCTPMessage {

	private byte[] _payload;
	private boolean _unordered;
	private long _payloadType;

	SCTPMessage(byte[] payload) {
		_payload = payload;
	}

	byte[] getPayload() {
		return _payload;
	}

	boolean getUnordered() {
		return _unordered;
	}

	void setUnordered(boolean value) {
		_unordered = value;
	}

	long getPayloadType() {
		return _payloadType;
	}

	void setPayloadType(long value) {
		_payloadType = value;
	}
}
