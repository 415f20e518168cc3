// Stand-in for the sending side's audio encoder, which is not part of this library (see RemoteRenderProvider).
package fm.icelink.webrtc;

class RemoteAudioRenderProvider extends RemoteRenderProvider {
}
