/*
 * Pairs a STUN request with a response, which the one-argument constructor leaves null.
 */
package fm.icelink;

class ConnectionBindInfo extends ServerRequestInfo {

	public ConnectionBindInfo(STUNMessage request) {
		super(request, null);
	}

	public ConnectionBindInfo(STUNMessage request, STUNMessage response) {
		super(request, response);
	}

}
