// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.io.RandomAccessFile;

public class File {
	private String path;
	private RandomAccessFile handle;

	public File(String path) {
		this.path = path;
	}

	public boolean exists() {
		return new java.io.File(path).exists();
	}

	public void open(FileAccess access) throws Exception {
		handle = new RandomAccessFile(path, "rw");
		handle.setLength(0);
	}

	public void close() throws Exception {
		handle.close();
	}

	RandomAccessFile getHandle() {
		return handle;
	}
}
