// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public interface Action3<T1, T2, T3> {
	void invoke(T1 p1, T2 p2, T3 p3);
}
