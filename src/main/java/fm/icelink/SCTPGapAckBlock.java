package fm.icelink;

/**
 * Gap ack block: start and end as offsets from the cumulative TSN ack.
 */
class SCTPGapAckBlock {

	private int _start;
	private int _end;

	SCTPGapAckBlock(int start, int end) {
		_start = start;
		_end = end;
	}

	int getGapAckBlockStart() {
		return _start;
	}

	int getGapAckBlockEnd() {
		return _end;
	}

	void setGapAckBlockEnd(int value) {
		_end = value;
	}
}
