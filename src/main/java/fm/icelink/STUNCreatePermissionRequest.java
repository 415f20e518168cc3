/*
 * A CreatePermission request (RFC 5766) with a new random transaction id.
 */
package fm.icelink;

class STUNCreatePermissionRequest extends STUNMessage
{
	public STUNCreatePermissionRequest()
	{
		super(CreatePermission, STUNMessageType.Request, null);
	}
}
