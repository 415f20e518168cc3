// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// One-shot timer on its own daemon thread.
public class TimeoutTimer {
	private SingleAction<Object> callback;
	private Object state;
	private boolean pending;

	public TimeoutTimer(SingleAction<Object> callback, Object state) {
		this.callback = callback;
		this.state = state;
	}

	public synchronized void start(int milliseconds) {
		pending = true;
		final long end = System.currentTimeMillis() + milliseconds;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (await(end)) {
					callback.invoke(state);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	// Waits until end or stop; true when the timer fires.
	private synchronized boolean await(long end) {
		long left;
		while (pending && (left = end - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			} catch (InterruptedException ex) {
				return false;
			}
		}
		boolean fire = pending;
		pending = false;
		return fire;
	}

	// True only if the timer was cancelled before it fired.
	public synchronized boolean stop() {
		boolean cancelled = pending;
		pending = false;
		notifyAll();
		return cancelled;
	}
}
