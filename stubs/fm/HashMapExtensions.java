// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.util.ArrayList;
import java.util.HashMap;

public class HashMapExtensions {
	// Stands for the indexer: callers then do .get(key) or .put(key, value).
	public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map) {
		return map;
	}

	public static <K, V> ArrayList<K> getKeys(HashMap<K, V> map) {
		return new ArrayList<K>(map.keySet());
	}

	public static <K, V> boolean remove(HashMap<K, V> map, K key) {
		if (!map.containsKey(key)) {
			return false;
		}
		map.remove(key);
		return true;
	}

	public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value) {
		value.setValue(map.get(key));
		return map.containsKey(key);
	}
}
