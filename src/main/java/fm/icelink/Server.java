/*
 * Accepts TCP or virtual TCP connections, wraps each in a TURNTcpConnection kept in a shared list,
 * and answers TURN requests through its process methods. Every Allocate, Refresh and
 * CreatePermission request goes first through checkNonce and then authenticate, which fills the
 * holder with the long-term key. Allocations are keyed by client address and expire through one
 * shared callback that deallocates them, and createExceptionResponse turns any failure into an
 * error response. Each of the two collections is guarded by locking on itself, and event handlers
 * sit in a copy-on-write list so that adding one while events run is allowed.
 */
package fm.icelink;

import fm.Action3;
import fm.BitAssistant;
import fm.Holder;
import fm.Log;
import fm.SingleAction;
import fm.TcpSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// The project's own TURN server over TCP (RFC 5766, RFC 6062) with long-term credentials (RFC 5389 section 10.2).
// It relays to peers over TCP only. It serves on TCP sockets, or on virtual TCP sockets of a VirtualAdapter.
class Server {

	/**
	 * DefaultLifetime and MaxLifetime are seconds, the unit LIFETIME carries. NonceLifetime is
	 * milliseconds because it is added to System.currentTimeMillis, which makes it one hour.
	 */
	private static final int DefaultLifetime = 600, MaxLifetime = 3600, NonceLifetime = 3600000;

	private String _realm;
	/**
	 * Maps each username to its password; a username missing here fails authentication.
	 */
	private HashMap<String, String> _credentials;
	/**
	 * Random for each instance, so nonces signed by one server fail another's check, and all of
	 * them go stale after a restart.
	 */
	private String _nonceSecret = BitAssistant.getHexString(Crypto.secureRandom(16));
	private TcpSocket _socket;
	private VirtualTcpSocket _virtualSocket;
	private VirtualAdapter _adapter;
	/**
	 * Guarded by locking on the list itself; tryGetTcpConnection also removes closed entries from
	 * it.
	 */
	private final ArrayList<TURNTcpConnection> _connections = new ArrayList<TURNTcpConnection>();
	/**
	 * Keyed by the client's transport address, so each client address holds at most one
	 * allocation.
	 */
	private final HashMap<TransportAddress, TURNAllocation> _allocations = new HashMap<TransportAddress, TURNAllocation>();
	private CopyOnWriteArrayList<Action3<EventType, ProtocolType, ServerEventArgs>> _eventHandlers = new CopyOnWriteArrayList<Action3<EventType, ProtocolType, ServerEventArgs>>();
	/**
	 * One callback shared by every allocation; it receives the expired allocation, then removes
	 * and closes it.
	 */
	private SingleAction<Object> _allocationExpired;

	// credentials: the password of each username
	public Server(String realm, HashMap<String, String> credentials) {
		_realm = realm;
		_credentials = credentials;
		_allocationExpired = new SingleAction<Object>() {
			public void invoke(Object allocation) {
				deallocate((TURNAllocation)allocation);
			}
		};
	}

	public void start(String ipAddress, int port) throws IOException {
		_socket = new TcpSocket();
		_socket.listen(ipAddress, port, new SingleAction<TcpSocket>() {
			public void invoke(TcpSocket socket) {
				// Exactly one of the two socket arguments is set, which tells the connection what
				// kind of socket it has.
				accept(socket, null);
			}
		});
	}

	// Serves on the adapter instead, where allocations listen and reach their peers over virtual TCP sockets too.
	public void start(VirtualAdapter adapter, int port) throws Exception {
		_adapter = adapter;
		_virtualSocket = new VirtualTcpSocket(adapter);
		_virtualSocket.listen(port, new SingleAction<VirtualTcpSocket>() {
			public void invoke(VirtualTcpSocket socket) {
				accept(null, socket);
			}
		});
	}

	private void accept(TcpSocket socket, VirtualTcpSocket virtualSocket) {
		try {
			TURNTcpConnection connection = new TURNTcpConnection(this, socket, virtualSocket);
			synchronized (_connections) {
				_connections.add(connection);
			}
			connection.startListening();
		} catch (Exception ex) {
			Log.error("Could not accept a TCP connection.", ex);
			VirtualTcpSocket.close(socket, virtualSocket);
		}
	}

