// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.util.ArrayList;

// Multicast handlers: combine and remove build new handler lists, as a multicast delegate does.
public class Delegate {
	private static class Multicast<T> implements SingleAction<T> {
		private ArrayList<SingleAction<T>> handlers = new ArrayList<SingleAction<T>>();

		public void invoke(T p) {
			for (SingleAction<T> handler : handlers) {
				handler.invoke(p);
			}
		}
	}

	private static <T> ArrayList<SingleAction<T>> list(SingleAction<T> a) {
		ArrayList<SingleAction<T>> result = new ArrayList<SingleAction<T>>();
		if (a instanceof Multicast) {
			result.addAll(((Multicast<T>)a).handlers);
		} else if (a != null) {
			result.add(a);
		}
		return result;
	}

	private static <T> SingleAction<T> of(ArrayList<SingleAction<T>> handlers) {
		if (handlers.size() < 2) {
			return handlers.isEmpty() ? null : handlers.get(0);
		}
		Multicast<T> m = new Multicast<T>();
		m.handlers = handlers;
		return m;
	}

	public static <T> SingleAction<T> combine(SingleAction<T> a, SingleAction<T> b) {
		ArrayList<SingleAction<T>> handlers = list(a);
		handlers.addAll(list(b));
		return of(handlers);
	}

	// Removes the last occurrence of the handlers of b, in order, from those of a.
	public static <T> SingleAction<T> remove(SingleAction<T> a, SingleAction<T> b) {
		ArrayList<SingleAction<T>> handlers = list(a);
		ArrayList<SingleAction<T>> removed = list(b);
		int n = removed.size();
		for (int i = handlers.size() - n; n > 0 && i >= 0; i--) {
			if (handlers.subList(i, i + n).equals(removed)) {
				handlers.subList(i, i + n).clear();
				break;
			}
		}
		return of(handlers);
	}
}
