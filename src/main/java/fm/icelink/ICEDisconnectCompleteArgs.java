/*
 * Reports a finished disconnect with its reason and any exception that was raised along the way.
 */
package fm.icelink;

import fm.Dynamic;

class ICEDisconnectCompleteArgs extends Dynamic
{
	private String _reason;
	private Exception _exception;

	String getReason() { return _reason; }
	void setReason(String value) { _reason = value; }
	Exception getException() { return _exception; }
	void setException(Exception value) { _exception = value; }
}
