/*
 * Holds an o= line as one string. It is either generated with a random session id or stored after
 * a field count check.
 */
package fm.icelink;

import java.util.concurrent.ThreadLocalRandom;

/// o= line value: username sess-id sess-version nettype addrtype unicast-address.
class SDPOrigin
{
	private String _value;

	public SDPOrigin(String unicastAddress)
	{
		_value = "- " + ThreadLocalRandom.current().nextLong(Long.MAX_VALUE) + " 1 " + new SDPConnectionData(unicastAddress);
	}

	static SDPOrigin parse(String value) throws Exception
	{
		// Only the count of six fields is checked; their contents are kept unchecked.
		if (value.trim().split(" +").length != 6)
		{
			throw new Exception("Malformed SDP origin '" + value + "'.");
		}
		// The random value built here is overwritten by the parsed text.
		SDPOrigin origin = new SDPOrigin("");
		origin._value = value.trim();
		return origin;
	}

	@Override
	public String toString()
	{
		return _value;
	}
}
