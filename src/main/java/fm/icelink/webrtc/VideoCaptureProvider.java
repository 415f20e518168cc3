/*
 * A CaptureProvider of VideoBuffer; subclasses supply initialization, a preview control and front
 * and rear device numbers.
 */
package fm.icelink.webrtc;

abstract class VideoCaptureProvider extends CaptureProvider<VideoBuffer> {
	public abstract void initialize(VideoCaptureInitializeArgs captureArgs);

	public abstract Object getPreviewControl();

	public abstract int getFrontDeviceNumber();

	public abstract int getRearDeviceNumber();
}