	public void stop() {
		// Stops listening first, then closes each accepted connection's socket and each
		// allocation, and clears both collections.
		VirtualTcpSocket.close(_socket, _virtualSocket);
		synchronized (_connections) {
			for (TURNTcpConnection connection : _connections) {
				VirtualTcpSocket.close(connection.getSocket(), connection.getVirtualSocket());
			}
			_connections.clear();
		}
		synchronized (_allocations) {
			for (TURNAllocation allocation : _allocations.values()) {
				allocation.close();
			}
			_allocations.clear();
		}
	}

	// Handlers run for every before and after event; in a before event, setting the cancelled error fails the request.
	public void addOnEvent(Action3<EventType, ProtocolType, ServerEventArgs> handler) {
		_eventHandlers.add(handler);
	}

	public boolean raiseBeforeEvent(EventType eventType, ProtocolType protocol, ServerEventArgs e) {
		raiseEvent(eventType, protocol, e);
		// A handler cancels by setting the cancelled error, and the result is true only when none
		// did; the handlers after one that cancels still run.
		return e.getCancelledError() == null;
	}

	public void raiseAfterEvent(EventType eventType, ProtocolType protocol, ServerEventArgs e) {
		raiseEvent(eventType, protocol, e);
	}

	private void raiseEvent(EventType eventType, ProtocolType protocol, ServerEventArgs e) {
		for (Action3<EventType, ProtocolType, ServerEventArgs> handler : _eventHandlers) {
			try {
				// A handler that throws is logged and skipped, so the remaining handlers still
				// run.
				handler.invoke(eventType, protocol, e);
			} catch (Exception ex) {
				Log.error("Unhandled error in a server event handler.", ex);
			}
		}
	}

	// A nonce tells when it expires and is signed with the server's secret, so the server keeps no list of them.
	private STUNNonceAttribute createNonce() {
		// For example, at time 1000 the nonce text is 3601000, a dash, then the MD5 hex of the
		// secret followed by 3601000.
		String expiry = String.valueOf(System.currentTimeMillis() + NonceLifetime);
		return new STUNNonceAttribute(expiry + "-" + signNonce(expiry));
	}

	private String signNonce(String expiry) {
		return BitAssistant.getHexString(Crypto.getMd5Hash(_nonceSecret + expiry));
	}

	public void checkNonce(STUNMessage request, TransportAddress clientAddress, RelayOperation operation) throws STUNException {
		// A request without MESSAGE-INTEGRITY gets a 401 that hands out the realm and a new nonce
		// for the signed retry.
		if (request.getMessageIntegrity() == null) {
			throw new STUNUnauthorizedException(createNonce(), new STUNRealmAttribute(_realm));
		}
		// A signed request must carry all three of these attributes, or it gets a 400.
		if (request.getUsername() == null || request.getRealm() == null || request.getNonce() == null) {
			throw new STUNBadRequestException();
		}
		String[] nonce = request.getNonce().getValue().split("-");
		// The nonce must split into exactly an expiry and a signature, the signature must match a
		// new one over that expiry, and the expiry must not have passed; any failure gives 438
		// with a new nonce. Long.parseLong is reached only after the signature matched, so it sees
		// only expiries that this server wrote.
		if (nonce.length != 2 || !nonce[1].equals(signNonce(nonce[0])) || Long.parseLong(nonce[0]) < System.currentTimeMillis()) {
			throw new STUNStaleNonceException(createNonce(), new STUNRealmAttribute(_realm));
		}
	}

