/*
 * Carries the exception that made a create call fail.
 */
package fm.icelink;

import fm.Dynamic;

class ICECreateFailureArgs extends Dynamic
{
	private Exception _exception;

	Exception getException() { return _exception; }
	void setException(Exception value) { _exception = value; }
}
