/*
 * XOR-PEER-ADDRESS, given the message's transaction id, as the XOR encoding needs.
 */
package fm.icelink;

class STUNXorPeerAddressAttribute extends STUNAddressAttribute
{
	public STUNXorPeerAddressAttribute(String ipAddress, int port, byte[] transactionId)
	{
		super(XorPeerAddress, ipAddress, port, transactionId);
	}
}
