/*
 * Delivers one received SCTP message with its channel index and with the stream and indices it
 * arrived on. Only the message and the channel index can be read back. Example's handler prints
 * the payload as UTF-8 text.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentReceiveSCTPArgs extends Dynamic
{
	private SCTPMessage _message;
	private int _channelIndex;
	private ICEMediaStream _mediaStream;
	private int _mediaIndex;
	private int _streamIndex;

	SCTPMessage getMessage() { return _message; }
	void setMessage(SCTPMessage value) { _message = value; }
	int getChannelIndex() { return _channelIndex; }
	void setChannelIndex(int value) { _channelIndex = value; }
	void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
	void setMediaIndex(int value) { _mediaIndex = value; }
	void setStreamIndex(int value) { _streamIndex = value; }
}
