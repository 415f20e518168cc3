// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class NullableLong {
	private long value;

	public NullableLong(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
