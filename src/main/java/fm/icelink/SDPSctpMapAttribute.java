/*
 * Holds port, protocol and stream count, parsed from the first three tokens of the value, for
 * example "5000 webrtc-datachannel 1024".
 */
package fm.icelink;

/// a=sctpmap (draft-ietf-mmusic-sctp-sdp-05): port protocol streams.
class SDPSctpMapAttribute extends SDPAttribute
{
	private int _port;
	private String _sctpProtocol;
	private int _streams;

	public SDPSctpMapAttribute(int port, String sctpProtocol, int streams)
	{
		super("sctpmap", null);
		_port = port;
		_sctpProtocol = sctpProtocol;
		_streams = streams;
	}

	@Override
	String getValue()
	{
		return _port + " " + _sctpProtocol + " " + _streams;
	}

	public int getPort()
	{
		return _port;
	}

	public String getSctpProtocol()
	{
		return _sctpProtocol;
	}

	public int getStreams()
	{
		return _streams;
	}
}
