/*
 * The plain MAPPED-ADDRESS form, built with no transaction id, unlike the XOR address attributes.
 */
package fm.icelink;

class STUNMappedAddressAttribute extends STUNAddressAttribute
{
	public STUNMappedAddressAttribute(String ipAddress, int port)
	{
		super(MappedAddress, ipAddress, port, null);
	}
}
