/*
 * Carries the input of ICEAgent.accept: the other agent's offer or answer plus optional complete,
 * failure and success callbacks. Example's negotiate sets only the offer or answer, so every
 * callback stays null there.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEAcceptArgs extends Dynamic
{
	/**
	 * Filled from the other agent's create result: the offer goes to the answerer first, and then
	 * the answer goes back to the offerer.
	 */
	private OfferAnswer _offerAnswer;
	private SingleAction<ICEAcceptCompleteArgs> _onComplete;
	private SingleAction<ICEAcceptFailureArgs> _onFailure;
	private SingleAction<ICEAcceptSuccessArgs> _onSuccess;

	OfferAnswer getOfferAnswer() { return _offerAnswer; }
	void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
	SingleAction<ICEAcceptCompleteArgs> getOnComplete() { return _onComplete; }
	void setOnComplete(SingleAction<ICEAcceptCompleteArgs> value) { _onComplete = value; }
	SingleAction<ICEAcceptFailureArgs> getOnFailure() { return _onFailure; }
	void setOnFailure(SingleAction<ICEAcceptFailureArgs> value) { _onFailure = value; }
	SingleAction<ICEAcceptSuccessArgs> getOnSuccess() { return _onSuccess; }
	void setOnSuccess(SingleAction<ICEAcceptSuccessArgs> value) { _onSuccess = value; }
}
