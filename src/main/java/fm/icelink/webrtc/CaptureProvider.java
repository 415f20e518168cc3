package fm.icelink.webrtc;

import fm.Delegate;
import fm.LockedRandomizer;
import fm.SingleAction;

// What AudioCaptureProvider and VideoCaptureProvider share: mute, frame handlers, simulated loss and delay.
abstract class CaptureProvider<TBuffer> {
	private volatile boolean _isMuted;
	private volatile SingleAction<TBuffer> _onFrame;

	public boolean getIsMuted() {
		return _isMuted;
	}

	public void setIsMuted(boolean value) {
		_isMuted = value;
	}

	public synchronized void addOnFrame(SingleAction<TBuffer> value) {
		_onFrame = Delegate.combine(_onFrame, value);
	}

	protected void raiseFrame(TBuffer frame) {
		SingleAction<TBuffer> onFrame = _onFrame;
		if (onFrame != null) {
			onFrame.invoke(frame);
		}
	}

	// True with the given probability in percent.
	protected boolean shouldDropPacket(int probability) {
		return LockedRandomizer.next(100) < probability;
	}

	protected boolean shouldDelayPacket(int probability) {
		return shouldDropPacket(probability);
	}

	// A delay of 0 to maximum milliseconds.
	protected int getPacketDelay(int maximum) {
		return LockedRandomizer.next(maximum + 1);
	}

	public abstract String getLabel();

	public abstract String[] getDeviceNames();

	public abstract boolean start();

	public abstract void stop();

	public abstract void destroy();
}
