/*
 * Success event data for a request: the STUN response, the address it came from, whether it
 * arrived relayed, and a count of discarded packets.
 */
package fm.icelink;

class ICESendRequestSuccessArgs extends ICESendRequestEventArgs
{
	/**
	 * After a refresh, ICEUdpRelayedCandidate reads the LIFETIME attribute of this response to
	 * update its lifetime.
	 */
	private STUNMessage _response;
	private TransportAddress _remoteAddress;
	private boolean _relayed;
	/**
	 * Defaults to 0 until setDiscardedPacketCount is called.
	 */
	private int _discardedPacketCount;

	STUNMessage getResponse() { return _response; }
	void setResponse(STUNMessage value) { _response = value; }
	TransportAddress getRemoteAddress() { return _remoteAddress; }
	void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
	void setRelayed(boolean value) { _relayed = value; }
	int getDiscardedPacketCount() { return _discardedPacketCount; }
	void setDiscardedPacketCount(int value) { _discardedPacketCount = value; }
}
