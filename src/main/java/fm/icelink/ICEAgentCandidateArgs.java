/*
 * Carries one candidate of the raising agent; Example's trickle hands it to the other agent's
 * addRemoteCandidate.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentCandidateArgs extends Dynamic
{
	private Candidate _candidate;

	Candidate getCandidate() { return _candidate; }
	void setCandidate(Candidate value) { _candidate = value; }
}
