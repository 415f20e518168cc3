// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.net.SocketTimeoutException;

// The sockets (also the project's virtual ones) end a connect through complete.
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

	public String getIPAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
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

	// Runs onSuccess when there is no error, else onFailure.
	public void complete(Exception error) {
		if (error == null) {
			onSuccess.invoke(new TcpConnectSuccessArgs(state));
		} else {
			onFailure.invoke(new TcpConnectFailureArgs(error, error instanceof SocketTimeoutException, state));
		}
	}
}
