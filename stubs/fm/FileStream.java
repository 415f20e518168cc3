// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

// Writes integers in big-endian order unless set to little-endian; the write...To members write
// at an offset and leave the position where it was.
public class FileStream {
	private RandomAccessFile handle;
	private boolean littleEndian;

	public FileStream(File file) {
		handle = file.getHandle();
	}

	public void setLittleEndian(boolean littleEndian) {
		this.littleEndian = littleEndian;
	}

	public void write(byte[] bytes) {
		try {
			handle.write(bytes);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private void writeInteger(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[littleEndian ? i : size - 1 - i] = (byte)(value >>> (8 * i));
		}
		write(bytes);
	}

	private void writeIntegerTo(int position, long value, int size) {
		try {
			long current = handle.getFilePointer();
			handle.seek(position);
			writeInteger(value, size);
			handle.seek(current);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public void write16(int value) {
		writeInteger(value, 2);
	}

	public void write32(int value) {
		writeInteger(value, 4);
	}

	public void write64(long value) {
		writeInteger(value, 8);
	}

	public void write16To(int position, int value) {
		writeIntegerTo(position, value, 2);
	}

	public void write32To(int position, int value) {
		writeIntegerTo(position, value, 4);
	}
}
