// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

// A connected TCP socket. The TURN server work adds the members that connect and listen.
public class TcpSocket {
	private Socket socket;
	private volatile boolean closed;

	TcpSocket(Socket socket) {
		this.socket = socket;
	}

	public String getLocalIPAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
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
				try {
					if (length < 0) {
						close();
						args.getOnFailure().invoke(new TcpReceiveFailureArgs());
					} else {
						args.getOnSuccess().invoke(new TcpReceiveSuccessArgs(Arrays.copyOf(buffer, length)));
					}
					args.getOnComplete().invoke(new TcpReceiveCompleteArgs());
				} catch (RuntimeException ex) {
					Log.error("Unhandled error in a TCP receive callback.", ex);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
