/*
 * Reports that an agent came up, with its initiator flag and its media streams; both can only be
 * set.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentUpArgs extends Dynamic
{
	private boolean _initiator;
	private ICEMediaStream[] _mediaStreams;

	void setInitiator(boolean value) { _initiator = value; }
	void setMediaStreams(ICEMediaStream[] value) { _mediaStreams = value; }
}
