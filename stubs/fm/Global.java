// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class Global {
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
