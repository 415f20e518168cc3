/*
 * Stores an RTCP port and an optional address. getValue prints the address with the IN IP4 or IN
 * IP6 form of SDPConnectionData.
 */
package fm.icelink;

/// a=rtcp (RFC 3605): port [IN IP4|IP6 address].
class SDPRtcpAttribute extends SDPAttribute
{
	private int _port;
	private SDPConnectionData _connectionData;

	public SDPRtcpAttribute(int port, String address)
	{
		super("rtcp", null);
		update(port, address);
	}

	public void update(int port, String address)
	{
		_port = port;
		_connectionData = (address == null) ? null : new SDPConnectionData(address);
	}

	@Override
	String getValue()
	{
		return (_connectionData == null) ? String.valueOf(_port) : _port + " " + _connectionData;
	}
}
