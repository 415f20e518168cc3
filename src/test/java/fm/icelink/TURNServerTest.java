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
import java.io.InputStream;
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

	private Server server;
	private int port;
	private ServerSocket echo;

	@Before
	public void setUp() throws Exception {
		HashMap<String, String> credentials = new HashMap<String, String>();
		credentials.put("user", "secret");
		server = new Server("test.local", credentials);
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server.start("127.0.0.1", port);
		echo = new ServerSocket(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket peer = echo.accept();
						byte[] buffer = new byte[1024];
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
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		return socket;
	}

	private static STUNMessage read(InputStream in) throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		STUNMessage message = null;
		while (message == null) {
			int b = in.read();
			assertTrue("connection closed", b >= 0);
			received.write(b);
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
		request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getTcpProtocol()));
		return request;
	}

	private static STUNMessage sign(STUNMessage request, STUNMessage challenge, String password) {
		request.setUsername(new STUNUsernameAttribute("user"));
		request.setRealm(challenge.getRealm());
		request.setNonce(challenge.getNonce());
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("user", "test.local", password)));
		return request;
	}

	private static int errorCode(STUNMessage response) {
		assertEquals(STUNMessageType.ErrorResponse, response.getMessageType());
		return response.getErrorCode().getCode();
	}

	// The 401 that gives realm and nonce, then the allocation with them.
	private static STUNMessage allocate(Socket control) throws Exception {
		STUNMessage challenge = exchange(control, allocateRequest());
		assertEquals(401, errorCode(challenge));
		assertEquals("test.local", challenge.getRealm().getValue());
		assertNotNull(challenge.getNonce());
		STUNMessage response = exchange(control, sign(allocateRequest(), challenge, "secret"));
		assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
		assertTrue(response.getMessageIntegrity().isValid(STUN.createLongTermKey("user", "test.local", "secret")));
		assertEquals("127.0.0.1", response.getXorRelayedAddress().getIPAddress());
		return challenge;
	}

	private static STUNMessage connectRequest(int peerPort, STUNMessage challenge) {
		STUNConnectRequest request = new STUNConnectRequest();
		request.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peerPort, request.getTransactionId()));
		return sign(request, challenge, "secret");
	}

	private static STUNMessage bindRequest(long connectionId, STUNMessage challenge) {
		STUNConnectionBindRequest request = new STUNConnectionBindRequest();
		request.setConnectionId(new STUNConnectionIdAttribute(connectionId));
		return sign(request, challenge, "secret");
	}

	@Test(timeout = 20000)
	public void relaysBetweenClientDataConnectionAndPeer() throws Exception {
		Socket control = connect();
		STUNMessage challenge = allocate(control);
		STUNMessage connected = exchange(control, connectRequest(echo.getLocalPort(), challenge));
		assertEquals(STUNMessageType.SuccessResponse, connected.getMessageType());
		long connectionId = connected.getConnectionId().getConnectionId();

		Socket data = connect();
		STUNMessage bound = exchange(data, bindRequest(connectionId, challenge));
		assertEquals(STUNMessageType.SuccessResponse, bound.getMessageType());
		byte[] sent = "hello through the relay".getBytes("UTF-8");
		data.getOutputStream().write(sent);
		byte[] received = new byte[sent.length];
		for (int n = 0; n < sent.length; ) {
			n += data.getInputStream().read(received, n, sent.length - n);
		}
		assertArrayEquals(sent, received);
		control.close();
		data.close();
	}

	@Test(timeout = 20000)
	public void connectionBindWithUnknownIdGets400() throws Exception {
		Socket control = connect();
		STUNMessage challenge = allocate(control);
		Socket data = connect();
		assertEquals(400, errorCode(exchange(data, bindRequest(12345, challenge))));
		control.close();
		data.close();
	}

	@Test(timeout = 20000)
	public void connectWhereNothingListensGets447() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		Socket control = connect();
		STUNMessage challenge = allocate(control);
		assertEquals(447, errorCode(exchange(control, connectRequest(closedPort, challenge))));
		control.close();
	}

	@Test(timeout = 20000)
	public void wrongPasswordGets401AndForgedNonce438() throws Exception {
		Socket control = connect();
		STUNMessage challenge = exchange(control, allocateRequest());
		assertEquals(401, errorCode(exchange(control, sign(allocateRequest(), challenge, "wrong"))));
		STUNMessage forged = allocateRequest();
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
	public void connectionOverVirtualTcpSocketsGets401() throws Exception {
		VirtualAdapter adapter = new VirtualAdapter("10.9.8.7");
		VirtualTcpSocket listener = new VirtualTcpSocket(adapter);
		final Server self = server;
		listener.listen(0, new SingleAction<VirtualTcpSocket>() {
			public void invoke(VirtualTcpSocket socket) {
				try {
					new TURNTcpConnection(self, null, socket).startListening();
				} catch (Exception ex) {
				}
			}
		});
		VirtualTcpSocket client = new VirtualTcpSocket(adapter);
		client.connect("10.9.8.7", listener.getLocalPort());
		final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
		TcpReceiveArgs args = new TcpReceiveArgs(null);
		args.setOnSuccess(new SingleAction<TcpReceiveSuccessArgs>() {
			public void invoke(TcpReceiveSuccessArgs e) {
				received.add(e.getBuffer());
			}
		});
		args.setOnFailure(new SingleAction<TcpReceiveFailureArgs>() {
			public void invoke(TcpReceiveFailureArgs e) {
			}
		});
		args.setOnComplete(new SingleAction<TcpReceiveCompleteArgs>() {
			public void invoke(TcpReceiveCompleteArgs e) {
			}
		});
		client.receiveAsync(args);
		client.send(allocateRequest().getBytes());
		byte[] response = received.poll(5, TimeUnit.SECONDS);
		assertEquals(401, errorCode(STUNMessage.parseBytes(response)));
		client.close();
		listener.close();
	}

}
