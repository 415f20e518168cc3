/*
 * Failure event data for a sent response, adding the exception that caused it.
 */
package fm.icelink;

class ICESendResponseFailureArgs extends ICESendResponseEventArgs
{
	private Exception _exception;

	void setException(Exception value) { _exception = value; }
}
