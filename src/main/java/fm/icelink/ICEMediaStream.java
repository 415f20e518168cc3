/*
 * Models one media line of an ICE session, built either from a parsed SDP media description or
 * directly through the constructor. The stream owns one component when RTP and RTCP are
 * multiplexed or the protocol is SCTP, and two (RTP first, RTCP second) otherwise; most setters
 * copy the full set of shared settings into those components through updateComponentProps.
 * Candidate discovery binds host sockets (real UDP or virtual) and ranks them by adapter speed. It
 * then asks each configured server for server-reflexive (STUN bind) and relayed (TURN allocate)
 * candidates, and adds and announces each one that is not redundant. Encryption is settled either
 * by DTLS or by matching SDES crypto suites against the remote stream. Outgoing RTP is encrypted,
 * kept in a ring buffer for NACK resends and counted for sender reports, while incoming RTP and
 * RTCP update loss, jitter and sender-report state before the owner's handlers run.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.UdpSocket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/// <summary>
/// Represents an ICE-aware media stream.
/// </summary>
class ICEMediaStream extends Dynamic
{

	private String __cname;

	String getCname()
	{
		return __cname;
	}

	/**
	 * Like each setter here that ends in updateComponentProps, this copies every shared setting
	 * into every component, not only the changed one, so the components always mirror the stream
	 * after the call.
	 */
	void setCname(String value)
	{
		__cname = value;
		updateComponentProps();
	}

	/**
	 * Set by setCompleted once gathering is over; serverBind, serverAllocate and both failure
	 * handlers check it, so no new server request starts afterwards and late failures are dropped.
	 */
	private boolean _completed;

	public boolean getCompleted()
	{
		return _completed;
	}

	private void setCompleted(boolean value)
	{
		_completed = value;
	}

	/**
	 * Element i holds the component whose id is i + 1 (see fetchComponentById). There is one
	 * element for multiplexed RTP/RTCP or SCTP and two otherwise, with the RTCP component second.
	 */
	private ICEComponent[] _components;

	ICEComponent[] getComponents()
	{
		return _components;
	}

	private void setComponents(ICEComponent[] value)
	{
		_components = value;
	}

	private ArrayList<SDPCryptoAttribute> __cryptoAttributes;

	/// <summary>
	/// The cryptographic attributes which store security-related information.
	/// </summary>
	public SDPCryptoAttribute[] getCryptoAttributes()
	{
		// ArrayList.toArray returns a new array, so callers get a snapshot and cannot change the
		// stored list through it; removeEncryptionMode relies on this to remove while iterating.
		return __cryptoAttributes.toArray(new SDPCryptoAttribute[0]);
	}

	private void setCryptoAttributes(ArrayList<SDPCryptoAttribute> value)
	{
		__cryptoAttributes = value;
	}

	private int __deadStreamTimeout;

	int getDeadStreamTimeout()
	{
		return __deadStreamTimeout;
	}

	void setDeadStreamTimeout(int value)
	{
		__deadStreamTimeout = value;
		updateComponentProps();
	}

	private Direction _direction;

	Direction getDirection()
	{
		return _direction;
	}

	private void setDirection(Direction value)
	{
		_direction = value;
	}

	/**
	 * Checked only by sendReport, so this stops the periodic one-second reports, while sendBye and
	 * explicit sendRTCP calls still go out.
	 */
	private boolean _disableAutomaticReports;

	boolean getDisableAutomaticReports()
	{
		return _disableAutomaticReports;
	}

	void setDisableAutomaticReports(boolean value)
	{
		_disableAutomaticReports = value;
	}

	/**
	 * Set by fromSDPMediaDescription when the m= line carries port 0; toSDPMediaDescription then
	 * writes port 0 back instead of its placeholder port.
	 */
	private boolean _disabled;

	/// <summary>
	/// Determines whether the media stream is disabled.
	/// </summary>
	public boolean getDisabled()
	{
		return _disabled;
	}

	public void setDisabled(boolean value)
	{
		_disabled = value;
	}

	private boolean __disableKeepAliveThread;

	boolean getDisableKeepAliveThread()
	{
		return __disableKeepAliveThread;
	}

	void setDisableKeepAliveThread(boolean value)
	{
		__disableKeepAliveThread = value;
		updateComponentProps();
	}

	/**
	 * Has to be set before initializeEncryption(true), which clones it for each component and
	 * derives the advertised SHA-256 fingerprint from it.
	 */
	private Certificate _dtlsCertificate;

	Certificate getDtlsCertificate()
	{
		return _dtlsCertificate;
	}

	void setDtlsCertificate(Certificate value)
	{
		_dtlsCertificate = value;
	}

	private CipherSuite[] _dtlsCipherSuites;

	CipherSuite[] getDtlsCipherSuites()
	{
		return _dtlsCipherSuites;
	}

	void setDtlsCipherSuites(CipherSuite[] value)
	{
		_dtlsCipherSuites = value;
	}

	private ProtocolVersion _dtlsClientVersion;

	ProtocolVersion getDtlsClientVersion()
	{
		return _dtlsClientVersion;
	}

	void setDtlsClientVersion(ProtocolVersion value)
	{
		_dtlsClientVersion = value;
	}

	/**
	 * Filled either by initializeEncryption(true) from the local certificate or by
	 * setFingerprintAttribute when the stream was parsed from SDP.
	 */
	private String __dtlsLocalFingerprint;

	String getDtlsLocalFingerprint()
	{
		return __dtlsLocalFingerprint;
	}

	private void setDtlsLocalFingerprint(String value)
	{
		__dtlsLocalFingerprint = value;
		updateComponentProps();
	}

	private String __dtlsLocalFingerprintAlgorithm;

	String getDtlsLocalFingerprintAlgorithm()
	{
		return __dtlsLocalFingerprintAlgorithm;
	}

	private void setDtlsLocalFingerprintAlgorithm(String value)
	{
		__dtlsLocalFingerprintAlgorithm = value;
		updateComponentProps();
	}

	private String __dtlsRemoteFingerprint;

	String getDtlsRemoteFingerprint()
	{
		return __dtlsRemoteFingerprint;
	}

	private void setDtlsRemoteFingerprint(String value)
	{
		__dtlsRemoteFingerprint = value;
		updateComponentProps();
	}

	private String __dtlsRemoteFingerprintAlgorithm;

	String getDtlsRemoteFingerprintAlgorithm()
	{
		return __dtlsRemoteFingerprintAlgorithm;
	}

	private void setDtlsRemoteFingerprintAlgorithm(String value)
	{
		__dtlsRemoteFingerprintAlgorithm = value;
		updateComponentProps();
	}

	private ProtocolVersion _dtlsServerMaxVersion;

	ProtocolVersion getDtlsServerMaxVersion()
	{
		return _dtlsServerMaxVersion;
	}

	void setDtlsServerMaxVersion(ProtocolVersion value)
	{
		_dtlsServerMaxVersion = value;
	}

	private ProtocolVersion _dtlsServerMinVersion;

	ProtocolVersion getDtlsServerMinVersion()
	{
		return _dtlsServerMinVersion;
	}

	void setDtlsServerMinVersion(ProtocolVersion value)
	{
		_dtlsServerMinVersion = value;
	}

	/**
	 * Stays Default (written as actpass) unless an SDP setup attribute says active or passive, or
	 * updateEncryption picks a role from the server flag.
	 */
	private EncryptionRole _encryptionRole;

	/// <summary>
	/// The encryption role this endpoint represents.
	/// </summary>
	public EncryptionRole getEncryptionRole()
	{
		return _encryptionRole;
	}

	private void setEncryptionRole(EncryptionRole value)
	{
		_encryptionRole = value;
	}

	private ArrayList<EncryptionMode> __encryptionModes;

	/// <summary>
	/// The supported encryption standards.
	/// </summary>
	public EncryptionMode[] getEncryptionModes()
	{
		return __encryptionModes.toArray(new EncryptionMode[0]);
	}

	/// <summary>
	/// The local DTLS fingerprint attribute, if any.
	/// </summary>
	public SDPFingerprintAttribute getFingerprintAttribute()
	{
		
			// Both the hash name and the fingerprint are needed; with either missing the stream
			// reports no fingerprint, which toSDPMediaDescription treats as no DTLS and answers by
			// listing SDES crypto lines instead.
			if (getDtlsLocalFingerprintAlgorithm() == null || getDtlsLocalFingerprint() == null)
			{
				return null;
			}

			return new SDPFingerprintAttribute(getDtlsLocalFingerprintAlgorithm(), getDtlsLocalFingerprint());
		
	}

	private void setFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute)
	{
		
			// Null switches off offering DTLS. Otherwise the fingerprint and hash name are stored,
			// and their setters push them to the components.
			if (fingerprintAttribute == null)
			{
				setOfferDtls(false);
			}
			else
			{
				setDtlsLocalFingerprint(fingerprintAttribute.getFingerprint());
				setDtlsLocalFingerprintAlgorithm(fingerprintAttribute.getHashFunction());
			}
		
	}

	public void setRemoteFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute)
	{
		
			// Takes the peer's fingerprint; null turns DTLS use off, and setUseDtls pushes that
			// flag to every component.
			if (fingerprintAttribute == null)
			{
				setUseDtls(false);
			}
			else
			{
				setDtlsRemoteFingerprint(fingerprintAttribute.getFingerprint());
				setDtlsRemoteFingerprintAlgorithm(fingerprintAttribute.getHashFunction());
			}
		
	}

	private int __index;

	/// <summary>
	/// The index of the media stream.
	/// </summary>
	int getIndex()
	{
		return __index;
	}

	private void setIndex(int value)
	{
		__index = value;
		updateComponentProps();
	}

	private int __keepAliveInterval;

	int getKeepAliveInterval()
	{
		return __keepAliveInterval;
	}

	void setKeepAliveInterval(int value)
	{
		__keepAliveInterval = value;
		updateComponentProps();
	}

	/**
	 * Order follows the SDP payload-type list; only the RTP component receives this list when it
	 * changes.
	 */
	private ArrayList<ICEMediaFormat> __mediaFormats;

	public void addMediaFormat(ICEMediaFormat format)
	{
		
			__mediaFormats.add(format);
			// Only the RTP component carries media formats, so only it is refreshed here; the RTCP
			// component, if there is one, is left untouched.
			updateComponentProps(getRtpComponent());
		
	}

	/**
	 * Linear search in stored order; the first format with the payload type wins, and null means
	 * the payload type was never negotiated.
	 */
	private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType)
	{
		
			for (ICEMediaFormat mediaFormat : getMediaFormats())
			{
				if (mediaFormat.getRtpPayloadType() == payloadType)
				{
					return mediaFormat;
				}
			}
			return null;
		
	}

	public ICEMediaFormat[] getMediaFormats()
	{
		
			return __mediaFormats.toArray(new ICEMediaFormat[0]);
		
	}

	private boolean _multiplexRtpRtcp;

	boolean getMultiplexRtpRtcp()
	{
		return _multiplexRtpRtcp;
	}

	private void setMultiplexRtpRtcp(boolean value)
	{
		_multiplexRtpRtcp = value;
	}

	/**
	 * True when a fingerprint was present and every listed encryption mode is Default;
	 * initializeEncryption(remote) uses it to leave keying to DTLS when both sides offer it.
	 */
	private boolean _offerDtls;

	public boolean getOfferDtls()
	{
		return _offerDtls;
	}

	private void setOfferDtls(boolean value)
	{
		_offerDtls = value;
	}

	private boolean __useDtls;

	boolean getUseDtls()
	{
		return __useDtls;
	}

	private void setUseDtls(boolean value)
	{
		__useDtls = value;
		updateComponentProps();
	}

	/**
	 * The on* handlers below are invoked through their getters with no null check by the process
	 * and raise methods, so the owner needs to set each one before its event can occur.
	 */
	private SingleAction<ICEMediaStream> _onDeadStream;

	SingleAction<ICEMediaStream> getOnDeadStream()
	{
		return _onDeadStream;
	}

	void setOnDeadStream(SingleAction<ICEMediaStream> value)
	{
		_onDeadStream = value;
	}

	private EmptyAction _onDTLSFinished;

	EmptyAction getOnDTLSFinished()
	{
		return _onDTLSFinished;
	}

	void setOnDTLSFinished(EmptyAction value)
	{
		_onDTLSFinished = value;
	}

	private SingleAction<ICECandidate> _onLocalCandidate;

	SingleAction<ICECandidate> getOnLocalCandidate()
	{
		return _onLocalCandidate;
	}

	void setOnLocalCandidate(SingleAction<ICECandidate> value)
	{
		_onLocalCandidate = value;
	}

	private SingleAction<String> _onPeerClose;

	SingleAction<String> getOnPeerClose()
	{
		return _onPeerClose;
	}

	void setOnPeerClose(SingleAction<String> value)
	{
		_onPeerClose = value;
	}

	private SingleAction<ICEMediaStream> _onRelayFailure;

	SingleAction<ICEMediaStream> getOnRelayFailure()
	{
		return _onRelayFailure;
	}

	void setOnRelayFailure(SingleAction<ICEMediaStream> value)
	{
		_onRelayFailure = value;
	}

	private Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> _onRTCPPackets;

	Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> getOnRTCPPackets()
	{
		return _onRTCPPackets;
	}

	void setOnRTCPPackets(Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> value)
	{
		_onRTCPPackets = value;
	}

	private Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> _onRTPPacket;

	Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> getOnRTPPacket()
	{
		return _onRTPPacket;
	}

	void setOnRTPPacket(Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> value)
	{
		_onRTPPacket = value;
	}

	private EmptyAction _onSCTPFinished;

	EmptyAction getOnSCTPFinished()
	{
		return _onSCTPFinished;
	}

	void setOnSCTPFinished(EmptyAction value)
	{
		_onSCTPFinished = value;
	}

	private Action3<SCTPMessage, Integer, ICEMediaStream> _onSCTPMessage;

	Action3<SCTPMessage, Integer, ICEMediaStream> getOnSCTPMessage()
	{
		return _onSCTPMessage;
	}

	void setOnSCTPMessage(Action3<SCTPMessage, Integer, ICEMediaStream> value)
	{
		_onSCTPMessage = value;
	}

	private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;

	Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest()
	{
		return _onSTUNRequest;
	}

	void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> value)
	{
		_onSTUNRequest = value;
	}

	/**
	 * _maxQueuedPackets is handed to each real UdpSocket created in createSocket; _portMin and
	 * _portMax bound the random even port chosen in gatherHostCandidates.
	 */
	int _maxQueuedPackets = -1;
	int _portMax;

	private void assignLocalPreferencesToHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception
	{
		
			//interfaces with the highest speed get the highest local preferences,
			//scaled linearly over the range of adapter speeds
			long[] adapterSpeeds = new long[ArrayExtensions.getLength(hostCandidates)];
			// -1 marks not yet seen, so the first candidate sets both bounds; with no candidates
			// both stay -1, the range is 0 and the loop below does nothing.
			long minAdapterSpeed = -1;
			long maxAdapterSpeed = -1;
			for (int i = 0; i < ArrayExtensions.getLength(hostCandidates); i++)
			{
				long adapterSpeed = hostCandidates[i].getAdapterSpeed();
				adapterSpeeds[i] = adapterSpeed;

				if (minAdapterSpeed == -1 || adapterSpeed < minAdapterSpeed)
				{
					minAdapterSpeed = adapterSpeed;
				}
				if (maxAdapterSpeed == -1 || adapterSpeed > maxAdapterSpeed)
				{
					maxAdapterSpeed = adapterSpeed;
				}
			}
			final int maxLocalPreference = 65535;
			long speedRange = (maxAdapterSpeed - minAdapterSpeed);
			double preferenceScale = 0;
			// Equal speeds give a range of 0 and leave the scale at 0, which the loop treats as
			// the all-equal case. Example: speeds 10, 20 and 20 give range 10 and scale 65535 / 10
			// = 6553.5.
			if (speedRange > 0)
			{
				preferenceScale = (double)maxLocalPreference / speedRange;
			}
			HashMap<String, Object> usedLocalPreferences = new HashMap<String, Object>();
			for (ICEUdpHostCandidate candidate : hostCandidates)
			{
				long adapterSpeedOffset = (candidate.getAdapterSpeed() - minAdapterSpeed);
				if (preferenceScale == 0)
				{
					//all adapters have the same speed
					candidate.setLocalPreference(maxLocalPreference);
				}
				else
				{
					// The slowest adapter maps to 0 and the fastest to 65535; with the example
					// speeds, 10 maps to 0 × 6553.5 = 0 and 20 maps to 10 × 6553.5 = 65535.
					double scaledPreference = (adapterSpeedOffset * preferenceScale);
					candidate.setLocalPreference((int)scaledPreference);
				}

				//avoid local preference collisions
				boolean decrement = true;
				// Keeps preferences unique: on a clash the value steps down until free, or up once
				// 0 has been reached. Example: the second 20-speed candidate clashes at 65535 and
				// lands on 65534; with equal speeds, three candidates get 65535, 65534 and 65533.
				// The map serves only as a set keyed by the decimal string.
				while (usedLocalPreferences.containsKey(IntegerExtensions.toString(Integer.valueOf(candidate.getLocalPreference()))))
				{
					// The direction flips to upward on reaching 0 and stays upward for the rest of
					// this candidate's search, so a second candidate at 0 moves to 1.
					if (candidate.getLocalPreference() == 0)
					{
						decrement = false;
					}
					int localPreference = candidate.getLocalPreference();
					localPreference = decrement ? (localPreference - 1) : (localPreference + 1);
					candidate.setLocalPreference(localPreference);
				}
				HashMapExtensions.getItem(usedLocalPreferences).put(IntegerExtensions.toString(Integer.valueOf(candidate.getLocalPreference())), new Object());
			}
		
	}

	int _portMin = -1;

	/**
	 * When set, startHostCandidates builds a server-reflexive candidate from this address and each
	 * host candidate's port without contacting any server.
	 */
	private String _publicIPAddress;

	/// <summary>
	/// A public IP address that should be used in the ICE discovery process.
	/// </summary>
	String getPublicIPAddress()
	{
		return _publicIPAddress;
	}

	void setPublicIPAddress(String value)
	{
		_publicIPAddress = value;
	}

	private RtpMode _rtpMode;

	RtpMode getRtpMode()
	{
		return _rtpMode;
	}

	private void setRtpMode(RtpMode value)
	{
		_rtpMode = value;
	}

	private TransportAddress[] _serverAddresses;

	/// <summary>
	/// The STUN or TURN server addresses.
	/// </summary>
	TransportAddress[] getServerAddresses()
	{
		return _serverAddresses;
	}

	private void setServerAddresses(TransportAddress[] value)
	{
		_serverAddresses = value;
	}

	private int __sctpChannelCount;

	int getSctpChannelCount()
	{
		return __sctpChannelCount;
	}

	private void setSctpChannelCount(int value)
	{
		__sctpChannelCount = value;
		updateComponentProps();
	}

	private long __sctpMaxMessageSize;

	long getSctpMaxMessageSize()
	{
		return __sctpMaxMessageSize;
	}

	private void setSctpMaxMessageSize(long value)
	{
		__sctpMaxMessageSize = value;
		updateComponentProps();
	}

	private int __sctpPort;

	int getSctpPort()
	{
		return __sctpPort;
	}

	private void setSctpPort(int value)
	{
		__sctpPort = value;
		updateComponentProps();
	}

	private String __sctpProtocol;

	String getSctpProtocol()
	{
		return __sctpProtocol;
	}

	private void setSctpProtocol(String value)
	{
		__sctpProtocol = value;
		updateComponentProps();
	}

	private String __sdpMediaType;

	/// <summary>
	/// Corresponds to mediaType in SDP m= line (e.g. "audio", "video", "text", "application", or "message")
	/// </summary>
	String getSdpMediaType()
	{
		return __sdpMediaType;
	}

	private void setSdpMediaType(String value)
	{
		__sdpMediaType = value;
		updateComponentProps();
	}

	private boolean __suppressPrivateCandidates;

	/// <summary>
	/// Whether to suppress candidates with private prefixes in their address.
	/// </summary>
	boolean getSuppressPrivateCandidates()
	{
		return __suppressPrivateCandidates;
	}

	void setSuppressPrivateCandidates(boolean value)
	{
		__suppressPrivateCandidates = value;
		updateComponentProps();
	}

	private boolean __suppressPublicCandidates;

	/// <summary>
	/// Whether to suppress candidates without private prefixes in their address (i.e. public candidates).
	/// </summary>
	boolean getSuppressPublicCandidates()
	{
		return __suppressPublicCandidates;
	}

	void setSuppressPublicCandidates(boolean value)
	{
		__suppressPublicCandidates = value;
		updateComponentProps();
	}

	private boolean __suppressRelayCandidates;

	/// <summary>
	/// Whether to suppress relayed candidates.
	/// </summary>
	boolean getSuppressRelayCandidates()
	{
		return __suppressRelayCandidates;
	}

	void setSuppressRelayCandidates(boolean value)
	{
		__suppressRelayCandidates = value;
		updateComponentProps();
	}

	/**
	 * Keys under which the bind and allocate argument objects ride along on the request args, so
	 * the success and failure callbacks can get them back; each callback removes the value once it
	 * is read.
	 */
	private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
	private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";

	/**
	 * Receives the TURN result for one host candidate and adds its reflexive and relayed
	 * candidates to that host's component, each only if no held candidate shares its redundancy
	 * key, announcing each one added.
	 */
	private void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs e) throws Exception
	{
		
			ICEComponent component = fetchComponentById(e.getHostCandidate().getComponentId());
			if (!isRedundant(e.getServerReflexiveCandidate(), component))
			{
				component.addCandidate(e.getServerReflexiveCandidate(), getRole());
				raiseLocalCandidate(e.getServerReflexiveCandidate());
			}
			if (!isRedundant(e.getRelayedCandidate(), component))
			{
				component.addCandidate(e.getRelayedCandidate(), getRole());
				raiseLocalCandidate(e.getRelayedCandidate());
			}
		
	}

	private void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs e) throws Exception
	{
		
			ICEComponent component = fetchComponentById(e.getHostCandidate().getComponentId());
			if (!isRedundant(e.getServerReflexiveCandidate(), component))
			{
				component.addCandidate(e.getServerReflexiveCandidate(), getRole());
				raiseLocalCandidate(e.getServerReflexiveCandidate());
			}
		
	}

	/**
	 * Component ids start at 1, so id 1 is element 0 and id 2 element 1; any other id falls
	 * outside the array.
	 */
	ICEComponent fetchComponentById(int id)
	{
		
			return getComponents()[id - 1];
		
	}

	/// <summary>
	/// Creates an ICE-aware media stream from a collection of SDP session attributes and a media description.
	/// </summary>
	/// <param name="mediaDescription">The SDP media description.</param>
	/// <param name="message">The general SDP media attributes.</param>
	/// <param name="serverAddresses">The list of STUN/TURN servers to use when discovering candidates.</param>
	/// <param name="index">The 0-based index of this media stream.</param>
	public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage message, TransportAddress[] serverAddresses, int index) throws Exception
	{
		
			//the first pass gathers a bunch of attributes we'll need
			ArrayList<SDPRtpMapAttribute> rtpMaps = new ArrayList<SDPRtpMapAttribute>();
			ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
			SDPFingerprintAttribute fingerprintAttribute = null;
			SDPIceUfragAttribute iceUfragAttribute = null;
			SDPIcePasswordAttribute icePasswordAttribute = null;
			SDPSetupAttribute setupAttribute = null;
			SDPRtcpMuxAttribute rtcpMuxAttribute = null;
			SDPSctpMapAttribute sctpMapAttribute = null;
			SDPSctpMaxMessageSizeAttribute sctpMaxMessageSizeAttribute = null;
			SDPSsrcAttribute cnameSsrcAttribute = null;
			// Defaults to send-receive when neither level carries a direction attribute; among
			// those present, the last one read wins, and media level is read after session level.
			Direction direction = Direction.SendReceive;
			//check session-level attributes for anything relevant...
			for (SDPAttribute sessionAttribute : message.getSessionAttributes())
			{
				// Session-level values are read first, so media-level ones read afterwards
				// overwrite them. Crypto attributes from both levels pile up in one list with the
				// session ones first, while rtcp-mux, sctpmap, max-message-size and ssrc are only
				// taken from media level.
				if (sessionAttribute instanceof SDPCryptoAttribute)
				{
					cryptoAttributes.add((SDPCryptoAttribute)sessionAttribute);
				}
				else if (sessionAttribute instanceof SDPFingerprintAttribute)
				{
					fingerprintAttribute = (SDPFingerprintAttribute)sessionAttribute;
				}
				else if (sessionAttribute instanceof SDPIceUfragAttribute)
				{
					iceUfragAttribute = (SDPIceUfragAttribute)sessionAttribute;
				}
				else if (sessionAttribute instanceof SDPIcePasswordAttribute)
				{
					icePasswordAttribute = (SDPIcePasswordAttribute)sessionAttribute;
				}
				else if (sessionAttribute instanceof SDPSetupAttribute)
				{
					setupAttribute = (SDPSetupAttribute)sessionAttribute;
				}
				else if (sessionAttribute instanceof SDPSendReceiveAttribute)
				{
					direction = Direction.SendReceive;
				}
				else if (sessionAttribute instanceof SDPSendOnlyAttribute)
				{
					direction = Direction.SendOnly;
				}
				else if (sessionAttribute instanceof SDPReceiveOnlyAttribute)
				{
					direction = Direction.ReceiveOnly;
				}
				else if (sessionAttribute instanceof SDPInactiveAttribute)
				{
					direction = Direction.Inactive;
				}
			}
			//prefer media-level attributes, if we find any
			for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
			{
				if (mediaAttribute instanceof SDPRtpMapAttribute)
				{
					rtpMaps.add((SDPRtpMapAttribute)mediaAttribute);
				}
				else if (mediaAttribute instanceof SDPCryptoAttribute)
				{
					cryptoAttributes.add((SDPCryptoAttribute)mediaAttribute);
				}
				else if (mediaAttribute instanceof SDPFingerprintAttribute)
				{
					fingerprintAttribute = (SDPFingerprintAttribute)mediaAttribute;
				}
				else if (mediaAttribute instanceof SDPIceUfragAttribute)
				{
					iceUfragAttribute = (SDPIceUfragAttribute)mediaAttribute;
				}
				else if (mediaAttribute instanceof SDPIcePasswordAttribute)
				{
					icePasswordAttribute = (SDPIcePasswordAttribute)mediaAttribute;
				}
				else if (mediaAttribute instanceof SDPSetupAttribute)
				{
					setupAttribute = (SDPSetupAttribute)mediaAttribute;
				}
				else if (mediaAttribute instanceof SDPRtcpMuxAttribute)
				{
					rtcpMuxAttribute = (SDPRtcpMuxAttribute)mediaAttribute;
				}
				else if (mediaAttribute instanceof SDPSendReceiveAttribute)
				{
					direction = Direction.SendReceive;
				}
				else if (mediaAttribute instanceof SDPSendOnlyAttribute)
				{
					direction = Direction.SendOnly;
				}
				else if (mediaAttribute instanceof SDPReceiveOnlyAttribute)
				{
					direction = Direction.ReceiveOnly;
				}
				else if (mediaAttribute instanceof SDPInactiveAttribute)
				{
					direction = Direction.Inactive;
				}
				else if (mediaAttribute instanceof SDPSctpPortAttribute)
				{ }// no-op
				else if (mediaAttribute instanceof SDPSctpMaxMessageSizeAttribute)
				{
					sctpMaxMessageSizeAttribute = (SDPSctpMaxMessageSizeAttribute)mediaAttribute;
				}
				else if (mediaAttribute instanceof SDPSctpMapAttribute)
				{
					sctpMapAttribute = (SDPSctpMapAttribute)mediaAttribute;
				}
				else if (mediaAttribute instanceof SDPSsrcAttribute)
				{
					SDPSsrcAttribute ssrcAttribute = (SDPSsrcAttribute)mediaAttribute;

					// Only an ssrc line named cname is kept; if several exist, the last one
					// supplies both the SSRC and the CNAME.
					if (Global.equals(ssrcAttribute.getAttributeName(), "cname"))
					{
						cnameSsrcAttribute = ssrcAttribute;
					}
				}
			}

			//now that we have our attributes, parse 'em in for storage later
			ICEMediaFormat[] mediaFormats = null;
			// Defaults used when no sctpmap is given: the protocol name icelink and 65535 accepted
			// inbound streams, which is also passed to the constructor as the SCTP channel count.
			String sctpProtocol = "icelink";
			int inboundStreamCount = 65535;
			// Any transport string containing SCTP selects the SCTP path and everything else is
			// treated as RTP. SCTP streams get no media formats, while RTP streams get one per
			// rtpmap, in the order the rtpmaps appeared.
			StreamProtocol protocol = fm.StringExtensions.indexOf(mediaDescription.getMedia().getTransportProtocol(), "SCTP") >= 0 ? StreamProtocol.Sctp : StreamProtocol.Rtp;
			if (Global.equals(protocol, StreamProtocol.Sctp))
			{
				if (sctpMapAttribute != null)
				{
					sctpProtocol = sctpMapAttribute.getSctpProtocol();
				}

				mediaFormats = new ICEMediaFormat[0];
			}
			else
			{
				mediaFormats = new ICEMediaFormat[ArrayListExtensions.getCount(rtpMaps)];
				for (int i = 0; i < ArrayListExtensions.getCount(rtpMaps); i++)
				{
					SDPRtpMapAttribute rtpMap = ArrayListExtensions.getItem(rtpMaps).get(i);
					mediaFormats[i] = new ICEMediaFormat(rtpMap.getPayloadType(), rtpMap.getEncodingName(), rtpMap.getClockRate(), rtpMap.getEncodingParameters());
				}
			}

			ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
			// A fingerprint alone means DTLS is offered; the constructor still clears this if any
			// non-Default mode is listed alongside it.
			boolean offerDtls = (fingerprintAttribute != null);
			// Only the four known suites map to modes, one to one, duplicates included; unknown
			// suites are skipped without error.
			for (SDPCryptoAttribute cryptoAttribute : cryptoAttributes)
			{
				if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()))
				{
					encryptionModes.add(EncryptionMode.Default);
				}
				else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()))
				{
					encryptionModes.add(EncryptionMode.Aes128Weak);
				}
				else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()))
				{
					encryptionModes.add(EncryptionMode.NullStrong);
				}
				else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
				{
					encryptionModes.add(EncryptionMode.NullWeak);
				}
			}
			//if there are no encryption modes and there's no fingerprint,
			//then we'll be using no encryption
			if (ArrayListExtensions.getCount(encryptionModes) == 0 && !offerDtls)
			{
				encryptionModes.add(EncryptionMode.Null);
			}

			// Setup values other than active or passive, such as actpass, leave the role at
			// Default.
			EncryptionRole encryptionRole = EncryptionRole.Default;
			if (setupAttribute != null)
			{
				if (Global.equals(setupAttribute.getSetup(), SDPSetup.getActive()))
				{
					encryptionRole = EncryptionRole.Active;
				}
				else if (Global.equals(setupAttribute.getSetup(), SDPSetup.getPassive()))
				{
					encryptionRole = EncryptionRole.Passive;
				}
			}
			// Defaults: no rtcp-mux, Extended RTP mode, SCTP port 5000 and a maximum SCTP message
			// size of 1024 × 64 = 65536 bytes.
			boolean multiplexRtcp = false;
			RtpMode rtpMode = RtpMode.Extended;
			int sctpPort = 5000;
			long sctpMaxMessageSize = 1024 * 64;
			if (Global.equals(protocol, StreamProtocol.Sctp))
			{
				if (sctpMapAttribute != null)
				{
					sctpPort = sctpMapAttribute.getPort();
					// A peer asking for more than 65535 streams is only logged; the local count is
					// not raised to match.
					if (inboundStreamCount < sctpMapAttribute.getStreams())
					{
						Log.warn(fm.StringExtensions.format("Remote client requests {0} inbound streams, while this client is setup to accept {1} streams.", Integer.valueOf(sctpMapAttribute.getStreams()), Integer.valueOf(inboundStreamCount)));
					}
				}
				if (sctpMaxMessageSizeAttribute != null)
				{
					sctpMaxMessageSize = sctpMaxMessageSizeAttribute.getMaxMessageSize();
				}
			}
			else
			{
				// For RTP only the presence of rtcp-mux matters, and the RTP mode is read from the
				// transport protocol string.
				multiplexRtcp = (rtcpMuxAttribute != null);
				rtpMode = SDPRtpAvpMedia.toRtpMode(mediaDescription.getMedia().getTransportProtocol());
			}

			// Left at 0 when there is no cname ssrc line, which makes the constructor draw a
			// random SSRC.
			long synchronizationSource = 0;
			if (cnameSsrcAttribute != null)
			{
				synchronizationSource = cnameSsrcAttribute.getSynchronizationSource();
			}

			//good... we've gathered our attributes, time to parse 'em in
			ICEMediaStream stream = new ICEMediaStream(serverAddresses, mediaFormats, mediaDescription.getMedia().getMediaType(),
				protocol, rtpMode, direction, encryptionModes.toArray(new EncryptionMode[0]), encryptionRole, offerDtls, multiplexRtcp,
				sctpProtocol, inboundStreamCount, sctpPort, sctpMaxMessageSize, synchronizationSource, index);

			// The parsed crypto lines, keys included, are kept as given so initializeEncryption
			// can match them against the local ones.
			stream.setCryptoAttributes(cryptoAttributes);

			if (fingerprintAttribute != null)
			{
				stream.setFingerprintAttribute(fingerprintAttribute);
			}
			// Port 0 on the m= line marks the stream as disabled.
			if (mediaDescription.getMedia().getTransportPort() == 0)
			{
				stream.setDisabled(true);
			}

			if (cnameSsrcAttribute != null)
			{
				stream.setCname(cnameSsrcAttribute.getAttributeValue());
			}
			// ICE credentials are set after construction, so their setters also push them into the
			// new components.
			if (iceUfragAttribute != null)
			{
				stream.setUsername(iceUfragAttribute.getUfrag());
			}
			if (icePasswordAttribute != null)
			{
				stream.setPassword(icePasswordAttribute.getPassword());
			}

			return stream;
		
	}

	/// <summary>
	/// Creates a set of ICE-aware media streams from a collection of SDP media descriptions and corresponding
	/// SDP message attributes.
	/// </summary>
	/// <param name="mediaDescriptions">The SDP media descriptions.</param>
	/// <param name="message">The general SDP media attributes.</param>
	/// <param name="serverAddresses">The list of STUN/TURN servers to use when discovering candidates.</param>
	public static ICEMediaStream[] fromSDPMediaDescriptions(SDPMediaDescription[] mediaDescriptions, SDPMessage message, TransportAddress[] serverAddresses) throws Exception
	{
		
			// Stream indices follow the order of the media descriptions, starting at 0.
			int index = 0;
			ArrayList<ICEMediaStream> list = new ArrayList<ICEMediaStream>();
			for (SDPMediaDescription description : mediaDescriptions)
			{
				list.add(ICEMediaStream.fromSDPMediaDescription(description, message, serverAddresses, index++));
			}
			return list.toArray(new ICEMediaStream[0]);
		
	}

	private ICEUdpHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress) throws Exception
	{
		
			// Tries random even ports until one binds, together with the odd port after it when
			// RTCP needs its own socket, and returns one candidate per component. usedPorts
			// records every even port already tried so none is tried twice.
			ArrayList<ICEUdpHostCandidate> list = new ArrayList<ICEUdpHostCandidate>();
			int port = 0;
			UdpSocket socket;
			VirtualUdpSocket virtualSocket;
			boolean addressInUse = true;
			ArrayList<String> usedPorts = new ArrayList<String>();
			// The socket family follows the address type of the local interface.
			final boolean ipv6 = Global.equals(LocalNetwork.getAddressType(localAddress.getIPAddress()), AddressType.IPv6);
			while (addressInUse)
			{
				//RTP uses an even port, RTCP the odd port after it
				port = (LockedRandomizer.next(_portMin / 2, (_portMax / 2) + 1) * 2);
				// Example: portMin 5000 and portMax 5010 give halves 2500 to 2505, so the
				// candidate ports are the even numbers 5000 through 5010.
				if (!usedPorts.contains(IntegerExtensions.toString(Integer.valueOf(port))))
				{
					socket = null;
					virtualSocket = null;
					// createSocket answers through holders: the real socket is set and the virtual
					// one cleared, or the other way round, and addressInUse says whether the bind
					// failed.
					Holder<UdpSocket> socketHolder = new Holder<UdpSocket>(socket);
					Holder<VirtualUdpSocket> virtualSocketHolder = new Holder<VirtualUdpSocket>(virtualSocket);
					BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
					createSocket(ipv6, localAddress.getIPAddress(), port, socketHolder, virtualSocketHolder, addressInUseHolder);
					socket = socketHolder.getValue();
					virtualSocket = virtualSocketHolder.getValue();
					addressInUse = addressInUseHolder.getValue();
					if (addressInUse)
					{
						usedPorts.add(IntegerExtensions.toString(Integer.valueOf(port)));
					}
					else if (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp))
					{
						// With a single component the one socket carries everything, so no RTCP
						// port is opened.
						list.add(new ICEUdpHostCandidate(socket, virtualSocket, getComponents()[0].getId(), getComponents()[0].getSdpMediaType(), getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
					}
					else
					{
						UdpSocket rtcpSocket = null;
						VirtualUdpSocket rtcpVirtualSocket = null;
						Holder<UdpSocket> rtcpSocketHolder = new Holder<UdpSocket>(rtcpSocket);
						Holder<VirtualUdpSocket> rtcpVirtualSocketHolder = new Holder<VirtualUdpSocket>(rtcpVirtualSocket);
						BooleanHolder rtcpAddressInUseHolder = new BooleanHolder(addressInUse);
						// RTCP takes the odd port directly after the RTP port.
						createSocket(ipv6, localAddress.getIPAddress(), port + 1, rtcpSocketHolder, rtcpVirtualSocketHolder, rtcpAddressInUseHolder);
						rtcpSocket = rtcpSocketHolder.getValue();
						rtcpVirtualSocket = rtcpVirtualSocketHolder.getValue();
						addressInUse = rtcpAddressInUseHolder.getValue();
						if (addressInUse)
						{
							// The even port is marked used, since the pair has to be adjacent, and
							// the RTP socket already bound is closed before the next try.
							usedPorts.add(IntegerExtensions.toString(Integer.valueOf(port)));
							//close the rtp port and try again
							if (socket != null)
							{
								socket.close();
							}
							if (virtualSocket != null)
							{
								virtualSocket.close();
							}
						}
						else
						{
							// The RTP candidate goes to component 1 and the RTCP candidate to
							// component 2; both carry the interface's adapter speed and mask.
							list.add(new ICEUdpHostCandidate(socket, virtualSocket, getComponents()[0].getId(), getComponents()[0].getSdpMediaType(), getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
							list.add(new ICEUdpHostCandidate(rtcpSocket, rtcpVirtualSocket, getComponents()[1].getId(), getComponents()[1].getSdpMediaType(), getComponents()[1].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
						}
					}
				}
				// Gives up once every even port in the range has been tried: (portMax/2) −
				// (portMin/2) + 1 is 2505 − 2500 + 1 = 6 for the 5000–5010 example.
				if (ArrayListExtensions.getCount(usedPorts) == (_portMax / 2) - (_portMin / 2) + 1)
				{
					throw new Exception("All ports are in use.");
				}
			}

			return list.toArray(new ICEUdpHostCandidate[0]);
		
	}

	/**
	 * TURN credentials given to discoverCandidates and handed unchanged to each
	 * ICEServerAllocateArgs built in startHostCandidates.
	 */
	private String[] _turnUsernames;
	private String[] _turnRealms;
	private String[] _turnPasswords;

	/**
	 * Local ICE password; it keys the short-term integrity check on incoming STUN requests and the
	 * integrity attribute of the responses sent back.
	 */
	private String __password;

	String getPassword()
	{
		return __password;
	}

	void setPassword(String value)
	{
		__password = value;
		updateComponentProps();
	}

	private ICEComponent getRtcpComponent()
	{
		
			// With one multiplexed component RTCP shares component 1; otherwise it uses component
			// 2.
			return (ArrayExtensions.getLength(getComponents()) == 1) ? getComponents()[0] : getComponents()[1];
		
	}

	private ICEComponent getRtpComponent()
	{
		
			return getComponents()[0];
		
	}

	private ICEComponent getSctpComponent()
	{
		
			return getComponents()[0];
		
	}

	private String __peerCname;

	String getPeerCname()
	{
		return __peerCname;
	}

	void setPeerCname(String value)
	{
		__peerCname = value;
		updateComponentProps();
	}

	private String __peerPassword;

	String getPeerPassword()
	{
		return __peerPassword;
	}

	void setPeerPassword(String value)
	{
		__peerPassword = value;
		updateComponentProps();
	}

	/**
	 * The peer's ICE ufrag; incoming STUN requests have to carry local ufrag, a colon, then this
	 * value.
	 */
	private String __peerUsername;

	String getPeerUsername()
	{
		return __peerUsername;
	}

	void setPeerUsername(String value)
	{
		__peerUsername = value;
		updateComponentProps();
	}

	private StreamProtocol __protocol;

	/// <summary>
	/// The transport protocol in use (e.g. RTP or SCTP).
	/// </summary>
	StreamProtocol getProtocol()
	{
		return __protocol;
	}

	private void setProtocol(StreamProtocol value)
	{
		__protocol = value;
		updateComponentProps();
	}

	/**
	 * When non-null, createSocket binds a virtual socket on the adapter whose IP matches, instead
	 * of opening a real UDP socket.
	 */
	private VirtualAdapter[] _virtualAdapters;

	VirtualAdapter[] getVirtualAdapters()
	{
		return _virtualAdapters;
	}

	void setVirtualAdapters(VirtualAdapter[] value)
	{
		_virtualAdapters = value;
	}

	public ICEMediaStream(TransportAddress[] serverAddresses, ICEMediaFormat[] mediaFormats, String sdpMediaType, StreamProtocol protocol, RtpMode rtpMode, Direction direction, EncryptionMode[] encryptionModes, EncryptionRole encryptionRole, boolean offerDtls, boolean multiplexRtcp, String sctpProtocol, int sctpChannelCount, int sctpPort, long sctpMaxMessageSize, long synchronizationSource, int index) throws Exception
	{
		
			// Fields are initialised first because the setters called below run
			// updateComponentProps, and the send and receive statistics have to hold their -1
			// unset markers before any packet is handled.
			_portMax = -1;
			__encryptionModes = new ArrayList<EncryptionMode>();
			__cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
			__mediaFormats = new ArrayList<ICEMediaFormat>();
			// The first outgoing RTP sequence number is random, with 512 added to the value drawn
			// below 64512.
			_sendSequenceNumber = LockedRandomizer.next(64512) + 512;
			_sentCountsLock = new Object();
			_firstSendRTPTimestamp = -1;
			_firstSendTicks = -1;
			_sendRTPCyclesPerTick = -1.0;
			// Seventeen flags: one for the packet id named in a generic NACK and sixteen for the
			// bitmask entries that follow it.
			_sequenceNumberPlus = new boolean[17];
			// Item type 1 is the CNAME item in RTCP source descriptions.
			_sdesCnameType = 1;
			_remoteSynchronizationSource = -1;
			_minReceivedPacketIndex = -1;
			_maxReceivedPacketIndex = -1;
			_minReceivedRTPTimestamp = -1;
			_minReceivedTicks = -1;
			_receiveRTPCyclesPerTick = -1.0;
			_receiveRTPLock = new Object();
			_receiveRTCPLock = new Object();
			_receivedHighestSequenceNumber = -1;
			_closeLock = new Object();

			if (serverAddresses == null)
			{
				throw new Exception("serverAddresses cannot be null.");
			}
			if (mediaFormats == null)
			{
				throw new Exception("mediaFormats cannot be null.");
			}
			if (sdpMediaType == null)
			{
				throw new Exception("sdpMediaType cannot be null.");
			}

			// DTLS stays on only when every listed mode is Default; any other mode turns the offer
			// off, and an empty list keeps it on.
			if (offerDtls)
			{
				for (EncryptionMode mode : encryptionModes)
				{
					if (!Global.equals(mode, EncryptionMode.Default))
					{
						//dtls only supports default encryption
						offerDtls = false;
					}
				}
			}

			// A non-positive SSRC is replaced with four random bytes read in network byte order.
			if (synchronizationSource <= 0)
			{
				byte[] buffer = new byte[4];
				LockedRandomizer.nextBytes(buffer);
				synchronizationSource = BitAssistant.toLongFromIntegerNetwork(buffer, 0);
			}
			setSynchronizationSource(synchronizationSource);

			// These setters run before the component array exists; the null check in
			// updateComponentProps(ICEComponent[]) makes their pushes do nothing for now.
			setServerAddresses(serverAddresses);
			setSdpMediaType(sdpMediaType);
			setIndex(index);
			setRtpMode(rtpMode);
			setDirection(direction);
			setProtocol(protocol);

			// This runs after the Default-only filter above, so an SCTP stream that lists any
			// non-Default mode is rejected here.
			if (Global.equals(protocol, StreamProtocol.Sctp))
			{
				if (!offerDtls)
				{
					throw new Exception("SCTP streams require DTLS.");
				}
			}

			ArrayListExtensions.addRange(__encryptionModes, encryptionModes);
			ArrayListExtensions.addRange(__mediaFormats, mediaFormats);
			setEncryptionRole(encryptionRole);
			setOfferDtls(offerDtls);
			setMultiplexRtpRtcp(multiplexRtcp);
			setSctpProtocol(sctpProtocol);
			setSctpChannelCount(sctpChannelCount);
			setSctpPort(sctpPort);
			setSctpMaxMessageSize(sctpMaxMessageSize);

			// An empty mode list falls back to Default, so the stream ends construction with at
			// least one mode.
			if (ArrayListExtensions.getCount(__encryptionModes) == 0)
			{
				__encryptionModes.add(EncryptionMode.Default);
			}

			// The component count follows the rule that gatherHostCandidates and getRtcpComponent
			// rely on: one for multiplexed RTP or SCTP, two otherwise.
			if (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp))
			{
				setComponents(new ICEComponent[] { new ICEComponent(1) });
			}
			else
			{
				setComponents(new ICEComponent[] { new ICEComponent(1), new ICEComponent(2) });
			}

			// This push reaches the newly created components and copies in all settings made
			// above.
			updateComponentProps();
		
	}

	public void initialize(ICEMediaStream remoteMediaStream) throws Exception
	{
		
			initializeEncryption(remoteMediaStream);
		
	}

	/**
	 * One SecureRandom shared by every stream for SDES keys and salts.
	 */
	private static final SecureRandom _keyRandomizer = new SecureRandom();

	public void initializeEncryption(boolean useDtls) throws Exception
	{
		
			// The certificate, cipher suites and DTLS versions have to be set beforehand, since
			// they are passed to each component here.
			setUseDtls(useDtls);
			if (getUseDtls())
			{
				for (ICEComponent component : getComponents())
				{
					// Each component gets its own clone of the certificate.
					component.initializeDtls(getEncryptionRole(), getRole(), getEncryptionModes(), getDtlsCertificate().clone(), getDtlsCipherSuites(), getDtlsServerMinVersion(), getDtlsServerMaxVersion(), getDtlsClientVersion());
				}

				// The advertised fingerprint is the SHA-256 of the same certificate the components
				// use.
				setDtlsLocalFingerprintAlgorithm("sha-256");
				setDtlsLocalFingerprint(getDtlsCertificate().toX509().getSha256FingerprintString());
			}

			ArrayList<SDPCryptoAttribute> newCryptoAttributes = new ArrayList<SDPCryptoAttribute>();

			// Each mode except Null gets a fresh 16-byte key and 14-byte salt in a crypto
			// attribute with tag 1. The new attributes are appended after any already stored, such
			// as ones parsed from SDP.
			for (EncryptionMode currentMode : getEncryptionModes())
			{
				if (currentMode == EncryptionMode.Default || currentMode == EncryptionMode.Aes128Weak || currentMode == EncryptionMode.NullStrong || currentMode == EncryptionMode.NullWeak)
				{
					byte[] key = new byte[16];
					byte[] salt = new byte[14];
					_keyRandomizer.nextBytes(key);
					_keyRandomizer.nextBytes(salt);
					String cryptoSuite = SDPCryptoSuite.getCryptoSuite(currentMode);
					newCryptoAttributes.add(new SDPCryptoAttribute(1, cryptoSuite).setKeySalt(key, salt));
				}
			}

			ArrayListExtensions.addRange(__cryptoAttributes, newCryptoAttributes.toArray(new SDPCryptoAttribute[0]));
		
	}

	private void initializeEncryption(ICEMediaStream remoteMediaStream) throws Exception
	{
		
			//make sure that we both want encryption, or that neither does
			boolean localSecure = (ArrayExtensions.getLength(getCryptoAttributes()) > 0 || getOfferDtls());
			boolean remoteSecure = (ArrayExtensions.getLength(remoteMediaStream.getCryptoAttributes()) > 0 || remoteMediaStream.getOfferDtls());
			if (!localSecure && !remoteSecure)
			{
				//neither we nor the far end want encryption
				Encryptor encryptor = new Encryptor(getProtocol(), EncryptionMode.Null, null, null, null, null);
				for (ICEComponent component : getComponents())
				{
					component.setEncryptor(encryptor);
				}
				return;
			}
			else if (localSecure && remoteSecure)
			{
				//both sides offer DTLS, so the DTLS handshake takes care of encryption
				if (getOfferDtls() && remoteMediaStream.getOfferDtls())
				{
					return;
				}

				//both endpoints want encryption... let's see if we can partner up on encryption modes
				for (SDPCryptoAttribute localAttribute : getCryptoAttributes())
				{
					// Local order wins: the first stored local attribute whose suite some remote
					// attribute shares is used. The encryptor gets the local key and salt and the
					// remote key and salt.
					for (SDPCryptoAttribute remoteAttribute : remoteMediaStream.getCryptoAttributes())
					{
						if (Global.equals(localAttribute.getCryptoSuite(), remoteAttribute.getCryptoSuite()))
						{
							if (Global.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180())
								|| Global.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132())
								|| Global.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180())
								|| Global.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
							{
								Encryptor encryptor = new Encryptor(getProtocol(),
									SDPCryptoSuite.getEncryptionMode(localAttribute.getCryptoSuite()), localAttribute.getKey(),
									localAttribute.getSalt(), remoteAttribute.getKey(), remoteAttribute.getSalt());
								for (ICEComponent component : getComponents())
								{
									component.setEncryptor(encryptor);
								}
								return;
							}
							// A shared but unrecognised suite is only logged, and the search goes
							// on with the next pair.
							Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[] { localAttribute.getCryptoSuite() });
						}
					}
				}

				// Reached when no pair shares a supported suite, which includes one side offering
				// only DTLS and the other only SDES.
				throw new Exception(
					"A common encryption standard could not be negotiated."
				);
			}
			else if (localSecure && !remoteSecure)
			{
				//we want encryption, but the remote stream does not
				throw new Exception("Remote stream is not secure.");
			}
			else if (!localSecure && remoteSecure)
			{
				//we don't want encryption; however, the remote stream does
				if (remoteMediaStream.getOfferDtls())
				{
					throw new Exception("Remote stream requires a secure connection using DTLS.");
				}
				else
				{
					// The error lists every remote suite, comma separated, so the caller can see
					// what the peer requires.
					ArrayList<String> cryptoSuites = new ArrayList<String>();
					for (SDPCryptoAttribute remoteAttribute : remoteMediaStream.getCryptoAttributes())
					{
						cryptoSuites.add(remoteAttribute.getCryptoSuite());
					}
					throw new Exception(
						fm.StringExtensions.format(
							"Remote stream requires a secure connection using one of the following crypto suites: {0}",
							fm.StringExtensions.join(", ", cryptoSuites.toArray(new String[0]))
						)
					);
				}
			}
		
	}

	private boolean isRedundant(ICECandidate candidate, ICEComponent component)
	{
		
			// Linear scan of the component's current candidates comparing redundancy keys; callers
			// skip adding a candidate for which this returns true.
			for (ICECandidate otherCandidate : component.getCandidates())
			{
				if (Global.equals(otherCandidate.getRedundancyKey(), candidate.getRedundancyKey()))
				{
					return true;
				}
			}
			return false;
		
	}

	void processDeadComponent()
	{
		
			// Forwarded from a component's dead-component event; the stream-level handler receives
			// this stream.
			getOnDeadStream().invoke(this);
		
	}

	private void processDTLSEncryptionMode(EncryptionMode encryptionMode)
	{
		
			// Appends the mode that a component reports through its DTLS encryption-mode event to
			// the stream's mode list.
			__encryptionModes.add(encryptionMode);
		
	}

	private void processDTLSFinished()
	{
		
			getOnDTLSFinished().invoke();
		
	}

	private void processGenericNACK(RTCPGenericNackPacket packet) throws Exception
	{
		
			for (RTCPFbGenericNack nack : packet.getGenericNACKs())
			{
				// Each entry names one lost packet id plus a 16-bit map of further losses
				// following it; flag 0 stands for the id itself and is always set.
				int packetId = nack.getPacketId();
				// _sequenceNumberPlus is a scratch array shared across calls, rewritten in full
				// for every NACK entry.
				_sequenceNumberPlus[0] = true;
				_sequenceNumberPlus[1] = nack.getLostPacketIdPlus1();
				_sequenceNumberPlus[2] = nack.getLostPacketIdPlus2();
				_sequenceNumberPlus[3] = nack.getLostPacketIdPlus3();
				_sequenceNumberPlus[4] = nack.getLostPacketIdPlus4();
				_sequenceNumberPlus[5] = nack.getLostPacketIdPlus5();
				_sequenceNumberPlus[6] = nack.getLostPacketIdPlus6();
				_sequenceNumberPlus[7] = nack.getLostPacketIdPlus7();
				_sequenceNumberPlus[8] = nack.getLostPacketIdPlus8();
				_sequenceNumberPlus[9] = nack.getLostPacketIdPlus9();
				_sequenceNumberPlus[10] = nack.getLostPacketIdPlus10();
				_sequenceNumberPlus[11] = nack.getLostPacketIdPlus11();
				_sequenceNumberPlus[12] = nack.getLostPacketIdPlus12();
				_sequenceNumberPlus[13] = nack.getLostPacketIdPlus13();
				_sequenceNumberPlus[14] = nack.getLostPacketIdPlus14();
				_sequenceNumberPlus[15] = nack.getLostPacketIdPlus15();
				_sequenceNumberPlus[16] = nack.getLostPacketIdPlus16();
				// Example: packetId 100 with bits 1 and 3 set resends 100, 101 and 103; packetId
				// 65535 with bit 1 set resends 65535 and, after the modulo, 0.
				for (int i = 0; i < ArrayExtensions.getLength(_sequenceNumberPlus); i++)
				{
					if (_sequenceNumberPlus[i])
					{
						resendPacket((packetId + i) % 65536);
					}
				}
			}
		
	}

	void processRelayFailure()
	{
		
			getOnRelayFailure().invoke(this);
		
	}

	private void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
	{
		
			// Packets are inspected in order; most types are only logged, and the whole array is
			// passed to onRTCPPackets afterwards whatever the types.
			for (RTCPPacket packet : packets)
			{
				if (packet instanceof RTCPByePacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP goodbye for {0} stream.", new String[] { getSdpMediaType() });
					}
					// A BYE raises onPeerClose at once, before the remaining packets in the
					// compound are looked at.
					raisePeerClose(fm.StringExtensions.format("Peer closed the {0} stream.", getSdpMediaType()));
				}
				else if (packet instanceof RTCPSrPacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP sender report for {0} stream.", new String[] { getSdpMediaType() });
					}
					RTCPSrPacket senderReportPacket = (RTCPSrPacket)packet;
					// The NTP time and arrival tick of the latest sender report feed the last-SR
					// and delay fields of the next report blocks.
					synchronized (_receiveRTCPLock)
					{
						_lastSenderReportNTPTimestamp = senderReportPacket.getNTPTimestamp();
						_lastSenderReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
					}
				}
				else if (packet instanceof RTCPRrPacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP receiver report for {0} stream.", new String[] { getSdpMediaType() });
					}
				}
				else if (packet instanceof RTCPAppPacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP application-specific message for {0} stream.", new String[] { getSdpMediaType() });
					}
				}
				else if (packet instanceof RTCPSdesPacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP source description for {0} stream.", new String[] { getSdpMediaType() });
					}
				}
				else if (packet instanceof RTCPAfbPacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP application feedback for {0} stream.", new String[] { getSdpMediaType() });
					}
				}
				else if (packet instanceof RTCPPliPacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP picture loss indication for {0} stream.", new String[] { getSdpMediaType() });
					}
				}
				else if (packet instanceof RTCPSliPacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP slice loss indication for {0} stream.", new String[] { getSdpMediaType() });
					}
				}
				else if (packet instanceof RTCPRpsiPacket)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Received RTCP reference picture selection indication for {0} stream.", new String[] { getSdpMediaType() });
					}
				}
				else if (packet instanceof RTCPGenericNackPacket)
				{
					processGenericNACK((RTCPGenericNackPacket)packet);

					// NACK counting runs only while debug logging is on; the count is logged and
					// reset once more than 1000 ms have passed since the last log.
					if (Log.getIsDebugEnabled())
					{
						_nacksReceivedDuringInterval++;
						if (_lastNackReportTicks == -1)
						{
							_lastNackReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
						}
						long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
						// Ticks are 100 ns units, 10,000 per millisecond.
						long elapsedMs = ((ticks - _lastNackReportTicks) / _ticksPerMillisecond);
						if (elapsedMs > _nackReportingInterval)
						{
							Log.debugFormat("Received {0} generic NACKs in the last {1}ms.", new String[] { IntegerExtensions.toString(Integer.valueOf(_nacksReceivedDuringInterval)), LongExtensions.toString(Long.valueOf(elapsedMs)) });

							_nacksReceivedDuringInterval = 0;
							_lastNackReportTicks = ticks;
						}
					}
				}
			}
			getOnRTCPPackets().invoke(packets, localCandidate, remoteAddress, this);
		
	}

	private boolean[] _sequenceNumberPlus;
	/**
	 * Extended, rollover-aware sequence indices of received RTP; -1 in the max means nothing has
	 * been received, which report building checks.
	 */
	private long _maxReceivedPacketIndex;
	private long _minReceivedPacketIndex;
	private long _receivedPacketCount;
	private long _lastReceivedPacketCount;
	/**
	 * Totals saved at the previous report, so each report can state loss over the interval since
	 * then.
	 */
	private long _lastExpectedPacketCount;
	/**
	 * _lastReceiveTransit is the previous gap between expected and actual RTP timestamp, and
	 * _receiveJitter the running jitter estimate in RTP clock units.
	 */
	private long _lastReceiveTransit;
	private double _receiveJitter;
	/**
	 * -1 until the first RTP packet with a known payload type sets it; feedback packets and report
	 * blocks name this SSRC as the media source.
	 */
	private long _remoteSynchronizationSource;
	/**
	 * Next outgoing RTP sequence number, wrapping from 65535 to 0.
	 */
	private int _sendSequenceNumber;
	private long _lastSenderReportNTPTimestamp;
	private long _lastSenderReportTicks;
	private long _minReceivedRTPTimestamp;
	private long _minReceivedTicks;
	private double _receiveRTPCyclesPerTick;
	/**
	 * _receiveRTPLock guards the receive statistics and _receiveRTCPLock the last sender-report
	 * fields, so report building reads a consistent snapshot of each.
	 */
	private Object _receiveRTPLock;
	private Object _receiveRTCPLock;

	public void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
	{
		
			// The index is computed for every packet, including ones dropped below for an unknown
			// payload type, so rollover tracking still sees them.
			long receivedPacketIndex = getReceivedPacketIndex(packet.getSequenceNumber());
			ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());
			// Packets with an unknown payload type are dropped with no statistics, handler call or
			// report check.
			if (mediaFormat != null)
			{
				synchronized (_receiveRTPLock)
				{
					long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
					// The first accepted packet fixes the remote SSRC, the reference timestamp and
					// tick, and the clock rate in RTP units per 100 ns tick: 90000 Hz gives 0.009.
					if (_remoteSynchronizationSource == -1)
					{
						_remoteSynchronizationSource = packet.getSynchronizationSource();
						_minReceivedRTPTimestamp = packet.getTimestamp();
						_minReceivedTicks = ticks;
						_minReceivedPacketIndex = receivedPacketIndex;
						_maxReceivedPacketIndex = receivedPacketIndex;
						_receiveRTPCyclesPerTick = (double)mediaFormat.getClockRate() / 10000000;
					}
					// The reference timestamp and tick only move earlier and the index range only
					// widens, so a reordered early packet shifts the reference back.
					_minReceivedRTPTimestamp = MathAssistant.min(packet.getTimestamp(), _minReceivedRTPTimestamp);
					_minReceivedTicks = MathAssistant.min(ticks, _minReceivedTicks);
					_minReceivedPacketIndex = MathAssistant.min(receivedPacketIndex, _minReceivedPacketIndex);
					_maxReceivedPacketIndex = MathAssistant.max(receivedPacketIndex, _maxReceivedPacketIndex);
					_receivedPacketCount++;

					// Expected timestamp is the ticks since the reference times the rate, plus the
					// reference timestamp. Example at 90000 Hz: 10,000,000 ticks (1 s) later the
					// expected value is the reference plus 90000.
					long expectedRtpTimestamp = (long)((ticks - _minReceivedTicks) * _receiveRTPCyclesPerTick) + _minReceivedRTPTimestamp;
					long difference = (expectedRtpTimestamp - packet.getTimestamp());
					long differenceDifference = (difference - _lastReceiveTransit);
					_lastReceiveTransit = difference;

					differenceDifference = (differenceDifference < 0) ? -differenceDifference : differenceDifference;
					// Smoothing with gain 1/16: starting from 0, a transit change of 160 units
					// raises the jitter to 10; this value is what report blocks carry as
					// interarrival jitter.
					_receiveJitter += (differenceDifference - _receiveJitter) / 16;
				}

				// The handler runs outside the lock, and afterwards a report goes out if the
				// one-second interval has passed.
				getOnRTPPacket().invoke(packet, localCandidate, remoteAddress, mediaFormat, this);

				sendReportIfNeeded();
			}
		
	}

	private void processSCTPFinished()
	{
		
			getOnSCTPFinished().invoke();
		
	}

	private void processSCTPMessage(SCTPMessage message, int channelIndex)
	{
		
			getOnSCTPMessage().invoke(message, channelIndex, this);
		
	}

	private void processSTUNRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed) throws Exception
	{
		
			STUNUsernameAttribute usernameAttribute = request.getUsername();

			// A request without USERNAME is dropped with only a debug log; no error response is
			// sent.
			if (usernameAttribute == null)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Ignoring request from {0}. Username required.", new String[] { remoteAddress.toString() });
				}
				return;
			}

			// The expected USERNAME is the local ufrag, a colon, then the peer ufrag; with local
			// abcd and peer wxyz the request must carry abcd:wxyz.
			String usernameExpectedValue = fm.StringExtensions.format("{0}:{1}", getUsername(), getPeerUsername());
			if (!Global.equals(usernameAttribute.getValue(), usernameExpectedValue))
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Ignoring request from {0}. Username '{1}' does not match expected value '{2}'.", new String[] { remoteAddress.toString(), usernameAttribute.getValue(), usernameExpectedValue });
				}
				return;
			}

			STUNMessageIntegrityAttribute messageIntegrity = request.getMessageIntegrity();
			// Integrity is verified with the short-term key built from the local password, after
			// the username check has passed.
			if (!messageIntegrity.isValid(STUN.createShortTermKey(getPassword())))
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Ignoring request from {0}. Message integrity check failed.", new String[] { remoteAddress.toString() });
				}
				return;
			}

			// The success response echoes the transaction id, reports the requester's address as
			// XOR-MAPPED-ADDRESS, and is signed with the same short-term key plus a FINGERPRINT.
			STUNBindingResponse bindingResponse = new STUNBindingResponse(request.getTransactionId(), true);
			bindingResponse.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));
			bindingResponse.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(getPassword())));
			bindingResponse.setFingerprint(new STUNFingerprintAttribute());
			TransportAddress serverAddress = null;
			// Requests that arrived on a relayed candidate are answered through that candidate's
			// TURN server.
			if (localCandidate instanceof ICEUdpRelayedCandidate)
			{
				serverAddress = ((ICEUdpRelayedCandidate)localCandidate).getServerAddress();
			}

			ICESendResponseArgs sendResponseArgs = new ICESendResponseArgs(bindingResponse, remoteAddress);
			sendResponseArgs.setTurnRelay(serverAddress);
			((ICEUdpCandidate)localCandidate).getMessageBroker().sendResponse(sendResponseArgs);

			// onSTUNRequest is told only after the response has been handed to the message broker.
			getOnSTUNRequest().invoke(request, localCandidate, remoteAddress, relayed);
		
	}

	/**
	 * Looks the candidate up in the component found by its own component id, so a candidate that
	 * addCandidate did not keep is never passed to onLocalCandidate.
	 */
	private void raiseLocalCandidate(ICECandidate candidate)
	{
		
			// Suppressed candidates are withheld from the peer.
			if (java.util.Arrays.asList(fetchComponentById(candidate.getComponentId()).getCandidates()).contains(candidate))
			{
				getOnLocalCandidate().invoke(candidate);
			}
		
	}

	private void raisePeerClose(String reason)
	{
		
			getOnPeerClose().invoke(reason);
		
	}

	/**
	 * The three allocate raise methods copy the request's server address, host candidate,
	 * credentials and dynamic properties into fresh event args, add this stream and any result,
	 * and invoke the handler only when one is set.
	 */
	private void raiseServerAllocateComplete(ICEServerAllocateArgs serverAllocateArgs)
	{
		
			if (serverAllocateArgs.getOnComplete() != null)
			{
				ICEServerAllocateCompleteArgs eventArgs = new ICEServerAllocateCompleteArgs();

				//inject data from the initial request
				eventArgs.setServerAddress(serverAllocateArgs.getServerAddress());
				eventArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
				eventArgs.setUsername(serverAllocateArgs.getUsername());
				eventArgs.setRealm(serverAllocateArgs.getRealm());
				eventArgs.setPassword(serverAllocateArgs.getPassword());
				eventArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());

				//event-specific
				eventArgs.setMediaStream(this);

				//raise it
				serverAllocateArgs.getOnComplete().invoke(eventArgs);
			}
		
	}

	private void raiseServerAllocateFailure(ICEServerAllocateArgs serverAllocateArgs, Exception ex)
	{
		
			if (serverAllocateArgs.getOnFailure() != null)
			{
				ICEServerAllocateFailureArgs eventArgs = new ICEServerAllocateFailureArgs();

				//inject data from the initial request
				eventArgs.setServerAddress(serverAllocateArgs.getServerAddress());
				eventArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
				eventArgs.setUsername(serverAllocateArgs.getUsername());
				eventArgs.setRealm(serverAllocateArgs.getRealm());
				eventArgs.setPassword(serverAllocateArgs.getPassword());
				eventArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());

				//event-specific
				eventArgs.setMediaStream(this);
				eventArgs.setException(ex);

				//raise it
				serverAllocateArgs.getOnFailure().invoke(eventArgs);
			}
		
	}

	private void raiseServerAllocateSuccess(ICEServerAllocateArgs serverAllocateArgs, ICEUdpServerReflexiveCandidate serverReflexiveCandidate, ICEUdpRelayedCandidate relayedCandidate)
	{
		
			if (serverAllocateArgs.getOnSuccess() != null)
			{
				ICEServerAllocateSuccessArgs eventArgs = new ICEServerAllocateSuccessArgs();

				//inject data from the initial request
				eventArgs.setServerAddress(serverAllocateArgs.getServerAddress());
				eventArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
				eventArgs.setUsername(serverAllocateArgs.getUsername());
				eventArgs.setRealm(serverAllocateArgs.getRealm());
				eventArgs.setPassword(serverAllocateArgs.getPassword());
				eventArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());

				//event-specific
				eventArgs.setMediaStream(this);
				eventArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
				eventArgs.setRelayedCandidate(relayedCandidate);

				//raise it
				serverAllocateArgs.getOnSuccess().invoke(eventArgs);
			}
		
	}

	/**
	 * The three bind raise methods work like the allocate ones but copy no credentials, since
	 * binding requests carry none.
	 */
	private void raiseServerBindComplete(ICEServerBindArgs serverBindArgs)
	{
		
			if (serverBindArgs.getOnComplete() != null)
			{
				ICEServerBindCompleteArgs eventArgs = new ICEServerBindCompleteArgs();

				//inject data from the initial request
				eventArgs.setServerAddress(serverBindArgs.getServerAddress());
				eventArgs.setHostCandidate(serverBindArgs.getHostCandidate());
				eventArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());

				//event-specific
				eventArgs.setMediaStream(this);

				//raise it
				serverBindArgs.getOnComplete().invoke(eventArgs);
			}
		
	}

	private void raiseServerBindFailure(ICEServerBindArgs serverBindArgs, Exception ex)
	{
		
			if (serverBindArgs.getOnFailure() != null)
			{
				ICEServerBindFailureArgs eventArgs = new ICEServerBindFailureArgs();

				//inject data from the initial request
				eventArgs.setServerAddress(serverBindArgs.getServerAddress());
				eventArgs.setHostCandidate(serverBindArgs.getHostCandidate());
				eventArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());

				//event-specific
				eventArgs.setMediaStream(this);
				eventArgs.setException(ex);

				//raise it
				serverBindArgs.getOnFailure().invoke(eventArgs);
			}
		
	}

	private void raiseServerBindSuccess(ICEServerBindArgs serverBindArgs, ICEUdpServerReflexiveCandidate serverReflexiveCandidate)
	{
		
			if (serverBindArgs.getOnSuccess() != null)
			{
				ICEServerBindSuccessArgs eventArgs = new ICEServerBindSuccessArgs();

				//inject data from the initial request
				eventArgs.setServerAddress(serverBindArgs.getServerAddress());
				eventArgs.setHostCandidate(serverBindArgs.getHostCandidate());
				eventArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());

				//event-specific
				eventArgs.setMediaStream(this);
				eventArgs.setServerReflexiveCandidate(serverReflexiveCandidate);

				//raise it
				serverBindArgs.getOnSuccess().invoke(eventArgs);
			}
		
	}

	//ring buffer of sent RTP packets, indexed by sequence number, for NACK resends
	private byte[][] __sentPackets = new byte[1000][];

	/**
	 * The slot is the sequence number modulo 1000, and the stored packet's own sequence field (RTP
	 * header bytes 2–3) has to match, so a slot overwritten by a newer packet yields null.
	 * Example: 1500 and 2500 share slot 500; after 2500 is sent, asking for 1500 returns null.
	 */
	private byte[] readSentPacket(int sequenceNumber)
	{
		
			int index = sequenceNumber % ArrayExtensions.getLength(__sentPackets);
			byte[] data = __sentPackets[index];
			if (data != null && NetworkBuffer.fromData16(data, 2) == sequenceNumber)
			{
				return data;
			}
			return null;
		
	}

	void removeEncryptionMode(EncryptionMode encryptionMode)
	{
		
			// ArrayList.remove drops one occurrence of the mode; then every crypto attribute that
			// maps to it is removed, iterating over the getCryptoAttributes copy so the stored
			// list can shrink during the loop.
			__encryptionModes.remove(encryptionMode);

			for (SDPCryptoAttribute attribute : getCryptoAttributes())
			{
				if (Global.equals(encryptionMode, SDPCryptoSuite.getEncryptionMode(attribute.getCryptoSuite())))
				{
					__cryptoAttributes.remove(attribute);
				}
			}
		
	}

	public boolean removeMediaFormat(ICEMediaFormat format)
	{
		
			// The RTP component's format list is refreshed whether or not the format was found.
			boolean removed = __mediaFormats.remove(format);

			updateComponentProps(getRtpComponent());

			return removed;
		
	}

	private void resendPacket(int sequenceNumber) throws Exception
	{
		
			// Resends the stored bytes, already encrypted when first sent, through the RTP
			// component; packets no longer in the buffer are skipped.
			byte[] data = readSentPacket(sequenceNumber);
			if (data != null)
			{
				getRtpComponent().sendRaw(data);
			}
		
	}

	private RTCPReportPacket getReport()
	{
		
			// Receive-only streams produce a receiver report and all others a sender report. A
			// single report block is added once any RTP has been received, for
			// validateReportPacket to fill in.
			RTCPReportPacket rtcpReportPacket = null;
			if (Global.equals(getDirection(), Direction.ReceiveOnly))
			{
				Log.debug("Generating RTCP receiver report.");
				rtcpReportPacket = new RTCPRrPacket();
			}
			else
			{
				Log.debug("Generating RTCP sender report.");
				rtcpReportPacket = new RTCPSrPacket();
			}
			if (_maxReceivedPacketIndex > -1)
			{
				rtcpReportPacket.setReportBlocks(new RTCPReportBlock[] {new RTCPReportBlock()});
			}
			return rtcpReportPacket;
		
	}

	private byte _sdesCnameType;

	private RTCPSdesPacket getSdes()
	{
		
			// One chunk carrying this stream's SSRC and one CNAME item.
			RTCPSdesPacket sdesPacket = new RTCPSdesPacket();
			RTCPSourceDescriptionChunk[] sdesChunks = new RTCPSourceDescriptionChunk[1];
			RTCPSourceDescriptionChunk sdesChunk = new RTCPSourceDescriptionChunk();
			sdesChunk.setSynchronizationSource(getSynchronizationSource());
			RTCPSourceDescriptionItem[] sdesItems = new RTCPSourceDescriptionItem[1];
			RTCPSourceDescriptionItem sdesItem = new RTCPSourceDescriptionItem();
			sdesItem.setType(_sdesCnameType);
			sdesItem.setText(getCname());
			sdesItems[0] = sdesItem;
			sdesChunk.setSourceDescriptionItems(sdesItems);
			sdesChunks[0] = sdesChunk;
			sdesPacket.setSourceDescriptionChunks(sdesChunks);
			return sdesPacket;
		
	}

	/**
	 * Distinct from -1: the send methods return this when the component's raw send reports -1,
	 * while -1 itself means nothing could be sent.
	 */
	public static int getSocketClosed()
	{
		return -2;
	}

	private void sendBye(String reason) throws Exception
	{
		
			// Sends a report followed by BYE; sendRTCP then inserts SDES as the second packet.
			// Failures are only logged, so closing goes on regardless.
			try
			{
				RTCPPacket[] packets = new RTCPPacket[2];
				packets[0] = getReport();
				RTCPByePacket byePacket = new RTCPByePacket(new long[] {getSynchronizationSource()});
				byePacket.setReasonForLeaving(reason);
				packets[1] = byePacket;
				int n = sendRTCP(packets);
				if (n == getSocketClosed())
				{
					Log.debug("Could not send RTCP goodbye. Socket closed.");
				}
			}
			catch (Exception ex)
			{
				Log.debug("Could not send RTCP goodbye.", ex);
			}
		
	}

	private void sendReport() throws Exception
	{
		
			try
			{
				// Every periodic report passes through here, so this flag stops all of them.
				if (!getDisableAutomaticReports())
				{
					int n = sendRTCP(new RTCPPacket[] {getReport()});
					if (n == getSocketClosed())
					{
						Log.debug("Could not send RTCP report. Socket closed.");
					}
				}
			}
			catch (Exception ex)
			{
				Log.debug("Could not send RTCP report.", ex);
			}
		
	}

	private long _lastReportSent = -1;
	private Object _lastReportLock = new Object();
	/**
	 * One second in 100 ns ticks.
	 */
	private int _reportIntervalInTicks = 10000000; //1 second
	private void sendReportIfNeeded() throws Exception
	{
		
			// The first call only starts the clock; later calls send at most once per interval.
			// The unlocked test keeps the usual path cheap, and the second test under the lock
			// lets a single thread claim a due report.
			if (_lastReportSent == -1)
			{
				_lastReportSent = DateExtensions.getTicks(DateExtensions.getUtcNow());
			}
			else
			{
				long now = DateExtensions.getTicks(DateExtensions.getUtcNow());
				if ((now - _lastReportSent) > _reportIntervalInTicks)
				{
					boolean sendReport = false;
					synchronized (_lastReportLock)
					{
						if ((now - _lastReportSent) > _reportIntervalInTicks)
						{
							sendReport = true;
							_lastReportSent = now;
						}
					}
					if (sendReport)
					{
						sendReport();
					}
				}
			}
		
	}

	public int sendRTCP(RTCPPacket[] packets) throws Exception
	{
		
			if (ArrayExtensions.getLength(packets) > 0)
			{
				// Compound RTCP has to start with SR or RR, so a report from getReport goes first
				// whenever the caller's first packet is neither.
				if (ArrayExtensions.getLength(packets) < 1 || (!(packets[0] instanceof RTCPSrPacket) && !(packets[0] instanceof RTCPRrPacket)))
				{
					RTCPReportPacket rtcpReportPacket = getReport();
					if (rtcpReportPacket != null)
					{
						ArrayList<RTCPPacket> list = new ArrayList<RTCPPacket>();
						for (RTCPPacket packet : packets)
						{
							list.add(packet);
						}
						ArrayListExtensions.insert(list, 0, rtcpReportPacket);
						packets = list.toArray(new RTCPPacket[0]);
					}
				}
				// A CNAME SDES then goes in as the second packet unless one is already there.
				// Example: a lone PLI is sent as report, SDES, PLI.
				if (ArrayExtensions.getLength(packets) < 2 || !(packets[1] instanceof RTCPSdesPacket))
				{
					RTCPSdesPacket rtcpSdesPacket = getSdes();
					if (rtcpSdesPacket != null)
					{
						ArrayList<RTCPPacket> list = new ArrayList<RTCPPacket>();
						for (RTCPPacket packet : packets)
						{
							list.add(packet);
						}
						ArrayListExtensions.insert(list, 1, rtcpSdesPacket);
						packets = list.toArray(new RTCPPacket[0]);
					}
				}

				// Validation stamps this stream's SSRC, and the remote SSRC where needed, into
				// each packet and fills report fields left at their unset values.
				for (RTCPPacket packet : packets)
				{
					if (packet instanceof RTCPSrPacket)
					{
						validateSrPacket((RTCPSrPacket)packet);
					}
					else if (packet instanceof RTCPRrPacket)
					{
						validateRrPacket((RTCPRrPacket)packet);
					}
					else if (packet instanceof RTCPSdesPacket)
					{
						validateSdesPacket((RTCPSdesPacket)packet);
					}
					else if (packet instanceof RTCPFeedbackPacket)
					{
						validateFeedbackPacket((RTCPFeedbackPacket)packet);
					}
					else if (packet instanceof RTCPByePacket)
					{
						validateByePacket((RTCPByePacket)packet);
					}
					else if (packet instanceof RTCPAppPacket)
					{
						validateAppPacket((RTCPAppPacket)packet);
					}
				}

				// Returns -1 when there is nothing to send, no encryptor yet, or encryption
				// produced nothing, and getSocketClosed when the raw send fails.
				ICEComponent rtcpComponent = getRtcpComponent();
				if (rtcpComponent.getEncryptor() != null)
				{
					byte[] rtcpData = rtcpComponent.getEncryptor().encryptRTCP(packets);
					if (rtcpData == null)
					{
						return -1;
					}
					else
					{
						int n = rtcpComponent.sendRaw(rtcpData);
						if (n == -1)
						{
							return getSocketClosed();
						}
						else if (n > 0)
						{
							//deduct RTCP header length + SSRC length
							for (int i = 0; i < ArrayExtensions.getLength(packets); i++)
							{
								// The result estimates payload bytes: 8 bytes of header and SSRC
								// per packet, plus 14 once for the SRTCP index and tag when
								// encrypting. Example: three packets sent as 120 bytes in Default
								// mode give 120 − 24 − 14 = 82.
								n -= 8;
							}
							if (!Global.equals(rtcpComponent.getEncryptor().getEncryptionMode(), EncryptionMode.Null))
							{
								//deduct SRTCP overhead, once for the compound
								n -= 4;
								n -= 10;
							}
						}
						return n;
					}
				}
				else
				{
					return -1;
				}
			}
			return -1;
		
	}

	public int sendRTP(RTPPacket packet) throws Exception
	{
		
			ICEComponent rtpComponent = getRtpComponent();
			// Without an encryptor, encryption has not been set up yet and nothing is sent.
			if (rtpComponent.getEncryptor() == null)
			{
				return -1;
			}
			//set sequence number and SSRC
			if (packet.getSequenceNumber() < 0)
			{
				// A negative sequence number means one should be assigned: the counter rises by
				// one per packet and wraps from 65535 to 0.
				packet.setSequenceNumber(_sendSequenceNumber); _sendSequenceNumber++;
				if (_sendSequenceNumber == 65536)
				{
					_sendSequenceNumber = 0;
				}
			}
			// SSRC 0 is replaced with this stream's own SSRC.
			if (packet.getSynchronizationSource() == 0)
			{
				packet.setSynchronizationSource(getSynchronizationSource());
			}

			// The first sent packet fixes the reference used to project RTP timestamps in sender
			// reports; its payload type has to match a known format for the clock rate.
			if (_firstSendRTPTimestamp == -1)
			{
				ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());
				_firstSendRTPTimestamp = packet.getTimestamp();
				_firstSendTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
				_sendRTPCyclesPerTick = (double)mediaFormat.getClockRate() / 10000000;
			}

			int packetIncrement = 1;
			// The octet count uses the payload length before encryption, since sender reports
			// count payload octets only.
			int length = ArrayExtensions.getLength(packet.getPayload());
			byte[] rtpData = rtpComponent.getEncryptor().encryptRTP(packet);
			if (rtpData == null)
			{
				return -1;
			}
			else
			{
				// Stored before sending so a NACK for this packet can be answered from the buffer.
				writeSentPacket(rtpData);
				int n = rtpComponent.sendRaw(rtpData);
				if (n == -1)
				{
					return getSocketClosed();
				}
				else if (n > 0)
				{
					//deduct RTP header length
					n -= 12;
					// The result is the payload size: 12 RTP header bytes less, and the SRTP tag
					// less, 10 bytes for Default and NullStrong and 4 for the weak modes. Example:
					// 1222 bytes sent in Default mode return 1200.
					EncryptionMode encryptionMode = rtpComponent.getEncryptor().getEncryptionMode();
					if (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong)
					{
						//deduct SRTP authentication tag
						n -= 10;
					}
					else if (encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullWeak)
					{
						//deduct short SRTP authentication tag
						n -= 4;
					}
				}
				synchronized (_sentCountsLock)
				{
					// Both counters wrap at 2^32 to fit the 32-bit sender-report fields.
					long overflow = (_sentPacketCount + packetIncrement);
					_sentPacketCount = (overflow < 4294967296L) ? overflow : overflow - 4294967296L;
					overflow = (_sentOctetCount + length);
					_sentOctetCount = (overflow < 4294967296L) ? overflow : overflow - 4294967296L;
				}
				sendReportIfNeeded();
				return n;
			}
		
	}

	private long _sentPacketCount;
	private long _sentOctetCount;
	private long _firstSendRTPTimestamp;
	private long _firstSendTicks;
	private double _sendRTPCyclesPerTick;
	private Object _sentCountsLock;

	public void sendSCTP(SendSCTPArgs sendArgs) throws Exception
	{
		
			// SCTP always travels on the first component.
			getSctpComponent().sendSCTP(sendArgs);
		
	}

	private boolean serverAllocateNext(ICEServerAllocateArgs serverAllocateArgs) throws Exception
	{
		
			// Moves to the next server address and starts a fresh allocate there; false means the
			// list is used up, which callers turn into failure and complete events.
			int nextIndex = serverAllocateArgs.getIndex() + 1;

			if (nextIndex < ArrayExtensions.getLength(serverAllocateArgs.getServerAddresses()))
			{
				serverAllocateArgs.setIndex(nextIndex);
				serverAllocate(serverAllocateArgs);

				return true;
			}
			return false;
		
	}

	private void serverAllocate(ICEServerAllocateArgs serverAllocateArgs) throws Exception
	{
		
			// Each new server begins at attempt 0 with no nonce, using the realm from the args.
			if (!getCompleted())
			{
				serverAllocate(serverAllocateArgs, 0, null, serverAllocateArgs.getRealm());
			}
		
	}

	private void serverAllocate(ICEServerAllocateArgs serverAllocateArgs, int attempt, String nonce, String realm) throws Exception
	{
		
			// A server with neither username nor password is skipped by moving straight on to the
			// next address.
			if(fm.StringExtensions.isNullOrEmpty(serverAllocateArgs.getUsername()) && fm.StringExtensions.isNullOrEmpty(serverAllocateArgs.getPassword()))
			{
				//no credentials for this server, so move to the next one
				serverAllocateNext(serverAllocateArgs);
			}
			else
			{
				STUNAllocateRequest allocateRequest = new STUNAllocateRequest();
				allocateRequest.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
				// Asks for UDP relay transport without reserving an even port.
				allocateRequest.setEvenPort(new STUNEvenPortAttribute(false));
				allocateRequest.setUsername(new STUNUsernameAttribute(serverAllocateArgs.getUsername()));
	
				boolean hasRealm = false;
				if (!fm.StringExtensions.isNullOrEmpty(realm))
				{
					hasRealm = true;
					allocateRequest.setRealm(new STUNRealmAttribute(realm));
				}
	
				boolean hasNonce = false;
				if (!fm.StringExtensions.isNullOrEmpty(nonce))
				{
					hasNonce = true;
					allocateRequest.setNonce(new STUNNonceAttribute(nonce));
				}
	
				// MESSAGE-INTEGRITY is added only once realm and nonce are both known, so a first
				// request without a nonce goes out unsigned. The failure handler then retries with
				// the realm and nonce the server returned, and the long-term key combines
				// username, realm and password.
				if (hasRealm && hasNonce)
				{
					allocateRequest.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(serverAllocateArgs.getUsername(), realm, serverAllocateArgs.getPassword())));
				}
	
				ICESendRequestArgs requestArgs = new ICESendRequestArgs(allocateRequest, serverAllocateArgs.getServerAddress());
				requestArgs.setAttempt(attempt);
				// Up to 7 attempts; the attempt number carries over across retries started by the
				// failure handler.
				requestArgs.setMaxAttempts(7);
				requestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
												{ public void invoke(ICESendRequestSuccessArgs e) { try { serverAllocateSuccess(e); } catch (Exception ex) { } } }
											);
				requestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
												{ public void invoke(ICESendRequestFailureArgs e) { try { serverAllocateFailure(e); } catch (Exception ex) { } } }
											);
				// The args travel with the request so the callbacks can recover them by key.
				requestArgs.setDynamicValue(_serverAllocateArgsKey, serverAllocateArgs);
	
				serverAllocateArgs.getHostCandidate().getMessageBroker().sendRequest(requestArgs);
			}
		
	}

	private void serverAllocateFailure(ICESendRequestFailureArgs e) throws Exception
	{
		
			ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);
			e.unsetDynamicValue(_serverAllocateArgsKey);
			// Once the stream is completed, late failures are ignored.
			if (!getCompleted())
			{
				// Attempts used up: log, then try the next server, raising failure and complete
				// only when none is left.
				if (e.getAttempt() >= e.getMaxAttempts())
				{
					String errorMessage = fm.StringExtensions.format(
						"TURN allocate request to {0} from {1} for {2} stream failed after several attempts. {3}",
						new Object[] { serverAllocateArgs.getServerAddress().toString(),
						serverAllocateArgs.getHostCandidate().getIPAddress(), getSdpMediaType(),
						e.getException().getMessage() }
					);
					Log.debug(errorMessage);
					if (!serverAllocateNext(serverAllocateArgs))
					{
						raiseServerAllocateFailure(serverAllocateArgs, new Exception(errorMessage,e.getException()));
						raiseServerAllocateComplete(serverAllocateArgs);
					}
				}
				else
				{
					// Nonce and realm start as those of the failed request, so a retry keeps them
					// unless the error brings new ones.
					String nonce = null;
					STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
					if (nonceAttribute != null)
					{
						nonce = nonceAttribute.getValue();
					}

					String realm = null;
					STUNRealmAttribute realmAttribute = e.getRequest().getRealm();
					if (realmAttribute != null)
					{
						realm = realmAttribute.getValue();
					}

					//try again if a stale nonce was reported or if another server is to be queried
					boolean staleNonce = (e.getException() instanceof STUNStaleNonceException);
					boolean tryAlternate = (e.getException() instanceof STUNTryAlternateException);
					boolean serverError = (e.getException() instanceof STUNServerErrorException);
					boolean unauthorized = (e.getException() instanceof STUNUnauthorizedException);
					boolean allocationMismatch = (e.getException() instanceof STUNAllocationMismatchException);
					// An allocation mismatch on a single-component stream gathers a new host
					// candidate on the same interface, gives it the old local preference and
					// starts it, while the old candidate moves on to the next server.
					if (allocationMismatch && (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp)))
					{
						//gather a new host candidate on the same interface and start over with it
						ICEUdpHostCandidate hostCandidate = serverAllocateArgs.getHostCandidate();
						ICELocalAddress localInterface = new ICELocalAddress(hostCandidate.getIPAddress(), hostCandidate.getMask(), hostCandidate.getAdapterSpeed());
						ICEUdpHostCandidate[] newHostCandidates = gatherHostCandidates(localInterface);
						String errorMessage = fm.StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed: allocation mismatch detected.", serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), getSdpMediaType());
						// Any result other than exactly one new candidate is only logged.
						if (ArrayExtensions.getLength(newHostCandidates) != 1)
						{
							Log.debug(errorMessage);
						}
						else
						{
							Log.debugFormat("{0} Trying again with a new host candidate...", new String[] { errorMessage });
							newHostCandidates[0].setLocalPreference(hostCandidate.getLocalPreference());
							startHostCandidates(newHostCandidates);
						}
						if (!serverAllocateNext(serverAllocateArgs))
						{
							raiseServerAllocateFailure(serverAllocateArgs, new Exception(errorMessage));
							raiseServerAllocateComplete(serverAllocateArgs);
						}
					}
					else if (staleNonce || tryAlternate || serverError || unauthorized)
					{
						// Stale nonce, alternate server, server error and unauthorized are retried
						// after a 20 ms pause with the attempt number raised by one; an alternate
						// server replaces the current entry in the args' address list.
						int nextAttempt = e.getAttempt();
						if (staleNonce)
						{
							STUNStaleNonceException exception = (STUNStaleNonceException)e.getException();
							if (exception.getNonce() != null)
							{
								nonce = exception.getNonce().getValue();
							}
							if (exception.getRealm() != null)
							{
								realm = exception.getRealm().getValue();
							}
						}
						else if (tryAlternate)
						{
							STUNTryAlternateException exception = (STUNTryAlternateException)e.getException();
							serverAllocateArgs.getServerAddresses()[serverAllocateArgs.getIndex()] = new TransportAddress(
								exception.getAlternateServer().getIPAddress(), exception.getAlternateServer().getPort());
						}
						else if (unauthorized)
						{
							// The unauthorized error's realm and nonce, when present, let the
							// retry carry MESSAGE-INTEGRITY.
							STUNUnauthorizedException unauthorizedException = (STUNUnauthorizedException)e.getException();
							if (unauthorizedException.getNonce() != null)
							{
								nonce = unauthorizedException.getNonce().getValue();
							}
							if (unauthorizedException.getRealm() != null)
							{
								realm = unauthorizedException.getRealm().getValue();
							}
						}
						nextAttempt++;

						//sleep to allow a little bit for any incoming responses
						ManagedThread.sleep(20);

						serverAllocate(serverAllocateArgs, nextAttempt, nonce, realm);

						return;
					}
					else
					{
						//all other failures cannot be recovered from, better go to the next server (if there is one)
						String errorMessage = fm.StringExtensions.format(
							"TURN allocate request to {0} from {1} for {2} stream failed. {3}",
							new Object[] { serverAllocateArgs.getServerAddress().toString(),
							serverAllocateArgs.getHostCandidate().getIPAddress(), getSdpMediaType(),
							e.getException().getMessage() }
						);
						Log.debug(errorMessage);
						if (!serverAllocateNext(serverAllocateArgs))
						{
							raiseServerAllocateFailure(serverAllocateArgs, new Exception(errorMessage,e.getException()));
							raiseServerAllocateComplete(serverAllocateArgs);
						}
					}
				}
			}
		
	}

	private void serverAllocateSuccess(ICESendRequestSuccessArgs e) throws Exception
	{
		
			ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);
			e.unsetDynamicValue(_serverAllocateArgsKey);
			// Discarded packets are only reported in the debug log.
			if (e.getDiscardedPacketCount() > 0)
			{
				Log.debugFormat("{0} packets discarded while allocating for {1} stream.", new String[] { IntegerExtensions.toString(Integer.valueOf(e.getDiscardedPacketCount())), getSdpMediaType() });
			}
			// A response from any address other than the targeted server is treated like a failure
			// and moves on to the next server.
			if (!e.getRemoteAddress().equals(serverAllocateArgs.getServerAddress()))
			{
				String errorMessage = fm.StringExtensions.format(
					"TURN allocate response source {0} does not match targeted endpoint {1} for {2} stream.",
					e.getRemoteAddress().toString(), serverAllocateArgs.getServerAddress().toString(), getSdpMediaType()
				);
				Log.debug(errorMessage);
				if (!serverAllocateNext(serverAllocateArgs))
				{
					raiseServerAllocateFailure(serverAllocateArgs, new Exception(errorMessage));
					raiseServerAllocateComplete(serverAllocateArgs);
				}
				return;
			}

			// Nonce and realm come from the request that succeeded, so the relayed candidate can
			// reuse them when talking to the server later.
			STUNNonceAttribute nonce = e.getRequest().getNonce();
			STUNRealmAttribute realm = e.getRequest().getRealm();
			STUNLifetimeAttribute lifetime = e.getResponse().getLifetime();

			ICEUdpHostCandidate hostCandidate = serverAllocateArgs.getHostCandidate();
			STUNXorMappedAddressAttribute mappedAddress = e.getResponse().getXorMappedAddress();
			STUNXorRelayedAddressAttribute relayedAddress = e.getResponse().getXorRelayedAddress();

			//an unspecified relayed address falls back to the server's address
			if (TransportAddress.isAny(relayedAddress.getIPAddress()))
			{
				// An unspecified relayed IP (the any-address) is replaced with the server's IP.
				relayedAddress.setIPAddress(serverAllocateArgs.getServerAddress().getIPAddress());
			}

			// The reflexive candidate takes the XOR-MAPPED address. The relayed candidate also
			// keeps the mapped address, server, lifetime and credentials, with the realm from the
			// request if it had one, else from the args, and an empty nonce when the request had
			// none.
			ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(mappedAddress.getIPAddress(), mappedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverAllocateArgs.getServerAddress());
			ICEUdpRelayedCandidate relayedCandidate = new ICEUdpRelayedCandidate(relayedAddress.getIPAddress(), relayedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, new TransportAddress(mappedAddress.getIPAddress(), mappedAddress.getPort()), serverAllocateArgs.getServerAddress(), lifetime.getLifetime(), serverAllocateArgs.getUsername(), (realm == null) ? serverAllocateArgs.getRealm() : realm.getValue(), serverAllocateArgs.getPassword(), (nonce == null) ? fm.StringExtensions.empty : nonce.getValue());
			// Success is raised before complete, so success handlers have added the candidates
			// when completion is reported.
			raiseServerAllocateSuccess(serverAllocateArgs, serverReflexiveCandidate, relayedCandidate);
			raiseServerAllocateComplete(serverAllocateArgs);
		
	}

	private void serverBind(ICEServerBindArgs serverBindArgs) throws Exception
	{
		
			// Each new server begins at attempt 0 with no nonce.
			if (!getCompleted())
			{
				serverBind(serverBindArgs, 0, null);
			}
		
	}

	/**
	 * State for the debug NACK count: interval in ms, NACKs since the last log line, and time of
	 * that line in ticks (-1 before the first NACK).
	 */
	private int _nackReportingInterval = 1000; //ms
	private int _nacksReceivedDuringInterval;
	private long _lastNackReportTicks = -1;

	/**
	 * Ticks are 100 ns units, 10,000 per millisecond.
	 */
	private int _ticksPerMillisecond = 10000;

	private void serverBind(ICEServerBindArgs serverBindArgs, int attempt, String nonce) throws Exception
	{
		
			// A plain binding request without credentials; a nonce is attached only when a
			// stale-nonce error supplied one.
			STUNBindingRequest bindingRequest = new STUNBindingRequest();

			if (!fm.StringExtensions.isNullOrEmpty(nonce))
			{
				bindingRequest.setNonce(new STUNNonceAttribute(nonce));
			}

			ICESendRequestArgs requestArgs = new ICESendRequestArgs(bindingRequest, serverBindArgs.getServerAddress());
			requestArgs.setAttempt(attempt);
			requestArgs.setMaxAttempts(7);
			requestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
									{ public void invoke(ICESendRequestSuccessArgs e) { try { serverBindSuccess(e); } catch (Exception ex) { } } }
								);
			requestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
									{ public void invoke(ICESendRequestFailureArgs e) { try { serverBindFailure(e); } catch (Exception ex) { } } }
								);
			requestArgs.setDynamicValue(_serverBindArgsKey, serverBindArgs);

			serverBindArgs.getHostCandidate().getMessageBroker().sendRequest(requestArgs);
		
	}

	private void serverBindFailure(ICESendRequestFailureArgs e) throws Exception
	{
		
			ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);
			e.unsetDynamicValue(_serverBindArgsKey);
			if (!getCompleted())
			{
				if (e.getAttempt() >= e.getMaxAttempts())
				{
					String errorMessage = fm.StringExtensions.format(
						"STUN bind request to {0} from {1} for {2} stream failed after several attempts. {3}",
						new Object[] { serverBindArgs.getServerAddress().toString(),
						serverBindArgs.getHostCandidate().getIPAddress(), getSdpMediaType(),
						e.getException().getMessage() }
					);
					Log.debug(errorMessage);
					if (!serverBindNext(serverBindArgs))
					{
						raiseServerBindFailure(serverBindArgs, new Exception(errorMessage,e.getException()));
						raiseServerBindComplete(serverBindArgs);
					}
				}
				else
				{
					String nonce = null;
					STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
					if (nonceAttribute != null)
					{
						nonce = nonceAttribute.getValue();
					}

					//try again if a stale nonce was reported or if another server is to be queried
					boolean staleNonce = (e.getException() instanceof STUNStaleNonceException);
					boolean tryAlternate = (e.getException() instanceof STUNTryAlternateException);
					boolean serverError = (e.getException() instanceof STUNServerErrorException);

					// Retries after a 20 ms pause: a stale nonce resends with the server's new
					// nonce and an alternate server replaces the current address, both at the same
					// attempt number, while a server error raises the attempt by one.
					if (staleNonce || tryAlternate || serverError)
					{
						int nextAttempt = e.getAttempt();
						if (staleNonce)
						{
							STUNStaleNonceException exception = (STUNStaleNonceException)e.getException();
							nonce = exception.getNonce().getValue();
						}
						else if (tryAlternate)
						{
							STUNTryAlternateException exception = (STUNTryAlternateException)e.getException();
							serverBindArgs.getServerAddresses()[serverBindArgs.getIndex()] = new TransportAddress(
								exception.getAlternateServer().getIPAddress(), exception.getAlternateServer().getPort());
						}
						else
						{
							//just try again...
							nextAttempt++;
						}

						//sleep to allow a little bit for any incoming responses
						ManagedThread.sleep(20);

						serverBind(serverBindArgs, nextAttempt, nonce);

						return;
					}
					else
					{
						//all other failures cannot be recovered from, better go to the next server (if there is one)
						String errorMessage = fm.StringExtensions.format(
							"STUN bind request to {0} from {1} for {2} stream failed: {3}",
							new Object[] { serverBindArgs.getServerAddress().toString(),
							serverBindArgs.getHostCandidate().getIPAddress(), getSdpMediaType(),
							e.getException().getMessage() }
						);
						Log.debug(errorMessage);
						if (!serverBindNext(serverBindArgs))
						{
							raiseServerBindFailure(serverBindArgs, new Exception(errorMessage,e.getException()));
							raiseServerBindComplete(serverBindArgs);
						}
					}
				}
			}
		
	}

	private boolean serverBindNext(ICEServerBindArgs serverBindArgs) throws Exception
	{
		
			// Moves to the next server address and starts a fresh bind there; false means the list
			// is used up.
			int nextIndex = serverBindArgs.getIndex() + 1;

			if (nextIndex < ArrayExtensions.getLength(serverBindArgs.getServerAddresses()))
			{
				serverBindArgs.setIndex(nextIndex);
				serverBind(serverBindArgs);

				return true;
			}
			return false;
		
	}

	private void serverBindSuccess(ICESendRequestSuccessArgs e) throws Exception
	{
		
			ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);
			e.unsetDynamicValue(_serverBindArgsKey);
			if (e.getDiscardedPacketCount() > 0)
			{
				Log.debugFormat("{0} packets discarded while binding for {1} stream.", new String[] { IntegerExtensions.toString(Integer.valueOf(e.getDiscardedPacketCount())), getSdpMediaType() });
			}
			// A response from any address other than the targeted server is treated like a failure
			// and moves on to the next server.
			if (!e.getRemoteAddress().equals(serverBindArgs.getServerAddress()))
			{
				String errorMessage = fm.StringExtensions.format(
					"STUN bind response source {0} does not match targeted endpoint {1} for {2} stream.",
					e.getRemoteAddress().toString(), serverBindArgs.getServerAddress().toString(), getSdpMediaType()
				);
				Log.debug(errorMessage);
				if (!serverBindNext(serverBindArgs))
				{
					raiseServerBindFailure(serverBindArgs, new Exception(errorMessage));
					raiseServerBindComplete(serverBindArgs);
				}
				return;
			}

			String ipAddress = null;
			int port = 0;

			ICEUdpHostCandidate hostCandidate = serverBindArgs.getHostCandidate();
			STUNXorMappedAddressAttribute xorMappedAddress = e.getResponse().getXorMappedAddress();
			// XOR-MAPPED-ADDRESS is preferred, with plain MAPPED-ADDRESS as the fallback.
			if (xorMappedAddress != null)
			{
				ipAddress = xorMappedAddress.getIPAddress();
				port = xorMappedAddress.getPort();
			}
			else
			{
				STUNMappedAddressAttribute mappedAddress = e.getResponse().getMappedAddress();
				if (mappedAddress != null)
				{
					ipAddress = mappedAddress.getIPAddress();
					port = mappedAddress.getPort();
				}
			}

			ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(ipAddress,
				port, hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(),
				hostCandidate.getMediaStreamIndex(), hostCandidate, serverBindArgs.getServerAddress()
			);
			// Success is raised before complete, as with allocation.
			raiseServerBindSuccess(serverBindArgs, serverReflexiveCandidate);
			raiseServerBindComplete(serverBindArgs);
		
	}

	private Object _closeLock;
	private int _closeRemaining;

	public void close(String reason, boolean peerClosed, CallbackState callbackState) throws Exception
	{
		
			// RTP streams send an RTCP BYE first; SCTP streams skip it.
			if (Global.equals(getProtocol(), StreamProtocol.Rtp))
			{
				sendBye(reason);
			}

			// Count of components still closing, set before any close call so an early completion
			// cannot see the final count too soon.
			_closeRemaining = ArrayExtensions.getLength(getComponents());
			for (ICEComponent component : getComponents())
			{
				// Each component's completion calls closeComplete, passing the caller's
				// callbackState through the wrapper.
				component.close(reason, peerClosed, new CallbackState(new SingleAction<Object>()
						{ public void invoke(Object state) { try { closeComplete(state); } catch (Exception ex) { } } }
				, callbackState));
			}
		
	}

	private void closeComplete(Object state)
	{
		
			// Only the call that brings the count to zero goes on past this point; the caller's
			// CallbackState it received is then executed.
			synchronized (_closeLock)
			{
				_closeRemaining--;
				if (_closeRemaining > 0)
				{
					return;
				}
			}
			if (state != null)
			{
				((CallbackState)state).execute();
			}
		
	}

	private void createSocket(boolean ipv6, String ipAddress, int port, Holder<UdpSocket> socket, Holder<VirtualUdpSocket> virtualSocket, BooleanHolder addressInUse) throws Exception
	{
		
			// With virtual adapters configured, the IP has to match one of them or an exception is
			// thrown; a virtual bind is never reported as in use.
			if (getVirtualAdapters() != null)
			{
				socket.setValue(null);
				VirtualAdapter adapter = null;
				for (VirtualAdapter virtualAdapter : getVirtualAdapters())
				{
					if (Global.equals(virtualAdapter.getIPAddress(), ipAddress))
					{
						adapter = virtualAdapter;
						break;
					}
				}
				if (adapter == null)
				{
					throw new Exception("Could not find matching virtual adapter.");
				}
				addressInUse.setValue(false);
				virtualSocket.setValue(new VirtualUdpSocket(adapter));
				virtualSocket.getValue().bind(ipAddress, port);
			}
			else
			{
				virtualSocket.setValue(null);
				socket.setValue(new UdpSocket(ipv6));
				// The real socket reports address-in-use through the holder, and any other bind
				// exception is also treated as in use, so gatherHostCandidates tries another port.
				socket.getValue().setMaxQueuedPackets(_maxQueuedPackets);
				try
				{
					socket.getValue().bind(ipAddress, port, addressInUse);
				}
				catch (Exception ex)
				{
					addressInUse.setValue(true);
				}
			}
		
	}

	/// <summary>
	/// Used internally to gather ICE candidates.
	/// </summary>
	public void discoverCandidates(ICELocalAddress[] localAddresses, String[] turnUsernames, String[] turnRealms, String[] turnPasswords) throws Exception
	{
		
			// Credentials are kept for allocate requests started later, including those for
			// replacement host candidates after an allocation mismatch.
			_turnUsernames = turnUsernames;
			_turnRealms = turnRealms;
			_turnPasswords = turnPasswords;

			ArrayList<ICEUdpHostCandidate> hostCandidateList = new ArrayList<ICEUdpHostCandidate>();
			// An interface that fails to yield candidates is logged and skipped, and the others
			// still go ahead.
			for (ICELocalAddress localAddress : localAddresses)
			{
				try
				{
					ICEUdpHostCandidate[] hostCandidates = gatherHostCandidates(localAddress);
					ArrayListExtensions.addRange(hostCandidateList, hostCandidates);
				}
				catch (Exception ex)
				{
					Log.warn(fm.StringExtensions.format("Could not gather host candidates from {0}.", localAddress.toString()), ex);
				}
			}
			// Preferences are assigned across all interfaces at once, so adapters are ranked
			// against each other.
			ICEUdpHostCandidate[] hostCandidates = hostCandidateList.toArray(new ICEUdpHostCandidate[0]);

			//assign local preferences based on adapter speeds
			assignLocalPreferencesToHostCandidates(hostCandidates);

			startHostCandidates(hostCandidates);
		
	}

	private void startHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception
	{
		
			// Three passes: add every candidate to its component, then announce them, then start
			// listening and server discovery, so all host candidates are in place before any is
			// announced or any server result arrives.
			for (ICEUdpHostCandidate hostCandidate : hostCandidates)
			{
				ICEComponent component = fetchComponentById(hostCandidate.getComponentId());
				component.addCandidate(hostCandidate, getRole());
			}
			for (ICEUdpHostCandidate hostCandidate : hostCandidates)
			{
				raiseLocalCandidate(hostCandidate);
			}
			for (ICEUdpHostCandidate hostCandidate : hostCandidates)
			{
				hostCandidate.getMessageBroker().startListening();

				//discover server reflexive and relayed candidates
				if (ArrayExtensions.getLength(getServerAddresses()) > 0)
				{
					// STUN bind and TURN allocate both run for each host candidate against the
					// same server list; their success handlers add the resulting candidates.
					ICEServerBindArgs serverBindArgs = new ICEServerBindArgs(hostCandidate, getServerAddresses());
					serverBindArgs.setOnSuccess(new SingleAction<ICEServerBindSuccessArgs>()
												{ public void invoke(ICEServerBindSuccessArgs e) { try { discoverCandidatesServerBindSuccess(e); } catch (Exception ex) { } } }
											);
					serverBind(serverBindArgs);

					ICEServerAllocateArgs serverAllocateArgs = new ICEServerAllocateArgs(hostCandidate, getServerAddresses(), _turnUsernames, _turnRealms, _turnPasswords);
					serverAllocateArgs.setOnSuccess(new SingleAction<ICEServerAllocateSuccessArgs>()
												{ public void invoke(ICEServerAllocateSuccessArgs e) { try { discoverCandidatesServerAllocateSuccess(e); } catch (Exception ex) { } } }
											);
					serverAllocate(serverAllocateArgs);
				}

				//add a server reflexive candidate for the configured public address right away
				if (!fm.StringExtensions.isNullOrEmpty(getPublicIPAddress()))
				{
					// A reflexive candidate for the configured public address is built directly
					// with the host port and pushed through the bind-success path, so it gets the
					// same redundancy check and announcement as a server-found one.
					TransportAddress serverAddress = new TransportAddress(getPublicIPAddress(), hostCandidate.getPort());
					ICEServerBindArgs serverBindArgs = new ICEServerBindArgs(hostCandidate, new TransportAddress[] { serverAddress });
					serverBindArgs.setOnSuccess(new SingleAction<ICEServerBindSuccessArgs>()
					{ public void invoke(ICEServerBindSuccessArgs e) { try { discoverCandidatesServerBindSuccess(e); } catch (Exception ex) { } } });
					ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(getPublicIPAddress(), hostCandidate.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverAddress);
					raiseServerBindSuccess(serverBindArgs, serverReflexiveCandidate);
				}
			}
		
	}

	public void setCompleted()
	{
		
			// Components are marked first, then the stream flag that stops new server requests.
			for (ICEComponent component : getComponents())
			{
				component.setCompleted();
			}
			setCompleted(true);
		
	}

	private void setComponentCallbacks(ICEComponent component) throws Exception
	{
		
			// Routes each component event back into this stream's process methods, which in turn
			// call the stream-level handlers.
			component.setOnRelayFailure(new EmptyAction()
										{ public void invoke() { try { processRelayFailure(); } catch (Exception ex) { } } }
									);
			component.setOnDeadComponent(new EmptyAction()
										{ public void invoke() { try { processDeadComponent(); } catch (Exception ex) { } } }
									);
			component.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean>()
										{ public void invoke(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed) { try { processSTUNRequest(request, localCandidate, remoteAddress, relayed); } catch (Exception ex) { } } }
									);
			component.setOnRTCPPackets(new Action3<RTCPPacket[], ICECandidate, TransportAddress>()
										{ public void invoke(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress) { try { processRTCPPackets(packets, localCandidate, remoteAddress); } catch (Exception ex) { } } }
									);
			component.setOnRTPPacket(new Action3<RTPPacket, ICECandidate, TransportAddress>()
										{ public void invoke(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress) { try { processRTPPacket(packet, localCandidate, remoteAddress); } catch (Exception ex) { } } }
									);
			component.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>()
										{ public void invoke(SCTPMessage message, Integer channelIndex) { try { processSCTPMessage(message, channelIndex); } catch (Exception ex) { } } }
									);
			component.setOnDTLSEncryptionMode(new SingleAction<EncryptionMode>()
												{ public void invoke(EncryptionMode encryptionMode) { try { processDTLSEncryptionMode(encryptionMode); } catch (Exception ex) { } } }
											);
			component.setOnDTLSFinished(new EmptyAction()
										{ public void invoke() { try { processDTLSFinished(); } catch (Exception ex) { } } }
									);
			component.setOnSCTPFinished(new EmptyAction()
										{ public void invoke() { try { processSCTPFinished(); } catch (Exception ex) { } } }
									);
			component.setCandidateCallbacks();
		
	}

	public void setComponentCallbacks(ICEComponent[] components) throws Exception
	{
		
			if (components != null)
			{
				for (ICEComponent component : components)
				{
					setComponentCallbacks(component);
				}
			}
		
	}

	public void setComponentCallbacks() throws Exception
	{
		
			setComponentCallbacks(getComponents());
		
	}

	private long _synchronizationSource;

	long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	public void updateComponentProps(ICEComponent[] components)
	{
		
			// Null-tolerant so setters can run while the component array is still unset during
			// construction.
			if (components != null)
			{
				for (ICEComponent component : components)
				{
					updateComponentProps(component);
				}
			}
		
	}

	public void updateComponentProps()
	{
		
			updateComponentProps(getComponents());
		
	}

	private void updateComponentProps(ICEComponent component)
	{
		
			// Copies every shared setting, then has the component refresh its candidates with
			// them.
			component.setRole(getRole());
			component.setUseDtls(getUseDtls());
			component.setMediaStreamIndex(getIndex());
			component.setCname(getCname());
			component.setUsername(getUsername());
			component.setPassword(getPassword());
			component.setTieBreaker(getTieBreaker());
			component.setDisableKeepAliveThread(getDisableKeepAliveThread());
			component.setSdpMediaType(getSdpMediaType());
			component.setDtlsLocalFingerprintAlgorithm(getDtlsLocalFingerprintAlgorithm());
			component.setDtlsLocalFingerprint(getDtlsLocalFingerprint());
			component.setDtlsRemoteFingerprintAlgorithm(getDtlsRemoteFingerprintAlgorithm());
			component.setDtlsRemoteFingerprint(getDtlsRemoteFingerprint());
			component.setProtocol(getProtocol());
			component.setSctpProtocol(getSctpProtocol());
			component.setSctpChannelCount(getSctpChannelCount());
			component.setSctpPort(getSctpPort());
			component.setSctpMaxMessageSize(getSctpMaxMessageSize());
			component.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
			component.setSuppressPublicCandidates(getSuppressPublicCandidates());
			component.setSuppressRelayCandidates(getSuppressRelayCandidates());
			component.setKeepAliveInterval(getKeepAliveInterval());
			component.setDeadStreamTimeout(getDeadStreamTimeout());
			component.setMediaFormats(getMediaFormats());
			component.updateCandidateProps();
		
	}

	public void updateEncryption(boolean isServer)
	{
		
			// Applies only with DTLS: the server takes the passive role and the client the active
			// one, and each component's DTLS state is updated to that role.
			if (getUseDtls())
			{
				if (isServer)
				{
					setEncryptionRole(EncryptionRole.Passive);
				}
				else
				{
					setEncryptionRole(EncryptionRole.Active);
				}
				for (ICEComponent component : getComponents())
				{
					component.updateDtls(getEncryptionRole());
				}
			}
		
	}

	private void validateAppPacket(RTCPAppPacket packet)
	{
		
			// An APP packet always carries this stream's SSRC.
			packet.setSynchronizationSource(getSynchronizationSource());
		
	}

	private void validateByePacket(RTCPByePacket packet)
	{
		
			// A BYE names only this stream's SSRC, whatever the caller put in.
			packet.setSynchronizationAndContributingSources(new long[] {getSynchronizationSource()});
		
	}

	private void validateFeedbackPacket(RTCPFeedbackPacket packet)
	{
		
			// Sender is this stream, media source is the remote SSRC, which is -1 while nothing
			// has been received.
			packet.setPacketSenderSynchronizationSource(getSynchronizationSource());
			packet.setMediaSourceSynchronizationSource(_remoteSynchronizationSource);
		
	}

	private void validateReportPacket(RTCPReportPacket packet)
	{
		
			if (packet.getReportBlocks() != null)
			{
				for (RTCPReportBlock reportBlock : packet.getReportBlocks())
				{
					reportBlock.setSynchronizationSource(_remoteSynchronizationSource);
					// Loss and timing fields are filled only after RTP has been received, and only
					// those still at -1, so values the caller set are kept.
					if (_maxReceivedPacketIndex > -1)
					{
						long lastSenderReportNTPTimestamp = 0;
						long lastSenderReportTicks = 0;
						synchronized (_receiveRTCPLock)
						{
							lastSenderReportNTPTimestamp = _lastSenderReportNTPTimestamp;
							lastSenderReportTicks = _lastSenderReportTicks;
						}
						long expectedPacketCount = 0;
						long receivedPacketCount = 0;
						long expectedPacketCountDifference = 0;
						long receivedPacketCountDifference = 0;
						long maxReceivedPacketIndex = 0;
						long receiveJitter = 0;
						synchronized (_receiveRTPLock)
						{
							maxReceivedPacketIndex = _maxReceivedPacketIndex;
							// Expected is highest index minus lowest plus 1; the totals are saved
							// so the next report covers only the interval after this one.
							expectedPacketCount = (_maxReceivedPacketIndex - _minReceivedPacketIndex) + 1;
							receivedPacketCount = _receivedPacketCount;
							expectedPacketCountDifference = expectedPacketCount - _lastExpectedPacketCount;
							_lastExpectedPacketCount = expectedPacketCount;
							receivedPacketCountDifference = receivedPacketCount - _lastReceivedPacketCount;
							_lastReceivedPacketCount = receivedPacketCount;
							receiveJitter = (long)_receiveJitter;
						}
						// Cumulative loss is expected minus received, so duplicates, which are
						// counted as received, can make it negative.
						int cumulativePacketsLost = (int)(expectedPacketCount - receivedPacketCount);
						int lostInterval = (int)(expectedPacketCountDifference - receivedPacketCountDifference);
						short fractionLost = 0;
						// Example: 100 expected and 90 received in the interval give lostInterval
						// 10 and (10 << 8) / 100 = 25, that is 25/256 of the packets.
						if (expectedPacketCountDifference != 0 && lostInterval > 0)
						{
							//fraction lost as an 8-bit fixed point value
							fractionLost = (short)((lostInterval << 8) / expectedPacketCountDifference);
						}

						// The last-SR field is the middle 32 bits of the 64-bit NTP timestamp:
						// bytes 2 to 5 in network order.
						int lastSenderReportTimestamp = BitAssistant.toIntegerNetwork(BitAssistant.getLongBytesNetwork(lastSenderReportNTPTimestamp), 2);

						long delaySinceLastSenderReport = 0;
						// Delay in units of 1/65536 s: 0.5 s is 5,000,000 ticks, and 5,000,000 ×
						// 0.0065536 = 32768; it stays 0 until a sender report has arrived.
						if (lastSenderReportTicks > 0)
						{
							//ticks to units of 1/65536 seconds
							delaySinceLastSenderReport = (long)((DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastSenderReportTicks) * 0.0065536);
						}

						if (reportBlock.getFractionLost() == -1)
						{
							reportBlock.setFractionLost(fractionLost);
						}
						if (reportBlock.getCumulativeNumberOfPacketsLost() == -1)
						{
							reportBlock.setCumulativeNumberOfPacketsLost(cumulativePacketsLost);
						}
						if (reportBlock.getExtendedHighestSequenceNumberReceived() == -1)
						{
							reportBlock.setExtendedHighestSequenceNumberReceived(maxReceivedPacketIndex);
						}
						if (reportBlock.getInterarrivalJitter() == -1)
						{
							reportBlock.setInterarrivalJitter(receiveJitter);
						}
						if (reportBlock.getLastSenderReportTimestamp() == -1)
						{
							reportBlock.setLastSenderReportTimestamp(lastSenderReportTimestamp);
						}
						if (reportBlock.getDelaySinceLastSenderReport() == -1)
						{
							reportBlock.setDelaySinceLastSenderReport(delaySinceLastSenderReport);
						}
					}
				}
			}
		
	}

	private void validateRrPacket(RTCPRrPacket packet)
	{
		
			packet.setSynchronizationSource(getSynchronizationSource());
			validateReportPacket(packet);
		
	}

	private void validateSdesPacket(RTCPSdesPacket packet)
	{
		
			if (packet.getSourceDescriptionChunks() != null)
			{
				for (RTCPSourceDescriptionChunk sdesChunk : packet.getSourceDescriptionChunks())
				{
					sdesChunk.setSynchronizationSource(getSynchronizationSource());
					if (sdesChunk.getSourceDescriptionItems() != null)
					{
						for (RTCPSourceDescriptionItem sdesItem : sdesChunk.getSourceDescriptionItems())
						{
							if (sdesItem.getType() == _sdesCnameType)
							{
								sdesItem.setText(getCname());
							}
						}
					}
				}
			}
		
	}

	private void validateSrPacket(RTCPSrPacket packet)
	{
		
			// The counts are read under the same lock that sendRTP updates them with.
			Date now = DateExtensions.getUtcNow();
			long packetCount;
			long octetCount;
			synchronized (_sentCountsLock)
			{
				packetCount = _sentPacketCount;
				octetCount = _sentOctetCount;
			}
			packet.setSynchronizationSource(getSynchronizationSource());
			// Fields left at 0 are filled: the NTP time now, the projected RTP timestamp, and the
			// packet and octet counts.
			if (packet.getNTPTimestamp() == 0)
			{
				packet.setNTPTimestamp(NetworkTimeProtocol.dateTimeToNTP(now));
			}
			if (packet.getRTPTimestamp() == 0)
			{
				// Projected from the first sent packet at its clock rate, and 0 before anything
				// was sent. Example: first timestamp 1000, 2 s later at 90000 Hz gives 1000 +
				// 180000 = 181000.
				packet.setRTPTimestamp((packetCount == 0) ? 0 : (long)((DateExtensions.getTicks(now) - _firstSendTicks) * _sendRTPCyclesPerTick) + _firstSendRTPTimestamp);
			}
			if (packet.getPacketCount() == 0)
			{
				packet.setPacketCount(packetCount);
			}
			if (packet.getOctetCount() == 0)
			{
				packet.setOctetCount(octetCount);
			}
			validateReportPacket(packet);
		
	}

	private void writeSentPacket(byte[] packet)
	{
		
			// Reads the sequence number from RTP header bytes 2–3 and overwrites whatever older
			// packet held that slot.
			int index = NetworkBuffer.fromData16(packet, 2) % ArrayExtensions.getLength(__sentPackets);
			__sentPackets[index] = packet;
		
	}

	/// <summary>
	/// Returns a Session Description Protocol (SDP) media description represenatation of this object.
	/// </summary>
	public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream mediaStream) throws Exception
	{
		
			SDPMedia media = null;
			// A disabled stream writes port 0; otherwise SCTP writes port 9 and RTP port 1.
			if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
			{
				media = new SDPSctpMedia(mediaStream.getSdpMediaType(), (mediaStream.getDisabled()) ? 0 : 9, SDPSctpMedia.getDtlsSctpTransportProtocol(), IntegerExtensions.toString(Integer.valueOf(mediaStream.getSctpPort())));
			}
			else
			{
				int[] payloadTypeNumbers = new int[ArrayExtensions.getLength(mediaStream.getMediaFormats())];
				for (int i = 0; i < ArrayExtensions.getLength(mediaStream.getMediaFormats()); i++)
				{
					payloadTypeNumbers[i] = mediaStream.getMediaFormats()[i].getRtpPayloadType();
				}
				// The profile string from fromRtpMode depends on the RTP mode and on whether any
				// fingerprint or crypto line is present.
				boolean cryptoPresent = (mediaStream.getFingerprintAttribute() != null || ArrayExtensions.getLength(mediaStream.getCryptoAttributes()) > 0);
				String rtpMode = SDPRtpAvpMedia.fromRtpMode(mediaStream.getRtpMode(), cryptoPresent);
				media = new SDPRtpAvpMedia(mediaStream.getSdpMediaType(), (mediaStream.getDisabled()) ? 0 : 1, rtpMode, payloadTypeNumbers);
			}
			SDPMediaDescription mediaDescription = new SDPMediaDescription(media);
			if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Rtp))
			{
				mediaDescription.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
			}
			mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));
			// The local ufrag and password are always written, so they have to be set before
			// serialising.
			mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(mediaStream.getUsername()));
			mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(mediaStream.getPassword()));
			if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Rtp))
			{
				if (Global.equals(mediaStream.getDirection(), Direction.SendReceive))
				{
					mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());
				}
				else if (Global.equals(mediaStream.getDirection(), Direction.SendOnly))
				{
					mediaDescription.addMediaAttribute(new SDPSendOnlyAttribute());
				}
				else if (Global.equals(mediaStream.getDirection(), Direction.ReceiveOnly))
				{
					mediaDescription.addMediaAttribute(new SDPReceiveOnlyAttribute());
				}
				else if (Global.equals(mediaStream.getDirection(), Direction.Inactive))
				{
					mediaDescription.addMediaAttribute(new SDPInactiveAttribute());
				}
				if (mediaStream.getMultiplexRtpRtcp())
				{
					mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());
				}
			}
			// With a fingerprint, the setup attribute follows the role: Default gives actpass,
			// Active gives active, Passive gives passive.
			SDPFingerprintAttribute fingerprintAttribute = mediaStream.getFingerprintAttribute();
			if (fingerprintAttribute != null)
			{
				mediaDescription.addMediaAttribute(fingerprintAttribute);
				if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Default))
				{
					mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
				}
				else if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Active))
				{
					mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
				}
				else if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Passive))
				{
					mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
				}
			}
			else if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
			{
				//SCTP requires DTLS
				throw new Exception("SCTP streams must have a fingerprint attribute.");
			}
			// SDES crypto lines are written only without a fingerprint, so one description never
			// offers both.
			if (fingerprintAttribute == null)
			{
				for (SDPCryptoAttribute cryptoAttribute : mediaStream.getCryptoAttributes())
				{
					mediaDescription.addMediaAttribute(cryptoAttribute);
				}
			}
			if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
			{
				// sctpmap always advertises 1024 streams here, independent of the channel count.
				mediaDescription.addMediaAttribute(new SDPSctpMapAttribute(mediaStream.getSctpPort(), mediaStream.getSctpProtocol(), 1024));
				return mediaDescription;
			}
			// An empty format list is only logged as an error; the description is still built and
			// returned.
			if (ArrayExtensions.getLength(mediaStream.getMediaFormats()) == 0)
			{
				Log.error(fm.StringExtensions.format("No media formats/codecs were defined for {0} stream!", mediaStream.getSdpMediaType()));
			}
			for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats())
			{
				mediaDescription.addMediaAttribute(new SDPRtpMapAttribute(mediaFormat.getRtpPayloadType(), mediaFormat.getEncodingName(), mediaFormat.getClockRate(), mediaFormat.getEncodingParameters()));
			}
			// The ssrc cname line ties this SSRC to the CNAME; fromSDPMediaDescription reads the
			// same line back on the other side.
			mediaDescription.addMediaAttribute(new SDPSsrcAttribute(mediaStream.getSynchronizationSource(), "cname", mediaStream.getCname()));
			return mediaDescription;
		
	}

	/// <summary>
	/// Returns a Session Description Protocol (SDP) media description represenatation of this object.
	/// </summary>
	public SDPMediaDescription toSDPMediaDescription() throws Exception
	{
		
			return toSDPMediaDescription(this);
		
	}

	/// <summary>
	/// Returns a collection of Session Description Protocol (SDP) media descriptions
	/// given a collection of media streams.
	/// </summary>
	public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] mediaStreams) throws Exception
	{
		
			ArrayList<SDPMediaDescription> mediaDescriptions = new ArrayList<SDPMediaDescription>();
			for (ICEMediaStream mediaStream : mediaStreams)
			{
				mediaDescriptions.add(toSDPMediaDescription(mediaStream));
			}
			return mediaDescriptions.toArray(new SDPMediaDescription[0]);
		
	}

	/// <summary>
	/// Returns a string representation.
	/// </summary>
	@Override
	public String toString()
	{
		return getSdpMediaType();
	}

	private long _receivedHighestSequenceNumber;
	private long _receivedROC;

	//extends a 16-bit sequence number with the rollover counter
	private long getReceivedPacketIndex(int sequenceNumber)
	{
		
			// The first packet becomes the highest seen with rollover 0, so indices start at its
			// raw sequence number.
			if (_receivedHighestSequenceNumber == -1)
			{
				_receivedHighestSequenceNumber = sequenceNumber;
				return sequenceNumber;
			}
			long roc = -1;
			// Lower half: a number more than 32768 above the highest is a late packet from before
			// the last wrap and gets rollover minus one, without changing stored state.
			if (_receivedHighestSequenceNumber < 32768)
			{
				if ((sequenceNumber - _receivedHighestSequenceNumber) > 32768)
				{
					roc = (_receivedROC - 1) % 4294967296L;
				}
				else
				{
					roc = _receivedROC;
					_receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
				}
			}
			else
			{
				// Upper half: a number more than 32768 below the highest means the counter
				// wrapped, so rollover goes up and the number becomes the new highest. Example:
				// highest 65530, sequence 5 gives rollover 1 and index 65541; a late 65533
				// afterwards gives rollover 0 and index 65533.
				if (_receivedHighestSequenceNumber - 32768 > sequenceNumber)
				{
					roc = (_receivedROC + 1) % 4294967296L;
					_receivedHighestSequenceNumber = sequenceNumber;
					_receivedROC = roc;
				}
				else
				{
					roc = _receivedROC;
					_receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
				}
			}
			return (roc * 65536L) + sequenceNumber;
		
	}

	private ICEAgentRole __role;

	/**
	 * Pushed to the components and passed to addCandidate for every candidate added.
	 */
	ICEAgentRole getRole()
	{
		return __role;
	}

	void setRole(ICEAgentRole value)
	{
		__role = value;
		updateComponentProps();
	}

	private long __tieBreaker;

	long getTieBreaker()
	{
		return __tieBreaker;
	}

	void setTieBreaker(long value)
	{
		__tieBreaker = value;
		updateComponentProps();
	}

	/**
	 * The local ICE ufrag, written to SDP and forming the first half of the expected STUN
	 * USERNAME.
	 */
	private String __username;

	String getUsername()
	{
		return __username;
	}

	void setUsername(String value)
	{
		__username = value;
		updateComponentProps();
	}
}
