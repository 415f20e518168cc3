/*
 * An IP address string and a port, compared by value, with static checks that parse IP literals
 * through java.net. equals and hashCode use both fields, so instances work as map keys. toString
 * writes ip:port, with no brackets around IPv6 addresses.
 */
package fm.icelink;

import fm.Global;
import java.net.*;
import java.util.Objects;

class TransportAddress
{
	private String _ipAddress;
	private int _port;

	public TransportAddress(String ipAddress, int port)
	{
		_ipAddress = ipAddress;
		_port = port;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public int getPort()
	{
		return _port;
	}

	// IP literals only: a host name gives null rather than a DNS look-up.
	static InetAddress toInetAddress(String ipAddress)
	{
		if (ipAddress == null || (ipAddress.indexOf(':') < 0 && !ipAddress.matches("[0-9.]+")))
		{
			return null;
		}
		try
		{
			return InetAddress.getByName(ipAddress);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static boolean isAny(String ipAddress)
	{
		InetAddress address = toInetAddress(ipAddress);
		return address != null && address.isAnyLocalAddress();
	}

	// RFC 1918 and link-local IPv4, unique-local and link-local IPv6.
	public static boolean isPrivate(String ipAddress)
	{
		InetAddress address = toInetAddress(ipAddress);
		// The last test covers fc00::/7: for fd12:: the first byte 0xFD & 0xFE gives 0xFC, and
		// fc00:: gives 0xFC as well.
		return address != null && (address.isSiteLocalAddress() || address.isLinkLocalAddress() || (address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TransportAddress))
		{
			return false;
		}
		TransportAddress address = (TransportAddress)obj;
		return _port == address._port && Global.equals(_ipAddress, address._ipAddress);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(_ipAddress) * 31 + _port;
	}

	@Override
	public String toString()
	{
		return _ipAddress + ":" + _port;
	}
}
