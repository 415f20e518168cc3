/*
 * Wraps a STUN refresh request, either with its response or with none yet.
 */
package fm.icelink;

class RefreshInfo extends ServerRequestInfo {

	public RefreshInfo(STUNMessage request) {
		super(request, null);
	}

	public RefreshInfo(STUNMessage request, STUNMessage response) {
		super(request, response);
	}

}
