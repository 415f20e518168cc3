// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class NetworkBuffer {
	public static int fromData16(byte[] data, int index) {
		return ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
	}

	public static byte[] readStream(int length, ByteInputStream stream) throws Exception {
		byte[] bytes = new byte[length];
		if (stream.read(bytes, 0, length) != length) {
			throw new Exception("Not enough bytes in stream.");
		}
		return bytes;
	}
}
