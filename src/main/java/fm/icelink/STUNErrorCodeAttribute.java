package fm.icelink;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// ERROR-CODE (RFC 5389 section 15.6): two zero bytes, the class (hundreds), the number (0-99), then the reason phrase.
class STUNErrorCodeAttribute extends STUNAttribute
{
	public STUNErrorCodeAttribute(int code, String reason)
	{
		super(ErrorCode, null);
		byte[] text = utf8(reason);
		byte[] value = Arrays.copyOf(new byte[] { 0, 0, (byte)(code / 100), (byte)(code % 100) }, 4 + text.length);
		System.arraycopy(text, 0, value, 4, text.length);
		setValueBytes(value);
	}

	public int getCode()
	{
		byte[] value = getValueBytes();
		return (value[2] & 0x07) * 100 + (value[3] & 0xFF);
	}

	public String getReason()
	{
		return new String(getValueBytes(), 4, getValueBytes().length - 4, StandardCharsets.UTF_8);
	}
}
