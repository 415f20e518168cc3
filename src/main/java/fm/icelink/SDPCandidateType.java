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
}
