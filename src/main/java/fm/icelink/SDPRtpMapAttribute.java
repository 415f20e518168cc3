/*
 * Maps one payload type to an encoding name, clock rate and optional encoding parameters.
 */
package fm.icelink;

/// a=rtpmap: payload-type encoding-name/clock-rate[/encoding-parameters].
class SDPRtpMapAttribute extends SDPAttribute
{
	private int _payloadType;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters)
	{
		super("rtpmap", null);
		_payloadType = payloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}

	@Override
	String getValue()
	{
		// For example, 111, opus, 48000, "2" prints "111 opus/48000/2"; null parameters leave off
		// the last slash and field.
		return _payloadType + " " + _encodingName + "/" + _clockRate + ((_encodingParameters == null) ? "" : "/" + _encodingParameters);
	}

	public int getPayloadType()
	{
		return _payloadType;
	}

	public String getEncodingName()
	{
		return _encodingName;
	}

	public int getClockRate()
	{
		return _clockRate;
	}

	public String getEncodingParameters()
	{
		return _encodingParameters;
	}
}
