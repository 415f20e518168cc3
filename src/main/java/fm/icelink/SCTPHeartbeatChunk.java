package fm.icelink;

class SCTPHeartbeatChunk extends SCTPChunk {

	SCTPHeartbeatChunk(byte[] heartbeatInfo) {
		super(SCTPChunkType.getHeartbeat(), 0, heartbeatInfo);
	}

	// The Heartbeat Info parameter as a whole, which the HEARTBEAT ACK echoes.
	byte[] getHeartbeatInfo() {
		return getValue();
	}
}
