// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class NullableInteger {
	private Integer value;

	public NullableInteger(int value) {
		this.value = value;
	}

	public boolean getHasValue() {
		return value != null;
	}

	public int getValue() {
		return value;
	}
}
