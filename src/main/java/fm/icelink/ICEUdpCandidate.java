package fm.icelink;

/**
 * A UDP candidate. Candidates other than hosts send through the message broker of their base
 * host candidate.
 */
abstract class ICEUdpCandidate extends ICECandidate
{
	private ICEUdpCandidate _base;
	private byte _typePreference;
	private int _localPreference;

	public ICEUdpCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, byte typePreference, ICEUdpCandidate base) throws Exception
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
		_base = base;
		_typePreference = typePreference;
		updateFromBaseCandidate(base == null ? this : base);
		setLocalPreference(base == null ? 65535 : base.getLocalPreference());
	}

	public ICEUdpMessageBroker getMessageBroker()
	{
		return _base == null ? null : _base.getMessageBroker();
	}

	public int getLocalPreference()
	{
		return _localPreference;
	}

	public void setLocalPreference(int value) throws Exception
	{
		_localPreference = value;
		setPriority(_typePreference, value);
		if (_base == null)
		{
			// A host is its own base: its base text, and so its redundancy key, shows its priority.
			updateFromBaseCandidate(this);
		}
	}
}
