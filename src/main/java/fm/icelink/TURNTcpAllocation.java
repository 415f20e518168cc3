package fm.icelink;

import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;

// A TCP allocation (RFC 6062), on TCP sockets or, when made through a virtual connection, on virtual TCP sockets
// of its adapter. Its relayed address is a port it listens on; peers that connect there are closed at once
// (refused on the adapter), as the server does not offer their connections to the client.
class TURNTcpAllocation extends TURNAllocation {

	private VirtualAdapter _adapter;
	private TcpSocket _relaySocket;
	private VirtualTcpSocket _virtualRelaySocket;
	private TransportAddress _relayedAddress;
	private volatile TcpSocket _peerSocket;
	private volatile VirtualTcpSocket _virtualPeerSocket;

	// adapter: null for TCP sockets.
	public TURNTcpAllocation(String relayIPAddress, String username, VirtualAdapter adapter) throws Exception {
		super(username);
		_adapter = adapter;
		if (adapter == null) {
			_relaySocket = new TcpSocket();
			_relaySocket.listen(relayIPAddress, 0, new SingleAction<TcpSocket>() {
				public void invoke(TcpSocket socket) {
					socket.close();
				}
			});
		} else {
			_virtualRelaySocket = new VirtualTcpSocket(adapter);
			_virtualRelaySocket.listen(0, null);
		}
		_relayedAddress = new TransportAddress(relayIPAddress, (adapter == null) ? _relaySocket.getLocalPort() : _virtualRelaySocket.getLocalPort());
	}

	public TransportAddress getRelayedAddress() {
		return _relayedAddress;
	}

	// Opens the connection to the peer; one opened before and never bound is closed.
	public synchronized void connect(TcpConnectArgs args) throws STUNAllocationMismatchException {
		if ((_relaySocket != null) ? _relaySocket.getIsClosed() : _virtualRelaySocket.getIsClosed()) {
			throw new STUNAllocationMismatchException();
		}
		VirtualTcpSocket.close(_peerSocket, _virtualPeerSocket);
		if (_adapter == null) {
			_peerSocket = new TcpSocket();
			_peerSocket.connectAsync(args);
		} else {
			_virtualPeerSocket = new VirtualTcpSocket(_adapter);
			_virtualPeerSocket.connectAsync(args);
		}
	}

	// Sends the client's bytes to the peer (relayToClient relays the other way).
	public void relay(byte[] buffer, TURNTcpConnection clientDataConnection) throws Exception {
		if (_peerSocket != null) {
			_peerSocket.send(buffer);
		} else {
			_virtualPeerSocket.send(buffer);
		}
	}

	// Relays what the peer sends, also what it sent before, to the client's data connection, which is closed when
	// the peer closes. The control connection calls this once the data connection is bound (RFC 6062 section 5.4),
	// on the thread that then sends the ConnectionBind response and ends; the peer's bytes wait for that thread, so
	// that they follow the response.
	public void relayToClient(final TURNTcpConnection clientDataConnection) {
		final Thread binding = Thread.currentThread();
		final TcpReceiveArgs args = new TcpReceiveArgs(null);
		args.setOnSuccess(new SingleAction<TcpReceiveSuccessArgs>() {
			public void invoke(TcpReceiveSuccessArgs e) {
				try {
					binding.join();
					if (clientDataConnection.getSocket() != null) {
						clientDataConnection.getSocket().send(e.getBuffer());
					} else {
						clientDataConnection.getVirtualSocket().send(e.getBuffer());
					}
				} catch (Exception ex) {
					VirtualTcpSocket.close(_peerSocket, _virtualPeerSocket);
				}
			}
		});
		args.setOnFailure(new SingleAction<TcpReceiveFailureArgs>() {
			public void invoke(TcpReceiveFailureArgs e) {
				VirtualTcpSocket.close(clientDataConnection.getSocket(), clientDataConnection.getVirtualSocket());
			}
		});
		args.setOnComplete(new SingleAction<TcpReceiveCompleteArgs>() {
			public void invoke(TcpReceiveCompleteArgs e) {
				receiveFromPeer(args);
			}
		});
		receiveFromPeer(args);
	}

	private void receiveFromPeer(TcpReceiveArgs args) {
		if (_peerSocket != null && !_peerSocket.getIsClosed()) {
			_peerSocket.receiveAsync(args);
		} else if (_virtualPeerSocket != null && !_virtualPeerSocket.getIsClosed()) {
			_virtualPeerSocket.receiveAsync(args);
		}
	}

	public synchronized void close() {
		super.close();
		VirtualTcpSocket.close(_relaySocket, _virtualRelaySocket);
		VirtualTcpSocket.close(_peerSocket, _virtualPeerSocket);
	}

}
