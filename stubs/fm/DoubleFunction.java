// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public interface DoubleFunction<T1, T2, R> {
	R invoke(T1 p1, T2 p2);
}
