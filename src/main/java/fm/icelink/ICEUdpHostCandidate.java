/*
 * Routes each received datagram, STUN request and STUN response from the broker over this host's
 * socket to this candidate's handlers. When the broker flags a message as relayed and a relayed
 * candidate is registered, it goes to that candidate's handlers instead. Request and response
 * sends raised by the broker are passed up through this host's own send handlers. The broker
 * starts as the last step of construction and stops first on close, before the sockets are closed.
 */
package fm.icelink;

import fm.Action4;
import fm.SingleAction;
import fm.UdpSocket;

/**
 * A host candidate. It owns its socket and the message broker on it, which the server reflexive,
 * relayed and peer reflexive candidates based on it share. What the broker receives goes to this
 * candidate, or to its relayed candidate when it came in a TURN Data indication.
 */
class ICEUdpHostCandidate extends ICEUdpCandidate
{
	private UdpSocket _socket;
	private VirtualUdpSocket _virtualSocket;
	private ICEUdpMessageBroker _messageBroker;
	private long _adapterSpeed;
	private String _mask;
	/**
	 * Volatile because the broker's receive callbacks may read it on another thread than the one
	 * on which ICEUdpRelayedCandidate registers itself.
	 */
	private volatile ICEUdpRelayedCandidate _relayedCandidate;

	public ICEUdpHostCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex) throws Exception
	{
		// Type preference 126 with no base. This form has no socket and builds no broker, so
		// getMessageBroker returns null for it.
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, (byte)126, null);
	}

	public ICEUdpHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, int componentId, String sdpMediaType, int mediaStreamIndex, long adapterSpeed, String mask, StreamProtocol protocol) throws Exception
	{
		// At least one of the two sockets must be non-null. Address and port come from the real
		// socket when it is given, otherwise from the virtual one.
		super(socket != null ? socket.getLocalIPAddress() : virtualSocket.getLocalIPAddress(), socket != null ? socket.getLocalPort() : virtualSocket.getLocalPort(), componentId, sdpMediaType, mediaStreamIndex, (byte)126, null);
		_socket = socket;
		_virtualSocket = virtualSocket;
		_adapterSpeed = adapterSpeed;
		_mask = mask;

		// Both sockets and the stream protocol go to the broker; every handler below is set before
		// start() runs.
		_messageBroker = new ICEUdpMessageBroker(socket, virtualSocket, protocol);
		_messageBroker.setOnData(new Action4<byte[], TransportAddress, Boolean, Integer>() {
			public void invoke(byte[] data, TransportAddress remoteAddress, Boolean relayed, Integer discarded)
			{
				// The discarded count is ignored; only the relayed flag picks the receiving
				// candidate.
				ICECandidate candidate = getReceiver(relayed);
				candidate.getOnData().invoke(data, candidate, remoteAddress);
			}
		});
		_messageBroker.setOnSTUNRequest(new Action4<STUNMessage, TransportAddress, Boolean, Integer>() {
			public void invoke(STUNMessage message, TransportAddress remoteAddress, Boolean relayed, Integer discarded)
			{
				ICECandidate candidate = getReceiver(relayed);
				// Only the STUN request handler is also given the relayed flag.
				candidate.getOnSTUNRequest().invoke(message, candidate, remoteAddress, relayed);
			}
		});
		_messageBroker.setOnSTUNResponse(new Action4<STUNMessage, TransportAddress, Boolean, Integer>() {
			public void invoke(STUNMessage message, TransportAddress remoteAddress, Boolean relayed, Integer discarded)
			{
				ICECandidate candidate = getReceiver(relayed);
				candidate.getOnSTUNResponse().invoke(message, candidate, remoteAddress);
			}
		});
		_messageBroker.setOnSendRequest(new SingleAction<ICESendRequestArgs>() {
			public void invoke(ICESendRequestArgs e)
			{
				// Sends made through this broker, including those from candidates based on this
				// host, are raised on this host's handlers.
				getOnSendRequest().invoke(e);
			}
		});
		_messageBroker.setOnSendResponse(new SingleAction<ICESendResponseArgs>() {
			public void invoke(ICESendResponseArgs e)
			{
				getOnSendResponse().invoke(e);
			}
		});
		_messageBroker.start();
	}

	private ICECandidate getReceiver(boolean relayed)
	{
		// Read into a local once, so the null check and the returned value agree even if another
		// thread changes the field in between.
		ICEUdpRelayedCandidate relayedCandidate = _relayedCandidate;
		// A relayed message that arrives before any relayed candidate is registered falls back to
		// this host.
		return (relayed && relayedCandidate != null) ? relayedCandidate : this;
	}

	void setRelayedCandidate(ICEUdpRelayedCandidate value)
	{
		_relayedCandidate = value;
	}

	public ICEUdpMessageBroker getMessageBroker()
	{
		return _messageBroker;
	}

	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

	public String getMask()
	{
		return _mask;
	}

	public TransportAddress getServerAddress()
	{
		return null;
	}

	public void close()
	{
		// Each step is skipped when its object is absent, as it is for the socketless constructor.
		if (_messageBroker != null)
		{
			_messageBroker.stop();
		}
		if (_socket != null)
		{
			_socket.close();
		}
		if (_virtualSocket != null)
		{
			_virtualSocket.close();
		}
	}
}
