/*
 * COOKIE ECHO chunk whose value is the cookie bytes, returned unchanged.
 */
package fm.icelink;

class SCTPCookieEchoChunk extends SCTPControlChunk {

	SCTPCookieEchoChunk(byte[] cookieBytes) {
		super(SCTPChunkType.getCookieEcho(), 0, cookieBytes);
	}

	byte[] getCookieBytes() {
		return getValue();
	}
}
