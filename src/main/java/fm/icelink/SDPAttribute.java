package fm.icelink;

/// An SDP a= line: name[:value]. Names the code does not know parse to this class and print back as they came.
class SDPAttribute
{
	private String _name;
	private String _value;

	SDPAttribute(String name, String value)
	{
		_name = name;
		_value = value;
	}

	String getValue()
	{
		return _value;
	}

	/// The attribute without the "a=" prefix, as it travels in a Candidate.
	@Override
	public String toString()
	{
		String value = getValue();
		return (value == null) ? _name : _name + ":" + value;
	}

	/// Parses an attribute, with or without a leading "a=".
	public static SDPAttribute parse(String text) throws Exception
	{
		String s = text.trim();
		if (s.startsWith("a="))
		{
			s = s.substring(2);
		}
		int colon = s.indexOf(':');
		String name = (colon < 0) ? s : s.substring(0, colon);
		String value = (colon < 0) ? null : s.substring(colon + 1);
		if (name.length() == 0)
		{
			throw new Exception("Empty SDP attribute.");
		}
		if (value == null)
		{
			switch (name)
			{
				case "rtcp-mux": return new SDPRtcpMuxAttribute();
				case "sendrecv": return new SDPSendReceiveAttribute();
				case "sendonly": return new SDPSendOnlyAttribute();
				case "recvonly": return new SDPReceiveOnlyAttribute();
				case "inactive": return new SDPInactiveAttribute();
				default: return new SDPAttribute(name, null);
			}
		}
		try
		{
			// a missing field shows as an index out of bounds, a bad number as NumberFormatException: both refuse the text
			String[] p = value.trim().split(" +");
			switch (name)
			{
				case "candidate": return SDPCandidateAttribute.parseValue(value);
				case "crypto": return SDPCryptoAttribute.parseValue(value);
				case "ice-ufrag": return new SDPIceUfragAttribute(value);
				case "ice-pwd": return new SDPIcePasswordAttribute(value);
				case "setup": return new SDPSetupAttribute(value);
				case "sctp-port": return new SDPSctpPortAttribute(Integer.parseInt(p[0]));
				case "max-message-size": return new SDPSctpMaxMessageSizeAttribute(Long.parseLong(p[0]));
				case "fingerprint": return new SDPFingerprintAttribute(p[0], p[1]);
				case "rtcp": return new SDPRtcpAttribute(Integer.parseInt(p[0]), (p.length < 4) ? null : p[3]);
				case "sctpmap": return new SDPSctpMapAttribute(Integer.parseInt(p[0]), p[1], Integer.parseInt(p[2]));
				case "rtpmap":
					String[] enc = p[1].split("/", 3);
					return new SDPRtpMapAttribute(Integer.parseInt(p[0]), enc[0], Integer.parseInt(enc[1]), (enc.length < 3) ? null : enc[2]);
				case "ssrc":
					String[] a = value.trim().split(" +", 2)[1].split(":", 2);
					return new SDPSsrcAttribute(Long.parseLong(p[0]), a[0], (a.length < 2) ? null : a[1]);
				default: return new SDPAttribute(name, value);
			}
		}
		catch (RuntimeException ex)
		{
			throw new Exception("Malformed SDP attribute '" + text + "'.", ex);
		}
	}
}
