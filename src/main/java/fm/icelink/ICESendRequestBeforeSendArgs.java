/*
 * Event data raised before a request goes out, with a cancel flag that starts false and a handler
 * may set.
 */
package fm.icelink;

class ICESendRequestBeforeSendArgs extends ICESendRequestEventArgs
{
	private boolean _cancel;

	boolean getCancel() { return _cancel; }
	void setCancel(boolean value) { _cancel = value; }
}
