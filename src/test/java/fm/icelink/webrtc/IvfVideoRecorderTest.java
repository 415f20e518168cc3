/*
 * Checks IvfVideoRecorder in three areas. The first is file naming when the path is free or
 * already taken, the second the rules for accepting frames and reopening, and the third the exact
 * bytes written, read back with a little-endian ByteBuffer. Files live in a TemporaryFolder, so
 * every run starts from an empty directory. A second test checks that a codec other than VP8 is
 * rejected when the recorder is constructed.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IvfVideoRecorderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A VP8 key frame of 320x240 (RFC 6386 section 9.1) with two payload bytes.
	private static final byte[] keyFrame = { 0x10, 0x02, 0x00, (byte)0x9d, 0x01, 0x2a, 0x40, 0x01, (byte)0xf0, 0x00, 7, 8 };
	/**
	 * Used as a frame that is not a key frame.
	 */
	private static final byte[] deltaFrame = { 0x11, 0x02, 0x00, 5, 6 };

	@Test(timeout = 10000)
	public void recordsFramesIntoIvfFile() throws Exception {
		String fresh = new File(folder.getRoot(), "fresh.ivf").getPath();
		// Lower case here and upper case below are both accepted, so codec matching ignores case.
		IvfVideoRecorder first = new IvfVideoRecorder(fresh, "vp8");
		assertEquals(fresh, first.open());
		// A free path is used as given, with an empty suffix.
		assertEquals("", first.getSuffix());
		first.close();

		File existing = folder.newFile("rec.ivf");
		// The file already exists, so open picks the next numbered name instead of overwriting it.
		IvfVideoRecorder recorder = new IvfVideoRecorder(existing.getPath(), "VP8");
		String path = recorder.open();
		assertEquals(new File(folder.getRoot(), "rec-1.ivf").getPath(), path);
		assertEquals("-1", recorder.getSuffix());

		// Refused and not written, so the file below holds three frames.
		assertFalse("delta frame before any key frame", recorder.write(deltaFrame, 5));
		assertTrue(recorder.write(keyFrame, 1000));
		assertTrue(recorder.write(deltaFrame, 4000));
		assertTrue(recorder.write(keyFrame, 7000));
		recorder.close();
		assertFalse("closed recorder", recorder.write(keyFrame, 9000));
		// Opened again, it records anew, under the next free name.
		assertEquals(new File(folder.getRoot(), "rec-2.ivf").getPath(), recorder.open());
		assertTrue(recorder.write(keyFrame, 0));
		recorder.close();

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// A 32-byte file header, plus a 12-byte header per frame and the frame bytes: 32 + 36 + 12
		// + 12 + 5 = 97.
		assertEquals(32 + 3 * 12 + 2 * keyFrame.length + deltaFrame.length, b.remaining());
		byte[] text = new byte[4];
		b.get(text);
		assertEquals("DKIF", new String(text, "US-ASCII"));
		// Version 0 and header length 32, then the codec fourcc, then width and height taken from
		// the key frame.
		assertEquals(0, b.getShort());
		assertEquals(32, b.getShort());
		b.get(text);
		assertEquals("VP80", new String(text, "US-ASCII"));
		assertEquals(320, b.getShort());
		assertEquals(240, b.getShort());
		// Time base of 90000 over 1, frame count 3, and a final unused field of zero.
		assertEquals(90000, b.getInt());
		assertEquals(1, b.getInt());
		assertEquals(3, b.getInt());
		assertEquals(0, b.getInt());
		byte[][] frames = { keyFrame, deltaFrame, keyFrame };
		long[] timestamps = { 1000, 4000, 7000 };
		for (int i = 0; i < 3; i++) {
			// Each frame header is a 4-byte size followed by the 8-byte timestamp given to write.
			assertEquals(frames[i].length, b.getInt());
			assertEquals(timestamps[i], b.getLong());
			byte[] data = new byte[frames[i].length];
			b.get(data);
			assertArrayEquals(frames[i], data);
		}

		// The empty recording from the first recorder has a header only, with zero size and count.
		ByteBuffer empty = ByteBuffer.wrap(Files.readAllBytes(new File(fresh).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(32, empty.remaining());
		// Offset 12 holds width and height as two 16-bit fields, both zero without a key frame;
		// offset 24 holds the frame count.
		assertEquals(0, empty.getInt(12));
		assertEquals(0, empty.getInt(24));
	}

	@Test(timeout = 10000, expected = Exception.class)
	public void rejectsCodecOtherThanVp8() throws Exception {
		// The constructor itself throws, before open is ever called.
		new IvfVideoRecorder(new File(folder.getRoot(), "h264.ivf").getPath(), "H264");
	}
}
