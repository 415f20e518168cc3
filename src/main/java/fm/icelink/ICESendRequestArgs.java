/*
 * Describes one STUN request to send. The request and its destination are fixed at construction,
 * while the TURN relay, the attempt count and cap, the earliest send time and the callbacks are
 * filled in afterwards. ICEUdpRelayedCandidate builds one of these per TURN request, sets the cap
 * and its success and failure handlers, then hands it to the broker's sendRequest.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICESendRequestArgs extends Dynamic
{
	private STUNMessage _request;
	private TransportAddress _address;
	/**
	 * Null until setTurnRelay is called.
	 */
	private TransportAddress _turnRelay;
	/**
	 * Both counters default to 0; ICEUdpRelayedCandidate sets the cap to 2 for a deallocation and
	 * 5 for the other request kinds.
	 */
	private int _attempt;
	private int _maxAttempts;
	/**
	 * Defaults to 0 until setEarliestTimeToSend is called.
	 */
	private long _earliestTimeToSend;
	private SingleAction<ICESendRequestBeforeSendArgs> _onBeforeSend;
	private SingleAction<ICESendRequestCompleteArgs> _onComplete;
	private SingleAction<ICESendRequestFailureArgs> _onFailure;
	private SingleAction<ICESendRequestSuccessArgs> _onSuccess;

	/**
	 * Only the request and destination are required; every other field keeps its default of null
	 * or 0 until a setter runs.
	 */
	ICESendRequestArgs(STUNMessage request, TransportAddress address)
	{
		_request = request;
		_address = address;
	}

	STUNMessage getRequest() { return _request; }
	TransportAddress getAddress() { return _address; }
	TransportAddress getTurnRelay() { return _turnRelay; }
	void setTurnRelay(TransportAddress value) { _turnRelay = value; }
	int getAttempt() { return _attempt; }
	void setAttempt(int value) { _attempt = value; }
	int getMaxAttempts() { return _maxAttempts; }
	void setMaxAttempts(int value) { _maxAttempts = value; }
	long getEarliestTimeToSend() { return _earliestTimeToSend; }
	void setEarliestTimeToSend(long value) { _earliestTimeToSend = value; }
	SingleAction<ICESendRequestBeforeSendArgs> getOnBeforeSend() { return _onBeforeSend; }
	SingleAction<ICESendRequestCompleteArgs> getOnComplete() { return _onComplete; }
	SingleAction<ICESendRequestFailureArgs> getOnFailure() { return _onFailure; }
	/**
	 * Only the failure and success handlers have setters in this class; the before-send and
	 * complete handlers can only be read.
	 */
	void setOnFailure(SingleAction<ICESendRequestFailureArgs> value) { _onFailure = value; }
	SingleAction<ICESendRequestSuccessArgs> getOnSuccess() { return _onSuccess; }
	void setOnSuccess(SingleAction<ICESendRequestSuccessArgs> value) { _onSuccess = value; }
}
