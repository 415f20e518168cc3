/*
 * Collects candidate pairs without duplicates under the object's lock, hands out snapshot arrays,
 * and reports whether any held pair is nominated.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * The pairs whose checks succeeded (RFC 8445 section 7.2.5.3.2), in the order found.
 */
class ICEValidList
{
	private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();

	public synchronized ICECandidatePair[] getCandidatePairs()
	{
		return _candidatePairs.toArray(new ICECandidatePair[0]);
	}

	public synchronized void addCandidatePair(ICECandidatePair candidatePair)
	{
		// Compared with equals, so a pair that succeeds again keeps its first position.
		if (!_candidatePairs.contains(candidatePair))
		{
			_candidatePairs.add(candidatePair);
		}
	}

	/**
	 * False on an empty list. Each pair's nominated flag is read at call time, so the answer can
	 * change without any pair being added.
	 */
	public synchronized boolean getHasNominated()
	{
		for (ICECandidatePair candidatePair : _candidatePairs)
		{
			if (candidatePair.getNominated())
			{
				return true;
			}
		}
		return false;
	}
}
