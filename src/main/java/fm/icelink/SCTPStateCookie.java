/*
 * Packs the verification tags, peer window, peer cumulative TSN, outbound channel count and a
 * timestamp into 26 bytes, then appends a 32-byte HMAC-SHA256 of them. parseBytes recomputes the
 * MAC with the key it is given and rebuilds the fields only when it matches, so the key used to
 * write a cookie must also be the one used to read it.
 */
package fm.icelink;

import fm.IntegerHolder;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * State cookie (RFC 4960 section 5.1.3): the association parameters and the creation time in ms,
 * followed by an HMAC-SHA256 over them under the endpoint's secret key.
 */
class SCTPStateCookie {

	/**
	 * Four 4-byte fields (two tags, window, TSN), a 2-byte channel count and an 8-byte timestamp.
	 */
	private static final int _fieldsLength = 26;
	private static final int _macLength = 32;

	final long _myVerificationTag;
	final long _peerVerificationTag;
	final long _peerRWND;
	final long _peerCumulativeTSN;
	final int _outboundChannelCount;
	private long _timestamp;
	private byte[] _key;

	SCTPStateCookie(long myVerificationTag, long peerVerificationTag, long peerRWND, long peerCumulativeTSN, int outboundChannelCount, long timestamp, byte[] key) {
		_myVerificationTag = myVerificationTag;
		_peerVerificationTag = peerVerificationTag;
		_peerRWND = peerRWND;
		_peerCumulativeTSN = peerCumulativeTSN;
		_outboundChannelCount = outboundChannelCount;
		_timestamp = timestamp;
		_key = key;
	}

	long getPeerVerificationTag() {
		return _peerVerificationTag;
	}

	long getTimestamp() {
		return _timestamp;
	}

	byte[] getBytes() {
		byte[] fields = ByteBuffer.allocate(_fieldsLength).putInt((int)_myVerificationTag).putInt((int)_peerVerificationTag).putInt((int)_peerRWND).putInt((int)_peerCumulativeTSN).putShort((short)_outboundChannelCount).putLong(_timestamp).array();
		return ByteBuffer.allocate(_fieldsLength + _macLength).put(fields).put(mac(_key, fields)).array();
	}

	/**
	 * @return the cookie at the offset, or null if it is too short or its HMAC is wrong.
	 */
	static SCTPStateCookie parseBytes(byte[] bytes, IntegerHolder offset, byte[] key) {
		int start = offset.getValue();
		// At least 58 bytes must follow the offset; any further bytes are ignored, and the offset
		// holder is only read, not advanced.
		if (bytes == null || key == null || start < 0 || bytes.length - start < _fieldsLength + _macLength) {
			return null;
		}
		byte[] fields = Arrays.copyOfRange(bytes, start, start + _fieldsLength);
		// MessageDigest.isEqual takes the same time wherever the bytes differ.
		if (!MessageDigest.isEqual(mac(key, fields), Arrays.copyOfRange(bytes, start + _fieldsLength, start + _fieldsLength + _macLength))) {
			return null;
		}
		ByteBuffer b = ByteBuffer.wrap(fields);
		// The read order must match the write order in getBytes; the key is kept so the parsed
		// cookie can be written again with the same MAC.
		return new SCTPStateCookie(b.getInt() & 0xFFFFFFFFL, b.getInt() & 0xFFFFFFFFL, b.getInt() & 0xFFFFFFFFL, b.getInt() & 0xFFFFFFFFL, b.getShort() & 0xFFFF, b.getLong(), key);
	}

	private static byte[] mac(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a rejected key is rethrown unchecked, so neither getBytes nor
			// parseBytes declares checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
