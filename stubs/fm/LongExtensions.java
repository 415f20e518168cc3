// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class LongExtensions {
	public static String toString(Long value) {
		return value.toString();
	}
}
