/*
 * Writes and reads one SDES chunk for RTCPSdesPacket. Each item is written as its type byte
 * followed by length-prefixed text, and read reverses this until the zero type.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

// An SSRC and its items, ended by a null item and padded to a 32-bit boundary (RFC 3550 section 6.5).
class RTCPSourceDescriptionChunk
{
	private long _synchronizationSource;
	private RTCPSourceDescriptionItem[] _sourceDescriptionItems;

	void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	RTCPSourceDescriptionItem[] getSourceDescriptionItems()
	{
		return _sourceDescriptionItems;
	}

	void setSourceDescriptionItems(RTCPSourceDescriptionItem[] value)
	{
		_sourceDescriptionItems = value;
	}

	void write(ByteArrayOutputStream out)
	{
		RTCPPacket.write(out, _synchronizationSource, 4);
		if (_sourceDescriptionItems != null)
		{
			for (RTCPSourceDescriptionItem item : _sourceDescriptionItems)
			{
				item.write(out);
			}
		}
		out.write(0);
		// pad aligns on the whole stream's size. That equals alignment within the packet body
		// because the SDES body stream starts empty and each earlier chunk ended 4-byte aligned.
		RTCPPacket.pad(out);
	}

	void read(ByteBuffer body)
	{
		_synchronizationSource = RTCPPacket.readUnsigned32(body);
		ArrayList<RTCPSourceDescriptionItem> items = new ArrayList<RTCPSourceDescriptionItem>();
		byte type;
		// A zero type byte ends the list. If no terminator is present, body.get throws, and
		// parseBytes turns that into an empty result.
		while ((type = body.get()) != 0)
		{
			RTCPSourceDescriptionItem item = new RTCPSourceDescriptionItem();
			item.setType(type);
			item.setText(RTCPPacket.readText(body));
			items.add(item);
		}
		// Rounds the position up to a multiple of four, so 13 becomes 16, skipping the padding.
		// Positions are relative to the body slice, which starts aligned.
		body.position((body.position() + 3) & ~3);
		_sourceDescriptionItems = items.toArray(new RTCPSourceDescriptionItem[0]);
	}
}
