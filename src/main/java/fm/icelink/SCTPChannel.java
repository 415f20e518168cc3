/*
 * Tracks the next stream sequence number for one outbound stream; it starts at zero.
 */
package fm.icelink;

class SCTPChannel {

	private int _nextSSN;

	int getNextSSN() {
		return _nextSSN;
	}

	void setNextSSN(int value) {
		_nextSSN = value;
	}
}
