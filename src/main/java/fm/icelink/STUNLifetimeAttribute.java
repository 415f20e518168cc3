/*
 * LIFETIME in seconds as a signed 4-byte big-endian integer, read back the same way.
 */
package fm.icelink;

import java.nio.ByteBuffer;

class STUNLifetimeAttribute extends STUNAttribute
{
	public STUNLifetimeAttribute(int lifetime)
	{
		super(Lifetime, ByteBuffer.allocate(4).putInt(lifetime).array());
	}

	public int getLifetime()
	{
		return getValueBuffer().getInt();
	}
}
