/*
 * Carries the offer or answer that create produced; Example passes it to the peer's accept.
 */
package fm.icelink;

import fm.Dynamic;

class ICECreateSuccessArgs extends Dynamic
{
	private OfferAnswer _offerAnswer;

	OfferAnswer getOfferAnswer() { return _offerAnswer; }
	void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
