package fm.icelink;

import fm.SingleAction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two agents connected over 127.0.0.1 (SRTP with SDES keys), each with an audio stream (PCMU,
 * payload type 0) and a video stream (VP8, payload type 96), and a Link on each. The first
 * sends; the tests listen on the second.
 */
public class LinkPair
{
	private ICEAgent _sender;
	private ICEAgent _receiver;
	private Link _senderLink;
	private Link _receiverLink;

	private static ICEAgent createAgent(boolean controlling, CountDownLatch up) throws Exception
	{
		ICEMediaStream[] streams = new ICEMediaStream[2];
		String[] types = { "audio", "video" };
		ICEMediaFormat[] formats = { new ICEMediaFormat(0, "PCMU", 8000, null), new ICEMediaFormat(96, "VP8", 90000, null) };
		for (int i = 0; i < 2; i++)
		{
			streams[i] = new ICEMediaStream(new TransportAddress[0], new ICEMediaFormat[] { formats[i] }, types[i], StreamProtocol.Rtp, RtpMode.Extended, Direction.SendReceive, new EncryptionMode[] { EncryptionMode.Default }, EncryptionRole.Default, false, true, null, 0, 0, 0, 0, i);
		}
		ICEAgent agent = Example.createAgent(controlling, streams, null, 10000, null, null, false, false);
		agent.addOnUp(new SingleAction<ICEAgentUpArgs>() {
			public void invoke(ICEAgentUpArgs e)
			{
				up.countDown();
			}
		});
		return agent;
	}

	public LinkPair(Stream[] senderStreams, Stream[] receiverStreams) throws Exception
	{
		CountDownLatch up = new CountDownLatch(2);
		_sender = createAgent(true, up);
		_receiver = createAgent(false, up);
		Example.trickle(_sender, _receiver);
		Example.trickle(_receiver, _sender);
		Example.negotiate(_sender, _receiver);
		if (!up.await(15, TimeUnit.SECONDS))
		{
			close();
			throw new Exception("The agents did not connect.");
		}
		_senderLink = new Link("receiver", _sender, senderStreams);
		_receiverLink = new Link("sender", _receiver, receiverStreams);
	}

	public Link getSender()
	{
		return _senderLink;
	}

	public Link getReceiver()
	{
		return _receiverLink;
	}

	// Sends from the first agent on media stream 0 (audio) or 1 (video).
	public void send(RTPPacket packet, int mediaIndex) throws Exception
	{
		_sender.sendRTP(packet, packet.getPayloadType(), mediaIndex);
	}

	public void close() throws Exception
	{
		_sender.disconnect(new ICEDisconnectArgs("test over"));
		_receiver.disconnect(new ICEDisconnectArgs("test over"));
	}
}
