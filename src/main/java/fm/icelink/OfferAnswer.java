/*
 * Holds one SDP message as a string, with a plain getter and setter.
 */
package fm.icelink;

class OfferAnswer
{
	private String _sdpMessage;

	String getSdpMessage() { return _sdpMessage; }
	void setSdpMessage(String value) { _sdpMessage = value; }
}
