/*
 * Carries a server event's client address, request info and cancel error to its handlers. Each of
 * the five typed setters writes the same info field, so the last call wins, and getInfo returns
 * null until one of them is called.
 */
package fm.icelink;

// A server event's arguments. A before event's handler cancels the request by setting the error it fails with.
class ServerEventArgs {

	private TransportAddress _clientAddress;
	private ServerRequestInfo _info;
	private STUNErrorCodeAttribute _cancelledError;

	public ServerEventArgs(Server server, TransportAddress clientAddress) {
		_clientAddress = clientAddress;
	}

	public TransportAddress getClientAddress() {
		return _clientAddress;
	}

	public ServerRequestInfo getInfo() {
		return _info;
	}

	public STUNErrorCodeAttribute getCancelledError() {
		return _cancelledError;
	}

	public void setCancelledError(STUNErrorCodeAttribute value) {
		_cancelledError = value;
	}

	/**
	 * Each typed setter stores its subtype as the shared ServerRequestInfo, so callers cast
	 * getInfo's result back to the subtype they expect.
	 */
	public void setAllocateInfo(AllocateInfo value) {
		_info = value;
	}

	public void setRefreshInfo(RefreshInfo value) {
		_info = value;
	}

	public void setCreatePermissionInfo(CreatePermissionInfo value) {
		_info = value;
	}

	public void setConnectInfo(ConnectInfo value) {
		_info = value;
	}

	public void setConnectionBindInfo(ConnectionBindInfo value) {
		_info = value;
	}

}
