/*
 * An argument type with no fields, passed to VideoCaptureProvider.initialize.
 */
package fm.icelink.webrtc;

class VideoCaptureInitializeArgs {
}
