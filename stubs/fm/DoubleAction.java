// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public interface DoubleAction<T1, T2> {
	void invoke(T1 p1, T2 p2);
}
