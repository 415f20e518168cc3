/*
 * Base for media streams; each one's audio or video type is fixed at construction.
 */
package fm.icelink;

public class Stream
{
	private StreamType _type;

	protected Stream(StreamType type)
	{
		_type = type;
	}

	public StreamType getType()
	{
		return _type;
	}
}
