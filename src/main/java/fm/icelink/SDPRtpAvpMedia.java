/*
 * An RTP m= line whose format list is a set of payload type numbers. It also maps RtpMode and
 * crypto use to the transport name.
 */
package fm.icelink;

class SDPRtpAvpMedia extends SDPMedia
{
	public SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] payloadTypes)
	{
		super(mediaType, transportPort, transportProtocol, join(payloadTypes));
	}

	/**
	 * For example, {0, 8, 96} gives "0 8 96", and an empty array gives "".
	 */
	private static String join(int[] payloadTypes)
	{
		StringBuilder sb = new StringBuilder();
		for (int payloadType : payloadTypes)
		{
			sb.append((sb.length() == 0) ? "" : " ").append(payloadType);
		}
		return sb.toString();
	}

	/// RTP/AVP, RTP/SAVP, RTP/AVPF (RFC 4585) or RTP/SAVPF (RFC 5124).
	public static String fromRtpMode(RtpMode rtpMode, boolean cryptoPresent)
	{
		// For example, Extended with crypto gives RTP/SAVPF, and Basic without crypto gives
		// RTP/AVP.
		return "RTP/" + (cryptoPresent ? "SAVP" : "AVP") + ((rtpMode == RtpMode.Extended) ? "F" : "");
	}

	public static RtpMode toRtpMode(String transportProtocol)
	{
		// Only the final F is checked, so "UDP/TLS/RTP/SAVPF" also maps to Extended.
		return transportProtocol.endsWith("F") ? RtpMode.Extended : RtpMode.Basic;
	}
}
