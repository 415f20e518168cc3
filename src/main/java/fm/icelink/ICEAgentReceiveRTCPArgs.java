/*
 * Delivers a batch of received RTCP packets, because one compound RTCP datagram can hold several.
 * The batch comes with its media stream and its media and stream indices. Example's handler prints
 * each packet's class name in order.
 */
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
	int getMediaIndex() { return _mediaIndex; }
	void setMediaIndex(int value) { _mediaIndex = value; }
	int getStreamIndex() { return _streamIndex; }
	void setStreamIndex(int value) { _streamIndex = value; }
}
