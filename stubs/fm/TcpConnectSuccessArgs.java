// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class TcpConnectSuccessArgs {
	private Object state;

	TcpConnectSuccessArgs(Object state) {
		this.state = state;
	}

	public Object getState() {
		return state;
	}
}
