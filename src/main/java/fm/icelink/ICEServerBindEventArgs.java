/*
 * Base event data for a server binding, also extended by the allocation events, naming the host
 * candidate, its media stream and the server asked. Only the host candidate can be read back here.
 */
package fm.icelink;

import fm.Dynamic;

abstract class ICEServerBindEventArgs extends Dynamic
{
	private ICEUdpHostCandidate _hostCandidate;
	private ICEMediaStream _mediaStream;
	private TransportAddress _serverAddress;

	ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
	void setHostCandidate(ICEUdpHostCandidate value) { _hostCandidate = value; }
	void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
	void setServerAddress(TransportAddress value) { _serverAddress = value; }
}
