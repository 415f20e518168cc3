/*
 * Ties an attribute name and optional value to a source id. For example, "1234 msid:a b" parses to
 * 1234, msid, "a b", because only the first colon splits the name from the value.
 */
package fm.icelink;

/// a=ssrc (RFC 5576): ssrc-id attribute[:value].
class SDPSsrcAttribute extends SDPAttribute
{
	/**
	 * A long, because source ids are 32-bit unsigned and can exceed Integer.MAX_VALUE.
	 */
	private long _synchronizationSource;
	private String _attributeName;
	private String _attributeValue;

	public SDPSsrcAttribute(long synchronizationSource, String attributeName, String attributeValue)
	{
		super("ssrc", null);
		_synchronizationSource = synchronizationSource;
		_attributeName = attributeName;
		_attributeValue = attributeValue;
	}

	@Override
	String getValue()
	{
		// A null value prints the name alone, with no colon.
		return _synchronizationSource + " " + _attributeName + ((_attributeValue == null) ? "" : ":" + _attributeValue);
	}

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	public String getAttributeName()
	{
		return _attributeName;
	}

	public String getAttributeValue()
	{
		return _attributeValue;
	}
}
