package fm.icelink;

import fm.Dynamic;

class ICEAgentReceiveRTCPArgs extends Dynamic
{
	private RTCPPacket[] _packets;
	private ICEMediaStream _mediaStream;
	private int _mediaIndex;
	private int _streamIndex;

	RTCPPacket[] getPackets() { return _packets; }
	void setPackets(RTCPPacket[] value) { _packets = value; }
	void setMediaStream(ICEMediaStream value) { _mediaStream = value; }
	void setMediaIndex(int value) { _mediaIndex = value; }
	void setStreamIndex(int value) { _streamIndex = value; }
}
