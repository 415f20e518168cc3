package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ICECheckListTest
{
	private static ICECandidate candidate(int port, long priority) throws Exception
	{
		ICECandidate candidate = new ICEUdpHostCandidate("127.0.0.1", port, 1, "audio", 0);
		candidate.setPriority(priority);
		return candidate;
	}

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
		assertEquals((100L << 32) + 600, controlling.getPriority());
		assertEquals((100L << 32) + 601, pair(local, remote, ICEAgentRole.Controlled).getPriority());

		ICECheckList checkList = new ICECheckList();
		ICECandidatePair low = pair(local, otherRemote, ICEAgentRole.Controlling);
		checkList.addCandidatePair(low);
		checkList.addCandidatePair(controlling);
		checkList.addCandidatePair(pair(local, candidate(6000, 1), ICEAgentRole.Controlling));
		assertEquals(2, checkList.getCandidatePairs().length);
		assertSame(controlling, checkList.getCandidatePairs()[0]);
		assertSame(otherRemote, checkList.findMatchingRemoteCandidate("127.0.0.1", 7000));

		checkList.setState(ICECheckListState.Running);
		controlling.setState(ICECandidatePairState.Failed);
		assertEquals(ICECheckListState.Running, checkList.getState());
		low.setState(ICECandidatePairState.Failed);
		assertEquals(ICECheckListState.Failed, checkList.getState());

		// A nomination received for a failed pair puts it back to be checked again.
		low.setUseCandidateReceived(true);
		assertEquals(ICECandidatePairState.Waiting, low.getState());
	}
}
