/*
 * Runs one server-side TCP connection of a TURN relay: bytes read from either a real or a virtual
 * socket are buffered, parsed into STUN messages and dispatched to the Server, and each response
 * goes back on the same socket. A connection starts as Unknown. Its first allocate request makes
 * it Control, and a connection-bind request makes it ClientData, after which reads are no longer
 * parsed but handed raw to a callback. A connect request on a control connection opens a peer TCP
 * connection through the allocation, draws a random connection id and arms a 30-second timer. A
 * later connection-bind on a fresh connection finds the control connection by that id; if the
 * timer is stopped in time, the two are linked so client data is relayed to the peer.
 * startListening must be called after construction to start the receive loop, which re-arms itself
 * after each completed receive until the socket closes.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Dynamic;
import fm.Global;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;

/**
 * Every socket operation uses the TcpSocket when it is non-null and otherwise the
 * VirtualTcpSocket, so the constructor expects at least one of them.
 */
class TURNTcpConnection extends Dynamic {

	/**
	 * Set only when the allocate result is a TURNTcpAllocation; while null, connect requests fail
	 * with an allocation mismatch.
	 */
	private TURNTcpAllocation _allocation;
	private TransportAddress _clientAddress;
	/**
	 * Set on a ClientData connection by the control connection it binds to, and given every raw
	 * buffer read afterwards.
	 */
	private SingleAction<byte[]> _clientDataCallback;
	/**
	 * On a Control connection, the bound ClientData connection, passed along on every relay call.
	 */
	private TURNTcpConnection _clientDataConnection;
	/**
	 * -1 means no pending or active peer connection; otherwise the id drawn in
	 * processConnectRequest.
	 */
	private long _connectionId;
	/**
	 * Guarded by _listeningLock so that startListening starts the receive loop at most once.
	 */
	private boolean _listening = false;
	private Object _listeningLock = new Object();
	private TransportAddress _peerAddress;
	/**
	 * Accumulates bytes across reads until a whole STUN message can be parsed; consumed bytes are
	 * removed from the front.
	 */
	private ByteCollection _receiveBuffer;
	private SingleAction<TcpReceiveCompleteArgs> _receiveCompleteEvent;
	/**
	 * Non-null from a successful peer connect until a connection-bind claims it or the timeout
	 * fires; a bind only succeeds while it is present.
	 */
	private TimeoutTimer _receiveConnectionBindTimer;
	private SingleAction<TcpReceiveFailureArgs> _receiveFailureEvent;
	private SingleAction<TcpReceiveSuccessArgs> _receiveSuccessEvent;
	private Server _server;
	private TransportAddress _serverAddress;
	private TcpSocket _socket;
	/**
	 * Created lazily on the first receive and reused for every later receive.
	 */
	private TcpReceiveArgs _tcpReceiveArgs = null;
	private TURNTcpConnectionType _type;
	private VirtualTcpSocket _virtualSocket;
	

	// ==============================================================================================================
	//
	// Private Methods
	//
	// ==============================================================================================================

	private void doReceive() {

		// Skips the receive on a closed socket, which is what ends the receive loop.
		if (!getIsClosed()) {

			receive();

		}

	}


	// ==============================================================================================================
	//
	// Public Properties
	//
	// ==============================================================================================================

	public TransportAddress getClientAddress() {

		return _clientAddress;

	}

	public long getConnectionId() {

		return _connectionId;

	}

	public boolean getIsClosed() {

		// Closed means whichever socket is present reports closed; with neither socket set this
		// returns false.
		return (getSocket() != null && getSocket().getIsClosed()) ||
		       (getVirtualSocket() != null && getVirtualSocket().getIsClosed());

	}

	public TransportAddress getPeerAddress() {

		return _peerAddress;

	}

	public Server getServer() {

		return _server;

	}

	public TransportAddress getServerAddress() {

		return _serverAddress;

	}

	public TcpSocket getSocket() {

		return _socket;

	}

