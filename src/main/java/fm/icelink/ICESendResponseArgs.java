/*
 * Describes one STUN response to send. The response and its destination are fixed at construction,
 * and a TURN relay can be set afterwards. The complete, failure and success callback fields have
 * getters but no setters in this class.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICESendResponseArgs extends Dynamic
{
	private STUNMessage _response;
	private TransportAddress _address;
	/**
	 * Null until setTurnRelay is called.
	 */
	private TransportAddress _turnRelay;
	private SingleAction<ICESendResponseCompleteArgs> _onComplete;
	private SingleAction<ICESendResponseFailureArgs> _onFailure;
	private SingleAction<ICESendResponseSuccessArgs> _onSuccess;

	/**
	 * The response and its destination are the only values the constructor takes.
	 */
	ICESendResponseArgs(STUNMessage response, TransportAddress address)
	{
		_response = response;
		_address = address;
	}

	STUNMessage getResponse() { return _response; }
	TransportAddress getAddress() { return _address; }
	TransportAddress getTurnRelay() { return _turnRelay; }
	void setTurnRelay(TransportAddress value) { _turnRelay = value; }
	SingleAction<ICESendResponseCompleteArgs> getOnComplete() { return _onComplete; }
	SingleAction<ICESendResponseFailureArgs> getOnFailure() { return _onFailure; }
	SingleAction<ICESendResponseSuccessArgs> getOnSuccess() { return _onSuccess; }
}
