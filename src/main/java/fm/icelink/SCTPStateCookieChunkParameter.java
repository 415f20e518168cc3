/*
 * State Cookie parameter (type 7). It either serializes a cookie once at construction or wraps
 * received bytes, and in the second case getStateCookie returns null.
 */
package fm.icelink;

class SCTPStateCookieChunkParameter extends SCTPGenericChunkParameter {

	private SCTPStateCookie _stateCookie;

	SCTPStateCookieChunkParameter(SCTPStateCookie stateCookie) {
		super(7, stateCookie.getBytes());
		_stateCookie = stateCookie;
	}

	// A received cookie stays opaque.
	SCTPStateCookieChunkParameter(byte[] stateCookieBytes) {
		super(7, stateCookieBytes);
	}

	SCTPStateCookie getStateCookie() {
		return _stateCookie;
	}

	byte[] getStateCookieBytes() {
		return getValue();
	}
}
