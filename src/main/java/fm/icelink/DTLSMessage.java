/*
 * Splits a buffer of back-to-back DTLS records into messages, keeping each record's content type
 * and its raw bytes, header included.
 */
package fm.icelink;

import java.util.ArrayList;
import java.util.Arrays;

// One DTLS record (RFC 6347 section 4.1): type, version, epoch, sequence number, length, fragment.
class DTLSMessage
{
	private int _contentType;
	private byte[] _raw;

	public int getContentType()
	{
		return _contentType;
	}

	public byte[] getRaw()
	{
		return _raw;
	}

	public static DTLSMessage[] parseMultiple(byte[] data)
	{
		ArrayList<DTLSMessage> messages = new ArrayList<DTLSMessage>();
		int offset = 0;
		while (data != null && offset + 13 <= data.length)
		{
			// The 13-byte header holds the fragment length in bytes 11 and 12: a length of 48 ends
			// the record 61 bytes on.
			int end = offset + 13 + (((data[offset + 11] & 0xFF) << 8) | (data[offset + 12] & 0xFF));
			if (end > data.length)
			{
				// A truncated last record is dropped, along with anything after it.
				break;
			}
			DTLSMessage message = new DTLSMessage();
			message._contentType = data[offset] & 0xFF;
			message._raw = Arrays.copyOfRange(data, offset, end);
			messages.add(message);
			offset = end;
		}
		return messages.toArray(new DTLSMessage[0]);
	}
}
