/*
 * HEARTBEAT ACK chunk carrying back the heartbeat info bytes it is given.
 */
package fm.icelink;

class SCTPHeartbeatAckChunk extends SCTPControlChunk {

	SCTPHeartbeatAckChunk(byte[] heartbeatInfo) {
		super(SCTPChunkType.getHeartbeatAck(), 0, heartbeatInfo);
	}
}
