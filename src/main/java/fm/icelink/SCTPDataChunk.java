/*
 * Holds one DATA chunk's fields, with unsigned values widened into long or int, and its wire
 * bytes, which are built lazily. The flags map to bits: unordered 4, beginning 2, ending 1, so a
 * whole unordered message has flags 7. Acked, raised, transmission time and send args are sender
 * bookkeeping and are never written out.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * DATA chunk (RFC 4960 section 3.3.1) with the sender's bookkeeping.
 */
class SCTPDataChunk extends SCTPChunk {

	private boolean _unordered;
	private boolean _beginning;
	private boolean _ending;
	private long _tsn;
	private int _streamIdentifier;
	private int _streamSequenceNumber;
	private long _payloadProtocolIdentifier;
	private byte[] _userData;
	private byte[] _bytes;
	private boolean _acked;
	private boolean _raised;
	/**
	 * Starts at -1 rather than 0 until a caller sets a time.
	 */
	private long _transmissionTime = -1L;
	private SendSCTPArgs _sendArgs;

	SCTPDataChunk(boolean unordered, boolean beginning, boolean ending, long tsn, int streamIdentifier, int streamSequenceNumber, long payloadProtocolIdentifier, byte[] userData) {
		// The value is passed as null because getBytes is overridden to build the bytes from the
		// fields, so getValue on a DATA chunk returns null.
		super(SCTPChunkType.getData(), (unordered ? 4 : 0) | (beginning ? 2 : 0) | (ending ? 1 : 0), null);
		_unordered = unordered;
		_beginning = beginning;
		_ending = ending;
		_tsn = tsn;
		_streamIdentifier = streamIdentifier;
		_streamSequenceNumber = streamSequenceNumber;
		_payloadProtocolIdentifier = payloadProtocolIdentifier;
		_userData = userData;
	}

	// Built once on first use (DATA is type 0, so the head is the flags): a received chunk is never written out again, a sent one is measured and written several times.
	byte[] getBytes() {
		if (_bytes == null) {
			// TSN 4, stream 2, SSN 2 and PPID 4 bytes precede the user data. Example: 101 data
			// bytes give length 117, padded to 120.
			_bytes = SCTPChunk.tlv(getFlags(), ByteBuffer.allocate(12 + _userData.length).putInt((int)_tsn).putShort((short)_streamIdentifier).putShort((short)_streamSequenceNumber).putInt((int)_payloadProtocolIdentifier).put(_userData).array());
		}
		return _bytes;
	}

	boolean getUnordered() {
		return _unordered;
	}

	boolean getBeginning() {
		return _beginning;
	}

	boolean getEnding() {
		return _ending;
	}

	long getTSN() {
		return _tsn;
	}

	int getStreamIdentifier() {
		return _streamIdentifier;
	}

	int getStreamSequenceNumber() {
		return _streamSequenceNumber;
	}

	long getPayloadProtocolIdentifier() {
		return _payloadProtocolIdentifier;
	}

	byte[] getUserData() {
		return _userData;
	}

	boolean getAcked() {
		return _acked;
	}

	void setAcked(boolean value) {
		_acked = value;
	}

	boolean getRaised() {
		return _raised;
	}

	void setRaised(boolean value) {
		_raised = value;
	}

	long getTransmissionTime() {
		return _transmissionTime;
	}

	void setTransmissionTime(long value) {
		_transmissionTime = value;
	}

	SendSCTPArgs getSendArgs() {
		return _sendArgs;
	}

	void setSendArgs(SendSCTPArgs value) {
		_sendArgs = value;
	}
}
