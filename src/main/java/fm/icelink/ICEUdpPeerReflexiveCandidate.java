/*
 * A peer reflexive UDP candidate with type preference 110. It sends through its base candidate's
 * broker and has no server address.
 */
package fm.icelink;

class ICEUdpPeerReflexiveCandidate extends ICEUdpCandidate
{
	public ICEUdpPeerReflexiveCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpCandidate baseCandidate) throws Exception
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, (byte)110, baseCandidate);
	}

	public TransportAddress getServerAddress()
	{
		return null;
	}
}
