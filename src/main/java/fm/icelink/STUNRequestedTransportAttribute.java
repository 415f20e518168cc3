/*
 * REQUESTED-TRANSPORT carries the IP protocol number in its first byte, then three zero bytes; 17
 * is UDP and 6 is TCP.
 */
package fm.icelink;

class STUNRequestedTransportAttribute extends STUNAttribute
{
	public STUNRequestedTransportAttribute(int protocol)
	{
		super(RequestedTransport, new byte[] { (byte)protocol, 0, 0, 0 });
	}

	public int getProtocol()
	{
		return getValueBytes()[0] & 0xFF;
	}

	public static int getUdpProtocol()
	{
		return 17;
	}

	public static int getTcpProtocol()
	{
		return 6;
	}
}
