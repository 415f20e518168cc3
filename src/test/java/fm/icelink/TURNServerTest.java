/*
 * Runs a TURN server with one user and realm on a free local TCP port, beside an echo peer thread
 * that sends Greeting before echoing. The tests drive the server with raw STUN messages over
 * client sockets. Each starts with an unsigned Allocate that draws a 401 challenge. Later requests
 * are signed with long-term credentials using the challenge's realm and nonce. relay adds Connect
 * on the control connection and ConnectionBind on a second, data connection, then checks that the
 * greeting and an echo pass through. When adapter is set, connect and address switch to virtual
 * sockets, so the same helpers run unchanged over a VirtualAdapter.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.Action3;
import fm.IntegerHolder;
import fm.SingleAction;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TURNServerTest {

	/**
	 * The peer sends this first on each connection, so the client can check data flowing from peer
	 * to client before sending anything.
	 */
	private static final byte[] Greeting = "220 relay ready\n".getBytes();

	private Server server;
	private int port;
	private ServerSocket echo;
	// Set by the virtual test: the server, the peer and the client sockets of connect are on it then.
	private VirtualAdapter adapter;
	/**
	 * The server's listening address, which relayed and peer addresses must match; the virtual
	 * test replaces it with the adapter's address.
	 */
	private String address = "127.0.0.1";

	private static Server createServer() {
		HashMap<String, String> credentials = new HashMap<String, String>();
		credentials.put("user", "secret");
		return new Server("test.local", credentials);
	}

	@Before
	public void setUp() throws Exception {
		server = createServer();
		// Binding port 0 yields a free port, which is released right away so the server can bind
		// it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server.start("127.0.0.1", port);
		echo = new ServerSocket(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Serves one peer connection until it closes before accepting the next. Any
					// exception ends the thread, as when tearDown closes echo.
					while (true) {
						Socket peer = echo.accept();
						peer.getOutputStream().write(Greeting);
						byte[] buffer = new byte[1024];
						// read returns -1 at end of stream, which ends this loop; a blocking read
						// into a non-empty buffer does not return 0.
						for (int n; (n = peer.getInputStream().read(buffer)) > 0; ) {
							peer.getOutputStream().write(buffer, 0, n);
						}
					}
				} catch (Exception ex) {
				}
			}
		}).start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		echo.close();
	}

	private Socket connect() throws Exception {
		if (adapter != null) {
			return connectVirtual();
		}
		Socket socket = new Socket("127.0.0.1", port);
		// The five-second read timeout makes a missing reply fail with SocketTimeoutException
		// instead of hanging until the test timeout.
		socket.setSoTimeout(5000);
		return socket;
	}

	// A client socket over a virtual TCP socket: what it receives waits in a queue for its input stream.
	private Socket connectVirtual() throws Exception {
		final VirtualTcpSocket socket = new VirtualTcpSocket(adapter);
		socket.connect(address, port);
		// Bridges the asynchronous receive callbacks to the blocking reads the helpers expect.
		final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<Byte>();
		receive(socket, new SingleAction<byte[]>() {
			public void invoke(byte[] buffer) {
				for (byte b : buffer) {
					received.add(b);
				}
			}
		});
		// An unconnected Socket whose streams and close are overridden; the helpers call only
		// these three methods on it.
		return new Socket() {
			public InputStream getInputStream() {
				return new InputStream() {
					public int read() throws IOException {
						try {
							// An empty queue after five seconds reads as end of stream. The read
							// helper then fails its assertion, and readNBytes returns too few
							// bytes.
							Byte b = received.poll(5, TimeUnit.SECONDS);
							return (b == null) ? -1 : (b & 0xff);
						} catch (InterruptedException ex) {
							throw new IOException(ex);
						}
					}
				};
			}
			public OutputStream getOutputStream() {
				return new OutputStream() {
					public void write(int b) throws IOException {
						try {
							// OutputStream.write(byte[]) falls back to this method byte by byte,
							// so each message goes out as one-byte sends the server must
							// reassemble.
							socket.send(new byte[] { (byte)b });
						} catch (Exception ex) {
							throw new IOException(ex);
						}
					}
				};
			}
			public void close() {
				socket.close();
			}
		};
	}

	// Hands what the virtual socket receives to onReceive until it closes.
	private static void receive(final VirtualTcpSocket socket, final SingleAction<byte[]> onReceive) {
		// The same args object is re-armed for every receive.
		final TcpReceiveArgs args = new TcpReceiveArgs(null);
		args.setOnSuccess(new SingleAction<TcpReceiveSuccessArgs>() {
			public void invoke(TcpReceiveSuccessArgs e) {
				onReceive.invoke(e.getBuffer());
			}
		});
		args.setOnFailure(new SingleAction<TcpReceiveFailureArgs>() {
			public void invoke(TcpReceiveFailureArgs e) {
			}
		});
		args.setOnComplete(new SingleAction<TcpReceiveCompleteArgs>() {
			public void invoke(TcpReceiveCompleteArgs e) {
				// Re-arming on completion keeps one receive pending at a time until the socket is
				// closed; failures are ignored, so only closing stops the loop.
				if (!socket.getIsClosed()) {
					socket.receiveAsync(args);
				}
			}
		});
		socket.receiveAsync(args);
	}

	private static STUNMessage read(InputStream in) throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		STUNMessage message = null;
		while (message == null) {
			int b = in.read();
			assertTrue("connection closed", b >= 0);
			received.write(b);
			// parseBytes returns null until a whole message is present. Parsing after every byte
			// therefore consumes exactly one message and leaves any following bytes unread in the
			// stream.
			message = STUNMessage.parseBytes(received.toByteArray(), new IntegerHolder(0));
		}
		return message;
	}

	private static STUNMessage exchange(Socket socket, STUNMessage request) throws Exception {
		socket.getOutputStream().write(request.getBytes());
		return read(socket.getInputStream());
	}

	private static STUNMessage allocateRequest() {
		STUNAllocateRequest request = new STUNAllocateRequest();
		// Asks for TCP relaying, which the Connect and ConnectionBind tests use.
		request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getTcpProtocol()));
		return request;
	}

	private static STUNMessage sign(STUNMessage request, STUNMessage challenge, String password) {
		request.setUsername(new STUNUsernameAttribute("user"));
		request.setRealm(challenge.getRealm());
		request.setNonce(challenge.getNonce());
		// The key is built from user, realm and the given password, so a wrong password changes
		// only the integrity.
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("user", "test.local", password)));
		return request;
	}

	private static int errorCode(STUNMessage response) {
		assertEquals(STUNMessageType.ErrorResponse, response.getMessageType());
		return response.getErrorCode().getCode();
	}

	// The 401 that gives realm and nonce, then the allocation with them.
	private STUNMessage allocate(Socket control) throws Exception {
		// The challenge, not the success response, is returned, because later requests reuse its
		// realm and nonce.
		STUNMessage challenge = exchange(control, allocateRequest());
		assertEquals(401, errorCode(challenge));
		assertEquals("test.local", challenge.getRealm().getValue());
		assertNotNull(challenge.getNonce());
		STUNMessage response = exchange(control, sign(allocateRequest(), challenge, "secret"));
		assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
		// The server signs its success response with the same long-term key.
		assertTrue(response.getMessageIntegrity().isValid(STUN.createLongTermKey("user", "test.local", "secret")));
		assertEquals(address, response.getXorRelayedAddress().getIPAddress());
		return challenge;
	}

	private STUNMessage connectRequest(int peerPort, STUNMessage challenge) {
		STUNConnectRequest request = new STUNConnectRequest();
		// The peer address is masked with this request's own transaction id.
		request.setXorPeerAddress(new STUNXorPeerAddressAttribute(address, peerPort, request.getTransactionId()));
		return sign(request, challenge, "secret");
	}

	private static STUNMessage bindRequest(long connectionId, STUNMessage challenge) {
		STUNConnectionBindRequest request = new STUNConnectionBindRequest();
		request.setConnectionId(new STUNConnectionIdAttribute(connectionId));
		return sign(request, challenge, "secret");
	}

	// Allocate, Connect to the peer and ConnectionBind; the peer greets first, then echoes what the client sends.
	private void relay(int peerPort) throws Exception {
		Socket control = connect();
		STUNMessage challenge = allocate(control);
		STUNMessage connected = exchange(control, connectRequest(peerPort, challenge));
		assertEquals(STUNMessageType.SuccessResponse, connected.getMessageType());
		// Names the server's connection to the peer; a ConnectionBind on a new connection attaches
		// that connection to it.
		long connectionId = connected.getConnectionId().getConnectionId();

		Socket data = connect();
		STUNMessage bound = exchange(data, bindRequest(connectionId, challenge));
		assertEquals(STUNMessageType.SuccessResponse, bound.getMessageType());
		// After the bind, the data connection carries raw bytes with no STUN framing. The peer's
		// greeting arrives first, and readNBytes blocks until all of it has come or the stream
		// ends.
		assertArrayEquals(Greeting, data.getInputStream().readNBytes(Greeting.length));
		byte[] sent = "hello through the relay".getBytes("UTF-8");
		data.getOutputStream().write(sent);
		assertArrayEquals(sent, data.getInputStream().readNBytes(sent.length));
		control.close();
		data.close();
	}

	@Test(timeout = 20000)
	public void relaysBetweenClientDataConnectionAndPeer() throws Exception {
		relay(echo.getLocalPort());
	}

	@Test(timeout = 20000)
	public void connectionBindWithUnknownIdGets400() throws Exception {
		Socket control = connect();
		STUNMessage challenge = allocate(control);
		Socket data = connect();
		// 12345 was never issued by a Connect, so the bind fails with 400.
		assertEquals(400, errorCode(exchange(data, bindRequest(12345, challenge))));
		control.close();
		data.close();
	}

	@Test(timeout = 20000)
	public void connectWhereNothingListensGets447() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		// The port is released again, so a Connect to it finds no listener and fails with 447.
		free.close();
		Socket control = connect();
		STUNMessage challenge = allocate(control);
		assertEquals(447, errorCode(exchange(control, connectRequest(closedPort, challenge))));
		control.close();
	}

	@Test(timeout = 20000)
	public void wrongPasswordGets401AndForgedNonce438() throws Exception {
		Socket control = connect();
		// Two requests in one write each get their answer.
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.write(allocateRequest().getBytes());
		two.write(allocateRequest().getBytes());
		control.getOutputStream().write(two.toByteArray());
		// The read helper takes exactly one message at a time, so the second read gets the answer
		// to the second request, whose challenge is used from here on.
		assertEquals(401, errorCode(read(control.getInputStream())));
		STUNMessage challenge = read(control.getInputStream());
		// The nonce is valid, so a wrong key still draws 401 rather than 438.
		assertEquals(401, errorCode(exchange(control, sign(allocateRequest(), challenge, "wrong"))));
		STUNMessage forged = allocateRequest();
		// sign returns the request, so the nonce it copied is replaced with one the server never
		// issued. The password is right, so the 438 must come from the nonce alone, and the answer
		// carries a fresh nonce.
		sign(forged, challenge, "secret").setNonce(new STUNNonceAttribute("9999999999999-00"));
		STUNMessage stale = exchange(control, forged);
		assertEquals(438, errorCode(stale));
		assertNotNull(stale.getNonce());
		control.close();
	}

	@Test(timeout = 20000)
	public void cancelledBeforeEventFailsTheRequest() throws Exception {
		server.addOnEvent(new Action3<EventType, ProtocolType, ServerEventArgs>() {
			public void invoke(EventType type, ProtocolType protocol, ServerEventArgs e) {
				// Cancelling the BeforeConnect event makes the server answer with the given error
				// instead of connecting. The handler lives only on this test's server, since setUp
				// creates a new one each time.
				if (type == EventType.BeforeConnect) {
					e.setCancelledError(new STUNErrorCodeAttribute(403, "Forbidden"));
				}
			}
		});
		Socket control = connect();
		STUNMessage challenge = allocate(control);
		assertEquals(403, errorCode(exchange(control, connectRequest(echo.getLocalPort(), challenge))));
		control.close();
	}

	@Test(timeout = 20000)
	public void relaysOverVirtualTcpSockets() throws Exception {
		adapter = new VirtualAdapter("10.9.8.7");
		// Relayed and peer addresses are now checked against the adapter's address.
		address = adapter.getIPAddress();
		server.stop();
		server = createServer();
		// The server is restarted on the adapter at the same port number, so connect reaches it
		// through virtual sockets.
		server.start(adapter, port);
		VirtualTcpSocket peer = new VirtualTcpSocket(adapter);
		// Each accepted virtual connection gets the greeting, then has whatever it receives sent
		// back.
		peer.listen(0, new SingleAction<VirtualTcpSocket>() {
			public void invoke(final VirtualTcpSocket socket) {
				final SingleAction<byte[]> echo = new SingleAction<byte[]>() {
					public void invoke(byte[] buffer) {
						try {
							socket.send(buffer);
						} catch (Exception ex) {
						}
					}
				};
				echo.invoke(Greeting);
				receive(socket, echo);
			}
		});
		// The peer bound port 0, so the assigned port is read back here.
		relay(peer.getLocalPort());
		peer.close();
	}

}
