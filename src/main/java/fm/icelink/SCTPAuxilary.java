package fm.icelink;

/**
 * Serial number arithmetic (RFC 1982) for TSNs (mod 2^32) and SSNs (mod 2^16).
 */
class SCTPAuxilary {

	static long incrementTSN(long tsn) {
		return (tsn + 1L) & 0xFFFFFFFFL;
	}

	static long decrementTSN(long tsn) {
		return (tsn - 1L) & 0xFFFFFFFFL;
	}

	static long subtractTSN(long a, long b) {
		return (a - b) & 0xFFFFFFFFL;
	}

	/**
	 * @return 0 if equal, 1 if a is after b, 2 if a is before b; -1 is before every TSN.
	 */
	static int compareTSNs(long a, long b) {
		if (a == b) {
			return 0;
		}
		if (a == -1L) {
			return 2;
		}
		if (b == -1L) {
			return 1;
		}
		return subtractTSN(a, b) < 0x80000000L ? 1 : 2;
	}

	static int incrementSSN(int ssn) {
		return (ssn + 1) & 0xFFFF;
	}

	static long getCurrentTimestampInMilliSeconds() {
		return System.currentTimeMillis();
	}
}
