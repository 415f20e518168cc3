package fm.icelink;

/// c= line value: IN IP4|IP6 address. SDPOrigin and SDPRtcpAttribute print their address with it too.
class SDPConnectionData
{
	private String _address;

	public SDPConnectionData(String address)
	{
		_address = address;
	}

	public void update(String address)
	{
		_address = address;
	}

	@Override
	public String toString()
	{
		return "IN " + ((_address.indexOf(':') >= 0) ? "IP6 " : "IP4 ") + _address;
	}
}
