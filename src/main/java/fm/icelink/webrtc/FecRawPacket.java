/*
 * A packet's bytes with a length; FecReceiver passes the whole array's length.
 */
package fm.icelink.webrtc;

class FecRawPacket {
	private byte[] _data;
	private int _length;

	public FecRawPacket(byte[] data, int length) {
		_data = data;
		_length = length;
	}

	public byte[] getData() {
		return _data;
	}

	public int getLength() {
		return _length;
	}
}
