/*
 * XOR-RELAYED-ADDRESS, given the message's transaction id, as the XOR encoding needs.
 */
package fm.icelink;

class STUNXorRelayedAddressAttribute extends STUNAddressAttribute
{
	public STUNXorRelayedAddressAttribute(String ipAddress, int port, byte[] transactionId)
	{
		super(XorRelayedAddress, ipAddress, port, transactionId);
	}
}
