/*
 * Holds a local interface address with its subnet mask and adapter speed, and tests whether
 * another address falls in the same subnet.
 */
package fm.icelink;

class ICELocalAddress
{
	private String _ipAddress;
	private String _mask;
	private long _adapterSpeed;

	ICELocalAddress(String ipAddress, String mask, long adapterSpeed)
	{
		_ipAddress = ipAddress;
		_mask = mask;
		_adapterSpeed = adapterSpeed;
	}

	String getIPAddress() { return _ipAddress; }
	String getMask() { return _mask; }
	long getAdapterSpeed() { return _adapterSpeed; }

	// True when the address lies in this address's subnet (same family, same bits under the mask).
	boolean isLocalAddress(String ipAddress)
	{
		byte[] local = LocalNetwork.getBytes(_ipAddress);
		byte[] mask = LocalNetwork.getBytes(_mask);
		byte[] other = LocalNetwork.getBytes(ipAddress);
		// An address or mask that cannot be parsed, or a family mismatch such as IPv4 against
		// IPv6, gives false instead of an exception.
		if (local == null || mask == null || other == null || local.length != other.length || mask.length != local.length)
		{
			return false;
		}
		for (int i = 0; i < local.length; i++)
		{
			if ((local[i] & mask[i]) != (other[i] & mask[i])) return false;
		}
		return true;
	}

	public String toString()
	{
		return _ipAddress + "/" + _mask;
	}
}
