package fm.icelink;

import java.util.HashMap;

// An adapter of the in-memory network. The registry of adapters and of the virtual sockets bound to them
// (by transport, "udp" or "tcp", and port) lives here, so that every virtual socket finds its peer in one place.
// A newer adapter with the same IP address takes the place of the older one.
class VirtualAdapter
{
	private static HashMap<String, VirtualAdapter> _adapters = new HashMap<String, VirtualAdapter>();

	private String _ipAddress;
	private HashMap<String, Object> _sockets = new HashMap<String, Object>();

	VirtualAdapter(String ipAddress)
	{
		_ipAddress = ipAddress;
		synchronized (_adapters)
		{
			_adapters.put(ipAddress, this);
		}
	}

	String getIPAddress() { return _ipAddress; }

	// Binds the socket to the port (0: the first free one from 49152) and returns the port.
	int bind(String transport, int port, Object socket) throws Exception
	{
		synchronized (_adapters)
		{
			if (port == 0)
			{
				port = 49152;
				while (_sockets.containsKey(transport + ":" + port)) port++;
			}
			if (port > 65535 || _sockets.containsKey(transport + ":" + port))
			{
				throw new Exception(fm.StringExtensions.format("Address {0}:{1} is in use.", _ipAddress, String.valueOf(port)));
			}
			_sockets.put(transport + ":" + port, socket);
			return port;
		}
	}

	void unbind(String transport, int port, Object socket)
	{
		synchronized (_adapters)
		{
			if (_sockets.get(transport + ":" + port) == socket) _sockets.remove(transport + ":" + port);
		}
	}

	// The socket bound to the address, or null.
	static Object find(String transport, String ipAddress, int port)
	{
		synchronized (_adapters)
		{
			VirtualAdapter adapter = _adapters.get(ipAddress);
			return adapter == null ? null : adapter._sockets.get(transport + ":" + port);
		}
	}
}
