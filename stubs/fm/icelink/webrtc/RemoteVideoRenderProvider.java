// Stand-in for the sending side's video encoder, which is not part of this library (see RemoteRenderProvider).
package fm.icelink.webrtc;

class RemoteVideoRenderProvider extends RemoteRenderProvider {
}
