/*
 * XOR-MAPPED-ADDRESS, given the message's transaction id, as the XOR encoding needs.
 */
package fm.icelink;

class STUNXorMappedAddressAttribute extends STUNAddressAttribute
{
	public STUNXorMappedAddressAttribute(String ipAddress, int port, byte[] transactionId)
	{
		super(XorMappedAddress, ipAddress, port, transactionId);
	}
}
