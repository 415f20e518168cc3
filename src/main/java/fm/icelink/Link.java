package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

/*
 * A connection to one peer over an ICEAgent. streams[i] describes the agent's media stream i:
 * received RTP and RTCP are raised with it, and RTCP sent for it goes out on that media stream,
 * whose feedback SSRCs are filled in by the media stream as it sends.
 */
public class Link
{
	private String _peerId;
	private ICEAgent _agent;
	private Stream[] _streams;
	private volatile SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
	private volatile SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;

	Link(String peerId, ICEAgent agent, Stream[] streams)
	{
		_peerId = peerId;
		_agent = agent;
		_streams = streams;
		agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() {
			public void invoke(ICEAgentReceiveRTPArgs e) {
				SingleAction<LinkReceiveRTPArgs> handler = _onReceiveRTP;
				if (handler != null)
				{
					handler.invoke(new LinkReceiveRTPArgs(_streams[e.getMediaIndex()], e.getStreamIndex(), e.getPacket()));
				}
			}
		});
		agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() {
			public void invoke(ICEAgentReceiveRTCPArgs e) {
				SingleAction<LinkReceiveRTCPArgs> handler = _onReceiveRTCP;
				if (handler != null)
				{
					handler.invoke(new LinkReceiveRTCPArgs(_streams[e.getMediaIndex()], e.getStreamIndex(), e.getPackets()));
				}
			}
		});
	}

	public String getPeerId()
	{
		return _peerId;
	}

	public synchronized void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
	}

	public synchronized void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
	}

	public synchronized void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
	}

	public synchronized void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
	}

	public void sendRTCP(Stream stream, RTCPPacket packet) throws Exception
	{
		for (int i = 0; i < _streams.length; i++)
		{
			if (_streams[i] == stream)
			{
				_agent.sendRTCP(new RTCPPacket[] { packet }, i);
				return;
			}
		}
		throw new Exception("The stream is not one of the link's streams.");
	}
}
