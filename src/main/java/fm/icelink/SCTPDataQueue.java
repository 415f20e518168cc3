package fm.icelink;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * DATA chunks by TSN in serial number order, so that the order survives the wrap at 2^32.
 * The neighbour lookups accept TSNs that are not (or no longer) queued, and -1 for "before the first".
 */
class SCTPDataQueue {

	private TreeMap<Long, SCTPDataChunk> _chunks = new TreeMap<Long, SCTPDataChunk>(new Comparator<Long>() {
		public int compare(Long a, Long b) {
			int comparison = SCTPAuxilary.compareTSNs(a, b);
			return comparison == 2 ? -1 : comparison;
		}
	});
	private long _allAckedUpTo = -1L;
	private long _notAckedPast = -1L;

	void add(SCTPDataChunk chunk) {
		_chunks.put(chunk.getTSN(), chunk);
	}

	SCTPDataChunk getChunk(long tsn) {
		return _chunks.get(tsn);
	}

	boolean chunkExists(long tsn) {
		return _chunks.containsKey(tsn);
	}

	void remove(long tsn) {
		_chunks.remove(tsn);
	}

	void removeAll() {
		_chunks.clear();
	}

	/**
	 * Removes every chunk up to and including the TSN, which are all acknowledged.
	 */
	void purge(long tsn) {
		_chunks.headMap(tsn, true).clear();
		if (SCTPAuxilary.compareTSNs(tsn, _allAckedUpTo) == 1) {
			_allAckedUpTo = tsn;
		}
	}

	int getCount() {
		return _chunks.size();
	}

	long getEarliestTSN() {
		return _chunks.isEmpty() ? -1L : _chunks.firstKey();
	}

	long[] getTSNs() {
		long[] tsns = new long[_chunks.size()];
		int i = 0;
		for (long tsn : _chunks.keySet()) {
			tsns[i++] = tsn;
		}
		return tsns;
	}

	SCTPDataChunk getNextChunk(long tsn) {
		Map.Entry<Long, SCTPDataChunk> entry = _chunks.higherEntry(tsn);
		return entry == null ? null : entry.getValue();
	}

	SCTPDataChunk getPreviousChunk(long tsn) {
		Map.Entry<Long, SCTPDataChunk> entry = _chunks.lowerEntry(tsn);
		return entry == null ? null : entry.getValue();
	}

	/**
	 * @return the first chunk after the cumulatively acknowledged position.
	 */
	SCTPDataChunk getFirstUnACKed() {
		return getNextChunk(_allAckedUpTo);
	}

	long getAllAckedUpTo() {
		return _allAckedUpTo;
	}

	void setAllAckedUpTo(long value) {
		_allAckedUpTo = value;
	}

	long getNotAckedPast() {
		return _notAckedPast;
	}

	void setNotAckedPast(long value) {
		_notAckedPast = value;
	}
}
