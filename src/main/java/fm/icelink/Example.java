package fm.icelink;

import fm.Holder;
import fm.SingleAction;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two agents in one process, one controlling and one controlled, each with an audio RTP stream
 * and an SCTP data stream over DTLS on 127.0.0.1. They exchange an RTP packet, an RTCP packet and
 * an SCTP message each way and disconnect.
 */
public class Example
{
	/**
	 * An agent with an audio stream (opus, payload type 111) and, when DTLS is offered, an SCTP
	 * data stream.
	 */
	static ICEAgent createAgent(boolean controlling, EncryptionMode mode, boolean dtls, VirtualAdapter[] adapters, int deadStreamTimeout, TransportAddress[] servers, String[] turn, boolean suppressPrivate, boolean suppressPublic) throws Exception
	{
		ICEMediaStream audio = new ICEMediaStream(servers, new ICEMediaFormat[] { new ICEMediaFormat(111, "opus", 48000, "2") }, "audio", StreamProtocol.Rtp, RtpMode.Extended, Direction.SendReceive, new EncryptionMode[] { mode }, EncryptionRole.Default, dtls, true, "webrtc-datachannel", 16, 5000, 65536, 0, 0);
		ICEMediaStream[] streams = new ICEMediaStream[] { audio };
		if (dtls)
		{
			streams = new ICEMediaStream[] { audio, new ICEMediaStream(servers, new ICEMediaFormat[0], "application", StreamProtocol.Sctp, RtpMode.Extended, Direction.SendReceive, new EncryptionMode[] { mode }, EncryptionRole.Default, true, true, "webrtc-datachannel", 16, 5000, 65536, 0, 1) };
		}
		return createAgent(controlling, streams, adapters, deadStreamTimeout, servers, turn, suppressPrivate, suppressPublic);
	}

	/**
	 * An agent with the given streams, on ports 40000 to 60000. Without virtual adapters the local
	 * addresses are limited to 127.0.0.1. With servers, turn holds the TURN username, realm and
	 * password; the flags suppress the host and the server reflexive candidates.
	 */
	static ICEAgent createAgent(boolean controlling, ICEMediaStream[] streams, VirtualAdapter[] adapters, int deadStreamTimeout, TransportAddress[] servers, String[] turn, boolean suppressPrivate, boolean suppressPublic) throws Exception
	{
		for (ICEMediaStream stream : streams)
		{
			stream._portMin = 40000;
			stream._portMax = 60000;
		}
		ICEAgent agent = new ICEAgent(controlling, controlling ? ICEAgentRole.Controlling : ICEAgentRole.Controlled, servers, streams, turn == null ? null : new String[] { turn[0] }, turn == null ? null : new String[] { turn[1] }, turn == null ? null : new String[] { turn[2] }, null, null, null, null, null, null, null, null, null, false, 0, adapters, suppressPrivate, suppressPublic, false, false, 500, deadStreamTimeout);
		if (adapters == null)
		{
			agent.addOnLocalAddresses(new SingleAction<ICEAgentLocalAddressesArgs>() {
				public void invoke(ICEAgentLocalAddressesArgs e)
				{
					e.setLocalAddresses(new ICELocalAddress[] { new ICELocalAddress("127.0.0.1", "255.0.0.0", 1000000000L) });
				}
			});
		}
		return agent;
	}

