// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// The TURN server work adds what its connect reads from these.
public class TcpConnectArgs {
	String ipAddress;
	int port;
	Object state;
	int timeout;
	SingleAction<TcpConnectSuccessArgs> onSuccess;
	SingleAction<TcpConnectFailureArgs> onFailure;

	public TcpConnectArgs(String ipAddress, int port, Object state) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.state = state;
	}

	public void setTimeout(int value) {
		timeout = value;
	}

	public void setOnSuccess(SingleAction<TcpConnectSuccessArgs> value) {
		onSuccess = value;
	}

	public void setOnFailure(SingleAction<TcpConnectFailureArgs> value) {
		onFailure = value;
	}
}
