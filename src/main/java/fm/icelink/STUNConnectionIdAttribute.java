/*
 * Holds a connection id as four big-endian bytes; the getter masks the int back to an unsigned
 * value, so ids up to 4294967295 come back unchanged.
 */
package fm.icelink;

import java.nio.ByteBuffer;

class STUNConnectionIdAttribute extends STUNAttribute
{
	public STUNConnectionIdAttribute(long connectionId)
	{
		super(ConnectionId, ByteBuffer.allocate(4).putInt((int)connectionId).array());
	}

	public long getConnectionId()
	{
		return getValueBuffer().getInt() & 0xFFFFFFFFL;
	}
}
