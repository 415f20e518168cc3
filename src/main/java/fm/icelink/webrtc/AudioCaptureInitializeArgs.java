/*
 * Arguments for AudioCaptureProvider.initialize; the class has no fields.
 */
package fm.icelink.webrtc;

class AudioCaptureInitializeArgs {
}
