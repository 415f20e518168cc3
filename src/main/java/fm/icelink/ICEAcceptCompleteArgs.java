/*
 * Holds the offer or answer that an accept call finished with; the value can only be set.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAcceptCompleteArgs extends Dynamic
{
	private OfferAnswer _offerAnswer;

	void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
