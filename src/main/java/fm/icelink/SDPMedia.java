/*
 * Parses and prints an m= line. parse returns SDPSctpMedia or SDPRtpAvpMedia, and toString writes
 * the fields back separated by single spaces. A parse error of any kind is raised as one
 * "Malformed SDP media line" exception.
 */
package fm.icelink;

/// m= line value: media port proto fmt...
class SDPMedia
{
	private String _mediaType;
	private int _transportPort;
	private String _transportProtocol;
	private String _formats;

	SDPMedia(String mediaType, int transportPort, String transportProtocol, String formats)
	{
		_mediaType = mediaType;
		_transportPort = transportPort;
		_transportProtocol = transportProtocol;
		_formats = formats;
	}

	/// A protocol holding "SCTP" gives an SDPSctpMedia, any other an SDPRtpAvpMedia with numeric formats.
	static SDPMedia parse(String value) throws Exception
	{
		// The limit of 4 keeps every format in p[3]; fewer than four fields throws an index error,
		// which the catch turns into a malformed-line exception.
		String[] p = value.trim().split(" +", 4);
		try
		{
			// "port/count" keeps only the port
			int port = Integer.parseInt(p[1].split("/")[0]);
			// Out-of-range ports throw NumberFormatException so that the shared catch reports
			// them.
			if (port < 0 || port > 65535)
			{
				throw new NumberFormatException();
			}
			// For example, "UDP/DTLS/SCTP webrtc-datachannel" keeps its format as raw text.
			if (p[2].indexOf("SCTP") >= 0)
			{
				return new SDPSctpMedia(p[0], port, p[2], p[3]);
			}
			// Every RTP format must be an integer; the integers are rejoined with single spaces.
			String[] f = p[3].split(" +");
			int[] payloadTypes = new int[f.length];
			for (int i = 0; i < f.length; i++)
			{
				payloadTypes[i] = Integer.parseInt(f[i]);
			}
			return new SDPRtpAvpMedia(p[0], port, p[2], payloadTypes);
		}
		catch (RuntimeException ex)
		{
			throw new Exception("Malformed SDP media line '" + value + "'.", ex);
		}
	}

	public String getMediaType()
	{
		return _mediaType;
	}

	public int getTransportPort()
	{
		return _transportPort;
	}

	public void setTransportPort(int transportPort)
	{
		_transportPort = transportPort;
	}

	public String getTransportProtocol()
	{
		return _transportProtocol;
	}

	@Override
	public String toString()
	{
		return _mediaType + " " + _transportPort + " " + _transportProtocol + " " + _formats;
	}
}
