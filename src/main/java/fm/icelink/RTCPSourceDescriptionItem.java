package fm.icelink;

import java.io.ByteArrayOutputStream;

// An SDES item: type (1 is CNAME) and text.
class RTCPSourceDescriptionItem
{
	private byte _type;
	private String _text;

	byte getType()
	{
		return _type;
	}

	void setType(byte value)
	{
		_type = value;
	}

	void setText(String value)
	{
		_text = value;
	}

	void write(ByteArrayOutputStream out)
	{
		out.write(_type);
		RTCPPacket.writeText(out, _text);
	}
}
