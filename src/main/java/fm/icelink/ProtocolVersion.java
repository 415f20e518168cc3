package fm.icelink;

// A DTLS version as on the wire, e.g. 0xFEFF for DTLS 1.0 and 0xFEFD for DTLS 1.2; null means the defaults.
class ProtocolVersion
{
	private int _value;

	public ProtocolVersion(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}
}
