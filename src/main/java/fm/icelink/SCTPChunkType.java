/*
 * RFC 4960 chunk type codes as static getters, the type byte each chunk writes in its head: DATA
 * 0, INIT 1, INIT ACK 2, SACK 3, HEARTBEAT 4, HEARTBEAT ACK 5, ABORT 6, COOKIE ECHO 10, COOKIE ACK
 * 11.
 */
package fm.icelink;

class SCTPChunkType {

	static int getData() {
		return 0;
	}

	static int getInit() {
		return 1;
	}

	static int getInitAck() {
		return 2;
	}

	static int getSack() {
		return 3;
	}

	static int getHeartbeat() {
		return 4;
	}

	static int getHeartbeatAck() {
		return 5;
	}

	static int getAbort() {
		return 6;
	}

	static int getCookieEcho() {
		return 10;
	}

	static int getCookieAck() {
		return 11;
	}
}
