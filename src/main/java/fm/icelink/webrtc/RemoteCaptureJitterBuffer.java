package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.icelink.RTPPacket;

import java.util.ArrayList;
import java.util.TreeMap;

/*
 * Puts RTP packets back in sequence order. Packets are kept by extended sequence number and
 * released in an unbroken run from the next expected number. A missing packet is waited for
 * until the packets held behind it span length milliseconds of RTP time; then it is skipped. A
 * packet that comes after its number was released or skipped is refused, and the wait grows
 * (up to maxLength) so that packets that late are waited for next time.
 */
class RemoteCaptureJitterBuffer {
	private String _name;
	private int _clockRate;
	private int _length;
	private int _maxLength;
	private TreeMap<Long, RTPPacket> _packets = new TreeMap<Long, RTPPacket>();
	// Extended sequence number of the next packet to release; -1 before the first push.
	private long _expected = -1;

	public RemoteCaptureJitterBuffer(String name, int clockRate, int length, int maxLength) {
		_name = name;
		_clockRate = clockRate;
		_length = length;
		_maxLength = MathAssistant.max(length, maxLength);
	}

	public synchronized boolean push(RTPPacket packet) {
		if (_expected == -1) {
			// Starts one cycle up, so packets from just before the first stay positive.
			_expected = 65536 + packet.getSequenceNumber();
		}
		long index = _expected + RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), (int)(_expected % 65536));
		if (index < _expected) {
			_length = MathAssistant.min(_length * 2 + 1, _maxLength);
			return false;
		}
		_packets.put(Long.valueOf(index), packet);
		return true;
	}

	public synchronized RTPPacket[] pull() {
		ArrayList<RTPPacket> ready = new ArrayList<RTPPacket>();
		while (!_packets.isEmpty()) {
			RTPPacket packet = _packets.remove(Long.valueOf(_expected));
			if (packet == null) {
				long span = ((_packets.lastEntry().getValue().getTimestamp() - _packets.firstEntry().getValue().getTimestamp()) & 0xFFFFFFFFL) * 1000 / _clockRate;
				if (span < _length) {
					break;
				}
				long next = _packets.firstKey().longValue();
				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("The {0} jitter buffer skips {1} missing packets.", new String[] { _name, IntegerExtensions.toString(Integer.valueOf((int)(next - _expected))) });
				}
				_expected = next;
				continue;
			}
			ready.add(packet);
			_expected++;
		}
		return ready.toArray(new RTPPacket[0]);
	}
}
