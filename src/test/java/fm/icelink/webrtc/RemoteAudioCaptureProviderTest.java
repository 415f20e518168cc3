/*
 * Sends seven PCMU RTP packets over a linked pair, leaving out the third, and checks that the
 * remote audio capture provider raises one decoded frame for each of the seven, with a zero sample
 * where the packet was lost. Frames arrive on a queue filled by the provider's frame event, so
 * each check waits up to five seconds.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.icelink.LinkPair;
import fm.icelink.Stream;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RemoteAudioCaptureProviderTest {
	@Test(timeout = 20000)
	public void raisesDecodedFramesAndSilenceForLostPackets() throws Exception {
		AudioStream senderStream = new AudioStream();
		AudioStream receiverStream = new AudioStream();
		LinkPair pair = new LinkPair(new Stream[] { senderStream, new VideoStream() }, new Stream[] { receiverStream, new VideoStream() });
		try {
			// 20 ms frames at 8000 Hz; the jitter buffer waits up to 60 ms for a missing one.
			RemoteAudioCaptureProvider provider = new RemoteAudioCaptureProvider(pair.getReceiver(), receiverStream, receiverStream, 0, new AudioCodec[] { new PcmuCodec(0) }, new RemoteAudioRenderProvider(), 60, 200);
			final LinkedBlockingQueue<AudioBuffer> frames = new LinkedBlockingQueue<AudioBuffer>();
			provider.addOnFrame(new SingleAction<AudioBuffer>() {
				public void invoke(AudioBuffer frame) {
					frames.add(frame);
				}
			});
			provider.start();
			// mu-law 0x80 is +32124, 0x00 is -32124 and 0xff is 0.
			byte[] levels = { (byte)0x80, 0x00, (byte)0xff, (byte)0x80, 0x00, (byte)0xff, (byte)0x80 };
			for (int i = 0; i < levels.length; i++) {
				// Index 2 (sequence 102, timestamp 320) is never sent, so its frame must come from
				// the provider itself.
				if (i != 2) {
					byte[] payload = new byte[160];
					Arrays.fill(payload, levels[i]);
					pair.send(Packets.rtp(0, 100 + i, 160 * i, false, payload), 0);
				}
			}
			int[] samples = { 32124, -32124, 0, 32124, -32124, 0, 32124 };
			for (int i = 0; i < levels.length; i++) {
				AudioBuffer frame = frames.poll(5, TimeUnit.SECONDS);
				assertNotNull("frame " + i, frame);
				// 160 mu-law bytes decode to 160 16-bit samples, which is 320 bytes.
				assertEquals(320, frame.getLength());
				byte[] data = frame.getData();
				// Samples are read little-endian: 32124 is 0x7d7c, so data[0] is 0x7c and data[1]
				// is 0x7d.
				assertEquals("frame " + i, samples[i], (short)((data[1] << 8) | (data[0] & 0xff)));
				if (i != 2) {
					assertEquals(160 * i, frame.getPresentationTimestamp());
				}
			}
			provider.stop();
		} finally {
			pair.close();
		}
	}
}
