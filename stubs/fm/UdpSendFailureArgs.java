// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class UdpSendFailureArgs {
	private Exception exception;
	private Object state;

	public UdpSendFailureArgs(Exception exception, Object state) {
		this.exception = exception;
		this.state = state;
	}

	public Exception getException() {
		return exception;
	}

	public Object getState() {
		return state;
	}
}
