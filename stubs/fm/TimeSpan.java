// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class TimeSpan {
	private long ticks;

	public TimeSpan(long ticks) {
		this.ticks = ticks;
	}

	public double getTotalMilliseconds() {
		return ticks / 10000.0;
	}
}
