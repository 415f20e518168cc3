// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.io.ByteArrayInputStream;

public class ByteInputStream extends ByteArrayInputStream {
	public ByteInputStream(byte[] buffer) {
		super(buffer);
	}
}
