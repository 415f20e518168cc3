/*
 * Failure event data for an allocation, adding the exception that ended it.
 */
package fm.icelink;

class ICEServerAllocateFailureArgs extends ICEServerAllocateEventArgs
{
	private Exception _exception;

	void setException(Exception value) { _exception = value; }
}
