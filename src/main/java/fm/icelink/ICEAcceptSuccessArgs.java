/*
 * Reports a successful accept with the offer or answer and the media streams; both can only be
 * set.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAcceptSuccessArgs extends Dynamic
{
	private OfferAnswer _offerAnswer;
	private ICEMediaStream[] _mediaStreams;

	void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
	void setMediaStreams(ICEMediaStream[] value) { _mediaStreams = value; }
}
