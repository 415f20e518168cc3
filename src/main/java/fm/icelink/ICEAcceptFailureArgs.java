/*
 * Reports a failed accept: the offer or answer being accepted and the exception that was raised.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAcceptFailureArgs extends Dynamic
{
	private OfferAnswer _offerAnswer;
	private Exception _exception;

	void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
	Exception getException() { return _exception; }
	void setException(Exception value) { _exception = value; }
}
