/*
 * Turns the RTP and RTCP arriving on one link into video frames for a single negotiated video
 * stream. start subscribes two handlers to the link, and stop removes them. Each RTP packet may
 * first be dropped or held back to simulate a poor network. It is then filtered by mute state,
 * stream type and stream index, reordered by a NACK buffer that also asks the sender to resend
 * gaps, and smoothed by a jitter buffer. RED packets go through a FecReceiver whose recovered
 * packets rejoin at receivePacket. receivePacket depacketizes, gates decoding on keyframes,
 * decodes and raises frames, and requests keyframes with rate-limited PLIs.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.LongExtensions;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-payload-type state (codec, jitter buffer, NACK buffer) is stored in string-keyed maps filled
 * once in the constructor, and all receive-path state is kept in plain fields with no locking.
 */
class RemoteVideoCaptureProvider extends VideoCaptureProvider {
    private Link _link;
    public Link getLink() {
        return _link;
    }
    private void setLink(Link value) {
        _link = value;
    }

    private Stream _negotiatedStream;
    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }
    private void setNegotiatedStream(Stream value) {
        _negotiatedStream = value;
    }

    private VideoStream _stream;
    public VideoStream getStream() {
        return _stream;
    }
    private void setStream(VideoStream value) {
        _stream = value;
    }

    private int _streamIndex;
    public int getStreamIndex() {
        return _streamIndex;
    }
    private void setStreamIndex(int value) {
        _streamIndex = value;
    }

    private VideoCodec[] _codecs;
    public VideoCodec[] getCodecs() {
        return _codecs;
    }
    private void setCodecs(VideoCodec[] value) {
        _codecs = value;
    }

    private RemoteVideoRenderProvider _renderProvider;
    public RemoteVideoRenderProvider getRenderProvider() {
        return _renderProvider;
    }
    private void setRenderProvider(RemoteVideoRenderProvider value) {
        _renderProvider = value;
    }

    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;

    /**
     * Chance, in percent, that an incoming RTP packet is discarded before any processing; 0 turns
     * the check off entirely.
     */
    private int __dropPacketProbability = 0;
    public int getDropPacketProbability() {
        return __dropPacketProbability;
    }
    public void setDropPacketProbability(int value) {
        // Clamped into 0..100, so 150 is stored as 100 and -5 as 0.
        __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    private int __delayPacketProbability = 0;
    public int getDelayPacketProbability() {
        return __delayPacketProbability;
    }
    public void setDelayPacketProbability(int value) {
        __delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Upper bound handed to the base class when picking a delay; the result is multiplied by 10000
     * to get ticks, the same ticks-per-millisecond factor used for the NACK report below.
     */
    private int __delayPacketMaximum = 0;
    public int getDelayPacketMaximum() {
        return __delayPacketMaximum;
    }
    public void setDelayPacketMaximum(int value) {
        // Negative values are stored as 0.
        __delayPacketMaximum = MathAssistant.max(value, 0);
    }

    /**
     * When set, decoded output is withheld from the first packet and after every PLI until a
     * keyframe is depacketized.
     */
    private boolean __delayDecodeOnPendingKeyFrame = true;
    public boolean getDelayDecodeOnPendingKeyFrame() {
        return __delayDecodeOnPendingKeyFrame;
    }
    public void setDelayDecodeOnPendingKeyFrame(boolean value) {
        __delayDecodeOnPendingKeyFrame = value;
    }

    private boolean _bypassDecode;
    public boolean getBypassDecode() {
        return _bypassDecode;
    }
    public void setBypassDecode(boolean value) {
        _bypassDecode = value;
    }

    private boolean _disablePLI;
    public boolean getDisablePLI() {
        return _disablePLI;
    }
    public void setDisablePLI(boolean value) {
        _disablePLI = value;
    }

    private boolean _disableNackBuffer;
    public boolean getDisableNackBuffer() {
        return _disableNackBuffer;
    }
    public void setDisableNackBuffer(boolean value) {
        _disableNackBuffer = value;
    }

    private boolean _disableJitterBuffer;
    public boolean getDisableJitterBuffer() {
        return _disableJitterBuffer;
    }
    public void setDisableJitterBuffer(boolean value) {
        _disableJitterBuffer = value;
    }

    /**
     * Both stay 0 when no codec carries the RED or ULPFEC encoding name.
     */
    private int _redPayloadType;
    private int _fecPayloadType;
    private HashMap<String, VideoCodec> _codecHash = new HashMap<String, VideoCodec>();
    private HashMap<String, RemoteCaptureJitterBuffer> _jitterBufferHash = new HashMap<String, RemoteCaptureJitterBuffer>();
    private HashMap<String, RemoteCaptureNackBuffer> _nackBufferHash = new HashMap<String, RemoteCaptureNackBuffer>();
    private ArrayList<RemoteCaptureDelayedReceiveArgs> _delayedReceives = new ArrayList<RemoteCaptureDelayedReceiveArgs>();
    /**
     * -1 means no expected sequence number yet; the first packet that reaches the NACK buffer sets
     * it.
     */
    private int _nextNackBufferSequenceNumber = -1;
    private int _nackReportingInterval = 1000;
    private int _nacksSentDuringInterval = 0;
    /**
     * Start of the current NACK counting window in ticks, or -1 before the first NACK is counted.
     */
    private long _lastNackReportTicks = -1;

    /**
     * -1 until the first packet is seen, so the first packet never counts as a loss.
     */
    private int _lastSequenceNumber = -1;

    private FecReceiver _fecReceiver;
    private boolean _keyFrameReceived = false;
    /**
     * True only while keyframe gating is on and no keyframe has arrived since construction or the
     * last sendPLI call.
     */
    private boolean getDelayDecode() {
        return getDelayDecodeOnPendingKeyFrame() && !_keyFrameReceived;
    }

    public RemoteVideoCaptureProvider(Link link, Stream negotiatedStream, VideoStream stream, int streamIndex, VideoCodec[] codecs, RemoteVideoRenderProvider renderProvider, int jitterBufferLength, int jitterBufferMaxLength) throws Exception {
        setLink(link);
        setNegotiatedStream(negotiatedStream);
        setStream(stream);
        setStreamIndex(streamIndex);
        setCodecs(codecs);
        setRenderProvider(renderProvider);
        // Every codec gets its own jitter buffer, built with that codec's clock rate, and its own
        // NACK buffer, all stored under the payload type as decimal text; later lookups convert
        // the packet's payload type to a string the same way.
        for (VideoCodec codec : codecs) {
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(Integer.valueOf(codec.getPayloadType())), codec);
            HashMapExtensions.getItem(_jitterBufferHash).put(IntegerExtensions.toString(Integer.valueOf(codec.getPayloadType())), new RemoteCaptureJitterBuffer("video", codec.getClockRate(), jitterBufferLength, jitterBufferMaxLength));
            HashMapExtensions.getItem(_nackBufferHash).put(IntegerExtensions.toString(Integer.valueOf(codec.getPayloadType())), new RemoteCaptureNackBuffer("video"));
            if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getRedEncodingName()))) {
                _redPayloadType = codec.getPayloadType();
            }
            if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getUlpFecEncodingName()))) {
                _fecPayloadType = codec.getPayloadType();
            }
        }

        // Exceptions thrown inside these three wrappers are discarded, so a failure in one packet
        // or callback never reaches the FEC receiver or the link.
        _fecReceiver = new FecReceiver(new SingleAction<FecRawPacket>() {
            public void invoke(FecRawPacket raw) {
                try {
                    fecReceiverCallback(raw);
                } catch (Exception ex) { }
            }
        });
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
            public void invoke(LinkReceiveRTPArgs e) {
                try {
                    onLinkReceiveRTP(e);
                } catch (Exception ex) { }
            }
        };
        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
            public void invoke(LinkReceiveRTCPArgs e) {
                try {
                    onLinkReceiveRTCP(e);
                } catch (Exception ex) { }
            }
        };
    }

    /**
     * Recovered or unwrapped packets from the FEC receiver re-enter at receivePacket, skipping the
     * NACK and jitter buffers, which have already handled their carrier packets.
     */
    private void fecReceiverCallback(FecRawPacket raw) throws Exception {
        RTPPacket packet = RTPPacket.parseBytes(raw.getData(), raw.getLength());
        if (packet != null) {
            receivePacket(packet);
        }
    }

    private long _lastPLITimestamp = -1;
    /**
     * A PLI is sent at most once per 10,000,000 ticks, which is 1000 ms at the 10000 ticks per
     * millisecond used elsewhere here.
     */
    void sendPLI(String reason) throws Exception {
        long currentTimestamp = DateExtensions.getTicks(DateExtensions.getUtcNow());
        if (_lastPLITimestamp == -1 || currentTimestamp - _lastPLITimestamp > 10000000) {
            Log.infoFormat("Sending PLI for video stream. {0}", new String[] { reason });
            getLink().sendRTCP(getStream(), new RTCPPliPacket());
            _lastPLITimestamp = currentTimestamp;
        }
        // The keyframe flag is cleared even when the PLI was suppressed, so with gating on,
        // decoding pauses until the next keyframe either way.
        _keyFrameReceived = false;
    }

    /**
     * Returns how many packets were skipped since the last one: last 100 and now 103 gives a delta
     * of 3, so 2 lost. A repeated sequence number returns 0 and leaves the state unchanged.
     */
    private int updateSequenceNumber(RTPPacket packet) {
        int lostPackets = 0;
        if (_lastSequenceNumber != packet.getSequenceNumber()) {
            if (_lastSequenceNumber > -1) {
                lostPackets = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastSequenceNumber) - 1;
            }
            _lastSequenceNumber = packet.getSequenceNumber();
        }
        return lostPackets;
    }

    /**
     * Only the VP8 and H.264 encodings are recognised, and encoding names are compared without
     * regard to case; any other codec never yields a keyframe here.
     */
    private boolean isKeyFrame(String codecEncodingName, byte[] encodedFrame) {
        return (Global.equals(StringExtensions.toLower(codecEncodingName), StringExtensions.toLower(VideoStream.getVp8EncodingName())) && Vp8Padep.isKeyFrame(encodedFrame)) ||
            (Global.equals(StringExtensions.toLower(codecEncodingName), StringExtensions.toLower(VideoStream.getH264EncodingName())) && H264Padep.isKeyFrame(encodedFrame));
    }

    private void receiveKeyFrame() {
        _keyFrameReceived = true;
        // Resetting the PLI timestamp lets the next PLI go out immediately instead of waiting out
        // the one-second limit.
        _lastPLITimestamp = -1;
    }

    private void receivePacket(RTPPacket packet) throws Exception {
        VideoCodec codec = null;
        Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(codec);
        // Packets whose payload type has no codec are silently ignored.
        if (HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(packet.getPayloadType()), codecHolder)) {
            codec = codecHolder.getValue();
            // Detect and report missing packets.
            if (updateSequenceNumber(packet) > 0) {
                // Any gap triggers a keyframe request, subject to the PLI rate limit, since the
                // decoder cannot be assumed to recover from missing data.
                if (!getDisablePLI()) {
                    sendPLI("Packet sequence violated.");
                }
            }
            // Depacketize to get encoded frame.
            byte[] encodedFrame = codec.depacketize(packet);
            // A null frame means depacketization has no complete frame yet, typically while later
            // packets of the frame are still expected.
            if (encodedFrame != null) {
                // While gating, a keyframe ends the wait; any other frame asks for a keyframe and,
                // because getDelayDecode is read again below, is not decoded. The keyframe that
                // ends the wait is decoded.
                if (getDelayDecode()) {
                    if (isKeyFrame(codec.getEncodingName(), encodedFrame)) {
                        receiveKeyFrame();
                    } else {
                        sendPLI("Pending keyframe required.");
                    }
                }
                if (getBypassDecode()) {
                    // In bypass mode the compressed bytes are raised as a 0x0 buffer flagged as
                    // encoded, and no decoder runs, so no keyframe checks from the decoder apply.
                    VideoBuffer encodedVideoBuffer = new VideoBuffer(0, 0, new VideoPlane(encodedFrame));
                    encodedVideoBuffer.setEncoded(true);
                    raiseFrame(encodedVideoBuffer);
                } else if (!getDelayDecode()) {
                    // Decode encoded frame.
                    VideoBuffer videoBuffer = codec.decodeInternal(encodedFrame);
                    if (videoBuffer != null) {
                        // Set timestamp.
                        videoBuffer.setPresentationTimestamp(packet.getTimestamp());

                        // Raise preceding frames.
                        if (videoBuffer.getPreviousBuffers() != null) {
                            // Frames the decoder returns with the current one are raised first so
                            // that output stays in order.
                            for (VideoBuffer preceding : videoBuffer.getPreviousBuffers()) {
                                raiseFrame(preceding);
                            }
                        }

                        // Raise current frame.
                        raiseFrame(videoBuffer);
                    }
                    // Asked after every decode attempt, including when no frame came out.
                    if (codec.decoderNeedsKeyFrame()) {
                        sendPLI("Decoder needs keyframe.");
                    }
                }
            }
        }
    }

    private void processPacket(RTPPacket packet) throws Exception {
        // RED packets are handed whole to the FEC receiver together with the RTP header length and
        // the ULPFEC payload type; the media they carry reaches receivePacket only through the FEC
        // callback.
        if (packet.getPayloadType() == _redPayloadType) {
            try {
                byte[] block = packet.getBytes();
                if (!_fecReceiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), packet.getSequenceNumber(), block, ArrayExtensions.getLength(block), _fecPayloadType)) {
                    Log.warn("Could not add received RED packet for video stream.");
                } else {
                    // When the FEC receiver reports a FEC-only packet, its sequence number is
                    // still recorded so that it is not later counted as a lost packet.
                    if (_fecReceiver.getLastPacketReceivedSoloFec()) {
                        updateSequenceNumber(packet);
                    }
                    if (!_fecReceiver.processReceivedFec()) {
                        Log.warn("Could not process received FEC for video stream.");
                    }
                }
            } catch (Exception fecex) {
                // FEC errors are logged here and go no further, so one bad RED packet does not
                // abort the receive path.
                Log.error("An exception occurred while processing a RED packet.", fecex);
            }
        } else {
            receivePacket(packet);
        }
    }

    private void processJitterBuffer(RTPPacket packet) throws Exception {
        if (getDisableJitterBuffer()) {
            processPacket(packet);
        } else {
            RemoteCaptureJitterBuffer jitterBuffer = null;
            Holder<RemoteCaptureJitterBuffer> jitterBufferHolder = new Holder<RemoteCaptureJitterBuffer>(jitterBuffer);
            // Pushing may reject a late packet, but pull is called anyway, so packets already due
            // are released; the pull can return zero, one or several packets.
            if (HashMapExtensions.tryGetValue(_jitterBufferHash, ByteExtensions.toString(packet.getPayloadType()), jitterBufferHolder)) {
                jitterBuffer = jitterBufferHolder.getValue();
                if (!jitterBuffer.push(packet)) {
                    if (Log.getIsDebugEnabled()) {
                        Log.debug("Jitter buffer is discarding late packet for video stream.");
                    }
                }
                RTPPacket[] orderedPackets = jitterBuffer.pull();
                for (RTPPacket orderedPacket : orderedPackets) {
                    processPacket(orderedPacket);
                }
            } else {
                processPacket(packet);
            }
        }
    }

    private void processNackBuffer(RTPPacket packet) throws Exception {
        if (getDisableNackBuffer()) {
            processJitterBuffer(packet);
        } else {
            RemoteCaptureNackBuffer nackBuffer = null;
            Holder<RemoteCaptureNackBuffer> nackBufferHolder = new Holder<RemoteCaptureNackBuffer>(nackBuffer);
            if (HashMapExtensions.tryGetValue(_nackBufferHash, ByteExtensions.toString(packet.getPayloadType()), nackBufferHolder)) {
                nackBuffer = nackBufferHolder.getValue();
                if (_nextNackBufferSequenceNumber == -1) {
                    _nextNackBufferSequenceNumber = packet.getSequenceNumber();
                }
                // A jump of more than 32 ahead of the expected number resyncs to the new packet
                // instead of treating the whole gap as missing and NACKing it.
                if (RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _nextNackBufferSequenceNumber) > 32) {
                    _nextNackBufferSequenceNumber = packet.getSequenceNumber();
                }
                if (!nackBuffer.write(packet)) {
                    if (Log.getIsDebugEnabled()) {
                        Log.debug("NACK buffer is discarding stale/duplicate packet for video stream.");
                    }
                }
                RTPPacket orderedPacket = null;
                RTCPGenericNackPacket nackPacket = null;
                // Each read returns the packet at the expected sequence number, or null when it is
                // missing, and may fill in a NACK for the gap. The loop drains all consecutive
                // packets and stops at the first hole.
                while (true) {
                    Holder<RTCPGenericNackPacket> nackPacketHolder = new Holder<RTCPGenericNackPacket>(nackPacket);
                    orderedPacket = nackBuffer.read(_nextNackBufferSequenceNumber, nackPacketHolder);
                    nackPacket = nackPacketHolder.getValue();
                    if (orderedPacket == null) {
                        if (nackPacket != null) {
                            getLink().sendRTCP(getStream(), nackPacket);
                            if (Log.getIsDebugEnabled()) {
                                // NACKs are counted and reported only while debug logging is
                                // enabled; otherwise the counters stay untouched.
                                _nacksSentDuringInterval++;
                                if (_lastNackReportTicks == -1) {
                                    _lastNackReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                                }
                                long currentNackTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                                // Ticks divided by 10000 give milliseconds; once more than 1000 ms
                                // have passed, the count is logged and the window restarts.
                                long timeSinceMillis = (currentNackTicks - _lastNackReportTicks) / 10000;
                                if (timeSinceMillis > _nackReportingInterval) {
                                    Log.debugFormat("Sent {0} generic NACKs in the last {1}ms.", new String[] { IntegerExtensions.toString(Integer.valueOf(_nacksSentDuringInterval)), LongExtensions.toString(Long.valueOf(timeSinceMillis)) });
                                    _nacksSentDuringInterval = 0;
                                    _lastNackReportTicks = currentNackTicks;
                                }
                            }
                        }
                        return;
                    }
                    // Sequence numbers are 16-bit, so after 65535 the next expected value wraps to
                    // 0.
                    _nextNackBufferSequenceNumber = (orderedPacket.getSequenceNumber() + 1) % 65536;
                    processJitterBuffer(orderedPacket);
                }
            } else {
                processJitterBuffer(packet);
            }
        }
    }

    /**
     * Muted providers, non-video streams and other stream indexes are dropped here before any
     * buffering, and errors are logged rather than rethrown.
     */
    private void receive(LinkReceiveRTPArgs e) throws Exception {
        try {
            if (!super.getIsMuted() && Global.equals(e.getStream().getType(), StreamType.Video)) {
                int streamIndex = e.getStreamIndex();
                if (streamIndex == getStreamIndex()) {
                    processNackBuffer(e.getPacket());
                }
            }
        } catch (Exception ex) {
            Log.error("Could not capture remote video frame.", ex);
        }
    }

    private void onLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception {
        // With a drop probability of 0 the base-class drop check is never consulted.
        if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability())) {

            // Get the current time.
            long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

            // Delay packet if needed.
            if (getDelayPacketProbability() != 0 && super.shouldDelayPacket(getDelayPacketProbability())) {
          
                // Calculate delay.
                long ticksDelay = super.getPacketDelay(getDelayPacketMaximum()) * 10000;

                // Calculate total delay.
                long totalDelay = currentTicks + ticksDelay;

                // Re-queue for receive later.
				_delayedReceives.add(new RemoteCaptureDelayedReceiveArgs(e, totalDelay));

            // Otherwise, receive now.
            } else {

                // Receive.
                receive(e);

            }

            // Dequeue any delayed packets and receive them.
            for (int i = 0; i < ArrayListExtensions.getCount(_delayedReceives); i++) {
                // A ready entry is removed and the index moved back one so that the entry shifted
                // into this slot is not skipped. Held packets are checked only when a new packet
                // arrives, against that packet's arrival time, so they can be released later than
                // their set delay.
                RemoteCaptureDelayedReceiveArgs args = ArrayListExtensions.getItem(_delayedReceives).get(i);
                if (args.isReady(currentTicks)) {
                    ArrayListExtensions.removeAt(_delayedReceives, i);
                    --i;
                    receive(args.getReceiveArgs());
                }
            }

        }
    }

    /**
     * Codecs see RTCP only while unmuted, but the render provider, if any, receives the packets
     * whatever the mute state.
     */
    private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e) {
        try {
            if (Global.equals(e.getStream().getType(), StreamType.Video)) {
                if (!super.getIsMuted()) {
                    for (VideoCodec codec : getCodecs()) {
                        codec.processRTCP(e.getPackets());
                    }
                }
                if (getRenderProvider() != null) {
                    getRenderProvider().enqueueRtcpPackets(e.getPackets());
                }
            }
        } catch (Exception ex) {
            Log.error("Could not capture remote video RTCP frame.", ex);
        }
    }

    @Override
    public String getLabel() {
        // Lists every codec's encoding name, including RED and ULPFEC entries; codecs named A and
        // B give "Remote Video Capture (A, B)".
        ArrayList<String> nameList = new ArrayList<String>();
        for (VideoCodec codec : getCodecs()) {
            nameList.add(codec.getEncodingName());
        }
        String[] names = nameList.toArray(new String[0]);
        return StringExtensions.format("Remote Video Capture ({0})", StringExtensions.join(", ", names));
    }

    @Override
    public String[] getDeviceNames() {
        // The remote peer's id serves as the only device name; with no link the list is empty.
        if (getLink() == null) {
            return new String[0];
        }
        return new String[] { getLink().getPeerId() };
    }

    @Override
    public Object getPreviewControl() {
        return null;
    }

    @Override
    public int getFrontDeviceNumber() {
        return 0;
    }

    @Override
    public int getRearDeviceNumber() {
        return 0;
    }

    @Override
    public void destroy() {
        // Each decoder is destroyed on its own, so one failure is logged and the remaining codecs
        // are still destroyed.
        for (VideoCodec codec : getCodecs()) {
            Log.infoFormat("Destroying video decoder: {0}", new String[] { codec.getKey() });
            try {
                codec.destroyInternal();
            } catch (Exception ex) {
                Log.error(StringExtensions.format("Could not destroy video decoder: {0}", codec.getKey()), ex);
            }
        }
    }

    @Override
    public boolean start() {
        // Removing the handlers before adding them keeps repeated start calls from stacking
        // duplicate subscriptions; the method assumes a non-null link.
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        return true;
    }

    @Override
    public void stop() {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    @Override
    public void initialize(VideoCaptureInitializeArgs captureArgs) {
    }
}
