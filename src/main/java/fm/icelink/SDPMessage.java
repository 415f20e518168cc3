/*
 * Turns SDP text into the origin, session name, optional session connection data, session
 * attributes and media sections, and prints them back with CRLF line ends. parse sends lines to
 * the session until the first m= line, then to the latest media section.
 */
package fm.icelink;

import java.util.ArrayList;

/// An SDP session description (RFC 4566).
class SDPMessage
{
	private SDPOrigin _origin;
	private String _sessionName;
	private SDPConnectionData _connectionData;
	private ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
	private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

	public SDPMessage(SDPOrigin origin, String sessionName)
	{
		_origin = origin;
		_sessionName = sessionName;
	}

	/// Lines may end in CRLF or LF. v=, o= and s= must come first; i=, u=, e=, p=, b=, t=, r=, z= and k= are skipped.
	public static SDPMessage parse(String text) throws Exception
	{
		String[] lines = text.split("\r?\n");
		// lines[0] is trimmed but lines[1] and lines[2] are not, so an o= or s= line that starts
		// with spaces is refused.
		if (lines.length < 3 || !lines[0].trim().equals("v=0") || !lines[1].startsWith("o=") || !lines[2].startsWith("s="))
		{
			throw new Exception("SDP must begin with v=0, o= and s= lines.");
		}
		// The session name keeps the rest of the s= line as is; toString prints "-" if it is
		// empty.
		SDPMessage message = new SDPMessage(SDPOrigin.parse(lines[1].substring(2)), lines[2].substring(2));
		// Stays null until the first m= line, which sends earlier c= and a= lines to the session.
		SDPMediaDescription media = null;
		for (int i = 3; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.length() == 0)
			{
				continue;
			}
			// A line that is not blank needs '=' as its second character, so "x" or "foo" throws.
			if (line.length() < 2 || line.charAt(1) != '=')
			{
				throw new Exception("Malformed SDP line '" + line + "'.");
			}
			String value = line.substring(2);
			char type = line.charAt(0);
			// Types other than m, c and a match no branch and are dropped, so toString never
			// prints them.
			if (type == 'm')
			{
				media = new SDPMediaDescription(SDPMedia.parse(value));
				message.addMediaDescription(media);
			}
			else if (type == 'c')
			{
				// Only the address is kept; when printing, SDPConnectionData derives IP4 or IP6
				// from whether the address contains a colon.
				String[] p = value.trim().split(" +");
				if (p.length != 3)
				{
					throw new Exception("Malformed SDP connection data '" + value + "'.");
				}
				if (media == null)
				{
					// A second session-level c= replaces the first.
					message._connectionData = new SDPConnectionData(p[2]);
				}
				else
				{
					media.setConnectionData(new SDPConnectionData(p[2]));
				}
			}
			else if (type == 'a')
			{
				SDPAttribute attribute = SDPAttribute.parse(value);
				if (media == null)
				{
					message._sessionAttributes.add(attribute);
				}
				else
				{
					media.addMediaAttribute(attribute);
				}
			}
		}
		return message;
	}

	/**
	 * Session and media attributes both print through here, in the "a=name[:value]" form.
	 */
	static void appendAttributes(StringBuilder sb, ArrayList<SDPAttribute> attributes)
	{
		for (SDPAttribute attribute : attributes)
		{
			sb.append("a=").append(attribute).append("\r\n");
		}
	}

	public SDPAttribute[] getSessionAttributes()
	{
		return _sessionAttributes.toArray(new SDPAttribute[0]);
	}

	public SDPMediaDescription[] getMediaDescriptions()
	{
		return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
	}

	public void addMediaDescription(SDPMediaDescription mediaDescription)
	{
		_mediaDescriptions.add(mediaDescription);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("v=0\r\n");
		sb.append("o=").append(_origin).append("\r\n");
		sb.append("s=").append((_sessionName == null || _sessionName.length() == 0) ? "-" : _sessionName).append("\r\n");
		if (_connectionData != null)
		{
			sb.append("c=").append(_connectionData).append("\r\n");
		}
		// Always written as "t=0 0", since parse drops any t= line it read.
		sb.append("t=0 0\r\n");
		appendAttributes(sb, _sessionAttributes);
		for (SDPMediaDescription mediaDescription : _mediaDescriptions)
		{
			sb.append(mediaDescription);
		}
		return sb.toString();
	}
}
