package fm.icelink;

import fm.ByteCollection;
import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpReceiveArgs;
import fm.TcpSocket;

// A TCP socket on a VirtualAdapter: a listener after listen, or one end of a connection made by connect.
// Closing one end closes the other once it has received what was sent before.
class VirtualTcpSocket {

	private VirtualAdapter _adapter;
	private int _localPort;
	private VirtualTcpSocket _remote;
	private SingleAction<VirtualTcpSocket> _onAccept;
	private final ByteCollection _received = new ByteCollection();
	private boolean _remoteClosed;
	private volatile boolean _closed;

	public VirtualTcpSocket(VirtualAdapter adapter) {
		_adapter = adapter;
	}

	public String getLocalIPAddress() {
		return _adapter.getIPAddress();
	}

	public int getLocalPort() {
		return _localPort;
	}

	public String getRemoteIPAddress() {
		return _remote.getLocalIPAddress();
	}

	public int getRemotePort() {
		return _remote.getLocalPort();
	}

	public boolean getIsClosed() {
		return _closed;
	}

	// Binds the port (0: a free one) and runs onAccept with the local end of each connection made to it
	// (without onAccept, connections are refused).
	public void listen(int port, SingleAction<VirtualTcpSocket> onAccept) throws Exception {
		_localPort = _adapter.bind("tcp", port, this);
		_onAccept = onAccept;
	}

	public void connect(String ipAddress, int port) throws Exception {
		Object listener = VirtualAdapter.find("tcp", ipAddress, port);
		if (!(listener instanceof VirtualTcpSocket) || ((VirtualTcpSocket)listener)._onAccept == null) {
			throw new Exception(fm.StringExtensions.format("Connection to {0}:{1} refused.", ipAddress, String.valueOf(port)));
		}
		VirtualTcpSocket accepted = new VirtualTcpSocket(((VirtualTcpSocket)listener)._adapter);
		accepted._localPort = port;
		accepted._remote = this;
		_localPort = _adapter.bind("tcp", 0, this);
		_remote = accepted;
		((VirtualTcpSocket)listener)._onAccept.invoke(accepted);
	}

	// Connects at once, then runs onSuccess, or onFailure, as TcpSocket's connectAsync does.
	public void connectAsync(TcpConnectArgs args) {
		Exception error = null;
		try {
			connect(args.getIPAddress(), args.getPort());
		} catch (Exception ex) {
			error = ex;
		}
		args.complete(error);
	}

	public void send(byte[] buffer) throws Exception {
		if (_closed || _remote == null) {
			throw new Exception("Socket not connected.");
		}
		_remote.deliver(buffer, false);
	}

	private void deliver(byte[] buffer, boolean remoteClosed) {
		synchronized (_received) {
			_received.addRange(buffer);
			_remoteClosed |= remoteClosed;
			_received.notifyAll();
		}
	}

	// Waits on a daemon thread for bytes, then runs onSuccess, or onFailure after closing the socket
	// when either end is closed, and then onComplete.
	public void receiveAsync(final TcpReceiveArgs args) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer;
				synchronized (_received) {
					while (_received.getCount() == 0 && !_remoteClosed && !_closed) {
						try {
							_received.wait();
						} catch (InterruptedException ex) {
							return;
						}
					}
					buffer = _closed ? new byte[0] : _received.toArray();
					_received.removeRange(0, buffer.length);
				}
				if (buffer.length == 0) {
					close();
				}
				args.complete(buffer.length == 0 ? null : buffer);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		synchronized (_received) {
			if (_closed) {
				return;
			}
			_closed = true;
			_received.notifyAll();
		}
		_adapter.unbind("tcp", _localPort, this);
		if (_remote != null) {
			_remote.deliver(new byte[0], true);
		}
	}

	// Closes the one of a TCP and a virtual TCP socket that is not null.
	static void close(TcpSocket socket, VirtualTcpSocket virtualSocket) {
		if (socket != null) {
			socket.close();
		} else if (virtualSocket != null) {
			virtualSocket.close();
		}
	}

}
