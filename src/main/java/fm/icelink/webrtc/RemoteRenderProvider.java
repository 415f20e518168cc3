package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;

// The sending side of a remote stream. The peer's RTCP about that stream is handed here; the local
// encoder that would act on it is not part of this library, so nothing is kept.
class RemoteRenderProvider {
	public void enqueueRtcpPackets(RTCPPacket[] packets) {
	}
}
