/*
 * Data raised for one RTP packet received on a link: the Stream that the media index maps to, the
 * agent's stream index and the packet. All three are fixed at construction.
 */
package fm.icelink;

public class LinkReceiveRTPArgs
{
	private Stream _stream;
	private int _streamIndex;
	private RTPPacket _packet;

	LinkReceiveRTPArgs(Stream stream, int streamIndex, RTPPacket packet)
	{
		_stream = stream;
		_streamIndex = streamIndex;
		_packet = packet;
	}

	public Stream getStream()
	{
		return _stream;
	}

	public int getStreamIndex()
	{
		return _streamIndex;
	}

	public RTPPacket getPacket()
	{
		return _packet;
	}
}
