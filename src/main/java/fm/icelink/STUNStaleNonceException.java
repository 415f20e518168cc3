/*
 * The 438 error, carrying a new nonce and the realm so the client can retry.
 */
package fm.icelink;

class STUNStaleNonceException extends STUNException
{
	public STUNStaleNonceException(STUNNonceAttribute nonce, STUNRealmAttribute realm)
	{
		super("Stale Nonce", 438, nonce, realm);
	}
}
