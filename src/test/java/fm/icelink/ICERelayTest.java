package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Server reflexive and relayed candidates through coturn, started for each test on 127.0.0.1
 * (relaying from 127.0.0.2, so that its permissions, which go by IP address, tell relays from hosts)
 * with the long-term credentials u:p in realm r, and stopped after it.
 */
public class ICERelayTest
{
	private Process turnServer;
	private TransportAddress server;
	private ICEAgentTest.Peer a;
	private ICEAgentTest.Peer b;
	private final LinkedBlockingQueue<Candidate> raised = new LinkedBlockingQueue<Candidate>();

	private void startTurnServer(String... options) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		ArrayList<String> command = new ArrayList<String>(Arrays.asList("turnserver", "-n", "-v", "--listening-ip=127.0.0.1", "--relay-ip=127.0.0.2", "--listening-port=" + port, "--lt-cred-mech", "--user=u:p", "--realm=r", "--allow-loopback-peers", "--no-cli", "--no-tls", "--no-dtls", "--pidfile=target/turnserver.pid", "--log-file=stdout"));
		command.addAll(Arrays.asList(options));
		turnServer = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/turnserver.log")).start();
		server = new TransportAddress("127.0.0.1", port);
		// It is up once its TCP listener accepts.
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			try
			{
				new Socket("127.0.0.1", port).close();
				return;
			}
			catch (IOException ex)
			{
				assertTrue("turnserver started", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		}
	}

