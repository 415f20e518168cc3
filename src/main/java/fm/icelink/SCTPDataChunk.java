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
	private boolean _acked;
	private boolean _raised;
	private long _transmissionTime = -1L;
	private SendSCTPArgs _sendArgs;

	SCTPDataChunk(boolean unordered, boolean beginning, boolean ending, long tsn, int streamIdentifier, int streamSequenceNumber, long payloadProtocolIdentifier, byte[] userData) {
		super(0, (unordered ? 4 : 0) | (beginning ? 2 : 0) | (ending ? 1 : 0), ByteBuffer.allocate(12 + userData.length).putInt((int)tsn).putShort((short)streamIdentifier).putShort((short)streamSequenceNumber).putInt((int)payloadProtocolIdentifier).put(userData).array());
		_unordered = unordered;
		_beginning = beginning;
		_ending = ending;
		_tsn = tsn;
		_streamIdentifier = streamIdentifier;
		_streamSequenceNumber = streamSequenceNumber;
		_payloadProtocolIdentifier = payloadProtocolIdentifier;
		_userData = userData;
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
