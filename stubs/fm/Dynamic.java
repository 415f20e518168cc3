// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.util.HashMap;

public class Dynamic {
	private HashMap<String, Object> dynamicProperties = new HashMap<String, Object>();

	public HashMap<String, Object> getDynamicProperties() {
		return dynamicProperties;
	}

	public void setDynamicProperties(HashMap<String, Object> value) {
		dynamicProperties = value;
	}

	public Object getDynamicValue(String key) {
		return dynamicProperties.get(key);
	}

	public void setDynamicValue(String key, Object value) {
		dynamicProperties.put(key, value);
	}

	public boolean unsetDynamicValue(String key) {
		return dynamicProperties.remove(key) != null;
	}
}