	/**
	 * An agent that uses the TURN server with the given password (none if null). The candidates
	 * that the controlling agent raises are kept in raised.
	 */
	private ICEAgentTest.Peer peer(boolean controlling, String password, boolean suppressPrivate, boolean suppressPublic) throws Exception
	{
		TransportAddress[] servers = password == null ? new TransportAddress[0] : new TransportAddress[] { server };
		ICEAgent agent = Example.createAgent(controlling, EncryptionMode.Default, true, null, 20000, servers, new String[] { "u", "r", password }, suppressPrivate, suppressPublic);
		if (controlling)
		{
			agent.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() {
				public void invoke(ICEAgentCandidateArgs e)
				{
					raised.add(e.getCandidate());
				}
			});
		}
		return new ICEAgentTest.Peer(agent);
	}

	private void connect() throws Exception
	{
		Example.trickle(a.agent, b.agent);
		ICEAgentTest.connect(a, b, true);
	}

	private void signalTurnServer(String signal) throws Exception
	{
		new ProcessBuilder("kill", "-" + signal, Long.toString(turnServer.pid())).start().waitFor();
	}

	private static ICECandidate activeLocalCandidate(ICEAgentTest.Peer peer, int stream)
	{
		return peer.agent.getMediaStreams()[stream].getComponents()[0].getActiveCandidatePair().getLocalCandidate();
	}

	@After
	public void stop() throws Exception
	{
		for (ICEAgentTest.Peer peer : new ICEAgentTest.Peer[] { a, b })
		{
			if (peer != null)
			{
				peer.agent.disconnect(new ICEDisconnectArgs("test over"));
			}
		}
		if (turnServer != null)
		{
			turnServer.destroy();
			turnServer.waitFor();
		}
	}

	@Test(timeout = 20000)
	public void gathersServerReflexiveAndRelayedCandidates() throws Exception
	{
		startTurnServer("--min-port=61000", "--max-port=61099");
		// On loopback the server reflexive address is the host's, so it is raised only when the
		// host candidates are suppressed (otherwise it is redundant).
		a = peer(true, "p", true, false);
		b = peer(false, null, false, false);
		Example.negotiate(a.agent, b.agent);
		HashSet<String> found = new HashSet<String>();
		while (found.size() < 4)
		{
			Candidate candidate = raised.poll(10, TimeUnit.SECONDS);
			assertNotNull("raised " + found, candidate);
			int index = candidate.getSdpMediaIndex().getValue();
			SDPCandidateAttribute attribute = (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute());
			int hostPort = a.agent.getMediaStreams()[index].getComponents()[0].getSuppressedHostCandidates()[0].getPort();
			assertEquals(hostPort, attribute.getRelatedPort());
			if (attribute.getCandidateType().equals("srflx"))
			{
				assertEquals("127.0.0.1", attribute.getConnectionAddress());
				assertEquals(hostPort, attribute.getPort());
			}
			else
			{
				// A relayed address from the server's range: the Allocate passed its 401.
				assertEquals("relay", attribute.getCandidateType());
				assertEquals("127.0.0.2", attribute.getConnectionAddress());
				assertTrue(attribute.getPort() >= 61000 && attribute.getPort() <= 61099);
			}
			found.add(index + attribute.getCandidateType());
		}
	}

	@Test(timeout = 25000)
	public void relayOnlyAgentsConnectThroughTheRelay() throws Exception
	{
		startTurnServer();
		a = peer(true, "p", true, true);
		b = peer(false, "p", true, true);
		connect();
		ICEAgentTest.exchange(a, b, "through the relay");
		ICEAgentTest.exchange(b, a, "back through the relay");
		for (int stream = 0; stream < 2; stream++)
		{
			assertTrue(activeLocalCandidate(a, stream) instanceof ICEUdpRelayedCandidate);
			assertTrue(activeLocalCandidate(b, stream) instanceof ICEUdpRelayedCandidate);
		}
		// The suppressed host and server reflexive candidates are withheld from the peer.
		for (Candidate candidate : raised)
		{
			assertTrue(candidate.getSdpCandidateAttribute(), candidate.getSdpCandidateAttribute().contains(" typ relay "));
		}
		// A second disconnect while the first one deallocates the relays fails; the first one completes.
		// The server is paused meanwhile, so that the deallocations wait for it.
		signalTurnServer("STOP");
		LinkedBlockingQueue<String> complete = new LinkedBlockingQueue<String>();
		a.agent.disconnect(ICEAgentTest.disconnectArgs("bye", complete));
		a.agent.disconnect(ICEAgentTest.disconnectArgs("again", complete));
		assertEquals("Disconnect operation is currently running.", complete.poll(5, TimeUnit.SECONDS));
		signalTurnServer("CONT");
		assertEquals("completed", complete.poll(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 25000)
	public void wrongTurnPasswordGivesNoRelayedCandidateButTheAgentConnects() throws Exception
	{
		startTurnServer();
		a = peer(true, "wrong", true, false);
		b = peer(false, null, false, false);
		connect();
		ICEAgentTest.exchange(a, b, "without the relay");
		// With the right password the relayed candidates come before the link is up; the retries
		// after each 401 take less than this.
		Thread.sleep(1000);
		for (int stream = 0; stream < 2; stream++)
		{
			assertEquals(0, a.agent.getMediaStreams()[stream].getComponents()[0].getRelayedCandidates().length);
		}
		// Only the Binding gave the server reflexive candidates.
		assertEquals(2, raised.size());
		for (Candidate candidate : raised)
		{
			assertTrue(candidate.getSdpCandidateAttribute(), candidate.getSdpCandidateAttribute().contains(" typ srflx "));
		}
	}

	@Test(timeout = 35000)
	public void lostRelayIsReportedAsRelayFailure() throws Exception
	{
		// The server grants 4 s, so the allocations are refreshed every 2 s.
		startTurnServer("--max-allocate-lifetime=4");
		a = peer(true, "p", true, true);
		b = peer(false, "p", true, true);
		connect();
		// Past the first lifetime media still flows: the refreshes kept the allocations.
		Thread.sleep(5000);
		ICEAgentTest.exchange(a, b, "after the first lifetime");
		turnServer.destroy();
		turnServer.waitFor();
		// The next refresh fails after its retransmissions, before the 20 s dead-stream timeout.
		ICEAgentDownArgs down = a.down.poll(15, TimeUnit.SECONDS);
		assertNotNull(down);
		assertTrue(down.getRelayFailureDetected());
	}
}
