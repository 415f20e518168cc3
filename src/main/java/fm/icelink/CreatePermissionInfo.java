/*
 * Pairs a STUN request with a response, which the one-argument constructor leaves null.
 */
package fm.icelink;

class CreatePermissionInfo extends ServerRequestInfo {

	public CreatePermissionInfo(STUNMessage request) {
		super(request, null);
	}

	public CreatePermissionInfo(STUNMessage request, STUNMessage response) {
		super(request, response);
	}

}
