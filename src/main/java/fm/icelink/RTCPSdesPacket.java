/*
 * Holds the chunks of an SDES packet. writeBody emits each chunk and returns how many there are
 * for the header count; readBody reads exactly count chunks back.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

class RTCPSdesPacket extends RTCPPacket
{
	private RTCPSourceDescriptionChunk[] _sourceDescriptionChunks;

	RTCPSdesPacket()
	{
		super(202);
	}

	RTCPSourceDescriptionChunk[] getSourceDescriptionChunks()
	{
		return _sourceDescriptionChunks;
	}

	void setSourceDescriptionChunks(RTCPSourceDescriptionChunk[] value)
	{
		_sourceDescriptionChunks = value;
	}

	int writeBody(ByteArrayOutputStream out)
	{
		// A null chunk array produces an empty body with count 0.
		if (_sourceDescriptionChunks == null)
		{
			return 0;
		}
		for (RTCPSourceDescriptionChunk chunk : _sourceDescriptionChunks)
		{
			chunk.write(out);
		}
		return _sourceDescriptionChunks.length;
	}

	void readBody(ByteBuffer body, int count)
	{
		// Each chunk consumes its own items, terminator and padding, so the next chunk starts on a
		// 32-bit boundary.
		_sourceDescriptionChunks = new RTCPSourceDescriptionChunk[count];
		for (int i = 0; i < count; i++)
		{
			_sourceDescriptionChunks[i] = new RTCPSourceDescriptionChunk();
			_sourceDescriptionChunks[i].read(body);
		}
	}
}
