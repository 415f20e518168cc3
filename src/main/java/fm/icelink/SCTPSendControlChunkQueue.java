/*
 * First-in first-out queue of control chunks waiting to be sent; dequeue returns null when it is
 * empty.
 */
package fm.icelink;

import java.util.LinkedList;

class SCTPSendControlChunkQueue {

	private LinkedList<SCTPControlChunk> _chunks = new LinkedList<SCTPControlChunk>();

	void enqueue(SCTPControlChunk chunk) {
		_chunks.addLast(chunk);
	}

	SCTPControlChunk dequeue() {
		return _chunks.pollFirst();
	}

	int getCount() {
		return _chunks.size();
	}
}
