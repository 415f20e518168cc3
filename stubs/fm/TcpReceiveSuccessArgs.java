// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class TcpReceiveSuccessArgs {
	private byte[] buffer;

	public TcpReceiveSuccessArgs(byte[] buffer) {
		this.buffer = buffer;
	}

	public byte[] getBuffer() {
		return buffer;
	}
}
