package fm.icelink;

import java.nio.ByteBuffer;

class SCTPCommonHeader {

	private int _sourcePort;
	private int _destinationPort;
	private long _verificationTag;

	SCTPCommonHeader(int sourcePort, int destinationPort, long verificationTag) {
		_sourcePort = sourcePort;
		_destinationPort = destinationPort;
		_verificationTag = verificationTag;
	}

	long getVerificationTag() {
		return _verificationTag;
	}

	// The checksum (bytes 8 to 11) is left zero; the packet fills it in.
	byte[] getBytes() {
		return ByteBuffer.allocate(12).putShort((short)_sourcePort).putShort((short)_destinationPort).putInt((int)_verificationTag).array();
	}
}
