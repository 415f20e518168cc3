/*
 * Holds the fields of one ICE candidate line. SDPAttribute.parse hands the text after "candidate:"
 * to parseValue, which splits it into fields. SDPAttribute.toString then prints the name followed
 * by this class's getValue, so the printed text always comes from the fields. The null value
 * passed to the base class is never printed.
 */
package fm.icelink;

/// a=candidate (RFC 8839 section 5.1).
class SDPCandidateAttribute extends SDPAttribute
{
	private String _foundation;
	private int _componentId;
	/**
	 * Candidates built by the constructor keep UDP; parseValue replaces it with the third field
	 * exactly as written.
	 */
	private String _protocol = "UDP";
	private long _priority;
	private String _connectionAddress;
	private int _port;
	private String _candidateType;
	private String _relatedAddress;
	/**
	 * Stays 0 when no rport pair was read.
	 */
	private int _relatedPort;

	public SDPCandidateAttribute(String foundation, int componentId, long priority, String connectionAddress, int port, String candidateType, String relatedAddress, int relatedPort)
	{
		super("candidate", null);
		_foundation = foundation;
		_componentId = componentId;
		_priority = priority;
		_connectionAddress = connectionAddress;
		_port = port;
		_candidateType = candidateType;
		_relatedAddress = relatedAddress;
		_relatedPort = relatedPort;
	}

	static SDPCandidateAttribute parseValue(String value) throws Exception
	{
		String[] p = value.trim().split(" +");
		if (p.length < 8 || !p[6].equals("typ"))
		{
			throw new Exception("Malformed SDP candidate '" + value + "'.");
		}
		// Priority is read as a long because a 32-bit unsigned candidate priority can exceed
		// Integer.MAX_VALUE.
		SDPCandidateAttribute attribute = new SDPCandidateAttribute(p[0], Integer.parseInt(p[1]), Long.parseLong(p[3]), p[4], Integer.parseInt(p[5]), p[7], null, 0);
		attribute._protocol = p[2];
		// extension pairs other than raddr and rport (generation, tcptype, ...) are skipped
		for (int i = 8; i + 1 < p.length; i += 2)
		{
			if (p[i].equals("raddr"))
			{
				attribute._relatedAddress = p[i + 1];
			}
			else if (p[i].equals("rport"))
			{
				attribute._relatedPort = Integer.parseInt(p[i + 1]);
			}
		}
		return attribute;
	}

	@Override
	String getValue()
	{
		// Prints only the known fields, so extension pairs read in are not written back.
		String value = _foundation + " " + _componentId + " " + _protocol + " " + _priority + " " + _connectionAddress + " " + _port + " typ " + _candidateType;
		// If raddr came without rport, the printed rport is 0.
		if (_relatedAddress != null)
		{
			value += " raddr " + _relatedAddress + " rport " + _relatedPort;
		}
		return value;
	}

	public int getComponentId()
	{
		return _componentId;
	}

	public String getProtocol()
	{
		return _protocol;
	}

	public long getPriority()
	{
		return _priority;
	}

	public String getConnectionAddress()
	{
		return _connectionAddress;
	}

	public int getPort()
	{
		return _port;
	}

	public String getCandidateType()
	{
		return _candidateType;
	}

	public String getRelatedAddress()
	{
		return _relatedAddress;
	}

	public int getRelatedPort()
	{
		return _relatedPort;
	}
}
