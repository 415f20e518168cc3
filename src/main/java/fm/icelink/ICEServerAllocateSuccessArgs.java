/*
 * Success event data for an allocation. Besides the base fields, it carries the server reflexive
 * candidate learned from the server and the relayed candidate it allocated.
 */
package fm.icelink;

class ICEServerAllocateSuccessArgs extends ICEServerAllocateEventArgs
{
	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
	private ICEUdpRelayedCandidate _relayedCandidate;

	ICEUdpServerReflexiveCandidate getServerReflexiveCandidate() { return _serverReflexiveCandidate; }
	void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value) { _serverReflexiveCandidate = value; }
	ICEUdpRelayedCandidate getRelayedCandidate() { return _relayedCandidate; }
	void setRelayedCandidate(ICEUdpRelayedCandidate value) { _relayedCandidate = value; }
}
