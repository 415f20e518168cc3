// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.nio.ByteBuffer;
import java.util.HexFormat;

public class BitAssistant {
	public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length) {
		System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
	}

	public static String getHexString(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	public static byte[] getLongBytesNetwork(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static long toLongNetwork(byte[] bytes, int index) {
		return ByteBuffer.wrap(bytes, index, 8).getLong();
	}

	public static int toIntegerNetwork(byte[] bytes, int index) {
		return ByteBuffer.wrap(bytes, index, 4).getInt();
	}

	// The unsigned 32-bit value at index.
	public static long toLongFromIntegerNetwork(byte[] bytes, int index) {
		return toIntegerNetwork(bytes, index) & 0xffffffffL;
	}
}
