// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class ArrayExtensions {
	public static int getLength(Object[] array) {
		return array.length;
	}

	public static int getLength(byte[] array) {
		return array.length;
	}

	public static int getLength(boolean[] array) {
		return array.length;
	}

	public static int getLength(long[] array) {
		return array.length;
	}
}
