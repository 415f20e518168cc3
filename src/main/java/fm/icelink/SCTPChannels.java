/*
 * Fixed-size array of per-stream channels, each created up front, so getChannel never returns null
 * for an index in range.
 */
package fm.icelink;

class SCTPChannels {

	private SCTPChannel[] _channels;

	SCTPChannels(int count) {
		_channels = new SCTPChannel[count];
		for (int i = 0; i < count; i++) {
			_channels[i] = new SCTPChannel();
		}
	}

	int getCount() {
		return _channels.length;
	}

	SCTPChannel getChannel(int index) {
		return _channels[index];
	}
}
