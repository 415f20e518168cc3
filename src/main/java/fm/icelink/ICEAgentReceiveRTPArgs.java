/*
 * Delivers one received RTP packet with its media format, its media stream and its media and
 * stream indices. Only the packet and the two indices can be read back, because the format and the
 * stream have setters only. Example's handler decodes the payload as UTF-8 text.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentReceiveRTPArgs extends Dynamic
{
	private RTPPacket _packet;
	private ICEMediaFormat _mediaFormat;
	private ICEMediaStream _mediaStream;
	private int _mediaIndex;
	private int _streamIndex;

	RTPPacket getPacket() { return _packet; }
	void setPacket(RTPPacket value) { _packet = value; }
	void setMediaFormat(ICEMediaFormat value) { _mediaFormat = value; }
	void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
	int getMediaIndex() { return _mediaIndex; }
	void setMediaIndex(int value) { _mediaIndex = value; }
	int getStreamIndex() { return _streamIndex; }
	void setStreamIndex(int value) { _streamIndex = value; }
}
