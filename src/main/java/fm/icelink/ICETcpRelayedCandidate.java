package fm.icelink;

/**
 * A candidate relayed over TCP. This client only gathers UDP candidates, so the type is only
 * tested for.
 */
class ICETcpRelayedCandidate extends ICECandidate
{
	public ICETcpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
	}

	public TransportAddress getServerAddress()
	{
		return null;
	}
}
