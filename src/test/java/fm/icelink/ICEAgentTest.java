/*
 * Runs two ICEAgent objects against each other, built and joined through Example. create makes the
 * controlling agent a and the controlled agent b and trickles a's candidates to b; connect
 * negotiates and waits up to 15 s for each Up; exchange checks that what one side sends arrives
 * through the other's Peer queues. The tests cover DTLS-SRTP and SDES keying with Default and Null
 * modes, virtual adapters, candidates arriving before accept, disconnect, dead-stream detection,
 * gathering with every port taken, and a second create or accept. The @After method disconnects
 * whatever agents are left.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.SingleAction;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ICEAgentTest
{
	/**
	 * An agent with what its events deliver: Up, Down, and the RTP packets, RTCP compounds and
	 * SCTP messages received.
	 */
	static class Peer
	{
		final ICEAgent agent;
		/**
		 * Counted down by the first Up; tests wait on it with a timeout.
		 */
		final CountDownLatch up = new CountDownLatch(1);
		final LinkedBlockingQueue<ICEAgentDownArgs> down = new LinkedBlockingQueue<ICEAgentDownArgs>();
		/**
		 * RTPPacket, RTCPPacket[] and SCTPMessage items share one queue in arrival order, and
		 * exchange tells them apart by type.
		 */
		final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

		Peer(ICEAgent agent)
		{
			this.agent = agent;
			agent.addOnUp(new SingleAction<ICEAgentUpArgs>() {
				public void invoke(ICEAgentUpArgs e)
				{
					up.countDown();
				}
			});
			agent.addOnDown(new SingleAction<ICEAgentDownArgs>() {
				public void invoke(ICEAgentDownArgs e)
				{
					down.add(e);
				}
			});
			agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() {
				public void invoke(ICEAgentReceiveRTPArgs e)
				{
					received.add(e.getPacket());
				}
			});
			agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() {
				public void invoke(ICEAgentReceiveRTCPArgs e)
				{
					received.add(e.getPackets());
				}
			});
			agent.addOnReceiveSCTP(new SingleAction<ICEAgentReceiveSCTPArgs>() {
				public void invoke(ICEAgentReceiveSCTPArgs e)
				{
					received.add(e.getMessage());
				}
			});
		}
	}

	private Peer a;
	private Peer b;

	/**
	 * The dead-stream timeout is in milliseconds, and with virtual set each agent gets its own
	 * adapter address. Only a's candidates are trickled here; connect decides whether b's reach a.
	 */
	private void create(EncryptionMode mode, boolean dtls, boolean virtual, int deadStreamTimeout) throws Exception
	{
		a = new Peer(Example.createAgent(true, mode, dtls, virtual ? new VirtualAdapter[] { new VirtualAdapter("10.7.0.1") } : null, deadStreamTimeout, new TransportAddress[0], null, false, false));
		b = new Peer(Example.createAgent(false, mode, dtls, virtual ? new VirtualAdapter[] { new VirtualAdapter("10.7.0.2") } : null, deadStreamTimeout, new TransportAddress[0], null, false, false));
		Example.trickle(a.agent, b.agent);
	}

	/**
	 * Without trickleToOfferer, b's candidates reach a only through whatever the test wires up, as
	 * the queued-candidate test does through OnCandidate.
	 */
	static void connect(Peer a, Peer b, boolean trickleToOfferer) throws Exception
	{
		if (trickleToOfferer)
		{
			Example.trickle(b.agent, a.agent);
		}
		Example.negotiate(a.agent, b.agent);
		assertTrue("controlling agent up", a.up.await(15, TimeUnit.SECONDS));
		assertTrue("controlled agent up", b.up.await(15, TimeUnit.SECONDS));
	}

	/**
	 * What Example.send sends must arrive intact: the RTP payload with its payload type, a
	 * compound with the PLI, and the SCTP message with its PPID when there is a data stream.
	 */
	static void exchange(Peer from, Peer to, String text) throws Exception
	{
		Example.send(from.agent, text);
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		boolean rtp = false;
		boolean pli = false;
		boolean sctp = from.agent.getMediaStreams().length < 2;
		// One 5 s deadline covers every poll; once it passes, poll gets a zero or negative wait,
		// returns null if the queue is empty, and the failure message tells which kinds had
		// arrived.
		long end = System.currentTimeMillis() + 5000;
		while (!(rtp && pli && sctp))
		{
			Object item = to.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull("received RTP " + rtp + ", PLI " + pli + ", SCTP " + sctp, item);
			if (item instanceof RTPPacket)
			{
				assertArrayEquals(payload, ((RTPPacket)item).getPayload());
				assertEquals(111, ((RTPPacket)item).getPayloadType());
				rtp = true;
			}
			else if (item instanceof SCTPMessage)
			{
				assertArrayEquals(payload, ((SCTPMessage)item).getPayload());
				assertEquals(51, ((SCTPMessage)item).getPayloadType());
				sctp = true;
			}
			else
			{
				// Anything else is an RTCP compound; compounds without a PLI are passed over and
				// the loop keeps polling.
				for (RTCPPacket packet : (RTCPPacket[])item)
				{
					pli |= packet instanceof RTCPPliPacket;
				}
			}
		}
	}

	private void exchangeBothWays() throws Exception
	{
		exchange(a, b, "from the controlling agent");
		exchange(b, a, "from the controlled agent");
	}

	@After
	public void disconnect() throws Exception
	{
		// a or b is null when create failed or the test already disconnected, and both are cleared
		// so a second call does nothing.
		for (Peer peer : new Peer[] { a, b })
		{
			if (peer != null)
			{
				peer.agent.disconnect(new ICEDisconnectArgs("test over"));
			}
		}
		a = null;
		b = null;
	}

	@Test(timeout = 30000)
	public void connectsOverDtlsSrtpAndCarriesRtpRtcpAndSctp() throws Exception
	{
		// A dead-stream timeout above 214,748 ms must not overflow into a dead stream at once.
		create(EncryptionMode.Default, true, false, 300000);
		connect(a, b, true);
		// The sender report gives the RTP clock from the first packet's timestamp (1000000) on.
		byte[] data = { (byte)0x80, 0, 0, 0, 0, 0x0f, 0x42, 0x40, 0, 0, 0, 0, 1 };
		RTPPacket packet = RTPPacket.parseBytes(data, data.length);
		packet.setSequenceNumber(-1);
		// Payload type 111 is the one exchange expects too.
		a.agent.sendRTP(packet, (byte)111, 0);
		a.agent.sendRTCP(new RTCPPacket[] { new RTCPPliPacket() }, 0);
		Object item;
		// Drops everything before the first RTCP compound; a null poll after 5 s fails the test.
		while (!((item = b.received.poll(5, TimeUnit.SECONDS)) instanceof RTCPPacket[]))
		{
			assertNotNull(item);
		}
		long clock = ((RTCPSrPacket)((RTCPPacket[])item)[0]).getRTPTimestamp();
		// The clock may run at most five seconds of a 48,000 Hz clock past 1,000,000, so it must
		// lie from 1,000,000 up to but not including 1,240,000.
		assertTrue(String.valueOf(clock), clock >= 1000000 && clock < 1000000 + 48000 * 5);
		exchangeBothWays();
		// the stream numbers each packet, so a second one is no replay
		exchange(a, b, "again from the controlling agent");
		// No Down within a second shows the 300,000 ms timeout did not fire at once.
		assertEquals(null, a.down.poll(1000, TimeUnit.MILLISECONDS));
		assertEquals(EncryptionMode.Default, a.agent.getMediaStreams()[0].getComponents()[0].getEncryptor().getEncryptionMode());
	}

	@Test(timeout = 40000)
	public void sdesKeysAndNullMode() throws Exception
	{
		// disconnect at the end of each round tears down a and b, so the next mode starts from new
		// agents.
		for (EncryptionMode mode : new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Null })
		{
			create(mode, false, false, 10000);
			connect(a, b, true);
			// Crypto attributes, the SDES keys, are offered only in Default mode.
			assertEquals(mode == EncryptionMode.Default, a.agent.getMediaStreams()[0].getCryptoAttributes().length > 0);
			// before any RTP: a compound with the report and SDES put in front; SRTCP adds its overhead once
			int sent = b.agent.sendRTCP(new RTCPPacket[] { new RTCPPliPacket(), new RTCPPliPacket() }, 0);
			assertTrue(b.down.isEmpty());
			RTCPPacket[] compound = (RTCPPacket[])a.received.poll(5, TimeUnit.SECONDS);
			assertEquals(RTCPPacket.getBytes(compound).length - 8 * compound.length, sent);
			exchangeBothWays();
			// The encryptor keeps the requested mode, Null included.
			assertEquals(mode, b.agent.getMediaStreams()[0].getComponents()[0].getEncryptor().getEncryptionMode());
			disconnect();
		}
	}

	@Test(timeout = 30000)
	public void connectsOverVirtualAdapters() throws Exception
	{
		create(EncryptionMode.Default, true, true, 10000);
		connect(a, b, true);
		exchangeBothWays();
		// The active pair's local candidate carries a's virtual adapter address.
		assertEquals("10.7.0.1", a.agent.getMediaStreams()[0].getComponents()[0].getActiveCandidatePair().getLocalCandidate().getIPAddress());
	}

	@Test(timeout = 30000)
	public void remoteCandidatesAddedBeforeAcceptAreQueuedAndUsed() throws Exception
	{
		create(EncryptionMode.Default, true, false, 10000);
		final ArrayList<Boolean> added = new ArrayList<Boolean>();
		// Adds each of b's candidates to a as it appears, before a has accepted b's answer, and
		// records what addRemoteCandidate returns.
		b.agent.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() {
			public void invoke(ICEAgentCandidateArgs e)
			{
				try
				{
					added.add(a.agent.addRemoteCandidate(e.getCandidate()));
				}
				catch (Exception ex)
				{
					fail(ex.toString());
				}
			}
		});
		// No trickling to the offerer: b's candidates come only from the handler above.
		connect(a, b, false);
		assertEquals(2, added.size());
		// Both adds returned false, yet each stream ends with exactly one remote host candidate,
		// so the early candidates were still used after accept and none twice.
		assertFalse(added.contains(true));
		for (ICEMediaStream stream : a.agent.getMediaStreams())
		{
			assertEquals(1, stream.getComponents()[0].getHostRemoteCandidates().length);
		}
	}

	@Test(timeout = 30000)
	public void disconnectRaisesDownAndCompletes() throws Exception
	{
		create(EncryptionMode.Default, true, false, 10000);
		connect(a, b, true);
		final LinkedBlockingQueue<String> complete = new LinkedBlockingQueue<String>();
		a.agent.disconnect(disconnectArgs("bye", complete));
		ICEAgentDownArgs down = a.down.poll(5, TimeUnit.SECONDS);
		assertNotNull(down);
		// A disconnect asked for locally is not a dead stream.
		assertFalse(down.getDeadStreamDetected());
		// the peer learns of it from the RTCP BYE, long before its 10 s dead-stream timeout
		ICEAgentDownArgs peerDown = b.down.poll(2, TimeUnit.SECONDS);
		assertNotNull(peerDown);
		assertFalse(peerDown.getDeadStreamDetected());
		assertEquals("Peer closed the audio stream.", peerDown.getReason());
		assertEquals("completed", complete.poll(5, TimeUnit.SECONDS));
		assertNull("one Down for the peer's loss", b.down.poll(1000, TimeUnit.MILLISECONDS));
		// Past the half second after Up that ends ICE processing, the agent stays disconnected.
		a.agent.disconnect(disconnectArgs("late", complete));
		// The late disconnect completes with an exception carrying this message.
		assertEquals("Agent is inactive.", complete.poll(5, TimeUnit.SECONDS));
		// Each stream's first host candidate has its message broker closed.
		for (ICEMediaStream stream : a.agent.getMediaStreams())
		{
			assertTrue(stream.getComponents()[0].getHostCandidates()[0].getMessageBroker().getIsClosed());
		}
	}

	@Test(timeout = 30000)
	public void keepAlivesHoldAQuietLinkAndASilentPeerIsADeadStream() throws Exception
	{
		create(EncryptionMode.Default, true, false, 1500);
		connect(a, b, true);
		// Without media, the keep-alives and their responses keep the quiet link alive.
		assertEquals(null, a.down.poll(3000, TimeUnit.MILLISECONDS));
		// Closing b's host candidates stops b's traffic without a disconnect, so a sees b go
		// silent.
		for (ICEMediaStream stream : b.agent.getMediaStreams())
		{
			stream.getComponents()[0].getHostCandidates()[0].close();
		}
		long start = System.currentTimeMillis();
		ICEAgentDownArgs down = a.down.poll(10, TimeUnit.SECONDS);
		assertNotNull(down);
		assertTrue(down.getDeadStreamDetected());
		assertTrue(down.getReason().startsWith("Dead stream detected"));
		// At least 1000 ms rather than 1500, because the timeout runs from the last packet a
		// received, which can lie some time before the close.
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	// Disconnect arguments that report the exception's message, or "completed", on completion.
	static ICEDisconnectArgs disconnectArgs(String reason, final LinkedBlockingQueue<String> complete)
	{
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(reason);
		disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {
			public void invoke(ICEDisconnectCompleteArgs e)
			{
				complete.add(e.getException() == null ? "completed" : e.getException().getMessage());
			}
		});
		return disconnectArgs;
	}

	@Test(timeout = 30000)
	public void gatheringEndsWhenEveryPortOfTheRangeIsInUse() throws Exception
	{
		create(EncryptionMode.Default, false, false, 10000);
		DatagramSocket[] taken = new DatagramSocket[3];
		for (int i = 0; i < 3; i++)
		{
			taken[i] = new DatagramSocket(new InetSocketAddress("127.0.0.1", 30000 + 2 * i));
		}
		try
		{
			// The offerer gathers once the answer is accepted.
			ICEAcceptArgs offer = new ICEAcceptArgs();
			offer.setOfferAnswer(Example.create(a.agent));
			// The range is set after create and before a accepts, which is when the offerer
			// gathers.
			a.agent.getMediaStreams()[0]._portMin = 30000;
			a.agent.getMediaStreams()[0]._portMax = 30004;
			b.agent.accept(offer);
			ICEAcceptArgs answer = new ICEAcceptArgs();
			answer.setOfferAnswer(Example.create(b.agent));
			a.agent.accept(answer);
			// accept returns with no host candidate instead of failing or hanging.
			assertEquals(0, a.agent.getMediaStreams()[0].getComponents()[0].getHostCandidates().length);
		}
		finally
		{
			// Freed in finally so later tests can bind these ports even after a failure.
			for (DatagramSocket socket : taken)
			{
				socket.close();
			}
		}
	}

	@Test(timeout = 30000)
	public void secondCreateOrAcceptThrows() throws Exception
	{
		create(EncryptionMode.Default, true, false, 10000);
		ICEAcceptArgs acceptArgs = new ICEAcceptArgs();
		acceptArgs.setOfferAnswer(Example.create(a.agent));
		// a has created its offer and b has accepted it, so each has used its one call.
		b.agent.accept(acceptArgs);
		try
		{
			a.agent.create(new ICECreateArgs());
			fail("second create");
		}
		catch (Exception ex)
		{
			assertEquals("Create has already been invoked.", ex.getMessage());
		}
		try
		{
			// The same arguments again: the refusal comes from the agent's state, not from what is
			// passed.
			b.agent.accept(acceptArgs);
			fail("second accept");
		}
		catch (Exception ex)
		{
			assertEquals("Accept has already been invoked.", ex.getMessage());
		}
	}
}
