// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.util.Arrays;

/**
 * Growable byte buffer whose contents are the first count bytes of data.
 */
public class ByteCollection {
	private byte[] data = new byte[64];
	private int count;

	public ByteCollection() {
	}

	public ByteCollection(byte[] bytes) {
		addRange(bytes);
	}

	public int getCount() {
		return count;
	}

	public void addRange(byte[] bytes) {
		if (count + bytes.length > data.length) {
			data = Arrays.copyOf(data, Math.max(data.length * 2, count + bytes.length));
		}
		System.arraycopy(bytes, 0, data, count, bytes.length);
		count += bytes.length;
	}

	public void removeRange(int index, int length) {
		System.arraycopy(data, index + length, data, index, count - index - length);
		count -= length;
	}

	public byte[] getRange(int index, int length) {
		if (index < 0 || length < 0 || index + length > count) {
			throw new IndexOutOfBoundsException();
		}
		return Arrays.copyOfRange(data, index, index + length);
	}

	public byte[] toArray() {
		return Arrays.copyOf(data, count);
	}
}
