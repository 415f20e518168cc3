// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class IntegerHolder {
	private int value;

	public IntegerHolder(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
