package fm.icelink;

// A TLS cipher suite id; a null array means the defaults.
class CipherSuite
{
	private int _value;

	public CipherSuite(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}
}
