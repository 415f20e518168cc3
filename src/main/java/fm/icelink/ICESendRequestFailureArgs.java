/*
 * Failure event data for a request: the exception that ended it and a stopped flag.
 */
package fm.icelink;

class ICESendRequestFailureArgs extends ICESendRequestEventArgs
{
	/**
	 * ICEUdpRelayedCandidate tests this for STUNStaleNonceException to decide on its one nonce
	 * retry.
	 */
	private Exception _exception;
	private boolean _stopped;

	Exception getException() { return _exception; }
	void setException(Exception value) { _exception = value; }
	void setStopped(boolean value) { _stopped = value; }
}
