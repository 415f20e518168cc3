/*
 * Wraps one local candidate; unlike the other argument holders, it does not extend Dynamic.
 */
package fm.icelink;

class ICELocalCandidateArgs
{
	private ICECandidate _candidate;

	ICECandidate getCandidate() { return _candidate; }
	void setCandidate(ICECandidate value) { _candidate = value; }
}
