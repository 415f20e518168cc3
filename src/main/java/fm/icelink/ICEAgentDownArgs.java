package fm.icelink;

import fm.Dynamic;

class ICEAgentDownArgs extends Dynamic
{
	private String _reason;
	private boolean _deadStreamDetected;
	private boolean _relayFailureDetected;

	void setReason(String value) { _reason = value; }
	boolean getDeadStreamDetected() { return _deadStreamDetected; }
	void setDeadStreamDetected(boolean value) { _deadStreamDetected = value; }
	void setRelayFailureDetected(boolean value) { _relayFailureDetected = value; }
}
