/*
 * Binding registers the socket with its adapter and starts a background thread that runs
 * receiveLoop. send finds the target in the adapter registry and queues a copy of the buffer
 * there, tagged with the sender's address. The loop passes one queued datagram to the args of the
 * latest receiveAsync for each call, so datagrams wait until a receive is armed. close wakes the
 * loop, which then exits.
 */
package fm.icelink;

import fm.Global;
import fm.ManagedThread;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;

import java.util.LinkedList;

// A UDP socket on a VirtualAdapter. Datagrams to an address no virtual socket is bound to are lost, as in UDP.
// receiveAsync only arms the socket: its receive thread delivers the next datagram through onSuccess, then onComplete.
class VirtualUdpSocket
{
	private VirtualAdapter _adapter;
	private int _port;
	private volatile boolean _closed;
	private final LinkedList<UdpReceiveSuccessArgs> _datagrams = new LinkedList<UdpReceiveSuccessArgs>();
	private UdpReceiveArgs _receiveArgs;

	VirtualUdpSocket(VirtualAdapter adapter)
	{
		_adapter = adapter;
	}

	String getLocalIPAddress() { return _adapter.getIPAddress(); }
	int getLocalPort() { return _port; }
	boolean getIsClosed() { return _closed; }

	void bind(String ipAddress, int port) throws Exception
	{
		if (!Global.equals(ipAddress, _adapter.getIPAddress()))
		{
			throw new Exception(fm.StringExtensions.format("Address {0} is not on the virtual adapter.", ipAddress));
		}
		// Port 0 takes a free port from the adapter; the receive thread starts only once binding
		// succeeds.
		_port = _adapter.bind("udp", port, this);
		ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>()
		{
			public void invoke(ManagedThread thread)
			{
				receiveLoop();
			}
		});
		thread.setIsBackground(true);
		thread.start();
	}

	int send(byte[] buffer, String ipAddress, int port) throws Exception
	{
		if (_closed) throw new Exception("Socket closed.");
		VirtualUdpSocket remote = (VirtualUdpSocket)VirtualAdapter.find("udp", ipAddress, port);
		if (remote != null)
		{
			// The clone keeps later changes to the caller's buffer out of the queued datagram.
			remote.deliver(new UdpReceiveSuccessArgs(buffer.clone(), getLocalIPAddress(), _port, 0));
		}
		// Reports the full length even when nothing is bound at the target.
		return buffer.length;
	}

	void sendAsync(UdpSendArgs args)
	{
		Exception error = null;
		try
		{
			send(args.getBuffer(), args.getIPAddress(), args.getPort());
		}
		catch (Exception ex)
		{
			error = ex;
		}
		args.complete(error);
	}

	void receiveAsync(UdpReceiveArgs args)
	{
		synchronized (_datagrams)
		{
			// A second call made before a datagram arrives replaces the earlier args, which then
			// never complete.
			_receiveArgs = args;
			_datagrams.notifyAll();
		}
	}

	void close()
	{
		synchronized (_datagrams)
		{
			_closed = true;
			_datagrams.notifyAll();
		}
		_adapter.unbind("udp", _port, this);
	}

	private void deliver(UdpReceiveSuccessArgs datagram)
	{
		synchronized (_datagrams)
		{
			if (_closed) return;
			_datagrams.add(datagram);
			_datagrams.notifyAll();
		}
	}

	private void receiveLoop()
	{
		while (true)
		{
			UdpReceiveArgs args;
			UdpReceiveSuccessArgs datagram = null;
			synchronized (_datagrams)
			{
				// Waits until a receive is armed and a datagram is queued, or until the socket is
				// closed.
				while (!_closed && (_receiveArgs == null || _datagrams.isEmpty()))
				{
					try
					{
						_datagrams.wait();
					}
					catch (InterruptedException ex)
					{
						return;
					}
				}
				args = _receiveArgs;
				_receiveArgs = null;
				// Once the socket is closed the queue is left untouched and datagram stays null.
				if (!_closed) datagram = _datagrams.removeFirst();
			}
			// The socket closed with no receive armed, so nothing is completed.
			if (args == null) return;
			// As UdpSocket does: the receive pending at close fails, then completes.
			args.complete(datagram);
			if (datagram == null) return;
		}
	}
}
