package fm.icelink;

// What a server event tells of its request: the request, and in an after event the response.
class ServerRequestInfo {

	private STUNMessage _request;
	private STUNMessage _response;

	public ServerRequestInfo(STUNMessage request, STUNMessage response) {
		_request = request;
		_response = response;
	}

	public STUNMessage getRequest() {
		return _request;
	}

	public STUNMessage getResponse() {
		return _response;
	}

}
