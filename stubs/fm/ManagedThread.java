// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class ManagedThread {
	private Thread thread;
	private Object state;

	public ManagedThread(final SingleAction<ManagedThread> loop) {
		thread = new Thread(new Runnable() {
			public void run() {
				loop.invoke(ManagedThread.this);
			}
		});
	}

	// The flag makes the thread a background (daemon) thread.
	public ManagedThread(SingleAction<ManagedThread> loop, boolean isBackground) {
		this(loop);
		setIsBackground(isBackground);
	}

	public Object getState() {
		return state;
	}

	public void setState(Object state) {
		this.state = state;
	}

	public void setIsBackground(boolean isBackground) {
		thread.setDaemon(isBackground);
	}

	public void start() {
		thread.start();
	}

	public void loopBegin() {
	}

	public void loopEnd() {
	}

	public static void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