	public TURNTcpConnectionType getType() {

		return _type;

	}

	public VirtualTcpSocket getVirtualSocket() {

		return _virtualSocket;

	}

	// ==============================================================================================================
	//
	// Private Methods
	//
	// ==============================================================================================================

	private void onConnectFailure(TcpConnectFailureArgs e) throws Exception {

		// The state is the TURNTcpConnectState passed as the TcpConnectArgs state in
		// processConnectRequest, carrying the request, event args and response callback.
		TURNTcpConnectState state = (TURNTcpConnectState)e.getState();
		STUNConnectRequest request = state.getRequest();

		if (e.getTimedOut()) {

			Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection timed out.", new String[] {getClientAddress().toString(), getPeerAddress().toString()});

		} else {

			Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection failed ({2}).", new String[] { getClientAddress().toString(), getPeerAddress().toString(), e.getException().getMessage() });

		}

		// Clearing the peer address and id lets a later connect request on this control connection
		// proceed, since processConnectRequest rejects a connect while a peer address is set.
		setPeerAddress(null);
		setConnectionId(-1);

		state.setResponse(getServer().createExceptionResponse(request, getClientAddress(), new STUNConnectionTimeoutOrFailureException()));
		processConnectRequestCallback(state);

	}

	private void onConnectSuccess(TcpConnectSuccessArgs e) throws Exception {

		TURNTcpConnectState state = (TURNTcpConnectState)e.getState();
		STUNConnectRequest request = state.getRequest();

		if (Log.getIsDebugEnabled()) {

			Log.debugFormat("Processed TCP connect request from {0} to {1}.", new String[] { getClientAddress().toString(), getPeerAddress().toString() });

		}

		// The success response carries the connection id the client must echo in its
		// connection-bind request.
		STUNConnectResponse response = new STUNConnectResponse(request.getTransactionId(), true);
		response.setConnectionId(new STUNConnectionIdAttribute(getConnectionId()));

		state.setResponse(response);

		// The client has 30000 ms to open a data connection and bind it; on expiry
		// receiveConnectionBindTimeout drops the peer association.
		_receiveConnectionBindTimer = new TimeoutTimer(new SingleAction<Object>() {
			public void invoke(Object state) {
				try {
					receiveConnectionBindTimeout(state);
				}
				catch (Exception ex) {
				}
			}
		}, null);
		_receiveConnectionBindTimer.start(30000);

		// The timer is armed before the response is sent, so a client that binds as soon as it
		// reads the response always finds a timer to stop.
		processConnectRequestCallback(state);

	}

