/*
 * Pairs a STUN request with a response, which the one-argument constructor leaves null.
 */
package fm.icelink;

class ConnectInfo extends ServerRequestInfo {

	public ConnectInfo(STUNMessage request) {
		super(request, null);
	}

	public ConnectInfo(STUNMessage request, STUNMessage response) {
		super(request, response);
	}

}
