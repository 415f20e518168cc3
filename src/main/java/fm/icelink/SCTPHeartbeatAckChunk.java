package fm.icelink;

class SCTPHeartbeatAckChunk extends SCTPControlChunk {

	SCTPHeartbeatAckChunk(byte[] heartbeatInfo) {
		super(5, 0, heartbeatInfo);
	}
}
