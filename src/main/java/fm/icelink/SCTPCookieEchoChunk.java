package fm.icelink;

class SCTPCookieEchoChunk extends SCTPControlChunk {

	SCTPCookieEchoChunk(byte[] cookieBytes) {
		super(10, 0, cookieBytes);
	}

	byte[] getCookieBytes() {
		return getValue();
	}
}
