package fm.icelink;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

// An address attribute (RFC 5389 sections 15.1 and 15.2): plain, or XOR-encoded with the magic
// cookie and the transaction id when it is given one.
class STUNAddressAttribute extends STUNAttribute
{
	private byte[] _transactionId;

	STUNAddressAttribute(int type, String ipAddress, int port, byte[] transactionId)
	{
		super(type, null);
		_transactionId = transactionId;
		setValue(ipAddress, port);
	}

	private void setValue(String ipAddress, int port)
	{
		InetAddress address = TransportAddress.toInetAddress(ipAddress);
		if (address == null)
		{
			throw new IllegalArgumentException("Not an IP address: " + ipAddress);
		}
		byte[] bytes = address.getAddress();
		byte[] value = new byte[4 + bytes.length];
		value[1] = (byte)(bytes.length == 4 ? 1 : 2);
		value[2] = (byte)(port >> 8);
		value[3] = (byte)port;
		System.arraycopy(bytes, 0, value, 4, bytes.length);
		setValueBytes(xor(value));
	}

	// XOR is its own inverse: the port with the cookie's top 16 bits, the address with cookie and transaction id.
	private byte[] xor(byte[] value)
	{
		byte[] result = value.clone();
		if (_transactionId != null)
		{
			byte[] mask = new byte[16];
			ByteBuffer.wrap(mask).putInt(STUNMessage.MagicCookie);
			System.arraycopy(_transactionId, 0, mask, 4, 12);
			for (int i = 2; i < result.length; i++)
			{
				result[i] ^= mask[i < 4 ? i - 2 : i - 4];
			}
		}
		return result;
	}

	void checkValue()
	{
		byte[] value = getValueBytes();
		if (!(value.length == 8 && value[1] == 1) && !(value.length == 20 && value[1] == 2))
		{
			throw new IllegalArgumentException("Bad address attribute.");
		}
	}

	public String getIPAddress()
	{
		byte[] value = xor(getValueBytes());
		try
		{
			return InetAddress.getByAddress(Arrays.copyOfRange(value, 4, value.length)).getHostAddress();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public int getPort()
	{
		byte[] value = xor(getValueBytes());
		return ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
	}

	public void setIPAddress(String ipAddress)
	{
		setValue(ipAddress, getPort());
	}
}
