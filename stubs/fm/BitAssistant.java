// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class BitAssistant {
	public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length) {
		System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
	}

	public static String getHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] getLongBytesNetwork(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte)value;
			value >>>= 8;
		}
		return bytes;
	}

	public static long toLongNetwork(byte[] bytes, int index) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (bytes[index + i] & 0xff);
		}
		return value;
	}

	public static int toIntegerNetwork(byte[] bytes, int index) {
		return ((bytes[index] & 0xff) << 24) | ((bytes[index + 1] & 0xff) << 16) | ((bytes[index + 2] & 0xff) << 8) | (bytes[index + 3] & 0xff);
	}

	// The unsigned 32-bit value at index.
	public static long toLongFromIntegerNetwork(byte[] bytes, int index) {
		return toIntegerNetwork(bytes, index) & 0xffffffffL;
	}
}
