// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// The getters serve the sockets (also the project's virtual ones) that send and run the callbacks.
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

	public Object getState() {
		return state;
	}

	public SingleAction<UdpSendSuccessArgs> getOnSuccess() {
		return onSuccess;
	}

	public void setOnSuccess(SingleAction<UdpSendSuccessArgs> value) {
		onSuccess = value;
	}

	public SingleAction<UdpSendFailureArgs> getOnFailure() {
		return onFailure;
	}

	public void setOnFailure(SingleAction<UdpSendFailureArgs> value) {
		onFailure = value;
	}
}
