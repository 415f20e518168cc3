/*
 * Capture provider of AudioBuffer frames, with an initialize step that takes
 * AudioCaptureInitializeArgs.
 */
package fm.icelink.webrtc;

abstract class AudioCaptureProvider extends CaptureProvider<AudioBuffer> {
	public abstract void initialize(AudioCaptureInitializeArgs captureArgs);
}
