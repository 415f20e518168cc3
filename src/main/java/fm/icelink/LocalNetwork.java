package fm.icelink;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

class LocalNetwork
{
	static AddressType getAddressType(String ipAddress)
	{
		return ipAddress.indexOf(':') >= 0 ? AddressType.IPv6 : AddressType.IPv4;
	}

	// The unicast addresses of the given family on the adapters that are up, leaving out loopback and link-local ones.
	static ICELocalAddress[] getLocalAddresses(AddressType addressType) throws Exception
	{
		ArrayList<ICELocalAddress> list = new ArrayList<ICELocalAddress>();
		for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			if (!adapter.isUp() || adapter.isLoopback()) continue;
			for (InterfaceAddress interfaceAddress : adapter.getInterfaceAddresses())
			{
				InetAddress address = interfaceAddress.getAddress();
				if (address.isLinkLocalAddress() || address.isLoopbackAddress() || (address instanceof Inet6Address) != (addressType == AddressType.IPv6)) continue;
				String ipAddress = address.getHostAddress();
				if (ipAddress.indexOf('%') >= 0) ipAddress = ipAddress.substring(0, ipAddress.indexOf('%'));
				list.add(new ICELocalAddress(ipAddress, getMask(address.getAddress().length, interfaceAddress.getNetworkPrefixLength()), getAdapterSpeed(adapter.getName())));
			}
		}
		return list.toArray(new ICELocalAddress[0]);
	}

	// The bytes of an IP address literal; null for anything else (no name lookup).
	static byte[] getBytes(String ipAddress)
	{
		if (ipAddress == null || (ipAddress.indexOf(':') < 0 && !ipAddress.matches("\\d{1,3}(\\.\\d{1,3}){3}"))) return null;
		try
		{
			return InetAddress.getByName(ipAddress).getAddress();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private static String getMask(int length, int prefixLength) throws Exception
	{
		byte[] mask = new byte[length];
		for (int i = 0; i < prefixLength && i < length * 8; i++)
		{
			mask[i / 8] |= (byte)(0x80 >> (i % 8));
		}
		return InetAddress.getByAddress(mask).getHostAddress();
	}

	// Bits per second, from the speed in Mbit/s that Linux reports for the adapter; 0 when unknown.
	private static long getAdapterSpeed(String name)
	{
		try
		{
			return Math.max(0, Long.parseLong(Files.readAllLines(Paths.get("/sys/class/net", name, "speed")).get(0).trim())) * 1000000L;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
}
