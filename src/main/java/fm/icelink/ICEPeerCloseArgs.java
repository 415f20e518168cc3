/*
 * Carries the text reason given when an ICE peer closes.
 */
package fm.icelink;

class ICEPeerCloseArgs
{
	private String _reason;

	String getReason() { return _reason; }
	void setReason(String value) { _reason = value; }
}
