/*
 * PRIORITY as four bytes: the long is cut to an int on write and read back unsigned.
 */
package fm.icelink;

import java.nio.ByteBuffer;

class STUNPriorityAttribute extends STUNAttribute
{
	public STUNPriorityAttribute(long priority)
	{
		super(Priority, ByteBuffer.allocate(4).putInt((int)priority).array());
	}

	public long getPriority()
	{
		return getValueBuffer().getInt() & 0xFFFFFFFFL;
	}
}
