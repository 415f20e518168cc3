// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;

// A UDP socket whose own daemon thread receives into a queue (bounded by setMaxQueuedPackets,
// negative = unbounded) and hands packets to the pending receiveAsync, if any.
public class UdpSocket {
	private boolean ipv6;
	private DatagramSocket socket;
	private volatile boolean closed;
	private int maxQueuedPackets = -1;
	private final ArrayDeque<DatagramPacket> queue = new ArrayDeque<DatagramPacket>();
	private int discardedPacketCount;
	private UdpReceiveArgs pending;

	public UdpSocket(boolean ipv6) {
		this.ipv6 = ipv6;
	}

	public void setMaxQueuedPackets(int value) {
		maxQueuedPackets = value;
	}

	// An empty address binds to all addresses of the family; a port in use sets addressInUse.
	public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception {
		String ip = StringExtensions.isNullOrEmpty(ipAddress) ? (ipv6 ? "::" : "0.0.0.0") : ipAddress;
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), port));
		} catch (BindException ex) {
			addressInUse.setValue(true);
			return;
		}
		addressInUse.setValue(false);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				receiveLoop();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public String getLocalIPAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public boolean getIsClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		if (socket != null) {
			socket.close();
		}
	}

	public int send(byte[] buffer, String ipAddress, int port) throws IOException {
		socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ipAddress), port));
		return buffer.length;
	}

	// Sends at once; the callbacks run before this returns.
	public void sendAsync(UdpSendArgs args) {
		Exception error = null;
		try {
			send(args.getBuffer(), args.getIPAddress(), args.getPort());
		} catch (Exception ex) {
			error = ex;
		}
		args.complete(error);
	}

	// Never blocks. Returns true when it completed at once: the result is then in the holders and
	// no callback runs. Otherwise the args wait for the next packet, and the receive thread runs
	// their onSuccess (or onFailure on close) and then onComplete.
	public boolean receiveAsync(UdpReceiveArgs args, Holder<UdpReceiveSuccessArgs> success, Holder<UdpReceiveFailureArgs> failure, Holder<UdpReceiveCompleteArgs> complete) {
		synchronized (queue) {
			DatagramPacket packet = queue.poll();
			if (packet != null) {
				success.setValue(toArgs(packet));
			} else if (closed) {
				failure.setValue(new UdpReceiveFailureArgs());
			} else {
				pending = args;
				return false;
			}
		}
		complete.setValue(new UdpReceiveCompleteArgs());
		return true;
	}

	private UdpReceiveSuccessArgs toArgs(DatagramPacket packet) {
		UdpReceiveSuccessArgs args = new UdpReceiveSuccessArgs(packet.getData(), packet.getAddress().getHostAddress(), packet.getPort(), discardedPacketCount);
		discardedPacketCount = 0;
		return args;
	}

	private void receiveLoop() {
		byte[] buffer = new byte[65536];
		while (!closed) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException ex) {
				continue;
			}
			packet = new DatagramPacket(Arrays.copyOf(buffer, packet.getLength()), packet.getLength(), packet.getSocketAddress());
			UdpReceiveArgs args;
			UdpReceiveSuccessArgs result;
			synchronized (queue) {
				args = pending;
				if (args == null) {
					if (maxQueuedPackets >= 0 && queue.size() >= maxQueuedPackets) {
						queue.poll();
						discardedPacketCount++;
					}
					queue.add(packet);
					continue;
				}
				pending = null;
				result = toArgs(packet);
			}
			args.complete(result);
		}
		UdpReceiveArgs args;
		synchronized (queue) {
			args = pending;
			pending = null;
		}
		if (args != null) {
			args.complete(null);
		}
	}
}