	/**
	 * Builds one response per request and enforces which requests each connection type may send.
	 * Each branch raises the before-event and answers with the cancelled error when a handler
	 * vetoes. The connect branch returns early; its response arrives later through
	 * processConnectRequestCallback. Any exception becomes an exception response, except for
	 * indications, where response stays null and processBufferCallback sends nothing. A request of
	 * any other type also yields a null response.
	 */
	private void process(STUNMessage request, final SingleAction<STUNMessage> callback) throws STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, Exception, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException {

		STUNMessage response = null;
		try {
			ServerEventArgs e = new ServerEventArgs(getServer(), getClientAddress());

			byte[] longTermKeyBytes = null;
			if (request instanceof STUNAllocateRequest) {

				if (Log.getIsDebugEnabled()) {

					Log.debugFormat("Processing TCP allocate request from {0}.", new String[] { getClientAddress().toString() });

				}

				// Allocate is refused only on ClientData connections, so an Unknown or an already
				// Control connection may allocate.
				if (Global.equals(getType(), TURNTcpConnectionType.ClientData)) {

					throw new STUNBadRequestException();

				}

				// The type changes before the before-event, so even a vetoed allocate leaves the
				// connection Control.
				setType(TURNTcpConnectionType.Control);

				e.setAllocateInfo(new AllocateInfo(request));

				if (getServer().raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Tcp, e)) {

					TURNAllocation allocation = null;
					// The holders act as out parameters: the server fills in the long-term key and
					// the created allocation.
					Holder<byte[]> longTermKeyBytesRef = new Holder<byte[]>(longTermKeyBytes);
					Holder<fm.icelink.TURNAllocation> allocationRef = new Holder<fm.icelink.TURNAllocation>(allocation);
					response = getServer().processAllocateRequest((STUNAllocateRequest)request, ProtocolType.Tcp, getServerAddress(), null, null, getClientAddress(), longTermKeyBytesRef, allocationRef);
					longTermKeyBytes = longTermKeyBytesRef.getValue();
					allocation = allocationRef.getValue();
					if (allocation instanceof TURNTcpAllocation) {

						_allocation = (TURNTcpAllocation)allocation;

					}
					e.setAllocateInfo(new AllocateInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Tcp, e);

					if (Log.getIsDebugEnabled()) {

						Log.debugFormat("Processed TCP allocate request from {0}.", new String[] { getClientAddress().toString() });

					}

				} else {

					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());

				}


			} else if (request instanceof STUNRefreshRequest) {

				if (Log.getIsDebugEnabled()) {

					Log.debugFormat("Processing TCP refresh request from {0}.", new String[] { getClientAddress().toString() });

				}

				// Refresh, create-permission and connect all require that this connection has
				// already become Control through an allocate.
				if (!Global.equals(getType(), TURNTcpConnectionType.Control)) {

					throw new STUNBadRequestException();

				}

				e.setRefreshInfo(new RefreshInfo(request));

				if (getServer().raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Tcp, e)) {

					Holder<byte[]> longTermKeyBytesRef = new Holder<byte[]>(longTermKeyBytes);
					response = getServer().processRefreshRequest((STUNRefreshRequest)request, getClientAddress(), longTermKeyBytesRef);
					longTermKeyBytes = longTermKeyBytesRef.getValue();
					e.setRefreshInfo(new RefreshInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Tcp, e);

					if (Log.getIsDebugEnabled()) {

						Log.debugFormat("Processed TCP refresh request from {0}.", new String[] { getClientAddress().toString() });

					}

				} else {

					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());

				}

			} else if (request instanceof STUNCreatePermissionRequest) {

				if (Log.getIsDebugEnabled()) {

					Log.debugFormat("Processing TCP create-permission request from {0}.", new String[] { getClientAddress().toString() });

				}

				if (!Global.equals(getType(), TURNTcpConnectionType.Control)) {

					throw new STUNBadRequestException();

				}

				e.setCreatePermissionInfo(new CreatePermissionInfo(request));

				if (getServer().raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Tcp, e)) {

					Holder<byte[]> longTermKeyBytesRef = new Holder<byte[]>(longTermKeyBytes);
					response = getServer().processCreatePermissionRequest((STUNCreatePermissionRequest)request, getClientAddress(), longTermKeyBytesRef);
					longTermKeyBytes = longTermKeyBytesRef.getValue();
					e.setCreatePermissionInfo(new CreatePermissionInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Tcp, e);

					if (Log.getIsDebugEnabled()) {

						Log.debugFormat("Processed TCP create-permission request from {0}.", new String[] { getClientAddress().toString() });

					}

				} else {

					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());

				}

			} else if (request instanceof STUNConnectRequest) {

				if (Log.getIsDebugEnabled()) {

					Log.debugFormat("Processing TCP connect request from {0}.", new String[] { getClientAddress().toString() });

				}

				if (!Global.equals(getType(), TURNTcpConnectionType.Control)) {

					throw new STUNBadRequestException();

				}

				e.setConnectInfo(new ConnectInfo(request));

				if (getServer().raiseBeforeEvent(EventType.BeforeConnect, ProtocolType.Tcp, e)) {

					// The state bundles everything the asynchronous connect callbacks need to
					// finish the request and answer the client.
					TURNTcpConnectState state = new TURNTcpConnectState();
					state.setRequest((STUNConnectRequest)request);
					state.setResponse(null);
					state.setServerArgs(e);
					state.setCallback(callback);

					Holder<byte[]> longTermKeyBytesRef = new Holder<byte[]>(longTermKeyBytes);
					processConnectRequest(state, longTermKeyBytesRef);
					longTermKeyBytes = longTermKeyBytesRef.getValue();
					// Returning here skips the shared response handling below.
					return;

				} else {

					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());

				}

			} else if (request instanceof STUNConnectionBindRequest) {

				if (Log.getIsDebugEnabled()) {

					Log.debugFormat("Processing TCP connection-bind request from {0}.", new String[] { getClientAddress().toString() });

				}

				// Connection-bind is accepted only as the first typed request on a fresh
				// connection, and it turns the connection into ClientData for good.
				if (!Global.equals(getType(), TURNTcpConnectionType.Unknown)) {

					throw new STUNBadRequestException();

				}

				setType(TURNTcpConnectionType.ClientData);

				e.setConnectionBindInfo(new ConnectionBindInfo(request));

				if (getServer().raiseBeforeEvent(EventType.BeforeConnectionBind, ProtocolType.Tcp, e)) {

					Holder<byte[]> longTermKeyBytesRef = new Holder<byte[]>(longTermKeyBytes);
					response = processConnectionBindRequest((STUNConnectionBindRequest)request, longTermKeyBytesRef);
					longTermKeyBytes = longTermKeyBytesRef.getValue();
					e.setConnectionBindInfo(new ConnectionBindInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterConnectionBind, ProtocolType.Tcp, e);

					if (Log.getIsDebugEnabled()) {

						Log.debugFormat("Processed TCP connection-bind request from {0}.", new String[] { getClientAddress().toString() });

					}

				} else {

					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());

				}

			}

			// When the server authenticated with a long-term key, the response gets message
			// integrity and then a fingerprint, in that order.
			if (longTermKeyBytes != null) {

				response.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKeyBytes));
				response.setFingerprint(new STUNFingerprintAttribute());

			}

		} catch (Exception ex) {

			// Indications get no response, so response stays null and the callback sends nothing.
			if (!Global.equals(request.getMessageType(), STUNMessageType.Indication)) {

				response = getServer().createExceptionResponse(request, getClientAddress(), ex);

			}

		}

		callback.invoke(response);

	}

	private void processBuffer(byte[] buffer) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException {

		// A ClientData connection carries relayed application bytes, not STUN, so its reads skip
		// parsing.
		if (Global.equals(getType(), TURNTcpConnectionType.ClientData)) {

			if (_clientDataCallback != null) {

				_clientDataCallback.invoke(buffer);

			}

		} else {

			// If one read holds a whole 20-byte message followed by 8 bytes of the next, and
			// parseBytes reports 20 consumed, removeRange(0, 20) leaves those 8 bytes. The next
			// parse then returns null, and the 8 bytes wait here for the following read.
			_receiveBuffer.addRange(buffer);
			int length = 0;

			IntegerHolder lengthRef = new IntegerHolder(length);
			STUNMessage request = STUNMessage.parseBytes(_receiveBuffer.toArray(), lengthRef);
			length = lengthRef.getValue();
			while (request != null) { // one chunk may hold several messages

				// Consumed bytes are dropped before processing, so the next parse starts at the
				// following message.
				_receiveBuffer.removeRange(0, length);

				// For most requests the callback runs synchronously; for connect it runs later
				// from the peer connect callbacks.
				process(request, new SingleAction<STUNMessage>() {
					public void invoke(STUNMessage response) {
						try {
							processBufferCallback(response);
						} catch (Exception ex) {
						}
					}
				});
				request = STUNMessage.parseBytes(_receiveBuffer.toArray(), lengthRef);
				length = lengthRef.getValue();

			}

		}

	}

	private void processBufferCallback(STUNMessage response) throws Exception {

		// A null response means an indication, an unmatched request type or a suppressed error, so
		// nothing goes on the wire.
		if (response != null) {

			sendResponse(response);

		}

	}

	/**
	 * Authenticates the bind, finds the control connection registered under the echoed connection
	 * id, and asks it to adopt this connection. A missing id, an unknown id or a refusal from the
	 * control connection all end in a bad request.
	 */
	private STUNMessage processConnectionBindRequest(STUNConnectionBindRequest request, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNBadRequestException, Exception {

		getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);
		getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, longTermKeyBytes);

		STUNConnectionIdAttribute connectionId = request.getConnectionId();
		if (connectionId == null) { throw new STUNBadRequestException(); }

		TURNTcpConnection connection = null;
		Holder<fm.icelink.TURNTcpConnection> connectionRef = new Holder<fm.icelink.TURNTcpConnection>(connection);
		boolean found = getServer().tryGetTcpConnection(connectionId.getConnectionId(), connectionRef);
		connection = connectionRef.getValue();
		if (!found) {

			throw new STUNBadRequestException();

		}

		if (!connection.updateWithClientDataConnection(this)) {

			throw new STUNBadRequestException();

		}

		return new STUNConnectionBindResponse(request.getTransactionId(), true);

	}

	private void processConnectRequest(TURNTcpConnectState state, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNConnectionAlreadyExistsException, Exception {

		STUNConnectRequest request = state.getRequest();

		// The nonce check and authentication run before any allocation or peer checks, so an
		// unauthenticated client learns nothing about existing connections.
		getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);
		getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, longTermKeyBytes);

		if (_allocation == null) { throw new STUNAllocationMismatchException(); };

		STUNXorPeerAddressAttribute xorPeerAddress = request.getXorPeerAddress();

		if (xorPeerAddress == null) { throw new STUNBadRequestException(); };
                
                TransportAddress address = new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());

		// Only one peer connection per control connection at a time; the peer address stays set
		// until connect failure or the bind timeout clears it.
		if (getPeerAddress() != null) {

			if (Log.getIsErrorEnabled()) {

				Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection already exists to {2}.", new String[] { getClientAddress().toString(), address.toString(), getPeerAddress().toString() });

			}

			throw new STUNConnectionAlreadyExistsException();

		}

		// Peer address and id are set before connecting starts, so a second connect arriving while
		// this one is pending is rejected.
		setPeerAddress(address);
		// The id comes from 4 secure random bytes read as a network-order integer.
		setConnectionId(BitAssistant.toLongFromIntegerNetwork(Crypto.secureRandom(4), 0));

		TcpConnectArgs connectArgs = new TcpConnectArgs(getPeerAddress().getIPAddress(), getPeerAddress().getPort(), state);
		// After 30000 ms without a connection, the failure callback runs with its timed-out flag
		// set.
		connectArgs.setTimeout(30000);

		connectArgs.setOnSuccess(new SingleAction<TcpConnectSuccessArgs>() {
			public void invoke(TcpConnectSuccessArgs e) {
				try {
					onConnectSuccess(e);
				}
				catch (Exception ex) {
				}
			}
		});

		connectArgs.setOnFailure(new SingleAction<TcpConnectFailureArgs>() {
			public void invoke(TcpConnectFailureArgs e) {
				try {
					onConnectFailure(e);
				}
				catch (Exception ex) {
				}
			}
		});

		_allocation.connect(connectArgs);

	}

	/**
	 * AfterConnect handlers see the final request and response before the client receives that
	 * response.
	 */
	private void processConnectRequestCallback(TURNTcpConnectState state) {

		state.getServerArgs().setConnectInfo(new ConnectInfo(state.getRequest(), state.getResponse()));
		getServer().raiseAfterEvent(EventType.AfterConnect, ProtocolType.Tcp, state.getServerArgs());

		if (Log.getIsDebugEnabled()) {

			Log.debugFormat("Processed TCP connect request from {0}.", new String[] { getClientAddress().toString() });

		}

		state.getCallback().invoke(state.getResponse());

	}

	/**
	 * The same args object is reused, so its success, failure and complete handlers stay fixed for
	 * the life of the connection.
	 */
	private void receive() {

		try {

			if (_tcpReceiveArgs == null) {

				TcpReceiveArgs args = new TcpReceiveArgs(null);
				args.setOnSuccess(_receiveSuccessEvent);
				args.setOnFailure(_receiveFailureEvent);
				args.setOnComplete(_receiveCompleteEvent);
				_tcpReceiveArgs = args;

			}

			if (getSocket() != null) {

				getSocket().receiveAsync(_tcpReceiveArgs);

			} else {

				getVirtualSocket().receiveAsync(_tcpReceiveArgs);

			}

		} catch (Exception ex) {

			// On any error the connection's own socket is closed, which makes getIsClosed true and
			// stops further receives.
			if (Log.getIsDebugEnabled()) {

				Log.debug(fm.StringExtensions.format("Could not receive on server TCP socket. {0}", ex.getMessage()));

			}

			if (getSocket() != null) {

				getSocket().close();

			} else {

				getVirtualSocket().close();

			}

		}

	}

	/**
	 * Each completed receive starts the next one, forming the read loop until the socket is
	 * closed.
	 */
	private void receiveComplete(TcpReceiveCompleteArgs e) {

		if (!getIsClosed()) {

			doReceive();

		}

	}

	/**
	 * Clearing the peer address allows a new connect request. Nulling the timer makes a late
	 * bind's updateWithClientDataConnection return false.
	 */
	private void receiveConnectionBindTimeout(Object state) {

		if (Log.getIsErrorEnabled()) {

			Log.errorFormat("Peer data connection from {0} to {1} has timed out and is being removed.", new String[] { getClientAddress().toString(), getPeerAddress().toString() });

		}

		setPeerAddress(null);
		setConnectionId(-1);
		_receiveConnectionBindTimer = null;

	}

	private void receiveFailure(TcpReceiveFailureArgs e) {

	}

	/**
	 * Processing exceptions are swallowed here, so they never reach the socket's success callback.
	 */
	private void receiveSuccess(TcpReceiveSuccessArgs e) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException {

		try {

			processBuffer(e.getBuffer());

		} catch (Exception ex) {

		}

	}

	/**
	 * Runs on the control connection as the client-data callback of its bound data connection, so
	 * it can reach the allocation; the data connection is passed so the allocation knows which
	 * pairing the data belongs to.
	 */
	private void relayBufferToPeer(byte[] buffer) throws Exception {

		if (!Global.equals(getType(), TURNTcpConnectionType.Control)) {

			throw new Exception("Only control connections can relay data to a peer connection.");

		}

		_allocation.relay(buffer, _clientDataConnection);

	}

	/**
	 * Responses always go back on the socket the request arrived on.
	 */
	private void sendResponse(STUNMessage response) throws Exception {

		if (getSocket() != null) {

			getSocket().send(response.getBytes());

		} else {

			getVirtualSocket().send(response.getBytes());

		}

	}


	// ==============================================================================================================
	//
	// Private Properties
	//
	// ==============================================================================================================

	private void setClientAddress(TransportAddress value) {

		_clientAddress = value;

	}

	private void setConnectionId(long value) {

		_connectionId = value;

	}

	private void setPeerAddress(TransportAddress value) {

		_peerAddress = value;

	}

	private void setServer(Server value) {

		_server = value;

	}

	private void setServerAddress(TransportAddress value) {

		_serverAddress = value;

	}

	private void setSocket(TcpSocket value) {

		_socket = value;

	}

	private void setType(TURNTcpConnectionType value) {

		_type = value;

	}

	private void setVirtualSocket(VirtualTcpSocket value) {

		_virtualSocket = value;

	}


	// ==============================================================================================================
	//
	// Public Methods
	//
	// ==============================================================================================================

	public void startListening() {

		// Only the flag check is locked; the receive itself starts outside the lock.
		synchronized (_listeningLock) {

			if (_listening) { return; }
			_listening = true;

		}

		doReceive();

	}


	// ==============================================================================================================
	//
	// Constructors
	//
	// ==============================================================================================================

	public TURNTcpConnection(Server server, TcpSocket socket, VirtualTcpSocket virtualSocket) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException {

		// Sets up state and receive handlers but does not read; startListening starts the loop.
		_receiveBuffer = new ByteCollection();
		_receiveConnectionBindTimer = null;

		setServer(server);
		setSocket(socket);
		setVirtualSocket(virtualSocket);
		setType(TURNTcpConnectionType.Unknown);
		setConnectionId(-1);
		// The client address is the remote end and the server address the local end of whichever
		// socket is present.
		setClientAddress(socket != null ? new TransportAddress(socket.getRemoteIPAddress(), socket.getRemotePort()) : new TransportAddress(virtualSocket.getRemoteIPAddress(), virtualSocket.getRemotePort()));
		setServerAddress(socket != null ? new TransportAddress(socket.getLocalIPAddress(), socket.getLocalPort()) : new TransportAddress(virtualSocket.getLocalIPAddress(), virtualSocket.getLocalPort()));
		setPeerAddress(null);

		// Each handler wraps the private method and swallows its exceptions, so nothing propagates
		// into the socket's event dispatch.
		_receiveSuccessEvent = new SingleAction<TcpReceiveSuccessArgs>() {
			public void invoke(TcpReceiveSuccessArgs e) {
				try {
					receiveSuccess(e);
				}
				catch (Exception ex) {
				}
			}
		};
		_receiveFailureEvent = new SingleAction<TcpReceiveFailureArgs>() {
			public void invoke(TcpReceiveFailureArgs e) {
				try {
					receiveFailure(e);
				}
				catch (Exception ex) {
				}
			}
		};
		_receiveCompleteEvent = new SingleAction<TcpReceiveCompleteArgs>() {
			public void invoke(TcpReceiveCompleteArgs e) {
				try {
					receiveComplete(e);
				}
				catch (Exception ex) {
				}
			}
		};

	}


	// ==============================================================================================================
	//
	// Public Methods
	//
	// ==============================================================================================================

	public void updateWithClientDataCallback(SingleAction<byte[]> clientDataCallback) throws Exception {

		// Only ClientData connections route reads to this callback, so setting it on any other
		// type is refused.
		if (!Global.equals(getType(), TURNTcpConnectionType.ClientData)) {

			throw new Exception("Only client data connections can be updated with a client data callback.");

		}

		_clientDataCallback = clientDataCallback;

	}

	/**
	 * Called on the control connection while a new data connection handles its connection-bind. It
	 * returns true only when the bind timer is still present and its stop() reports success; the
	 * bound connection then sends its bytes through relayBufferToPeer and the allocation is told
	 * to relay peer data to it.
	 */
	public boolean updateWithClientDataConnection(TURNTcpConnection clientDataConnection) throws Exception {

		if (!Global.equals(getType(), TURNTcpConnectionType.Control)) {

			throw new Exception("Only control connections can be updated with a client data connection.");

		}

		// Reading the field once keeps the null check and stop() on the same timer even if the
		// timeout clears the field between them.
		TimeoutTimer receiveConnectionBindTimer = _receiveConnectionBindTimer;
		if (receiveConnectionBindTimer != null && receiveConnectionBindTimer.stop()) {

			_clientDataConnection = clientDataConnection;

			// From here on, bytes the client writes on the data connection reach this control
			// connection's relayBufferToPeer.
			_clientDataConnection.updateWithClientDataCallback(new SingleAction<byte[]>() {
				public void invoke(byte[] buffer) {
					try {
						relayBufferToPeer(buffer);
					}
					catch (Exception ex) {
					}
				}
			});
			_allocation.relayToClient(clientDataConnection);

			return true;

		} else {

			return false;

		}

	}

}
