/*
 * Holds a Connect request, its response, the server event arguments and a callback taking a
 * STUNMessage, so that all of them outlive the asynchronous connect to the peer. Each field is
 * null until its setter runs.
 */
package fm.icelink;

import fm.SingleAction;

// A Connect request while the server opens the connection to the peer.
class TURNTcpConnectState {

	private STUNConnectRequest _request;
	private STUNMessage _response;
	private ServerEventArgs _serverArgs;
	private SingleAction<STUNMessage> _callback;

	public STUNConnectRequest getRequest() {
		return _request;
	}

	public void setRequest(STUNConnectRequest value) {
		_request = value;
	}

	public STUNMessage getResponse() {
		return _response;
	}

	public void setResponse(STUNMessage value) {
		_response = value;
	}

	public ServerEventArgs getServerArgs() {
		return _serverArgs;
	}

	public void setServerArgs(ServerEventArgs value) {
		_serverArgs = value;
	}

	public SingleAction<STUNMessage> getCallback() {
		return _callback;
	}

	public void setCallback(SingleAction<STUNMessage> value) {
		_callback = value;
	}

}
