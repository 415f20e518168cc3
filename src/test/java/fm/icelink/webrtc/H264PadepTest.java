package fm.icelink.webrtc;

import static org.junit.Assert.*;

import org.junit.Test;

public class H264PadepTest {
	@Test(timeout = 5000)
	public void findsIdrSliceInAnnexBStapAAndFuA() {
		// Annex B: SPS (7) then IDR (5); a non-IDR slice (1) alone is no key frame.
		assertTrue(H264Padep.isKeyFrame(new byte[] { 0, 0, 0, 1, 0x67, 1, 2, 0, 0, 1, 0x65, 3 }));
		assertFalse(H264Padep.isKeyFrame(new byte[] { 0, 0, 0, 1, 0x41, 3, 4 }));
		// STAP-A holding an SPS of 2 bytes and an IDR of 2 bytes, and one holding a non-IDR slice.
		assertTrue(H264Padep.isKeyFrame(new byte[] { 0x78, 0, 2, 0x67, 1, 0, 2, 0x65, 3 }));
		assertFalse(H264Padep.isKeyFrame(new byte[] { 0x78, 0, 2, 0x41, 1 }));
		// FU-A fragments of an IDR and of a non-IDR slice.
		assertTrue(H264Padep.isKeyFrame(new byte[] { 0x7c, (byte)0x85, 9 }));
		assertFalse(H264Padep.isKeyFrame(new byte[] { 0x7c, (byte)0x81, 9 }));
	}
}
