/*
 * Gives the SDP candidate type strings and picks the one that matches an ICE candidate's class.
 */
package fm.icelink;

class SDPCandidateType
{
	public static String getHost()
	{
		return "host";
	}

	public static String getServerReflexive()
	{
		return "srflx";
	}

	public static String getPeerReflexive()
	{
		return "prflx";
	}

	public static String getRelayed()
	{
		return "relay";
	}

	/**
	 * Both UDP and TCP relayed classes give relay. Any class not tested here throws rather than
	 * falling back to a default.
	 */
	public static String getCandidateTypeForCandidate(ICECandidate candidate) throws Exception
	{
		if (candidate instanceof ICEUdpHostCandidate)
		{
			return getHost();
		}
		if (candidate instanceof ICEUdpServerReflexiveCandidate)
		{
			return getServerReflexive();
		}
		if (candidate instanceof ICEUdpPeerReflexiveCandidate)
		{
			return getPeerReflexive();
		}
		if (candidate instanceof ICEUdpRelayedCandidate || candidate instanceof ICETcpRelayedCandidate)
		{
			return getRelayed();
		}
		throw new Exception("Unknown candidate type.");
	}
}
