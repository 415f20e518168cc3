/*
 * Encodes and decodes a BYE body: 32-bit source identifiers, whose number travels in the header's
 * count field, then an optional length-prefixed reason for leaving.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

class RTCPByePacket extends RTCPPacket
{
	private long[] _synchronizationAndContributingSources;
	private String _reasonForLeaving;

	RTCPByePacket(long[] synchronizationAndContributingSources)
	{
		super(203);
		_synchronizationAndContributingSources = synchronizationAndContributingSources;
	}

	void setSynchronizationAndContributingSources(long[] value)
	{
		_synchronizationAndContributingSources = value;
	}

	void setReasonForLeaving(String value)
	{
		_reasonForLeaving = value;
	}

	int writeBody(ByteArrayOutputStream out)
	{
		for (long source : _synchronizationAndContributingSources)
		{
			write(out, source, 4);
		}
		if (_reasonForLeaving != null)
		{
			writeText(out, _reasonForLeaving);
		}
		// The array length becomes the header's count, which getBytes ORs into five bits, so the
		// array must hold 31 sources or fewer.
		return _synchronizationAndContributingSources.length;
	}

	void readBody(ByteBuffer body, int count)
	{
		_synchronizationAndContributingSources = new long[count];
		for (int i = 0; i < count; i++)
		{
			_synchronizationAndContributingSources[i] = readUnsigned32(body);
		}
		// A reason is read only when bytes remain after the sources; padding was stripped by
		// parseBytes before the slice was made.
		if (body.hasRemaining())
		{
			_reasonForLeaving = readText(body);
		}
	}
}
