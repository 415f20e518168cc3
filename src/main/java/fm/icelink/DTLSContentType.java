/*
 * Fixed DTLS record content type codes, for matching a record's first byte.
 */
package fm.icelink;

class DTLSContentType
{
	public static int getChangeCipherSpec()
	{
		return 20;
	}

	public static int getHandshake()
	{
		return 22;
	}
}