	/**
	 * Signals each candidate of one agent to the other.
	 */
	static void trickle(ICEAgent from, final ICEAgent to)
	{
		from.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() {
			public void invoke(ICEAgentCandidateArgs e)
			{
				try
				{
					to.addRemoteCandidate(e.getCandidate());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * The offer goes from the offerer to the answerer, and the answer back.
	 */
	static void negotiate(ICEAgent offerer, ICEAgent answerer) throws Exception
	{
		ICEAcceptArgs acceptOffer = new ICEAcceptArgs();
		acceptOffer.setOfferAnswer(create(offerer));
		answerer.accept(acceptOffer);
		ICEAcceptArgs acceptAnswer = new ICEAcceptArgs();
		acceptAnswer.setOfferAnswer(create(answerer));
		offerer.accept(acceptAnswer);
	}

	static OfferAnswer create(ICEAgent agent) throws Exception
	{
		final Holder<OfferAnswer> offerAnswer = new Holder<OfferAnswer>(null);
		ICECreateArgs createArgs = new ICECreateArgs();
		createArgs.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() {
			public void invoke(ICECreateSuccessArgs e)
			{
				offerAnswer.setValue(e.getOfferAnswer());
			}
		});
		agent.create(createArgs);
		return offerAnswer.getValue();
	}

	/**
	 * An RTP packet with the given payload; the stream fills in the sequence number and the SSRC.
	 */
	static RTPPacket rtpPacket(byte[] payload)
	{
		byte[] data = new byte[12 + payload.length];
		data[0] = (byte)0x80;
		System.arraycopy(payload, 0, data, 12, payload.length);
		RTPPacket packet = RTPPacket.parseBytes(data, data.length);
		packet.setSequenceNumber(-1);
		return packet;
	}

	/**
	 * Sends an RTP packet (payload type 111), an RTCP PLI and, if there is a data stream, an SCTP
	 * message with the given text.
	 */
	static void send(ICEAgent agent, String text) throws Exception
	{
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		agent.sendRTP(rtpPacket(payload), (byte)111, 0);
		agent.sendRTCP(new RTCPPacket[] { new RTCPPliPacket() }, 0);
		if (agent.getMediaStreams().length > 1)
		{
			SCTPMessage message = new SCTPMessage(payload);
			message.setPayloadType(51);
			agent.sendSCTP(new SendSCTPArgs(message, 0), 1);
		}
	}

	private static void print(final ICEAgent agent, final String name, final CountDownLatch up, final CountDownLatch received)
	{
		agent.addOnUp(new SingleAction<ICEAgentUpArgs>() {
			public void invoke(ICEAgentUpArgs e)
			{
				System.out.println(name + ": up");
				up.countDown();
			}
		});
		agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() {
			public void invoke(ICEAgentReceiveRTPArgs e)
			{
				System.out.println(name + " received RTP: " + new String(e.getPacket().getPayload(), StandardCharsets.UTF_8));
				received.countDown();
			}
		});
		agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() {
			public void invoke(ICEAgentReceiveRTCPArgs e)
			{
				StringBuilder types = new StringBuilder();
				for (RTCPPacket packet : e.getPackets())
				{
					types.append(' ').append(packet.getClass().getSimpleName());
				}
				System.out.println(name + " received RTCP:" + types);
				received.countDown();
			}
		});
		agent.addOnReceiveSCTP(new SingleAction<ICEAgentReceiveSCTPArgs>() {
			public void invoke(ICEAgentReceiveSCTPArgs e)
			{
				System.out.println(name + " received SCTP: " + new String(e.getMessage().getPayload(), StandardCharsets.UTF_8));
				received.countDown();
			}
		});
		agent.addOnDown(new SingleAction<ICEAgentDownArgs>() {
			public void invoke(ICEAgentDownArgs e)
			{
				System.out.println(name + ": down");
			}
		});
	}

	public static void main(String[] args) throws Exception
	{
		ICEAgent controlling = createAgent(true, EncryptionMode.Default, true, null, 10000, new TransportAddress[0], null, false, false);
		ICEAgent controlled = createAgent(false, EncryptionMode.Default, true, null, 10000, new TransportAddress[0], null, false, false);
		CountDownLatch up = new CountDownLatch(2);
		CountDownLatch received = new CountDownLatch(6);
		print(controlling, "controlling", up, received);
		print(controlled, "controlled", up, received);
		trickle(controlling, controlled);
		trickle(controlled, controlling);
		negotiate(controlling, controlled);
		if (!up.await(20, TimeUnit.SECONDS))
		{
			throw new Exception("The agents did not connect.");
		}
		send(controlling, "hello from the controlling agent");
		send(controlled, "hello from the controlled agent");
		received.await(5, TimeUnit.SECONDS);
		controlling.disconnect(new ICEDisconnectArgs("done"));
		controlled.disconnect(new ICEDisconnectArgs("done"));
		System.exit(0);
	}
}
