/*
 * Pairs received RTP arguments with the tick count they are due at; isReady(ticks) turns true once
 * ticks reaches or passes that count.
 */
package fm.icelink.webrtc;

import fm.icelink.LinkReceiveRTPArgs;

class RemoteCaptureDelayedReceiveArgs {
	private LinkReceiveRTPArgs _receiveArgs;
	private long _dueTicks;

	public RemoteCaptureDelayedReceiveArgs(LinkReceiveRTPArgs receiveArgs, long dueTicks) {
		_receiveArgs = receiveArgs;
		_dueTicks = dueTicks;
	}

	public LinkReceiveRTPArgs getReceiveArgs() {
		return _receiveArgs;
	}

	public boolean isReady(long ticks) {
		return _dueTicks <= ticks;
	}
}
