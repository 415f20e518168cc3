// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.util.ArrayList;
import java.util.Collections;

public class ArrayListExtensions {
	public static <T> int getCount(ArrayList<T> list) {
		return list.size();
	}

	// Stands for the indexer: callers then do .get(i).
	public static <T> ArrayList<T> getItem(ArrayList<T> list) {
		return list;
	}

	public static <T> void addRange(ArrayList<T> list, T[] items) {
		Collections.addAll(list, items);
	}

	public static <T> void insert(ArrayList<T> list, int index, T item) {
		list.add(index, item);
	}

	public static <T> void removeAt(ArrayList<T> list, int index) {
		list.remove(index);
	}
}
