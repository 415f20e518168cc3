// Stand-in for the sending side's encoder, which is not part of this library: the peer's RTCP about
// a remote stream is handed here, and nothing is kept, since no encoder acts on it.
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;

class RemoteRenderProvider {
	public void enqueueRtcpPackets(RTCPPacket[] packets) {
	}
}
