package fm.icelink.webrtc;

class RemoteAudioRenderProvider extends RemoteRenderProvider {
}
