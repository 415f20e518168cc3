/*
 * Encodes and decodes an APP body for RTCPPacket's compound codec. writeBody emits the SSRC, the
 * 4-byte name and the data, and returns the subtype for the header's count field; readBody does
 * the reverse.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// APP packet (RFC 3550 section 6.7): subtype, SSRC, a 4-character name and application data.
class RTCPAppPacket extends RTCPPacket
{
	private int _subtype;
	private long _synchronizationSource;
	private byte[] _name = new byte[4];
	private byte[] _data = new byte[0];

	RTCPAppPacket()
	{
		super(204);
	}

	void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	int writeBody(ByteArrayOutputStream out)
	{
		write(out, _synchronizationSource, 4);
		out.writeBytes(_name);
		out.writeBytes(_data);
		return _subtype;
	}

	void readBody(ByteBuffer body, int count)
	{
		_subtype = count;
		_synchronizationSource = readUnsigned32(body);
		body.get(_name);
		// Every byte left after the name becomes application data, because parseBytes has already
		// cut any padding from the slice.
		_data = new byte[body.remaining()];
		body.get(_data);
	}
}
