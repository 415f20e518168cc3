/*
 * Shares one linked pair across all tests, with static sequence number and timestamp counters that
 * carry on from test to test. Each test starts a remote VP8 capture provider on the receiving
 * video stream, and the After method stops it. send puts frames on the wire and the provider's
 * frame event fills a queue. The tests check decoded size and timestamps, then NACK and PLI
 * feedback after a dropped packet with a fresh key frame afterwards, and then bypassed encoded
 * frames written to an IVF file.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.icelink.LinkPair;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.RTCPFbGenericNack;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteVideoCaptureProviderTest {
	// A VP8 key frame of 320x240 (RFC 6386 section 9.1) and a delta frame.
	private static final byte[] keyFrame = { 0x10, 0x02, 0x00, (byte)0x9d, 0x01, 0x2a, 0x40, 0x01, (byte)0xf0, 0x00, 7, 8 };
	/**
	 * Tag low bit 1 marks an interframe.
	 */
	private static final byte[] deltaFrame = { 0x11, 0x02, 0x00, 5, 6 };
	private static final VideoStream senderStream = new VideoStream();
	private static final VideoStream receiverStream = new VideoStream();
	private static LinkPair pair;
	// SRTP refuses replayed sequence numbers, so they go on from test to test.
	private static int sequenceNumber = 1000;
	private static long timestamp = 0;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private RemoteVideoCaptureProvider provider;
	private final LinkedBlockingQueue<VideoBuffer> frames = new LinkedBlockingQueue<VideoBuffer>();

	@BeforeClass
	public static void connect() throws Exception {
		pair = new LinkPair(new Stream[] { new AudioStream(), senderStream }, new Stream[] { new AudioStream(), receiverStream });
		// The tests run just before the sequence number wraps, so the loss in one of them comes
		// there; SRTP follows steps of under 2^15. No provider is started until these are in.
		while (sequenceNumber < 65520) {
			// From 1000 this sends at 31000, 61001 and 65520, each step under 32768.
			sequenceNumber = Math.min(65520, sequenceNumber + 30000);
			send(deltaFrame);
		}
		Thread.sleep(500);
	}

	@AfterClass
	public static void disconnect() throws Exception {
		pair.close();
	}

	private void start(boolean bypassDecode) throws Exception {
		provider = new RemoteVideoCaptureProvider(pair.getReceiver(), receiverStream, receiverStream, 0, new VideoCodec[] { new Vp8Codec(96) }, new RemoteVideoRenderProvider(), 100, 500);
		// With bypass the raised frames stay encoded, as the IVF test checks.
		provider.setBypassDecode(bypassDecode);
		provider.addOnFrame(new SingleAction<VideoBuffer>() {
			public void invoke(VideoBuffer frame) {
				frames.add(frame);
			}
		});
		assertTrue(provider.start());
	}

	@After
	public void stop() {
		provider.stop();
	}

	// Sends a frame in one RTP packet, or the key frame in two, the first with a 15-bit picture id (RFC 7741).
	private static RTPPacket send(byte[] frame) throws Exception {
		// 3000 ticks per frame; the frame checks add 3000 per frame.
		timestamp += 3000;
		RTPPacket first;
		if (frame == keyFrame) {
			// Descriptor 0x90 sets X and S, 0x80 sets I, and 0x81 0x23 carries the M bit and
			// picture id 0x0123; then the first 4 key frame bytes follow.
			first = Packets.rtp(96, sequenceNumber++, timestamp, false, new byte[] { (byte)0x90, (byte)0x80, (byte)0x81, 0x23, 0x10, 0x02, 0x00, (byte)0x9d });
			pair.send(first, 1);
			// A zero descriptor byte (not a start) plus key frame bytes 4 to 11, 9 bytes in all;
			// the marker ends the frame.
			pair.send(Packets.rtp(96, sequenceNumber++, timestamp, true, ByteBuffer.allocate(9).put((byte)0).put(keyFrame, 4, 8).array()), 1);
		} else {
			// 0x10 is the S bit alone; the whole frame fits, so the marker is set.
			first = Packets.rtp(96, sequenceNumber++, timestamp, true, ByteBuffer.allocate(frame.length + 1).put((byte)0x10).put(frame).array());
			pair.send(first, 1);
		}
		return first;
	}

	@Test(timeout = 10000)
	public void raisesDecodedFrameForEachFrame() throws Exception {
		start(false);
		send(keyFrame);
		long keyTimestamp = timestamp;
		for (int i = 0; i < 3; i++) {
			send(deltaFrame);
		}
		for (int i = 0; i < 4; i++) {
			VideoBuffer frame = frames.poll(5, TimeUnit.SECONDS);
			assertNotNull("frame " + i, frame);
			assertFalse(frame.getEncoded());
			assertEquals(320, frame.getWidth());
			assertEquals(240, frame.getHeight());
			assertEquals(keyTimestamp + 3000 * i, frame.getPresentationTimestamp());
		}
		assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test(timeout = 10000)
	public void lostPacketBringsGenericNackAndPliToSender() throws Exception {
		final LinkedBlockingQueue<RTCPPacket> feedback = new LinkedBlockingQueue<RTCPPacket>();
		SingleAction<LinkReceiveRTCPArgs> onRTCP = new SingleAction<LinkReceiveRTCPArgs>() {
			public void invoke(LinkReceiveRTCPArgs e) {
				for (RTCPPacket packet : e.getPackets()) {
					if (e.getStream() == senderStream && (packet instanceof RTCPGenericNackPacket || packet instanceof RTCPPliPacket)) {
						feedback.add(packet);
					}
				}
			}
		};
		pair.getSender().addOnReceiveRTCP(onRTCP);
		start(false);
		byte[] sent = send(keyFrame).getBytes();
		// This number is used up but never sent. The counter is an int that runs past 65535, so it
		// is masked to the 16 bits an RTP sequence number carries.
		int lost = sequenceNumber++ & 0xFFFF;
		for (int i = 0; i < 40; i++) {
			send(deltaFrame);
		}
		boolean nack = false;
		boolean pli = false;
		while (!nack || !pli) {
			RTCPPacket packet = feedback.poll(5, TimeUnit.SECONDS);
			assertNotNull("NACK " + nack + ", PLI " + pli, packet);
			if (packet instanceof RTCPGenericNackPacket) {
				RTCPFbGenericNack entry = ((RTCPGenericNackPacket)packet).getGenericNACKs()[0];
				assertEquals(lost, entry.getPacketId());
				nack = true;
			} else {
				pli = true;
			}
			// The media source SSRC is the one the sender's packets carry.
			byte[] bytes = RTCPPacket.getBytes(new RTCPPacket[] { packet });
			// RTP bytes 8 to 11 hold the SSRC, and feedback bytes 8 to 11 hold the media source
			// SSRC.
			assertArrayEquals(Arrays.copyOfRange(sent, 8, 12), Arrays.copyOfRange(bytes, 8, 12));
		}
		pair.getSender().removeOnReceiveRTCP(onRTCP);
		// The key frame the PLI asks for is decoded again, after every packet sent before it.
		send(keyFrame);
		// Drains frames until the new key frame's timestamp shows up; a 5 s timeout gives null,
		// and the call then throws and fails the test.
		while (frames.poll(5, TimeUnit.SECONDS).getPresentationTimestamp() != timestamp) {
		}
	}

	@Test(timeout = 10000)
	public void bypassedEncodedFramesMakeValidIvfFile() throws Exception {
		start(true);
		send(keyFrame);
		send(deltaFrame);
		send(deltaFrame);
		IvfVideoRecorder recorder = new IvfVideoRecorder(new File(folder.getRoot(), "remote.ivf").getPath(), VideoStream.getVp8EncodingName());
		String path = recorder.open();
		for (int i = 0; i < 3; i++) {
			VideoBuffer frame = frames.poll(5, TimeUnit.SECONDS);
			assertTrue(frame.getEncoded());
			assertTrue(recorder.write(frame.getPlane().getData()));
		}
		recorder.close();
		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// 32-byte file header plus a 12-byte header per frame plus the frame bytes: 32 + 36 + 12 +
		// 10 = 90.
		assertEquals(32 + 3 * 12 + keyFrame.length + 2 * deltaFrame.length, file.remaining());
		assertEquals(0x46494b44, file.getInt(0));
		// Width and height sit at offsets 12 and 14 and the frame count at 24 of the IVF header.
		assertEquals(320, file.getShort(12));
		assertEquals(240, file.getShort(14));
		assertEquals(3, file.getInt(24));
		byte[] first = new byte[keyFrame.length];
		// The first frame's data follows the file header and its own 12-byte frame header.
		file.position(32 + 12);
		file.get(first);
		assertArrayEquals(keyFrame, first);
	}
}
