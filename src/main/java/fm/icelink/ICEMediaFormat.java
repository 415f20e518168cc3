/*
 * Describes one RTP media format with the fields of an SDP rtpmap entry: payload type, encoding
 * name, clock rate and encoding parameters. Example's audio stream uses 111, opus, 48000 and "2".
 */
package fm.icelink;

class ICEMediaFormat
{
	private int _rtpPayloadType;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters)
	{
		_rtpPayloadType = rtpPayloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}

	int getRtpPayloadType() { return _rtpPayloadType; }
	String getEncodingName() { return _encodingName; }
	int getClockRate() { return _clockRate; }
	String getEncodingParameters() { return _encodingParameters; }
}
