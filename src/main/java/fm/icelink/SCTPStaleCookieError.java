package fm.icelink;

import fm.NullableLong;

import java.nio.ByteBuffer;

class SCTPStaleCookieError extends SCTPErrorCause {

	/**
	 * @param staleness how long ago the cookie expired in ms; sent in microseconds.
	 */
	SCTPStaleCookieError(NullableLong staleness) {
		super(3, ByteBuffer.allocate(4).putInt((int)Math.min(staleness.getValue() * 1000L, 0xFFFFFFFFL)).array());
	}
}
