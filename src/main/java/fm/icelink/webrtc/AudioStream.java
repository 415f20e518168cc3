/*
 * Stream whose type is always Audio, set by its constructor.
 */
package fm.icelink.webrtc;

import fm.icelink.Stream;
import fm.icelink.StreamType;

class AudioStream extends Stream {
	public AudioStream() {
		super(StreamType.Audio);
	}
}
