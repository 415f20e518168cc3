package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;

import java.util.ArrayList;

// The sending side of a remote stream: it keeps the RTCP the peer sends about that stream until the encoder takes it.
class RemoteRenderProvider {
	private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();

	public synchronized void enqueueRtcpPackets(RTCPPacket[] packets) {
		for (RTCPPacket packet : packets) {
			_rtcpPackets.add(packet);
		}
	}

	public synchronized RTCPPacket[] dequeueRtcpPackets() {
		RTCPPacket[] packets = _rtcpPackets.toArray(new RTCPPacket[0]);
		_rtcpPackets.clear();
		return packets;
	}
}
