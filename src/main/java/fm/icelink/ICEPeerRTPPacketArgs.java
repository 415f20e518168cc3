/*
 * Bundles one received RTP packet with the local candidate and remote address it travelled
 * between, the media format matched for it and its media stream. Each field is set separately and
 * read back unchanged.
 */
package fm.icelink;

class ICEPeerRTPPacketArgs
{
	/**
	 * A single packet, where the RTCP holder carries an array, plus the matched media format.
	 */
	private RTPPacket _packet;
	private ICECandidate _localCandidate;
	private TransportAddress _remoteAddress;
	private ICEMediaFormat _mediaFormat;
	private ICEMediaStream _mediaStream;

	RTPPacket getPacket() { return _packet; }
	void setPacket(RTPPacket value) { _packet = value; }
	ICECandidate getLocalCandidate() { return _localCandidate; }
	void setLocalCandidate(ICECandidate value) { _localCandidate = value; }
	TransportAddress getRemoteAddress() { return _remoteAddress; }
	void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
	ICEMediaFormat getMediaFormat() { return _mediaFormat; }
	void setMediaFormat(ICEMediaFormat value) { _mediaFormat = value; }
	ICEMediaStream getMediaStream() { return _mediaStream; }
	void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
}
