// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class Holder<T> {
	private T value;

	public Holder(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
