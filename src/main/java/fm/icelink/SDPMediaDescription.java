/*
 * One media section: its m= line, an optional c= line and attributes kept in the order added, all
 * printed together by toString.
 */
package fm.icelink;

import java.util.ArrayList;

class SDPMediaDescription
{
	private SDPMedia _media;
	private SDPConnectionData _connectionData;
	private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

	public SDPMediaDescription(SDPMedia media)
	{
		_media = media;
	}

	public SDPMedia getMedia()
	{
		return _media;
	}

	public SDPConnectionData getConnectionData()
	{
		return _connectionData;
	}

	public void setConnectionData(SDPConnectionData connectionData)
	{
		_connectionData = connectionData;
	}

	/**
	 * Returns a new array on each call, so changing the array leaves the section as it was.
	 */
	public SDPAttribute[] getMediaAttributes()
	{
		return _mediaAttributes.toArray(new SDPAttribute[0]);
	}

	public void addMediaAttribute(SDPAttribute attribute)
	{
		_mediaAttributes.add(attribute);
	}

	/// m=, c= and a= lines, each ending in CRLF.
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("m=").append(_media).append("\r\n");
		if (_connectionData != null)
		{
			// Written only when setConnectionData was given a value.
			sb.append("c=").append(_connectionData).append("\r\n");
		}
		SDPMessage.appendAttributes(sb, _mediaAttributes);
		return sb.toString();
	}
}
