/*
 * Base for control chunks: by default they may be bundled with DATA and SACK chunks, and INIT
 * overrides that to false; each can hold a SingleAction timer thread that its owner sets and reads
 * back.
 */
package fm.icelink;

import fm.ManagedThread;
import fm.SingleAction;

class SCTPControlChunk extends SCTPChunk {

	private SingleAction<ManagedThread> _timeoutTimerThread;

	SCTPControlChunk(int type, int flags, byte[] value) {
		super(type, flags, value);
	}

	boolean getCanBundleWithDataAndSACKChunks() {
		return true;
	}

	SingleAction<ManagedThread> getTimeoutTimerThread() {
		return _timeoutTimerThread;
	}

	void setTimeoutTimerThread(SingleAction<ManagedThread> value) {
		_timeoutTimerThread = value;
	}
}
