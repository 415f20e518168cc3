// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.util.Random;

public class LockedRandomizer {
	private static final Random random = new Random();

	public static synchronized int next(int max) {
		return random.nextInt(max);
	}

	// min inclusive, max exclusive
	public static synchronized int next(int min, int max) {
		return min + random.nextInt(max - min);
	}

	public static synchronized double nextDouble() {
		return random.nextDouble();
	}

	public static synchronized void nextBytes(byte[] buffer) {
		random.nextBytes(buffer);
	}
}
