/*
 * The 300 error, holding the address from ALTERNATE-SERVER, or null when the response had none.
 */
package fm.icelink;

class STUNTryAlternateException extends STUNException
{
	private TransportAddress _alternateServer;

	public STUNTryAlternateException(TransportAddress alternateServer)
	{
		super("Try Alternate", 300);
		_alternateServer = alternateServer;
	}

	public TransportAddress getAlternateServer()
	{
		return _alternateServer;
	}
}
