/*
 * Runs a background loop that asks a supplied function for the next waiting pair and starts that
 * pair's check with the agent's role and completion callback. The loop sleeps 20 ms between
 * rounds. stop only clears a volatile flag, so the loop ends after its current sleep, and checks
 * already sent are left to finish.
 */
package fm.icelink;

import fm.EmptyAction;
import fm.EmptyFunction;
import fm.ManagedThread;
import fm.SingleAction;

/**
 * Paces the connectivity checks: one waiting pair every Ta (RFC 8445 section 6.1.4.2). The agent
 * concludes when a check completes.
 */
class ICECheckThread
{
	/**
	 * Ta in milliseconds. The loop sleeps this long whether or not it found a pair, so it starts
	 * at most one check every 20 ms.
	 */
	private static final int _ta = 20;

	private ICEAgentRole _role;
	private EmptyFunction<ICECandidatePair> _getWaitingCandidatePair;
	private EmptyAction _onCheckComplete;
	/**
	 * Volatile so that the loop thread sees a stop called from another thread.
	 */
	private volatile boolean _active;

	public ICECheckThread(ICEAgentRole role, int keepAliveInterval, EmptyFunction<ICECandidatePair> getWaitingCandidatePair, EmptyAction onCheckComplete)
	{
		_role = role;
		_getWaitingCandidatePair = getWaitingCandidatePair;
		_onCheckComplete = onCheckComplete;
	}

	public void start()
	{
		// Set before the thread starts, so the loop's first test already sees it as true.
		_active = true;
		ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() {
			public void invoke(ManagedThread thread)
			{
				run();
			}
		});
		thread.setIsBackground(true);
		thread.start();
	}

	private void run()
	{
		while (_active)
		{
			// A null result means that no pair is waiting; the loop keeps polling until stop is
			// called.
			ICECandidatePair candidatePair = _getWaitingCandidatePair.invoke();
			if (candidatePair != null)
			{
				candidatePair.check(_role, _onCheckComplete);
			}
			ManagedThread.sleep(_ta);
		}
	}

	public void stop()
	{
		_active = false;
	}
}
