/*
 * A server reflexive UDP candidate with type preference 100. It sends through its host candidate's
 * broker and keeps the address of the STUN server that reported it.
 */
package fm.icelink;

class ICEUdpServerReflexiveCandidate extends ICEUdpCandidate
{
	private TransportAddress _serverAddress;

	public ICEUdpServerReflexiveCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpHostCandidate baseCandidate, TransportAddress serverAddress) throws Exception
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, (byte)100, baseCandidate);
		_serverAddress = serverAddress;
	}

	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
}
