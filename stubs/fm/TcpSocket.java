// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

// A TCP socket: connected, or listening after listen.
public class TcpSocket {
	private Socket socket;
	private ServerSocket listener;
	private volatile boolean closed;

	TcpSocket(Socket socket) {
		this.socket = socket;
	}

	public TcpSocket() {
		this(new Socket());
	}

	// Connects on a daemon thread within the timeout, then runs onSuccess, or onFailure after closing the socket.
	public void connectAsync(final TcpConnectArgs args) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					socket.connect(new InetSocketAddress(args.ipAddress, args.port), args.timeout);
				} catch (IOException ex) {
					close();
					args.complete(ex);
					return;
				}
				args.complete(null);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	// Listens on the address (port 0: a free one) and runs onAccept on a daemon thread for each accepted socket until close.
	public void listen(String ipAddress, int port, final SingleAction<TcpSocket> onAccept) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getByName(ipAddress));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!closed) {
					try {
						onAccept.invoke(new TcpSocket(listener.accept()));
					} catch (IOException ex) {
						close();
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public String getLocalIPAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

	public int getLocalPort() {
		return (listener != null) ? listener.getLocalPort() : socket.getLocalPort();
	}

	public String getRemoteIPAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	public int getRemotePort() {
		return socket.getPort();
	}

	public boolean getIsClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		try {
			socket.close();
			if (listener != null) {
				listener.close();
			}
		} catch (IOException ex) {
		}
	}

	public synchronized void send(byte[] buffer) throws IOException {
		socket.getOutputStream().write(buffer);
		socket.getOutputStream().flush();
	}

	// Reads once on a daemon thread, then runs onSuccess, or onFailure after marking the socket
	// closed on end of stream or error, and then onComplete.
	public void receiveAsync(final TcpReceiveArgs args) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[8192];
				int length;
				try {
					length = socket.getInputStream().read(buffer);
				} catch (IOException ex) {
					length = -1;
				}
				if (length < 0) {
					close();
				}
				args.complete(length < 0 ? null : Arrays.copyOf(buffer, length));
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
