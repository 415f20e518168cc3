/*
 * One class serves both ICE roles: the constructor picks the attribute type from the flag and
 * stores the tie-breaker as eight big-endian bytes, and getControlling reads the role back from
 * that type.
 */
package fm.icelink;

import java.nio.ByteBuffer;

// ICE-CONTROLLING or ICE-CONTROLLED with the tie-breaker (RFC 8445 section 16.1).
class STUNIceControlAttribute extends STUNAttribute
{
	public STUNIceControlAttribute(boolean controlling, long tieBreaker)
	{
		super(controlling ? IceControlling : IceControlled, ByteBuffer.allocate(8).putLong(tieBreaker).array());
	}

	public boolean getControlling()
	{
		return getType() == IceControlling;
	}

	public long getTieBreaker()
	{
		return getValueBuffer().getLong();
	}
}
