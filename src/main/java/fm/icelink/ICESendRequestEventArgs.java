/*
 * Base for the before-send, complete, failure and success event data of a STUN request. It records
 * the broker, the request, its destination, the attempt count and cap, and the TURN relay. The
 * broker, destination and relay have only setters here, while the request and both counters can
 * also be read back.
 */
package fm.icelink;

import fm.Dynamic;

abstract class ICESendRequestEventArgs extends Dynamic
{
	/**
	 * The broker that handled the request; write-only in this class.
	 */
	private ICEUdpMessageBroker _messageBroker;
	private STUNMessage _request;
	private TransportAddress _address;
	private int _attempt;
	private int _maxAttempts;
	private TransportAddress _turnRelay;

	void setMessageBroker(ICEUdpMessageBroker value) { _messageBroker = value; }
	STUNMessage getRequest() { return _request; }
	void setRequest(STUNMessage value) { _request = value; }
	void setAddress(TransportAddress value) { _address = value; }
	int getAttempt() { return _attempt; }
	void setAttempt(int value) { _attempt = value; }
	int getMaxAttempts() { return _maxAttempts; }
	void setMaxAttempts(int value) { _maxAttempts = value; }
	void setTurnRelay(TransportAddress value) { _turnRelay = value; }
}
