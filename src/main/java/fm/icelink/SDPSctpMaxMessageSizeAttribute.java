/*
 * Keeps the size both as a long for the getter and as the decimal text that prints.
 */
package fm.icelink;

class SDPSctpMaxMessageSizeAttribute extends SDPAttribute
{
	private long _maxMessageSize;

	public SDPSctpMaxMessageSizeAttribute(long maxMessageSize)
	{
		super("max-message-size", String.valueOf(maxMessageSize));
		_maxMessageSize = maxMessageSize;
	}

	public long getMaxMessageSize()
	{
		return _maxMessageSize;
	}
}
