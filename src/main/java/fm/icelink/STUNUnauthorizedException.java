/*
 * The 401 error, carrying the nonce and realm that a client needs in order to authenticate.
 */
package fm.icelink;

class STUNUnauthorizedException extends STUNException
{
	public STUNUnauthorizedException(STUNNonceAttribute nonce, STUNRealmAttribute realm)
	{
		super("Unauthorized", 401, nonce, realm);
	}
}
