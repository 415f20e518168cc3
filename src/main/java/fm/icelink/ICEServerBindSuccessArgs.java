/*
 * Success event data for a binding, carrying the server reflexive candidate the server reported
 * for the host.
 */
package fm.icelink;

class ICEServerBindSuccessArgs extends ICEServerBindEventArgs
{
	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

	ICEUdpServerReflexiveCandidate getServerReflexiveCandidate() { return _serverReflexiveCandidate; }
	void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value) { _serverReflexiveCandidate = value; }
}
