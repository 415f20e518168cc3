/*
 * Exercises VirtualUdpSocket on VirtualAdapters. One test covers delivery to the bound port, one
 * datagram per receiveAsync, sender address reporting and failure of the receive pending at close.
 * The other covers a port bound twice, sending on a closed socket, and reuse of the port after
 * close. Callbacks push into queues, so the test thread can wait with take or poll.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class VirtualUdpSocketTest
{
	@Test(timeout = 5000)
	public void deliversInOrderOneDatagramPerArmingAndFailsThePendingReceiveOnClose() throws Exception
	{
		VirtualUdpSocket sender = new VirtualUdpSocket(new VirtualAdapter("10.9.0.1"));
		final VirtualUdpSocket receiver = new VirtualUdpSocket(new VirtualAdapter("10.9.0.2"));
		sender.bind("10.9.0.1", 0);
		// Only port 6000 is bound on the receiver, so the datagram sent to 6002 is never received.
		receiver.bind("10.9.0.2", 6000);
		final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final UdpReceiveArgs args = new UdpReceiveArgs(null);
		args.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>()
		{
			public void invoke(UdpReceiveSuccessArgs e)
			{
				received.add(new String(e.getBuffer()) + "@" + e.getRemoteIPAddress() + ":" + e.getRemotePort());
			}
		});
		sender.send("lost".getBytes(), "10.9.0.2", 6002);
		sender.send("a".getBytes(), "10.9.0.2", 6000);
		sender.send("b".getBytes(), "10.9.0.2", 6000);
		// The receive is armed after all three sends, so the sent datagrams wait until a receive
		// asks for one.
		receiver.receiveAsync(args);
		// The sender bound port 0, so its assigned port is read back; the reported source is the
		// sender's adapter address and that port.
		String from = "@10.9.0.1:" + sender.getLocalPort();
		assertEquals("a" + from, received.take());
		// Not armed again: "b" waits until the next receiveAsync.
		assertNull(received.poll(200, TimeUnit.MILLISECONDS));
		args.setOnComplete(new SingleAction<UdpReceiveCompleteArgs>()
		{
			public void invoke(UdpReceiveCompleteArgs e)
			{
				// Re-arming on completion leaves a receive pending after "b", which is what the
				// close below must fail.
				receiver.receiveAsync(args);
			}
		});
		receiver.receiveAsync(args);
		assertEquals("b" + from, received.take());
		// The receive pending at close fails.
		args.setOnFailure(new SingleAction<UdpReceiveFailureArgs>()
		{
			public void invoke(UdpReceiveFailureArgs e)
			{
				received.add("closed");
			}
		});
		receiver.close();
		assertEquals("closed", received.take());
		sender.close();
	}

	@Test(timeout = 5000)
	public void portInUseAndClosedSocketFail() throws Exception
	{
		VirtualAdapter adapter = new VirtualAdapter("10.9.1.1");
		VirtualUdpSocket socket = new VirtualUdpSocket(adapter);
		socket.bind("10.9.1.1", 7000);
		try
		{
			// A second socket on the same adapter and port must throw.
			new VirtualUdpSocket(adapter).bind("10.9.1.1", 7000);
			fail("second bind of a port");
		}
		catch (Exception ex)
		{
		}
		socket.close();
		final LinkedBlockingQueue<Exception> failures = new LinkedBlockingQueue<Exception>();
		UdpSendArgs args = new UdpSendArgs(new byte[1], "10.9.1.1", 7000, null);
		args.setOnFailure(new SingleAction<UdpSendFailureArgs>()
		{
			public void invoke(UdpSendFailureArgs e)
			{
				failures.add(e.getException());
			}
		});
		socket.sendAsync(args);
		// poll does not wait, so the failure callback must already have run inside sendAsync on
		// the closed socket.
		assertNotNull(failures.poll());
		// Closing freed the port, so binding it again must succeed.
		new VirtualUdpSocket(adapter).bind("10.9.1.1", 7000);
	}
}
