/*
 * Keeps one component's candidate pairs sorted by descending pair priority and answers lookups by
 * pair or by address. Equal local and remote combinations are stored only once. Every method
 * synchronizes on the list. getCandidatePairs returns a new array, so a caller can iterate over it
 * while other threads add pairs.
 */
package fm.icelink;

import fm.Global;

import java.util.ArrayList;

/**
 * The pairs of one component, highest priority first (RFC 8445 section 6.1.2). A running list
 * whose pairs have all failed is failed.
 */
class ICECheckList
{
	private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
	/**
	 * Null until setState is first called; getState returns a null state unchanged.
	 */
	private ICECheckListState _state;

	public synchronized ICECheckListState getState()
	{
		// The failure test runs only when the state is read. A Running list becomes Failed only if
		// it has at least one pair and every pair has failed, so an empty running list stays
		// Running.
		if (Global.equals(_state, ICECheckListState.Running) && !_candidatePairs.isEmpty())
		{
			for (ICECandidatePair candidatePair : _candidatePairs)
			{
				// A single pair that is frozen, waiting, in progress or succeeded keeps the list
				// Running.
				if (!Global.equals(candidatePair.getState(), ICECandidatePairState.Failed))
				{
					return _state;
				}
			}
			// The Failed state is stored, so the list stays Failed until setState changes it, even
			// if a pair later goes back to Waiting.
			_state = ICECheckListState.Failed;
		}
		return _state;
	}

	public synchronized void setState(ICECheckListState value)
	{
		_state = value;
	}

	public synchronized ICECandidatePair[] getCandidatePairs()
	{
		return _candidatePairs.toArray(new ICECandidatePair[0]);
	}

	/**
	 * A pair with the same local and remote address as a listed one is redundant and dropped.
	 */
	public synchronized void addCandidatePair(ICECandidatePair candidatePair)
	{
		// ICECandidatePair.equals compares the local and the remote candidates. The pair added
		// first is therefore the one kept, and its priority is the one used.
		if (_candidatePairs.contains(candidatePair))
		{
			return;
		}
		int i = 0;
		// The new pair goes after every pair of equal or higher priority. With priorities 9, 5, 5,
		// a new pair of priority 5 goes in at index 3, after the existing pairs of priority 5.
		while (i < _candidatePairs.size() && _candidatePairs.get(i).getPriority() >= candidatePair.getPriority())
		{
			i++;
		}
		_candidatePairs.add(i, candidatePair);
	}

	public synchronized ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair)
	{
		// indexOf matches by equals, so the result is the listed instance, which may have a state
		// and a priority that the argument lacks.
		int i = _candidatePairs.indexOf(candidatePair);
		return i < 0 ? null : _candidatePairs.get(i);
	}

	public synchronized ICECandidate findMatchingLocalCandidate(String ipAddress, int port)
	{
		// Scans in priority order and returns the first local candidate at that IP and port, or
		// null when there is none.
		for (ICECandidatePair candidatePair : _candidatePairs)
		{
			if (ICECandidatePair.sameAddress(candidatePair.getLocalCandidate(), ipAddress, port))
			{
				return candidatePair.getLocalCandidate();
			}
		}
		return null;
	}

	public synchronized ICECandidate findMatchingRemoteCandidate(String ipAddress, int port)
	{
		for (ICECandidatePair candidatePair : _candidatePairs)
		{
			if (ICECandidatePair.sameAddress(candidatePair.getRemoteCandidate(), ipAddress, port))
			{
				return candidatePair.getRemoteCandidate();
			}
		}
		return null;
	}
}
