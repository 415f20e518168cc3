/*
 * Base for the complete, failure and success event data of a sent STUN response, recording the
 * response, its destination and the TURN relay; all three are write-only here.
 */
package fm.icelink;

import fm.Dynamic;

abstract class ICESendResponseEventArgs extends Dynamic
{
	private STUNMessage _response;
	private TransportAddress _address;
	private TransportAddress _turnRelay;

	void setResponse(STUNMessage value) { _response = value; }
	void setAddress(TransportAddress value) { _address = value; }
	void setTurnRelay(TransportAddress value) { _turnRelay = value; }
}
