// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class BooleanHolder {
	private boolean value;

	public BooleanHolder(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
