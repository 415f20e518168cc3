// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Encoding {
	private static final Encoding utf8 = new Encoding(StandardCharsets.UTF_8);
	private Charset charset;

	private Encoding(Charset charset) {
		this.charset = charset;
	}

	public static Encoding getUTF8() {
		return utf8;
	}

	public byte[] getBytes(String s) {
		return s.getBytes(charset);
	}
}
