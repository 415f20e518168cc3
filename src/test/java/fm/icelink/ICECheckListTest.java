/*
 * Tests ICE check lists directly, without an agent: pair priorities by role, ordering and dropping
 * of repeated pairs, the list failing once all its pairs fail, a nomination reviving a failed
 * pair, and suppressed private candidates. The second test plays the remote peer by hand with a
 * DatagramSocket, building the STUN success response itself, and checks which pair a check
 * validates when the mapped address is another local candidate.
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fm.BooleanHolder;
import fm.EmptyAction;
import fm.UdpSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ICECheckListTest
{
	private static ICECandidate candidate(int port, long priority) throws Exception
	{
		ICECandidate candidate = new ICEUdpHostCandidate("127.0.0.1", port, 1, "audio", 0);
		candidate.setPriority(priority);
		return candidate;
	}

	/**
	 * Priority is computed for the given role, and Waiting makes the pair ready for a check.
	 */
	private static ICECandidatePair pair(ICECandidate local, ICECandidate remote, ICEAgentRole role)
	{
		ICECandidatePair pair = new ICECandidatePair(local, remote);
		pair.assignPriority(role);
		pair.setState(ICECandidatePairState.Waiting);
		return pair;
	}

	@Test(timeout = 5000)
	public void pairsAreOrderedByRfc8445PriorityAndFailTogether() throws Exception
	{
		ICECandidate local = candidate(5000, 100);
		ICECandidate remote = candidate(6000, 300);
		ICECandidate otherRemote = candidate(7000, 50);

		// 2^32*MIN(G,D) + 2*MAX(G,D) + (G>D?1:0), G being the controlling agent's priority.
		ICECandidatePair controlling = pair(local, remote, ICEAgentRole.Controlling);
		// Controlling: G = 100 (local), D = 300, so 2^32·100 + 2·300 + 0; controlled: G = 300, D =
		// 100, which adds the 1 for G > D.
		assertEquals((100L << 32) + 600, controlling.getPriority());
		assertEquals((100L << 32) + 601, pair(local, remote, ICEAgentRole.Controlled).getPriority());

		ICECheckList checkList = new ICECheckList();
		ICECandidatePair low = pair(local, otherRemote, ICEAgentRole.Controlling);
		checkList.addCandidatePair(low);
		checkList.addCandidatePair(controlling);
		// Same local candidate and same remote address and port as controlling, differing only in
		// priority, so it is not added and the list keeps two pairs.
		checkList.addCandidatePair(pair(local, candidate(6000, 1), ICEAgentRole.Controlling));
		assertEquals(2, checkList.getCandidatePairs().length);
		// controlling ranks first: 100·2^32 + 600 beats low's 50·2^32 + 2·100 + 1.
		assertSame(controlling, checkList.getCandidatePairs()[0]);
		assertSame(otherRemote, checkList.findMatchingRemoteCandidate("127.0.0.1", 7000));

		checkList.setState(ICECheckListState.Running);
		controlling.setState(ICECandidatePairState.Failed);
		// One failed pair leaves the list Running while low can still succeed; it turns Failed
		// once both have failed.
		assertEquals(ICECheckListState.Running, checkList.getState());
		low.setState(ICECandidatePairState.Failed);
		assertEquals(ICECheckListState.Failed, checkList.getState());

		// A nomination received for a failed pair puts it back to be checked again.
		low.setUseCandidateReceived(true);
		assertEquals(ICECandidatePairState.Waiting, low.getState());

		// A suppressed local candidate is withheld from the checks too, also when it comes last.
		ICEComponent component = new ICEComponent(1);
		component.setSuppressPrivateCandidates(true);
		component.addRemoteCandidate(remote);
		component.addCandidate(local, ICEAgentRole.Controlling);
		assertEquals(0, component.getCheckList().getCandidatePairs().length);
	}

	@Test(timeout = 10000)
	public void aCheckMappedToAnotherLocalCandidateValidatesThatCandidatesListedPair() throws Exception
	{
		// This socket plays the remote peer, and its port becomes the remote candidate's.
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		ICEComponent component = new ICEComponent(1);
		ICECandidate remote = candidate(peer.getLocalPort(), 1);
		// The response's MESSAGE-INTEGRITY below is keyed from this same password.
		remote.setPassword("secret");
		component.addRemoteCandidate(remote);
		ICEUdpHostCandidate[] hosts = new ICEUdpHostCandidate[2];
		try
		{
			for (int i = 0; i < 2; i++)
			{
				UdpSocket socket = new UdpSocket(false);
				socket.bind("127.0.0.1", 0, new BooleanHolder(false));
				hosts[i] = new ICEUdpHostCandidate(socket, null, 1, "audio", 0, 0, null, StreamProtocol.Rtp);
				component.addCandidate(hosts[i], ICEAgentRole.Controlled);
				// Each host listens so it can receive the response to its check.
				hosts[i].getMessageBroker().startListening();
			}
			ICECandidatePair[] pairs = component.getCheckList().getCandidatePairs();
			// The list's order is not assumed: pairs[first] is the pair whose local candidate is
			// hosts[0].
			int first = pairs[0].getLocalCandidate() == hosts[0] ? 0 : 1;
			final CountDownLatch complete = new CountDownLatch(1);
			pairs[first].check(ICEAgentRole.Controlled, new EmptyAction() {
				public void invoke()
				{
					complete.countDown();
				}
			});

			// The peer answers the check from the first host with the second host's address.
			DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
			peer.receive(packet);
			// The response must carry the request's transaction ID to be matched to the check.
			byte[] id = STUNMessage.parseBytes(Arrays.copyOf(packet.getData(), packet.getLength())).getTransactionId();
			STUNMessage response = new STUNBindingResponse(id, true);
			// The mapped port is hosts[1]'s, so the reflexive address equals another local
			// candidate rather than the one that sent the check.
			response.setXorMappedAddress(new STUNXorMappedAddressAttribute("127.0.0.1", hosts[1].getPort(), id));
			response.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey("secret")));
			response.setFingerprint(new STUNFingerprintAttribute());
			byte[] bytes = response.getBytes();
			// Sent back to the request's source, the socket of hosts[0].
			peer.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
			assertTrue(complete.await(5, TimeUnit.SECONDS));
			// The validated pair is the one already listed for hosts[1], not a new pair for the
			// mapped address.
			assertSame(pairs[1 - first], component.getValidList().getCandidatePairs()[0]);
		}
		finally
		{
			// Closes the sockets even after a failure.
			peer.close();
			for (ICEUdpHostCandidate host : hosts)
			{
				if (host != null)
				{
					host.close();
				}
			}
		}
	}
}