	// longTermKeyBytes receives the key that signs the response.
	public void authenticate(STUNMessage request, TransportAddress clientAddress, RelayOperation operation, Holder<byte[]> longTermKeyBytes) throws Exception {
		String username = request.getUsername().getValue();
		String password = _credentials.get(username);
		// An unknown username leaves the key null, which the next check turns into a 401.
		byte[] key = (password == null) ? null : STUN.createLongTermKey(username, _realm, password);
		// An unknown user, a different realm and a wrong HMAC all get the same 401 with a new
		// nonce.
		if (key == null || !request.getRealm().getValue().equals(_realm) || !request.getMessageIntegrity().isValid(key)) {
			if (Log.getIsDebugEnabled()) {
				Log.debugFormat("Wrong credentials of {0} from {1}.", new String[] { username, clientAddress.toString() });
			}
			throw new STUNUnauthorizedException(createNonce(), new STUNRealmAttribute(_realm));
		}
		// Reached only on success, so the holder stays unset after any failure.
		longTermKeyBytes.setValue(key);
	}

	// udpSocket and virtualUdpSocket would serve UDP relaying, which this server does not do.
	public STUNMessage processAllocateRequest(STUNAllocateRequest request, ProtocolType protocol, TransportAddress serverAddress, Object udpSocket, Object virtualUdpSocket, TransportAddress clientAddress, Holder<byte[]> longTermKeyBytes, Holder<TURNAllocation> allocation) throws Exception {
		checkNonce(request, clientAddress, RelayOperation.Allocate);
		authenticate(request, clientAddress, RelayOperation.Allocate, longTermKeyBytes);
		STUNRequestedTransportAttribute transport = request.getRequestedTransport();
		if (transport == null) {
			throw new STUNBadRequestException();
		}
		// Only TCP requests that ask for TCP relaying (protocol 6) pass; for example, a request
		// for UDP relaying over TCP gets 442.
		if (protocol != ProtocolType.Tcp || transport.getProtocol() != STUNRequestedTransportAttribute.getTcpProtocol()) {
			throw new STUNUnsupportedTransportProtocolException();
		}
		TURNTcpAllocation tcpAllocation;
		// The check and the put share one lock, so two Allocates from the same address cannot both
		// succeed; the second gets 437.
		synchronized (_allocations) {
			if (_allocations.containsKey(clientAddress)) {
				throw new STUNAllocationMismatchException();
			}
			// The relayed address takes the IP of the server address, and the stored username is
			// later checked by getAllocation.
			tcpAllocation = new TURNTcpAllocation(serverAddress.getIPAddress(), request.getUsername().getValue(), _adapter);
			_allocations.put(clientAddress, tcpAllocation);
		}
		int lifetime = getLifetime(request);
		// Set once the allocation is already in the map, which is where the expiry callback
		// removes it from.
		tcpAllocation.setLifetime(lifetime, _allocationExpired);
		allocation.setValue(tcpAllocation);

		byte[] transactionId = request.getTransactionId();
		// The response carries the relayed address, the lifetime actually granted and the client's
		// own address as the server sees it.
		STUNMessage response = new STUNMessage(STUNMessage.Allocate, STUNMessageType.SuccessResponse, transactionId);
		response.setXorRelayedAddress(new STUNXorRelayedAddressAttribute(tcpAllocation.getRelayedAddress().getIPAddress(), tcpAllocation.getRelayedAddress().getPort(), transactionId));
		response.setLifetime(new STUNLifetimeAttribute(lifetime));
		response.setXorMappedAddress(new STUNXorMappedAddressAttribute(clientAddress.getIPAddress(), clientAddress.getPort(), transactionId));
		return response;
	}

	public STUNMessage processRefreshRequest(STUNRefreshRequest request, TransportAddress clientAddress, Holder<byte[]> longTermKeyBytes) throws Exception {
		TURNAllocation allocation = getAllocation(request, clientAddress, longTermKeyBytes);
		int lifetime = 0;
		// A LIFETIME of 0 deletes the allocation and is answered with lifetime 0; any other value,
		// or none, refreshes the allocation.
		if (request.getLifetime() != null && request.getLifetime().getLifetime() == 0) {
			deallocate(allocation);
		} else {
			lifetime = getLifetime(request);
			allocation.setLifetime(lifetime, _allocationExpired);
		}
		STUNMessage response = new STUNMessage(STUNMessage.Refresh, STUNMessageType.SuccessResponse, request.getTransactionId());
		response.setLifetime(new STUNLifetimeAttribute(lifetime));
		return response;
	}

