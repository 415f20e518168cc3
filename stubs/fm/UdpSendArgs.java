// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// The sockets (also the project's virtual ones) send what the getters give and end the send through complete.
public class UdpSendArgs {
	private byte[] buffer;
	private String ipAddress;
	private int port;
	private Object state;
	private SingleAction<UdpSendSuccessArgs> onSuccess;
	private SingleAction<UdpSendFailureArgs> onFailure;

	public UdpSendArgs(byte[] buffer, String ipAddress, int port, Object state) {
		this.buffer = buffer;
		this.ipAddress = ipAddress;
		this.port = port;
		this.state = state;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setOnSuccess(SingleAction<UdpSendSuccessArgs> value) {
		onSuccess = value;
	}

	public void setOnFailure(SingleAction<UdpSendFailureArgs> value) {
		onFailure = value;
	}

	// Runs onFailure with the error, or onSuccess when there is none; a callback not set is skipped.
	public void complete(Exception error) {
		if (error != null && onFailure != null) {
			onFailure.invoke(new UdpSendFailureArgs(error, state));
		}
		if (error == null && onSuccess != null) {
			onSuccess.invoke(new UdpSendSuccessArgs(state));
		}
	}
}
