/*
 * Bundles a batch of received RTCP packets with the local candidate they arrived on, the remote
 * address they came from and the media stream they belong to. Each field is set through its own
 * setter and read back unchanged.
 */
package fm.icelink;

class ICEPeerRTCPPacketsArgs
{
	private RTCPPacket[] _packets;
	private ICECandidate _localCandidate;
	private TransportAddress _remoteAddress;
	private ICEMediaStream _mediaStream;

	RTCPPacket[] getPackets() { return _packets; }
	void setPackets(RTCPPacket[] value) { _packets = value; }
	ICECandidate getLocalCandidate() { return _localCandidate; }
	void setLocalCandidate(ICECandidate value) { _localCandidate = value; }
	TransportAddress getRemoteAddress() { return _remoteAddress; }
	void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
	ICEMediaStream getMediaStream() { return _mediaStream; }
	void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
}
