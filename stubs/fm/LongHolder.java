// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class LongHolder {
	private long value;

	public LongHolder(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
