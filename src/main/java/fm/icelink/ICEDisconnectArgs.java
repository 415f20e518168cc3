/*
 * Holds the reason for a disconnect, fixed by the constructor, and an optional complete callback.
 * Example disconnects each agent with the reason "done" and no callback.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEDisconnectArgs extends Dynamic
{
	private String _reason;
	private SingleAction<ICEDisconnectCompleteArgs> _onComplete;

	ICEDisconnectArgs(String reason)
	{
		_reason = reason;
	}

	String getReason() { return _reason; }
	SingleAction<ICEDisconnectCompleteArgs> getOnComplete() { return _onComplete; }
	void setOnComplete(SingleAction<ICEDisconnectCompleteArgs> value) { _onComplete = value; }
}
