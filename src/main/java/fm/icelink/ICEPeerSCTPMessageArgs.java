/*
 * Carries one SCTP message with the index of its channel and the media stream it came on.
 */
package fm.icelink;

class ICEPeerSCTPMessageArgs
{
	private SCTPMessage _message;
	/**
	 * Reads as 0 until setChannelIndex is called.
	 */
	private int _channelIndex;
	private ICEMediaStream _mediaStream;

	SCTPMessage getMessage() { return _message; }
	void setMessage(SCTPMessage value) { _message = value; }
	int getChannelIndex() { return _channelIndex; }
	void setChannelIndex(int value) { _channelIndex = value; }
	ICEMediaStream getMediaStream() { return _mediaStream; }
	void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
}
