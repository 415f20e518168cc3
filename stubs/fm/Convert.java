// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.util.Base64;

public class Convert {
	public static String toBase64String(byte[] value) {
		return Base64.getEncoder().encodeToString(value);
	}
}