	// Permissions would let peers reach the client through the relayed address, which peers cannot do here,
	// so the request is checked and answered but nothing is kept.
	public STUNMessage processCreatePermissionRequest(STUNCreatePermissionRequest request, TransportAddress clientAddress, Holder<byte[]> longTermKeyBytes) throws Exception {
		getAllocation(request, clientAddress, longTermKeyBytes);
		if (request.getXorPeerAddress() == null) {
			throw new STUNBadRequestException();
		}
		return new STUNMessage(STUNMessage.CreatePermission, STUNMessageType.SuccessResponse, request.getTransactionId());
	}

	// The authenticated client's allocation, which must be its user's.
	private TURNAllocation getAllocation(STUNMessage request, TransportAddress clientAddress, Holder<byte[]> longTermKeyBytes) throws Exception {
		// Refresh and CreatePermission are also checked with RelayOperation.Allocate.
		checkNonce(request, clientAddress, RelayOperation.Allocate);
		authenticate(request, clientAddress, RelayOperation.Allocate, longTermKeyBytes);
		TURNAllocation allocation;
		synchronized (_allocations) {
			allocation = _allocations.get(clientAddress);
		}
		if (allocation == null) {
			throw new STUNAllocationMismatchException();
		}
		// An allocation found by address but made under another username gives 441.
		if (!allocation.getUsername().equals(request.getUsername().getValue())) {
			throw new STUNWrongCredentialsException();
		}
		return allocation;
	}

	// The requested lifetime within the default and the maximum (RFC 5766 section 6.2).
	private int getLifetime(STUNMessage request) {
		// For example, 30 gives 600, 1200 stays 1200, 7200 gives 3600, and no LIFETIME at all
		// gives 600.
		return (request.getLifetime() == null) ? DefaultLifetime : Math.max(DefaultLifetime, Math.min(request.getLifetime().getLifetime(), MaxLifetime));
	}

	private void deallocate(TURNAllocation allocation) {
		synchronized (_allocations) {
			// Removing through values() finds the entry by allocation rather than by address, and
			// does nothing if it is already gone.
			_allocations.values().remove(allocation);
		}
		allocation.close();
	}

	// The control connection whose Connect gave the connection id.
	public boolean tryGetTcpConnection(long connectionId, Holder<TURNTcpConnection> connection) {
		synchronized (_connections) {
			// Loops over a copy, so closed connections can be removed from the list during the
			// loop.
			for (TURNTcpConnection c : new ArrayList<TURNTcpConnection>(_connections)) {
				if (c.getIsClosed()) {
					_connections.remove(c);
				} else if (c.getType() == TURNTcpConnectionType.Control && c.getConnectionId() == connectionId) {
					connection.setValue(c);
					return true;
				}
			}
		}
		return false;
	}

	public STUNMessage createErrorResponse(STUNMessage request, TransportAddress clientAddress, STUNErrorCodeAttribute error) {
		// The error response keeps the request's method and transaction id, so the client can
		// match it to its request.
		STUNMessage response = new STUNMessage(request.getMethod(), STUNMessageType.ErrorResponse, request.getTransactionId());
		response.setErrorCode(error);
		return response;
	}

	// A STUN exception gives its code, and a 401 or 438 its realm and nonce; any other error is a 500.
	public STUNMessage createExceptionResponse(STUNMessage request, TransportAddress clientAddress, Exception ex) {
		STUNException error = (ex instanceof STUNException) ? (STUNException)ex : new STUNServerErrorException();
		// Only errors that are not STUN exceptions are logged; a STUN error simply becomes its own
		// response.
		if (error != ex) {
			Log.error(fm.StringExtensions.format("Could not process a request from {0}.", clientAddress.toString()), ex);
		}
		// The reason phrase is the exception's message, for example Stale Nonce with code 438.
		STUNMessage response = createErrorResponse(request, clientAddress, new STUNErrorCodeAttribute(error.getCode(), error.getMessage()));
		// The realm is copied along with the nonce, since 401 and 438 always set both.
		if (error.getNonce() != null) {
			response.setNonce(error.getNonce());
			response.setRealm(error.getRealm());
		}
		return response;
	}

}
