// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class TcpConnectFailureArgs {
	private Exception exception;
	private boolean timedOut;
	private Object state;

	TcpConnectFailureArgs(Exception exception, boolean timedOut, Object state) {
		this.exception = exception;
		this.timedOut = timedOut;
		this.state = state;
	}

	public Exception getException() {
		return exception;
	}

	public boolean getTimedOut() {
		return timedOut;
	}

	public Object getState() {
		return state;
	}
}
