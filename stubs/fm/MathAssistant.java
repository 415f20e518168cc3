// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class MathAssistant {
	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	public static long min(long a, long b) {
		return Math.min(a, b);
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static long max(long a, long b) {
		return Math.max(a, b);
	}

	public static double pow(double x, double y) {
		return Math.pow(x, y);
	}
}
