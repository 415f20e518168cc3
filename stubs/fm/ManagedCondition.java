// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// An auto-reset event: pulse leaves a signal that the next halt consumes, so a pulse that comes
// before the halt is not lost. Callers hold the object's monitor (synchronized) around each call.
public class ManagedCondition {
	private boolean signaled;

	public synchronized void pulse() {
		signaled = true;
		notifyAll();
	}

	public synchronized void halt() {
		try {
			while (!signaled) {
				wait();
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		signaled = false;
	}

	// Waits at most the given time; zero or less does not wait.
	public synchronized void halt(int milliseconds) {
		long end = System.currentTimeMillis() + milliseconds;
		try {
			long left;
			while (!signaled && (left = end - System.currentTimeMillis()) > 0) {
				wait(left);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		signaled = false;
	}
}
