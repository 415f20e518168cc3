package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/*
 * An RTCP packet (RFC 3550 section 6, RFC 4585 section 6). A compound packet is parsed into
 * and serialised from an array of the typed subclasses.
 */
public abstract class RTCPPacket
{
	private int _payloadType;

	RTCPPacket(int payloadType)
	{
		_payloadType = payloadType;
	}

	// Writes what follows the 4-byte header and returns the header's 5-bit count or FMT field.
	abstract int writeBody(ByteArrayOutputStream out);

	abstract void readBody(ByteBuffer body, int count);

	/*
	 * Parses a compound packet. Malformed or truncated data gives an empty array, since a
	 * compound packet is valid only as a whole (RFC 3550 appendix A.2). Packet types not
	 * known here are skipped.
	 */
	public static RTCPPacket[] parseBytes(byte[] data)
	{
		ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			while (buffer.hasRemaining())
			{
				int first = buffer.get() & 0xFF;
				int payloadType = buffer.get() & 0xFF;
				int length = (buffer.getShort() & 0xFFFF) * 4;
				int offset = buffer.position();
				if ((first >> 6) != 2 || length > buffer.remaining())
				{
					return new RTCPPacket[0];
				}
				buffer.position(offset + length);
				if ((first & 0x20) != 0)
				{
					int padding = (length == 0) ? 0 : data[offset + length - 1] & 0xFF;
					if (padding < 1 || padding > length)
					{
						return new RTCPPacket[0];
					}
					length -= padding;
				}
				RTCPPacket packet = create(payloadType, first & 0x1F);
				if (packet != null)
				{
					packet.readBody(ByteBuffer.wrap(data, offset, length).slice(), first & 0x1F);
					packets.add(packet);
				}
			}
		}
		catch (RuntimeException ex)
		{
			return new RTCPPacket[0];
		}
		return packets.toArray(new RTCPPacket[0]);
	}

	private static RTCPPacket create(int payloadType, int count)
	{
		switch (payloadType)
		{
			case 200: return new RTCPSrPacket();
			case 201: return new RTCPRrPacket();
			case 202: return new RTCPSdesPacket();
			case 203: return new RTCPByePacket(new long[0]);
			case 204: return new RTCPAppPacket();
			case 205: return (count == 1) ? new RTCPGenericNackPacket() : null;
			case 206:
				switch (count)
				{
					case 1: return new RTCPPliPacket();
					case 2: return new RTCPSliPacket();
					case 3: return new RTCPRpsiPacket();
					case 15: return new RTCPAfbPacket();
				}
		}
		return null;
	}

	public static byte[] getBytes(RTCPPacket[] packets)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RTCPPacket packet : packets)
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int count = packet.writeBody(body);
			pad(body);
			out.write(0x80 | count);
			out.write(packet._payloadType);
			write(out, body.size() / 4, 2);
			out.writeBytes(body.toByteArray());
		}
		return out.toByteArray();
	}

	static void pad(ByteArrayOutputStream out)
	{
		while (out.size() % 4 != 0)
		{
			out.write(0);
		}
	}

	// Writes the low size bytes of value in network order.
	static void write(ByteArrayOutputStream out, long value, int size)
	{
		for (int i = size - 1; i >= 0; i--)
		{
			out.write((int)(value >> (i * 8)));
		}
	}

	// A length byte and up to 255 bytes of UTF-8 text (SDES items, BYE reason).
	static void writeText(ByteArrayOutputStream out, String value)
	{
		byte[] text = (value == null) ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		int length = Math.min(text.length, 255);
		out.write(length);
		out.write(text, 0, length);
	}

	static String readText(ByteBuffer buffer)
	{
		byte[] text = new byte[buffer.get() & 0xFF];
		buffer.get(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	static long readUnsigned32(ByteBuffer buffer)
	{
		return buffer.getInt() & 0xFFFFFFFFL;
	}
}
