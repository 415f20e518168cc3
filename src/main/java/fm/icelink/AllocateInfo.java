/*
 * Pairs a STUN request with a response, left null by the one-argument constructor.
 */
package fm.icelink;

class AllocateInfo extends ServerRequestInfo {

	public AllocateInfo(STUNMessage request) {
		super(request, null);
	}

	public AllocateInfo(STUNMessage request, STUNMessage response) {
		super(request, response);
	}

}
