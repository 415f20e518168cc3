package fm.icelink.webrtc;

class RemoteVideoRenderProvider extends RemoteRenderProvider {
}
