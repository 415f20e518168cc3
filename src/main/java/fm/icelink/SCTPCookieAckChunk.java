package fm.icelink;

class SCTPCookieAckChunk extends SCTPControlChunk {

	SCTPCookieAckChunk() {
		super(11, 0, new byte[0]);
	}
}
