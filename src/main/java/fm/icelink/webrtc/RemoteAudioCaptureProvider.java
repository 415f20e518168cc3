/*
 * Turns RTP audio received on a Link into audio frames raised by the capture provider base class.
 * start registers RTP and RTCP handlers on the link and stop removes them. Each RTP packet can
 * first be dropped or postponed to simulate a poor network. It is then filtered by mute state,
 * media type and stream index, and reordered in a jitter buffer for its payload type. Next it is
 * checked for sequence gaps, which are filled with silent concealment frames, and it is finally
 * depacketized and decoded by the codec for that payload type. RTCP packets go to every codec and
 * to the paired render provider.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteAudioCaptureProvider extends AudioCaptureProvider {
	
	//
	// OVERRIDABLE METHODS
	//
	
	@Override
	public void destroy() {
		// Each codec is destroyed on its own, so one that fails is logged and the rest are still
		// destroyed.
		for (AudioCodec codec : getCodecs()) {			
			Log.infoFormat("Destroying audio decoder: {0}", new String[] { codec.getKey() });
			try {
				codec.destroyInternal();
			}
			catch (Exception ex) {
				Log.error(StringExtensions.format("Could not destroy audio decoder: {0}", codec.getKey()), ex);
			}
		}
	}
	
	@Override
	public String[] getDeviceNames() {
		// The single device name is the peer id of the link; without a link there are no devices.
		if (getLink() == null) {
			return new String[0];
		}
		else {
			return new String[] { getLink().getPeerId() };
		}
	}
	
	@Override
	public String getLabel() {
		ArrayList<String> names = new ArrayList<String>();
		for (AudioCodec codec : getCodecs()) {
			names.add(codec.getEncodingName());
		}
		// For example, codecs named opus and PCMU give "Remote Audio Capture (opus, PCMU)".
		return StringExtensions.format("Remote Audio Capture ({0})", StringExtensions.join(", ", names.toArray(new String[0])));
	}
	
	@Override
	public void initialize(AudioCaptureInitializeArgs captureArgs) {

	}
	
	//
	// INTERNAL PROPERTIES
	//
	
	private boolean _bypassDecode;
	public boolean getBypassDecode() { return _bypassDecode; }
	public void setBypassDecode(boolean value) { _bypassDecode = value; }
	
	private AudioCodec[] _codecs;
	public AudioCodec[] getCodecs() { return _codecs; }
	private void setCodecs(AudioCodec[] value) { _codecs = value; }
	
	private int __delayPacketMaximum = 0;
	public int getDelayPacketMaximum() { return __delayPacketMaximum; }
	/**
	 * Negative maximums are stored as 0.
	 */
	public void setDelayPacketMaximum(int value) { __delayPacketMaximum = MathAssistant.max(value, 0); }
	
	private int __delayPacketProbability = 0;
	public int getDelayPacketProbability() { return __delayPacketProbability; }
	/**
	 * Clamped to 0..100, so 150 is stored as 100 and -5 as 0; 0 disables simulated delay.
	 */
	public void setDelayPacketProbability(int value) { __delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0); }
	
	private boolean _disableJitterBuffer;
	public boolean getDisableJitterBuffer() { return _disableJitterBuffer; }
	public void setDisableJitterBuffer(boolean value) { _disableJitterBuffer = value; }
	
	private boolean _disablePLC;
	public boolean getDisablePLC() { return _disablePLC; }
	public void setDisablePLC(boolean value) { _disablePLC = value; }
	
	private int __dropPacketProbability = 0;
	public int getDropPacketProbability() { return __dropPacketProbability; }
	/**
	 * Clamped to 0..100 like the delay probability; 0 disables simulated loss.
	 */
	public void setDropPacketProbability(int value) { __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0); }
	
	private Link _link;
	public Link getLink() { return _link; }
	private void setLink(Link value) { _link = value; }
	
	private Stream _negotiatedStream;
	public Stream getNegotiatedStream() { return _negotiatedStream; }
	private void setNegotiatedStream(Stream value) { _negotiatedStream = value; }
	
	private RemoteAudioRenderProvider _renderProvider;
	public RemoteAudioRenderProvider getRenderProvider() { return _renderProvider; }
	private void setRenderProvider(RemoteAudioRenderProvider value) { _renderProvider = value; }
	
	private AudioStream _stream;
	public AudioStream getStream() { return _stream; }
	private void setStream(AudioStream value) { _stream = value; }
	
	private int _streamIndex;
	public int getStreamIndex() { return _streamIndex; }
	private void setStreamIndex(int value) { _streamIndex = value; }
	
	//
	// PRIVATE VARIABLES
	//	
	private HashMap<String, AudioCodec> _codecHash = new HashMap<String, AudioCodec>();
	private HashMap<String, RemoteCaptureJitterBuffer> _jitterBufferHash = new HashMap<String, RemoteCaptureJitterBuffer>();
	/**
	 * Postponed packets with their due time; they are released only when a later RTP packet
	 * arrives, since only onLinkReceiveRTP checks them.
	 */
	private ArrayList<RemoteCaptureDelayedReceiveArgs> _delayedReceives = new ArrayList<RemoteCaptureDelayedReceiveArgs>();
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
	/**
	 * Length of the most recent decoded frame; -1 until one is decoded, which keeps concealment
	 * off until then.
	 */
	private int _lastFrameLength = -1;
	/**
	 * -1 means no packet has been processed yet, so the first packet never counts as a loss.
	 */
	private int _lastSequenceNumber = -1;
	
	//
	// PRIVATE METHODS
	//
	
	private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e) {
		try {
			// Check the media stream
			if (Global.equals(e.getStream().getType(), StreamType.Audio)) {
				// Process the packet using the decoder
				if (!super.getIsMuted()) {
					for (AudioCodec codec : getCodecs()) {
						codec.processRTCP(e.getPackets());
					}
				}

				// Process the packet using the renderer
				if (getRenderProvider() != null)
					getRenderProvider().enqueueRtcpPackets(e.getPackets());
			}
		}
		catch (Exception ex) {
			Log.error("Could not capture remote audio RTCP frame.", ex);
		}
	}
	
	private void onLinkReceiveRTP(LinkReceiveRTPArgs e) {
		// Possibly drop packet
		if (getDropPacketProbability() != 0 && super.shouldDropPacket(getDropPacketProbability())) {
			return;
		}
		
		// Get timestamp
		long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
		
		// Possibly postpone receive
		if (getDelayPacketProbability() != 0 && super.shouldDelayPacket(getDelayPacketProbability())) {
			// The delay is multiplied by the same 10000 factor that turns ticks into the units the
			// recorder uses, and added to the current ticks to give the due time.
			_delayedReceives.add(new RemoteCaptureDelayedReceiveArgs(e, ticks + super.getPacketDelay(getDelayPacketMaximum()) * 10000));
		}
		else {		
			receive(e);
		}
		
		// Resolve any delayed receives
		for (int i = 0; i < ArrayListExtensions.getCount(_delayedReceives); i++) {
			RemoteCaptureDelayedReceiveArgs delayedReceive = ArrayListExtensions.getItem(_delayedReceives).get(i);
			if (delayedReceive.isReady(ticks)) {
				ArrayListExtensions.removeAt(_delayedReceives, i);
				// Steps back after removal so the item that shifted into slot i is not skipped.
				i--;
				
				receive(delayedReceive.getReceiveArgs());
			}
		}
	}
	
	private void processJitterBuffer(RTPPacket packet) {
		if (getDisableJitterBuffer()) {
			processPacket(packet);
		}
		else {
			RemoteCaptureJitterBuffer jitterBuffer = null;
			Holder<RemoteCaptureJitterBuffer> jitterBufferHolder = new Holder<RemoteCaptureJitterBuffer>(jitterBuffer);
			// Payload types without a jitter buffer are processed at once, in arrival order.
			boolean jitterBufferFound = HashMapExtensions.tryGetValue(_jitterBufferHash, ByteExtensions.toString(packet.getPayloadType()), jitterBufferHolder);
			jitterBuffer = jitterBufferHolder.getValue();
			if (jitterBufferFound) {
				// A late packet is refused by push, but pull still runs, so packets already
				// buffered keep flowing.
				boolean wasPushed = jitterBuffer.push(packet);
				if (!wasPushed && Log.getIsDebugEnabled()) {
					Log.debug("Jitter buffer is discarding late packet for audio stream.");
				}
				RTPPacket[] packets = jitterBuffer.pull();
				for (RTPPacket p : packets) {
					processPacket(p);
				}
			}
			else {
				processPacket(packet);
			}
		}		
	}
	
	private void processPacket(RTPPacket packet) {
		// Update sequence and retrieve the number of lost frames
		int numberOfLostFrames = updateSequenceNumber(packet);
		
		// If some frames were lost, add silent frames of the same length
		if (numberOfLostFrames > 0 && !getDisablePLC() && _lastFrameLength > -1) {
			// Warn user
			if (Log.getIsDebugEnabled()) {
				Log.debugFormat("Adding {0} frames of loss concealment to incoming audio stream. Packet sequence violated.", new String[] { IntegerExtensions.toString(numberOfLostFrames) });
			} 
			
			// Enqueue frames
			for (int i = 0; i < numberOfLostFrames; i++) {
				// A zero-filled buffer of the last decoded length stands in for each missing
				// packet.
				super.raiseFrame(new AudioBuffer(new byte[_lastFrameLength]));
			}
		}
		
		receivePacket(packet);
	}
	
	private void receive(LinkReceiveRTPArgs e) {
		try {		
			// Mute is checked here, after the delay step, so a packet delayed while unmuted is
			// dropped if it is released while muted.
			if (!super.getIsMuted() && Global.equals(e.getStream().getType(), StreamType.Audio) && e.getStreamIndex() == getStreamIndex()) {
				processJitterBuffer(e.getPacket());
			}
		}
		catch (Exception ex) {
			Log.error("Could not capture remote audio frame.", ex);
		}
	}
	
	private void receivePacket(RTPPacket packet) {
		AudioCodec decoder = null;
		Holder<AudioCodec> decoderHolder = new Holder<AudioCodec>(decoder);
		boolean decoderFound = HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(packet.getPayloadType()), decoderHolder);
		decoder = decoderHolder.getValue();
		// Packets whose payload type has no codec are ignored without logging.
		if (decoderFound) {
			byte[] encodedFrame = decoder.depacketize(packet);
			
			if (encodedFrame != null) {
				// In bypass mode the depacketized bytes are raised still encoded, and the decoder
				// never runs.
				if (getBypassDecode()) {
					AudioBuffer buffer = new AudioBuffer(encodedFrame);
					buffer.setEncoded(true);
					super.raiseFrame(buffer);
				}
				else {
					AudioBuffer decodedBuffer = decoder.decodeInternal(encodedFrame);

					if (decodedBuffer != null) {
						// The decoded frame keeps the RTP timestamp of its packet.
						decodedBuffer.setPresentationTimestamp(packet.getTimestamp());
						
						// Save frame length for PLC
						_lastFrameLength = decodedBuffer.getLength();

						// Buffers the decoder attaches to the frame are raised first, so listeners
						// get audio in order.
						if (decodedBuffer.getPreviousBuffers() != null) {
							for (AudioBuffer previousBuffer : decodedBuffer.getPreviousBuffers()) {
								super.raiseFrame(previousBuffer);
							}
						}

						super.raiseFrame(decodedBuffer);
					}
				}
			}
		}
	}
	
	private int updateSequenceNumber(RTPPacket packet) {
		int numberOfLostFrames = 0;
		if (_lastSequenceNumber > -1) {
			// One less than the sequence gap: if the last number was 10 and this one is 13, the
			// delta of 3 gives 2 lost frames; with consecutive numbers the result is 0.
			numberOfLostFrames = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastSequenceNumber) - 1;
		}
		// Always updated, even after a gap, so each gap is reported only once.
		_lastSequenceNumber = packet.getSequenceNumber();
		return numberOfLostFrames;
	}
	
	//
	// CONSTRUCTORS
	//
	
	public RemoteAudioCaptureProvider(Link link, Stream negotiatedStream, AudioStream stream, int streamIndex, AudioCodec[] codecs, RemoteAudioRenderProvider renderProvider, int jitterBufferLength, int jitterBufferMaxLength) {
		setLink(link);
		setNegotiatedStream(negotiatedStream);
		setStream(stream);
		setStreamIndex(streamIndex);
		setCodecs(codecs);
		setRenderProvider(renderProvider);

		// Every codec gets its own decoder entry and its own jitter buffer, keyed by the same
		// payload-type text and built with that codec's clock rate.
		for (AudioCodec codec : codecs) {
			HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
			HashMapExtensions.getItem(_jitterBufferHash).put(IntegerExtensions.toString(codec.getPayloadType()), new RemoteCaptureJitterBuffer("audio", codec.getClockRate(), jitterBufferLength, jitterBufferMaxLength));
		}
		
		// The handlers are created once and reused, so start and stop can remove exactly the
		// instances they added; exceptions are swallowed so none reach the link's event dispatch.
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
			public void invoke(LinkReceiveRTPArgs e) {
				try {
					onLinkReceiveRTP(e);
				}
				catch (Exception ex) { }
			}
		};
		
		_onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
			public void invoke(LinkReceiveRTCPArgs e) {
				try {
					onLinkReceiveRTCP(e);
				}
				catch (Exception ex) { }
			}
		};
	}
	
	//
	// OVERRIDDEN METHODS
	//
	
	@Override
	public boolean start() {
		// Removing each handler before adding it keeps repeated calls to start from stacking
		// duplicate registrations.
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
}
