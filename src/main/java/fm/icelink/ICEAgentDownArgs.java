/*
 * Describes an agent going down: a reason text and two flags telling whether a dead stream or a
 * relay failure was detected. Example's Down handler prints only the agent name and reads none of
 * these.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentDownArgs extends Dynamic
{
	private String _reason;
	private boolean _deadStreamDetected;
	private boolean _relayFailureDetected;

	String getReason() { return _reason; }
	void setReason(String value) { _reason = value; }
	boolean getDeadStreamDetected() { return _deadStreamDetected; }
	void setDeadStreamDetected(boolean value) { _deadStreamDetected = value; }
	boolean getRelayFailureDetected() { return _relayFailureDetected; }
	void setRelayFailureDetected(boolean value) { _relayFailureDetected = value; }
}
