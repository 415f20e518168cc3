/*
 * An SCTP m= line whose format text is kept verbatim rather than parsed into numbers.
 */
package fm.icelink;

class SDPSctpMedia extends SDPMedia
{
	public SDPSctpMedia(String mediaType, int transportPort, String transportProtocol, String format)
	{
		super(mediaType, transportPort, transportProtocol, format);
	}

	public static String getDtlsSctpTransportProtocol()
	{
		return "DTLS/SCTP";
	}
}
