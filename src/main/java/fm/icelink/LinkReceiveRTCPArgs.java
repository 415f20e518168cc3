/*
 * Data raised for RTCP received on a link: the Stream that the media index maps to, the agent's
 * stream index and the packets. All three are set once in the package-private constructor.
 */
package fm.icelink;

public class LinkReceiveRTCPArgs
{
	private Stream _stream;
	private int _streamIndex;
	private RTCPPacket[] _packets;

	LinkReceiveRTCPArgs(Stream stream, int streamIndex, RTCPPacket[] packets)
	{
		_stream = stream;
		_streamIndex = streamIndex;
		_packets = packets;
	}

	public Stream getStream()
	{
		return _stream;
	}

	public int getStreamIndex()
	{
		return _streamIndex;
	}

	public RTCPPacket[] getPackets()
	{
		return _packets;
	}
}
