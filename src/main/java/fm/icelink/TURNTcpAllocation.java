package fm.icelink;

import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;

import java.io.IOException;

// A TCP allocation (RFC 6062). Its relayed address is a port it listens on; peers that connect there are
// closed at once, as the server does not offer their connections to the client.
class TURNTcpAllocation extends TURNAllocation {

	private TcpSocket _relaySocket;
	private TransportAddress _relayedAddress;
	private volatile TcpSocket _peerSocket;
	private TURNTcpConnection _clientDataConnection;

	public TURNTcpAllocation(String relayIPAddress, String username) throws IOException {
		super(username);
		_relaySocket = new TcpSocket();
		_relaySocket.listen(relayIPAddress, 0, new SingleAction<TcpSocket>() {
			public void invoke(TcpSocket socket) {
				socket.close();
			}
		});
		_relayedAddress = new TransportAddress(relayIPAddress, _relaySocket.getLocalPort());
	}

	public TransportAddress getRelayedAddress() {
		return _relayedAddress;
	}

	// Opens the connection to the peer; one opened before and never bound is closed.
	public synchronized void connect(TcpConnectArgs args) throws STUNAllocationMismatchException {
		if (_relaySocket.getIsClosed()) {
			throw new STUNAllocationMismatchException();
		}
		if (_peerSocket != null) {
			_peerSocket.close();
		}
		_peerSocket = new TcpSocket();
		_peerSocket.connectAsync(args);
	}

	// Sends the client's bytes to the peer. The first call also starts relaying what the peer sends to the
	// client's data connection, which is closed when the peer closes.
	public void relay(byte[] buffer, final TURNTcpConnection clientDataConnection) throws IOException {
		final TcpSocket peer = _peerSocket;
		if (_clientDataConnection == null) {
			_clientDataConnection = clientDataConnection;
			final TcpReceiveArgs args = new TcpReceiveArgs(null);
			args.setOnSuccess(new SingleAction<TcpReceiveSuccessArgs>() {
				public void invoke(TcpReceiveSuccessArgs e) {
					try {
						if (clientDataConnection.getSocket() != null) {
							clientDataConnection.getSocket().send(e.getBuffer());
						} else {
							clientDataConnection.getVirtualSocket().send(e.getBuffer());
						}
					} catch (Exception ex) {
						peer.close();
					}
				}
			});
			args.setOnFailure(new SingleAction<TcpReceiveFailureArgs>() {
				public void invoke(TcpReceiveFailureArgs e) {
					if (clientDataConnection.getSocket() != null) {
						clientDataConnection.getSocket().close();
					} else {
						clientDataConnection.getVirtualSocket().close();
					}
				}
			});
			args.setOnComplete(new SingleAction<TcpReceiveCompleteArgs>() {
				public void invoke(TcpReceiveCompleteArgs e) {
					if (!peer.getIsClosed()) {
						peer.receiveAsync(args);
					}
				}
			});
			peer.receiveAsync(args);
		}
		peer.send(buffer);
	}

	public synchronized void close() {
		super.close();
		_relaySocket.close();
		if (_peerSocket != null) {
			_peerSocket.close();
		}
	}

}
