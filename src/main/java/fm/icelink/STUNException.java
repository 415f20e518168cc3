package fm.icelink;

// A STUN error (RFC 5389 section 15.6, RFC 5766 section 15, RFC 6062 section 6.3); code 0 for the
// client's own checks of a response.
class STUNException extends Exception
{
	private int _code;
	private STUNNonceAttribute _nonce;
	private STUNRealmAttribute _realm;

	STUNException(String message, int code)
	{
		this(message, code, null, null);
	}

	// with the NONCE and REALM of a 401 or 438 response
	STUNException(String message, int code, STUNNonceAttribute nonce, STUNRealmAttribute realm)
	{
		super(message);
		_code = code;
		_nonce = nonce;
		_realm = realm;
	}

	public int getCode()
	{
		return _code;
	}

	public STUNNonceAttribute getNonce()
	{
		return _nonce;
	}

	public STUNRealmAttribute getRealm()
	{
		return _realm;
	}

	// The exception for an error response's code, or null for an unknown code.
	public static STUNException createException(int code, STUNMessage response)
	{
		switch (code)
		{
			case 300:
				STUNAddressAttribute alternate = response.getAlternateServer();
				return new STUNTryAlternateException((alternate == null) ? null : new TransportAddress(alternate.getIPAddress(), alternate.getPort()));
			case 400: return new STUNBadRequestException();
			case 401: return new STUNUnauthorizedException(response.getNonce(), response.getRealm());
			case 437: return new STUNAllocationMismatchException();
			case 438: return new STUNStaleNonceException(response.getNonce(), response.getRealm());
			case 441: return new STUNWrongCredentialsException();
			case 442: return new STUNUnsupportedTransportProtocolException();
			case 446: return new STUNConnectionAlreadyExistsException();
			case 447: return new STUNConnectionTimeoutOrFailureException();
			case 500: return new STUNServerErrorException();
			default: return null;
		}
	}
}
