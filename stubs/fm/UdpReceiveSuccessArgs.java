// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class UdpReceiveSuccessArgs {
	private byte[] buffer;
	private String remoteIPAddress;
	private int remotePort;
	private int discardedPacketCount;

	public UdpReceiveSuccessArgs(byte[] buffer, String remoteIPAddress, int remotePort, int discardedPacketCount) {
		this.buffer = buffer;
		this.remoteIPAddress = remoteIPAddress;
		this.remotePort = remotePort;
		this.discardedPacketCount = discardedPacketCount;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public String getRemoteIPAddress() {
		return remoteIPAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	// Packets dropped, because the queue was full, since the previous delivered packet.
	public int getDiscardedPacketCount() {
		return discardedPacketCount;
	}
}
