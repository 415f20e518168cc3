/*
 * Failure event data for a binding, adding the exception that ended it.
 */
package fm.icelink;

class ICEServerBindFailureArgs extends ICEServerBindEventArgs
{
	private Exception _exception;

	void setException(Exception value) { _exception = value; }
}
