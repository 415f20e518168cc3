/*
 * Runs one ICE component. It holds the local and remote UDP candidates, pairs them into a check
 * list, and records the valid and nominated pairs that candidate callbacks report back. All
 * outgoing traffic goes over the highest-priority nominated pair, and incoming bytes from the
 * candidates are split between STUN handling, a DTLS client or server, and SRTP decryption through
 * an Encryptor. Once a pair is nominated and DTLS is enabled, a background thread runs the
 * handshake. That thread then either derives SRTP keys or brings up an SCTP association, and it
 * reports through the onDTLS and onSCTP callbacks. Closing is staged: in-flight work is drained,
 * then keep-alives, relay allocations and host sockets are shut down in that order, and only then
 * does the caller's CallbackState run.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.Global;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.SingleFunction;

import java.util.ArrayList;

/**
 * The local candidate lists share _candidatesLock and the remote lists share
 * _remoteCandidatesLock. Every getter copies its list into a new array while holding the lock, so
 * callers can iterate the result without holding either lock.
 */
class ICEComponent
{
	// #region Fields

	private String __cname;
	private ICEAgentRole __role;
	private long __tieBreaker;
	private String __username;
	private String __password;

	/**
	 * Active local candidates, grouped by kind. getCandidates, the pairing in addRemoteCandidate
	 * and the bulk updateCandidateProps see only these four lists, never the suppressed ones.
	 */
	private ArrayList<ICEUdpHostCandidate> __hostCandidates = new ArrayList<ICEUdpHostCandidate>();
	private ArrayList<ICEUdpServerReflexiveCandidate> __serverReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
	private ArrayList<ICEUdpPeerReflexiveCandidate> __peerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
	private ArrayList<ICEUdpRelayedCandidate> __relayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

	/**
	 * Candidates withheld because a suppress flag was set when they were added. They are still
	 * kept here so that close can close their host sockets and deallocate their relays.
	 */
	private ArrayList<ICEUdpHostCandidate> __suppressedHostCandidates = new ArrayList<ICEUdpHostCandidate>();
	private ArrayList<ICEUdpServerReflexiveCandidate> __suppressedServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
	private ArrayList<ICEUdpRelayedCandidate> __suppressedRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

	/**
	 * Guards the four remote candidate lists below, independently of _candidatesLock, so local and
	 * remote additions do not block each other.
	 */
	private Object _remoteCandidatesLock = new Object();
	private ArrayList<ICEUdpHostCandidate> __remoteHostCandidates = new ArrayList<ICEUdpHostCandidate>();
	private ArrayList<ICEUdpServerReflexiveCandidate> __remoteServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
	private ArrayList<ICEUdpPeerReflexiveCandidate> __remotePeerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
	private ArrayList<ICEUdpRelayedCandidate> __remoteRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

	/**
	 * Set once by setCompleted and never cleared. In this class its only effect is to silence the
	 * error log when a DTLS handshake fails after completion.
	 */
	private boolean __completed;
	private volatile boolean __closing;

	/**
	 * Each flag marks work in progress. close spins until the flags are false again, so every
	 * method that raises one clears it in a finally block; otherwise close would wait forever.
	 */
	private volatile boolean _processingSTUNRequest = false;
	private volatile boolean _processingSTUNResponse = false;
	private volatile boolean _processingData = false;
	private volatile boolean _sendingRaw = false;
	/**
	 * Becomes true only in lockActiveCandidatePair and is never reset here. After that,
	 * getActiveCandidatePair stops reselecting and checkForLiveness starts measuring silence.
	 */
	private boolean _activeCandidateLocked = false;
	private Object _activeCandidateLock = new Object();
	private ICECandidatePair __activeCandidatePair = null;
	/**
	 * The pair last announced in the debug log, kept so that each change of the selected pair is
	 * logged only once.
	 */
	private ICECandidatePair __lastActiveCandidatePair = null;
	/**
	 * Time of the latest inbound packet, in DateExtensions ticks. checkForLiveness divides by
	 * 10000 to get milliseconds, so there are 10000 ticks per millisecond.
	 */
	private long _lastReceivedTicks;
	private volatile boolean _checkingForLiveness = false;
	private volatile boolean _deadStream = false;
	/**
	 * Zero means the limit has not been derived yet. checkForLiveness fills it in from the
	 * dead-stream timeout on first use.
	 */
	private long _maxTickDifference;
	/**
	 * Counts the outstanding asynchronous close steps. Each completion callback decrements its
	 * counter under _closeLock.
	 */
	private int _candidatePairCloseRemaining = 0;
	private int _relayCandidatesCloseRemaining = 0;
	private Object _closeLock = new Object();

	private StreamProtocol _protocol;
	private String _sdpMediaType;
	private ICEMediaFormat[] _mediaFormats;
	private int _id;
	private Encryptor _encryptor;
	private int _keepAliveInterval;
	private boolean __disableKeepAliveThread;
	private int _deadStreamTimeout;
	private boolean _useDtls;
	private boolean _suppressPrivateCandidates;
	private boolean _suppressPublicCandidates;
	private boolean _suppressRelayCandidates;
	private Object _candidatesLock = new Object();
	private ICECheckList _checkList;
	private ICEValidList _validList;
	private int _mediaStreamIndex;

	/**
	 * Both states move from Inactive to Running and then to Finished or Failed. Leaving Inactive
	 * always happens under the matching lock, so at most one handshake and one SCTP manager are
	 * started.
	 */
	private ICEDtlsHandshakeState __dtlsState = ICEDtlsHandshakeState.Inactive;
	private ICESctpInitializationState __sctpState = ICESctpInitializationState.Inactive;
	private Object __dtlsStateLock = new Object();
	private Object __sctpStateLock = new Object();
	private ManagedThread __dtlsThread = null;
	/**
	 * Derived from the encryption role in initializeDtls or updateDtls: Passive makes this side
	 * the DTLS server and Active makes it the client. The SCTP role is copied from it.
	 */
	private boolean __dtlsIsServer = false;
	private boolean __sctpIsServer = false;
	private EncryptionMode[] __encryptionModes;
	private Certificate __localCertificate;
	private CipherSuite[] __cipherSuites;
	private ProtocolVersion __serverMinVersion;
	private ProtocolVersion __serverMaxVersion;
	private ProtocolVersion __clientVersion;
	private DTLSClient __dtlsClient = null;
	private DTLSServer __dtlsServer = null;
	ICESctpManager __sctpManager;

	private int _sctpPort;
	private int _sctpChannelCount;
	private String _sctpProtocol;
	private long _sctpMaxMessageSize;

	private SingleAction<EncryptionMode> _onDTLSEncryptionMode;
	private EmptyAction _onDTLSFinished;
	private EmptyAction _onSCTPFinished;
	private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
	private Action3<RTPPacket, ICECandidate, TransportAddress> _onRTPPacket;
	private Action3<RTCPPacket[], ICECandidate, TransportAddress> _onRTCPPackets;
	private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;
	private EmptyAction _onRelayFailure;
	private EmptyAction _onDeadComponent;
	private String _dtlsLocalFingerprint;
	private String _dtlsLocalFingerprintAlgorithm;
	private String _dtlsRemoteFingerprint;
	private String _dtlsRemoteFingerprintAlgorithm;
	/**
	 * Used only on the DTLS server side. sendDTLS stores the outgoing ChangeCipherSpec together
	 * with the handshake record that follows it, and processDTLSData resends that stored flight
	 * whenever the peer sends a ChangeCipherSpec again.
	 */
	private byte[] _lastDtlsChangeCipherSpec;
	private byte[] _lastDtlsFinishedFlight;
	private boolean _nextMessageDtlsFinished;

	// #endregion

	// #region Properties

	public ICECandidatePair getActiveCandidatePair()
	{
		// Fast path without the lock. Before locking, the pair is reselected on every call, so the
		// answer can change as new pairs are nominated.
		if (!_activeCandidateLocked)
		{
			synchronized (_activeCandidateLock)
			{
				// Checked again under the lock so that a lockActiveCandidatePair that finished
				// while this thread waited wins over a fresh selection.
				if (_activeCandidateLocked)
				{
					return __activeCandidatePair;
				}

				return selectActiveCandidatePair();
			}
		}
		else
		{
			return __activeCandidatePair;
		}
	}

	public ICECandidate[] getCandidates()
	{
		// Result order is host, server reflexive, relayed, then peer reflexive. Suppressed
		// candidates are left out. The copy is made under the lock.
		ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();

		synchronized (_candidatesLock)
		{
			for (ICEUdpHostCandidate candidate : __hostCandidates)
			{
				candidates.add(candidate);
			}
			for (ICEUdpServerReflexiveCandidate candidate : __serverReflexiveCandidates)
			{
				candidates.add(candidate);
			}
			for (ICEUdpRelayedCandidate candidate : __relayedCandidates)
			{
				candidates.add(candidate);
			}
			for (ICEUdpPeerReflexiveCandidate candidate : __peerReflexiveCandidates)
			{
				candidates.add(candidate);
			}
		}

		return candidates.toArray(new ICECandidate[0]);
	}

	/**
	 * Connects each candidate event back to this component. Every adapter swallows exceptions, so
	 * a failure here never reaches the candidate's own thread. The two lookup functions return
	 * null on an exception, which the caller cannot tell apart from no match.
	 */
	private void setCandidateCallbacks(ICECandidate candidate) throws Exception
	{
		candidate.setFindMatchingLocalCandidate(new DoubleFunction<String, Integer, ICECandidate>() {
				public ICECandidate invoke(String ipAddress, Integer port)
				{
					try
					{
						return findMatchingLocalCandidate(ipAddress, port);
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			}
		);

		candidate.setFindMatchingCandidatePair(new SingleFunction<ICECandidatePair, ICECandidatePair>() {
				public ICECandidatePair invoke(ICECandidatePair candidatePair)
				{
					try
					{
						return findMatchingCandidatePair(candidatePair);
					}
					catch (Exception ex)
					{
						return null;
					}
				}
			}
		);

		candidate.setOnValidPairFound(new SingleAction<ICECandidatePair>() {
				public void invoke(ICECandidatePair validCandidatePair)
				{
					try
					{
						processValidPairFound(validCandidatePair);
					}
					catch (Exception ex) {}
				}
			}
		);

		candidate.setOnNominatedPairFound(new EmptyAction() {
				public void invoke()
				{
					try
					{
						processNominatedPairFound();
					}
					catch (Exception ex) {}
				}
			}
		);

		candidate.setOnRelayFailure(new SingleAction<ICECandidatePair>() {
				public void invoke(ICECandidatePair candidatePair)
				{
					try
					{
						processRelayFailure(candidatePair);
					}
					catch (Exception ex) {}
				}
			}
		);

		candidate.setOnSendRequest(new SingleAction<ICESendRequestArgs>() {
				public void invoke(ICESendRequestArgs sendRequestArgs)
				{
					try
					{
						processSendRequest(sendRequestArgs);
					}
					catch (Exception ex) {}
				}
			}
		);

		candidate.setOnSendResponse(new SingleAction<ICESendResponseArgs>() {
				public void invoke(ICESendResponseArgs sendResponseArgs)
				{
					try
					{
						processSendResponse(sendResponseArgs);
					}
					catch (Exception ex) {}
				}
			}
		);

		candidate.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean>() {
				public void invoke(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed)
				{
					try
					{
						processSTUNRequest(stunMessage, localCandidate, remoteAddress, relayed);
					}
					catch (Exception ex) {}
				}
			}
		);

		candidate.setOnSTUNResponse(new Action3<STUNMessage, ICECandidate, TransportAddress>() {
				public void invoke(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress remoteAddress)
				{
					try
					{
						processSTUNResponse(stunMessage, localCandidate, remoteAddress);
					}
					catch (Exception ex) {}
				}
			}
		);

		candidate.setOnData(new Action3<byte[], ICECandidate, TransportAddress>() {
				public void invoke(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
				{
					try
					{
						processData(data, localCandidate, remoteAddress);
					}
					catch (Exception ex) {}
				}
			}
		);

		candidate.setOnLearnedCandidate(new SingleAction<ICECandidate>() {
				public void invoke(ICECandidate learnedCandidate)
				{
					try
					{
						processLearnedCandidate(learnedCandidate);
					}
					catch (Exception ex) {}
				}
			}
		);
	}

	private void setCandidateCallbacks(ICECandidate[] candidates) throws Exception
	{
		// A null array is accepted and does nothing.
		if (candidates != null)
		{
			for (ICECandidate candidate : candidates)
			{
				setCandidateCallbacks(candidate);
			}
		}
	}

	public void setCandidateCallbacks() throws Exception
	{
		// Rewires only the active, non-suppressed candidates, because it goes through
		// getCandidates.
		setCandidateCallbacks(getCandidates());
	}

	public ICECheckList getCheckList()
	{
		return _checkList;
	}
	private void setCheckList(ICECheckList value)
	{
		_checkList = value;
	}

	public boolean getClosing()
	{
		return __closing;
	}
	public void setClosing(boolean value)
	{
		// Pushing the new value to the candidates makes them see closing too. Like every setter
		// that calls updateCandidateProps, it reaches only the non-suppressed candidates present
		// now; later candidates receive the value in addCandidate.
		__closing = value;
		updateCandidateProps();
	}

	String getCname()
	{
		return __cname;
	}
	void setCname(String value)
	{
		__cname = value;
		updateCandidateProps();
	}

	public boolean getCompleted()
	{
		return __completed;
	}
	public void setCompleted()
	{
		__completed = true;
	}

	int getDeadStreamTimeout()
	{
		return _deadStreamTimeout;
	}
	void setDeadStreamTimeout(int value)
	{
		_deadStreamTimeout = value;
	}

	boolean getDisableKeepAliveThread()
	{
		return __disableKeepAliveThread;
	}
	void setDisableKeepAliveThread(boolean value)
	{
		__disableKeepAliveThread = value;
		updateCandidateProps();
	}

	String getDtlsLocalFingerprint()
	{
		return _dtlsLocalFingerprint;
	}
	void setDtlsLocalFingerprint(String value)
	{
		_dtlsLocalFingerprint = value;
	}

	String getDtlsLocalFingerprintAlgorithm()
	{
		return _dtlsLocalFingerprintAlgorithm;
	}
	void setDtlsLocalFingerprintAlgorithm(String value)
	{
		_dtlsLocalFingerprintAlgorithm = value;
	}

	String getDtlsRemoteFingerprint()
	{
		return _dtlsRemoteFingerprint;
	}
	void setDtlsRemoteFingerprint(String value)
	{
		_dtlsRemoteFingerprint = value;
	}

	String getDtlsRemoteFingerprintAlgorithm()
	{
		return _dtlsRemoteFingerprintAlgorithm;
	}
	void setDtlsRemoteFingerprintAlgorithm(String value)
	{
		_dtlsRemoteFingerprintAlgorithm = value;
	}

	public ICEDtlsHandshakeState getDtlsState()
	{
		return __dtlsState;
	}

	public Encryptor getEncryptor()
	{
		return _encryptor;
	}
	public void setEncryptor(Encryptor value)
	{
		_encryptor = value;
	}

	public boolean getHasNominated()
	{
		// Scans the valid list, not the check list, so only pairs that passed a check can count as
		// nominated.
		for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
		{
			if (candidatePair.getNominated())
			{
				return true;
			}
		}

		return false;
	}

	public boolean getHasValid()
	{
		// True when the valid list holds at least one pair, whether or not that pair is nominated.
		return ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
	}

	public ICEUdpHostCandidate[] getHostCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __hostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}

	public ICEUdpHostCandidate[] getHostRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteHostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}

	public int getId()
	{
		return _id;
	}
	private void setId(int value)
	{
		_id = value;
	}

	int getKeepAliveInterval()
	{
		return _keepAliveInterval;
	}
	void setKeepAliveInterval(int value)
	{
		_keepAliveInterval = value;
	}

	ICEMediaFormat[] getMediaFormats()
	{
		return _mediaFormats;
	}
	void setMediaFormats(ICEMediaFormat[] value)
	{
		_mediaFormats = value;
	}

	int getMediaStreamIndex()
	{
		return _mediaStreamIndex;
	}
	void setMediaStreamIndex(int value)
	{
		_mediaStreamIndex = value;
	}

	public ICECandidatePair[] getNominatedCandidatePairs()
	{
		ArrayList<ICECandidatePair> nominatedCandidatePairs = new ArrayList<ICECandidatePair>();

		// Keeps valid-list order. selectActiveCandidatePair relies on this order to break priority
		// ties in favour of the earliest pair.
		for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
		{
			if (candidatePair.getNominated())
			{
				nominatedCandidatePairs.add(candidatePair);
			}
		}

		return nominatedCandidatePairs.toArray(new ICECandidatePair[0]);
	}

	EmptyAction getOnDeadComponent()
	{
		return _onDeadComponent;
	}
	void setOnDeadComponent(EmptyAction value)
	{
		_onDeadComponent = value;
	}

	SingleAction<EncryptionMode> getOnDTLSEncryptionMode()
	{
		return _onDTLSEncryptionMode;
	}
	void setOnDTLSEncryptionMode(SingleAction<EncryptionMode> value)
	{
		_onDTLSEncryptionMode = value;
	}

	EmptyAction getOnDTLSFinished()
	{
		return _onDTLSFinished;
	}
	void setOnDTLSFinished(EmptyAction value)
	{
		_onDTLSFinished = value;
	}

	EmptyAction getOnRelayFailure()
	{
		return _onRelayFailure;
	}
	void setOnRelayFailure(EmptyAction value)
	{
		_onRelayFailure = value;
	}

	Action3<RTCPPacket[], ICECandidate, TransportAddress> getOnRTCPPackets()
	{
		return _onRTCPPackets;
	}
	void setOnRTCPPackets(Action3<RTCPPacket[], ICECandidate, TransportAddress> value)
	{
		_onRTCPPackets = value;
	}

	Action3<RTPPacket, ICECandidate, TransportAddress> getOnRTPPacket()
	{
		return _onRTPPacket;
	}
	void setOnRTPPacket(Action3<RTPPacket, ICECandidate, TransportAddress> value)
	{
		_onRTPPacket = value;
	}

	EmptyAction getOnSCTPFinished()
	{
		return _onSCTPFinished;
	}
	void setOnSCTPFinished(EmptyAction value)
	{
		_onSCTPFinished = value;
	}

	DoubleAction<SCTPMessage, Integer> getOnSCTPMessage()
	{
		return _onSCTPMessage;
	}
	void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> value)
	{
		_onSCTPMessage = value;
	}

	Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest()
	{
		return _onSTUNRequest;
	}
	void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> value)
	{
		_onSTUNRequest = value;
	}

	String getPassword()
	{
		return __password;
	}
	void setPassword(String value)
	{
		__password = value;
		updateCandidateProps();
	}

	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __peerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}

	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remotePeerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}

	StreamProtocol getProtocol()
	{
		return _protocol;
	}
	void setProtocol(StreamProtocol value)
	{
		_protocol = value;
	}

	public ICEUdpRelayedCandidate[] getRelayedCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __relayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}

	public ICEUdpRelayedCandidate[] getRelayedRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}

	public ICECandidate[] getRemoteCandidates()
	{
		ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();

		synchronized (_remoteCandidatesLock)
		{
			for (ICEUdpHostCandidate candidate : __remoteHostCandidates)
			{
				candidates.add(candidate);
			}
			for (ICEUdpServerReflexiveCandidate candidate : __remoteServerReflexiveCandidates)
			{
				candidates.add(candidate);
			}
			for (ICEUdpRelayedCandidate candidate : __remoteRelayedCandidates)
			{
				candidates.add(candidate);
			}
			for (ICEUdpPeerReflexiveCandidate candidate : __remotePeerReflexiveCandidates)
			{
				candidates.add(candidate);
			}
		}

		return candidates.toArray(new ICECandidate[0]);
	}

	ICEAgentRole getRole()
	{
		return __role;
	}
	void setRole(ICEAgentRole value)
	{
		__role = value;
		updateCandidateProps();
	}

	int getSctpChannelCount()
	{
		return _sctpChannelCount;
	}
	void setSctpChannelCount(int value)
	{
		_sctpChannelCount = value;
	}

	long getSctpMaxMessageSize()
	{
		return _sctpMaxMessageSize;
	}
	void setSctpMaxMessageSize(long value)
	{
		_sctpMaxMessageSize = value;
	}

	int getSctpPort()
	{
		return _sctpPort;
	}
	void setSctpPort(int value)
	{
		_sctpPort = value;
	}

	String getSctpProtocol()
	{
		return _sctpProtocol;
	}
	void setSctpProtocol(String value)
	{
		_sctpProtocol = value;
	}

	public ICESctpInitializationState getSctpState()
	{
		return __sctpState;
	}

	String getSdpMediaType()
	{
		return _sdpMediaType;
	}
	void setSdpMediaType(String value)
	{
		_sdpMediaType = value;
	}

	public ICEUdpServerReflexiveCandidate[] getServerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __serverReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}

	public ICEUdpServerReflexiveCandidate[] getServerReflexiveRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}

	public ICEUdpHostCandidate[] getSuppressedHostCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __suppressedHostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}

	public ICEUdpRelayedCandidate[] getSuppressedRelayedCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __suppressedRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}

	public ICEUdpServerReflexiveCandidate[] getSuppressedServerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __suppressedServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}

	boolean getSuppressPrivateCandidates()
	{
		return _suppressPrivateCandidates;
	}
	void setSuppressPrivateCandidates(boolean value)
	{
		_suppressPrivateCandidates = value;
	}

	boolean getSuppressPublicCandidates()
	{
		return _suppressPublicCandidates;
	}
	void setSuppressPublicCandidates(boolean value)
	{
		_suppressPublicCandidates = value;
	}

	boolean getSuppressRelayCandidates()
	{
		return _suppressRelayCandidates;
	}
	void setSuppressRelayCandidates(boolean value)
	{
		_suppressRelayCandidates = value;
	}

	long getTieBreaker()
	{
		return __tieBreaker;
	}
	void setTieBreaker(long value)
	{
		__tieBreaker = value;
		updateCandidateProps();
	}

	boolean getUseDtls()
	{
		return _useDtls;
	}
	void setUseDtls(boolean value)
	{
		_useDtls = value;
	}

	String getUsername()
	{
		return __username;
	}
	void setUsername(String value)
	{
		__username = value;
		updateCandidateProps();
	}

	public ICEValidList getValidList()
	{
		return _validList;
	}
	private void setValidList(ICEValidList value)
	{
		_validList = value;
	}

	// #endregion

	// #region Constructors

	public ICEComponent(int id)
	{
		// Starts with an empty check list and an empty valid list. Role, credentials and timeouts
		// come later through the setters.
		setId(id);
		setCheckList(new ICECheckList());
		setValidList(new ICEValidList());
	}

	// #endregion

	// #region Methods

	public boolean addCandidate(ICECandidate candidate, ICEAgentRole role) throws Exception
	{
		synchronized (_candidatesLock)
		{
			// Properties and callbacks are applied while the lock is held and before the candidate
			// enters a list. So any candidate returned by getCandidates is already configured.
			updateCandidateProps(candidate);
			setCandidateCallbacks(candidate);

			if (candidate instanceof ICEUdpHostCandidate)
			{
				// The suppress flags are read only at add time. Changing a flag later does not
				// move candidates that are already in a list.
				if (getSuppressPrivateCandidates())
				{
					__suppressedHostCandidates.add((ICEUdpHostCandidate)candidate);
					return true;
				}
				else
				{
					__hostCandidates.add((ICEUdpHostCandidate)candidate);
				}
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				if (getSuppressPublicCandidates())
				{
					__suppressedServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
					return true;
				}
				else
				{
					__serverReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
				}
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__peerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				if (getSuppressRelayCandidates())
				{
					__suppressedRelayedCandidates.add((ICEUdpRelayedCandidate)candidate);
					return true;
				}
				else
				{
					__relayedCandidates.add((ICEUdpRelayedCandidate)candidate);
				}
			}
			else
			{
				// An unrecognised class returns false, after its properties and callbacks have
				// already been set, and no pairs are formed.
				return false;
			}
		}

		// Peer-reflexive candidates are never paired here, nor are suppressed ones, which returned
		// above; as in addRemoteCandidate, only the active lists are paired.
		if (!(candidate instanceof ICEUdpPeerReflexiveCandidate))
		{
			for (ICECandidate remoteCandidate : getRemoteCandidates())
			{
				// A pair is formed only when LocalNetwork.getAddressType reports the same type for
				// the local and the remote IP address.
				if (Global.equals(LocalNetwork.getAddressType(candidate.getIPAddress()), LocalNetwork.getAddressType(remoteCandidate.getIPAddress())))
				{
					ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate);
					candidatePair.setKeepAliveInterval(getKeepAliveInterval());
					// Priority is computed for the role passed in, whereas addRemoteCandidate uses
					// getRole(). New pairs enter the check list in the Waiting state.
					candidatePair.assignPriority(role);
					candidatePair.setState(ICECandidatePairState.Waiting);
					getCheckList().addCandidatePair(candidatePair);
				}
			}
		}

		return true;
	}

	public boolean addRemoteCandidate(ICECandidate remoteCandidate)
	{
		synchronized (_remoteCandidatesLock)
		{
			if (remoteCandidate instanceof ICEUdpHostCandidate)
			{
				__remoteHostCandidates.add((ICEUdpHostCandidate)remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__remoteServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__remotePeerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpRelayedCandidate)
			{
				__remoteRelayedCandidates.add((ICEUdpRelayedCandidate)remoteCandidate);
			}
			else
			{
				return false;
			}
		}

		// Mirrors addCandidate. It pairs with getCandidates, so suppressed local candidates never
		// get pairs through this path.
		if (!(remoteCandidate instanceof ICEUdpPeerReflexiveCandidate))
		{
			for (ICECandidate candidate : getCandidates())
			{
				if (Global.equals(LocalNetwork.getAddressType(candidate.getIPAddress()), LocalNetwork.getAddressType(remoteCandidate.getIPAddress())))
				{
					ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate);
					candidatePair.setKeepAliveInterval(getKeepAliveInterval());
					candidatePair.assignPriority(getRole());
					candidatePair.setState(ICECandidatePairState.Waiting);
					getCheckList().addCandidatePair(candidatePair);
				}
			}
		}

		return true;
	}

	private void checkForLiveness()
	{
		try
		{
			// Derived once. For example, a timeout of 5000 ms gives 5000 × 10000 = 50,000,000
			// ticks. Once the value is non-zero, later calls to setDeadStreamTimeout have no
			// effect here.
			if (_maxTickDifference == 0)
			{
				_maxTickDifference = getDeadStreamTimeout() * 10000L;
			}

			// Guards against re-entry. Once the stream is marked dead it stays dead, so
			// onDeadComponent fires at most once.
			if (_checkingForLiveness || _deadStream)
			{
				return;
			}

			_checkingForLiveness = true;

			// Silence is measured only after the active pair is locked, so idle time during
			// negotiation never counts. For example, a gap of 20,000,000 ticks against a
			// 50,000,000 limit leaves the stream alive.
			if (_activeCandidateLocked)
			{
				long tickDifference = DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastReceivedTicks;
				if (tickDifference > _maxTickDifference)
				{
					_deadStream = true;
					if (Log.getIsDebugEnabled())
					{
						// Converts ticks to milliseconds for the log. For example, 60,000,000
						// ticks becomes 6000 ms.
						long difference = (tickDifference / 10000);
						Log.debug(fm.StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", LongExtensions.toString(difference)));
					}

					getOnDeadComponent().invoke();
				}
			}
		}
		finally
		{
			_checkingForLiveness = false;
		}
	}

	/**
	 * Shuts the component down. It drains in-flight work, closes DTLS and SCTP, and then starts
	 * the staged teardown whose last step runs callbackState.
	 */
	public void close(final String reason, final boolean peerClosed, final CallbackState callbackState) throws Exception
	{
		// closing is set first so that new STUN, data and send calls bail out at their closing
		// checks before the wait loop below reads the flags.
		setClosing(true);

		while (true)
		{
			// Spins in 1 ms sleeps until no STUN request, STUN response or sendRaw is in progress.
			if (!_processingSTUNRequest && !_processingSTUNResponse && !_sendingRaw)
			{
				break;
			}
			else
			{
				ManagedThread.sleep(1);
			}
		}

		// When peerClosed is true, the wait on data processing is skipped and close continues even
		// if processData is still running.
		if (!peerClosed)
		{
			while (_processingData)
			{
				ManagedThread.sleep(1);
			}
		}

		// Each of the DTLS endpoints and the SCTP manager is closed and nulled. Failures are
		// logged rather than rethrown, so the later stages still run.
		if (__dtlsClient != null)
		{
			try
			{
				__dtlsClient.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close DTLS client.", ex);
			}

			__dtlsClient = null;
		}

		if (__dtlsServer != null)
		{
			try
			{
				__dtlsServer.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close DTLS server.", ex);
			}

			__dtlsServer = null;
		}

		if (__sctpManager != null)
		{
			try
			{
				__sctpManager.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close SCTP association.", ex);
			}

			__sctpManager = null;
		}

		ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();

		_candidatePairCloseRemaining = ArrayExtensions.getLength(nominatedCandidatePairs);
		// Three stages are chained through callbacks: stop the nominated pairs' keep-alives,
		// deallocate all relays, then close the host candidates. For example, with 2 nominated
		// pairs and 1 relay, the second keep-alive completion starts the deallocation, and its one
		// completion closes the hosts. With no pairs and no relays, the hosts are closed
		// synchronously.
		_relayCandidatesCloseRemaining = ArrayListExtensions.getCount(__relayedCandidates) + ArrayListExtensions.getCount(__suppressedRelayedCandidates);

		if (_candidatePairCloseRemaining > 0)
		{
			for (ICECandidatePair candidatePair : nominatedCandidatePairs)
			{
				// The caller's callbackState becomes the state of the inner CallbackState. It
				// reaches closeStopKeepAliveComplete as arg and is handed on unchanged to the next
				// stage.
				candidatePair.stopKeepAlive(new CallbackState(new SingleAction<Object>() {
						public void invoke(Object arg)
						{
							try
							{
								closeStopKeepAliveComplete(arg);
							}
							catch (Exception ex) {}
						}
					}, callbackState)
				);
			}
		}
		else if (_relayCandidatesCloseRemaining > 0)
		{
			stopRelayCandidates(new CallbackState(new SingleAction<Object>() {
					public void invoke(Object arg)
					{
						try
						{
							closeStopRelayCandidatesComplete(arg);
						}
						catch (Exception ex) {}
					}
				}, callbackState)
			);
		}
		else
		{
			closeHostCandidates(callbackState);
		}

		// The encryptor is cleared as soon as the stages are started, without waiting for their
		// callbacks to finish.
		if (getEncryptor() != null)
		{
			try
			{
				getEncryptor().clear();
			}
			catch (Exception ex)
			{
				Log.warn("Could not clear the encryptor", ex);
			}

			setEncryptor(null);
		}
	}

	/**
	 * Closes every host candidate, suppressed ones included. Each exception is ignored so one
	 * failed socket cannot stop the others. The caller's callback runs last, and a null
	 * callbackState is allowed.
	 */
	private void closeHostCandidates(CallbackState callbackState)
	{
		for (ICEUdpHostCandidate hostCandidate : getHostCandidates())
		{
			try
			{
				hostCandidate.close();
			}
			catch (Exception ex) {}
		}

		for (ICEUdpHostCandidate suppressedHostCandidate : getSuppressedHostCandidates())
		{
			try
			{
				suppressedHostCandidate.close();
			}
			catch (Exception ex) {}
		}

		if (callbackState != null)
		{
			callbackState.execute();
		}
	}

	private void closeStopKeepAliveComplete(Object callbackState) throws Exception
	{
		synchronized (_closeLock)
		{
			// Only the call that brings the count to zero continues past the lock, so the relay
			// stage starts exactly once.
			_candidatePairCloseRemaining--;
			if (_candidatePairCloseRemaining > 0)
			{
				return;
			}
		}

		// After the last keep-alive stops, the teardown goes to relay deallocation if any relays
		// were counted at close time; otherwise it goes straight to host closing.
		if (_relayCandidatesCloseRemaining > 0)
		{
			stopRelayCandidates(new CallbackState(new SingleAction<Object>() {
					public void invoke(Object arg)
					{
						try
						{
							closeStopRelayCandidatesComplete(arg);
						}
						catch (Exception ex) {}
					}
				}, (CallbackState)callbackState)
			);
		}
		else
		{
			closeHostCandidates((CallbackState)callbackState);
		}
	}

	private void closeStopRelayCandidatesComplete(Object callbackState)
	{
		synchronized (_closeLock)
		{
			// As with keep-alives, only the final deallocation completion moves on to closing the
			// host candidates.
			_relayCandidatesCloseRemaining--;
			if (_relayCandidatesCloseRemaining > 0)
			{
				return;
			}
		}

		closeHostCandidates((CallbackState)callbackState);
	}

	private void doDtls(ManagedThread thread) throws Exception
	{
		// The whole handshake runs between loopBegin and loopEnd on the thread started by
		// startDtls.
		thread.loopBegin();

		try
		{
			// The profile array mirrors the order of __encryptionModes, and an unmapped mode
			// becomes 0. For example, [Default, NullWeak] becomes [SRTP_AES128_CM_HMAC_SHA1_80,
			// SRTP_NULL_HMAC_SHA1_32].
			int[] srtpProtectionProfiles = new int[ArrayExtensions.getLength(__encryptionModes)];
			for (int i = 0; i < ArrayExtensions.getLength(__encryptionModes); i++)
			{
				srtpProtectionProfiles[i] = getSrtpProtectionProfile(__encryptionModes[i]);
			}

			if (__dtlsIsServer)
			{
				// The peer's fingerprint and algorithm, taken from the remote fingerprint setters,
				// go into the endpoint. SRTP profiles are offered only when the protocol is Rtp.
				__dtlsServer = new DTLSServer(__localCertificate, __cipherSuites, __serverMinVersion, __serverMaxVersion, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint(), getProtocol());
				if (Global.equals(getProtocol(), StreamProtocol.Rtp))
				{
					__dtlsServer.setSupportedSrtpProtectionProfiles(srtpProtectionProfiles);
				}
			}
			else
			{
				__dtlsClient = new DTLSClient(__localCertificate, __cipherSuites, __clientVersion, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint(), getProtocol());
				if (Global.equals(getProtocol(), StreamProtocol.Rtp))
				{
					__dtlsClient.setSupportedSrtpProtectionProfiles(srtpProtectionProfiles);
				}
			}

			if (Global.equals(getProtocol(), StreamProtocol.Sctp))
			{
				synchronized (__sctpStateLock)
				{
					// The SCTP manager is created before the handshake, so processSCTPPacket finds
					// a manager when the first decrypted bytes arrive. If SCTP has already left
					// Inactive, the method returns at once.
					if (!Global.equals(__sctpState, ICESctpInitializationState.Inactive))
					{
						return;
					}
					__sctpState = ICESctpInitializationState.Running;
				}

				// the SCTP role follows the DTLS role
				__sctpIsServer = __dtlsIsServer;

				__sctpManager = new ICESctpManager(
					this,
					this.getSctpChannelCount(),
					this.getSctpChannelCount(),
					131072L,
					new EmptyAction() {
						public void invoke()
						{
							try
							{
								sctpInitializationSuccess();
							}
							catch (Exception ex) {}
						}
					}, new EmptyAction() {
						public void invoke()
						{
							try
							{
								sctpInitializationFailure();
							}
							catch (Exception ex) {}
						}
					}
				);

				// Copies the role into the manager before open, so the manager knows which side it
				// plays.
				__sctpManager._sctpIsServer = __sctpIsServer;

				__sctpManager.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>() {
						public void invoke(SCTPMessage message, Integer channel)
						{
							try
							{
								processSCTPMessage(message, channel);
							}
							catch (Exception ex) {}
						}
					}
				);

				__sctpManager.open();
			}

			Log.debug("Starting DTLS key exchange.");

			int selectedSrtpProtectionProfile = 0;
			byte[] keyingMaterial = null;

			if (__dtlsIsServer)
			{
				Log.debug("Accepting DTLS client connection.");

				if (Global.equals(getProtocol(), StreamProtocol.Sctp))
				{
					// The SCTP receive callback is registered before open, so bytes decrypted
					// during or right after the handshake reach processSCTPPacket.
					__dtlsServer.setSctpReceiveCallback(new DoubleAction<byte[], IntegerHolder>() {
							public void invoke(byte[] decryptedBytes, IntegerHolder len)
							{
								try
								{
									processSCTPPacket(decryptedBytes, len);
								}
								catch (Exception ex) {}
							}
						}
					);
				}

				// open drives the handshake, and every outgoing record goes through sendDTLS. A
				// false result becomes an exception, which the catch below turns into the Failed
				// state.
				if (!__dtlsServer.open(new SingleAction<byte[]>() {
						public void invoke(byte[] data)
						{
							try
							{
								sendDTLS(data);
							}
							catch (Exception ex) {}
						}
					})
				)
				{
					throw new Exception("Could not accept DTLS client connection.");
				}

				Log.debug("Accepted DTLS client connection.");

				if (Global.equals(getProtocol(), StreamProtocol.Rtp))
				{
					selectedSrtpProtectionProfile = __dtlsServer.getSelectedSrtpProtectionProfile();
					keyingMaterial = __dtlsServer.getKeyingMaterial();
				}
			}
			else
			{
				Log.debug("Connecting to DTLS server.");

				if (Global.equals(getProtocol(), StreamProtocol.Sctp))
				{
					__dtlsClient.setSctpReceiveCallback(new DoubleAction<byte[], IntegerHolder>() {
						public void invoke(byte[] decryptedBytes, IntegerHolder len)
						{
							try
							{
								processSCTPPacket(decryptedBytes, len);
							}
							catch (Exception ex) {}
						}
					});
				}

				if (!__dtlsClient.open(new SingleAction<byte[]>() {
						public void invoke(byte[] data)
						{
							try
							{
								sendDTLS(data);
							}
							catch (Exception ex) {}
						}
					})
				)
				{
					throw new Exception("Could not connect to DTLS server.");
				}

				Log.debug("Connected to DTLS server.");

				if (Global.equals(getProtocol(), StreamProtocol.Rtp))
				{
					selectedSrtpProtectionProfile = __dtlsClient.getSelectedSrtpProtectionProfile();
					keyingMaterial = __dtlsClient.getKeyingMaterial();
				}
			}

			Log.debug("Completed DTLS key exchange.");

			if (Global.equals(getProtocol(), StreamProtocol.Rtp))
			{
				// Keying material is read strictly in order: client key (16 bytes), server key
				// (16), client salt (14), server salt (14), 60 bytes in total. Reordering these
				// reads would swap the keys.
				EncryptionMode selectedEncryptionMode = getEncryptionMode(selectedSrtpProtectionProfile);
				ByteInputStream stream = new ByteInputStream(keyingMaterial);

				byte[] clientWriteMasterKey = NetworkBuffer.readStream(16, stream);
				byte[] serverWriteMasterKey = NetworkBuffer.readStream(16, stream);
				byte[] clientWriteMasterSalt = NetworkBuffer.readStream(14, stream);
				byte[] serverWriteMasterSalt = NetworkBuffer.readStream(14, stream);

				byte[] localMasterKey = null;
				byte[] localMasterSalt = null;
				byte[] remoteMasterKey = null;
				byte[] remoteMasterSalt = null;

				// Each side encrypts with its own write key and decrypts with the peer's. So the
				// server sends with the server key and salt, and the client does the opposite.
				if (__dtlsIsServer)
				{
					localMasterKey = serverWriteMasterKey;
					localMasterSalt = serverWriteMasterSalt;
					remoteMasterKey = clientWriteMasterKey;
					remoteMasterSalt = clientWriteMasterSalt;
				}
				else
				{
					localMasterKey = clientWriteMasterKey;
					localMasterSalt = clientWriteMasterSalt;
					remoteMasterKey = serverWriteMasterKey;
					remoteMasterSalt = serverWriteMasterSalt;
				}

				// The mode callback runs before the encryptor exists. Until setEncryptor,
				// processRTPData reports incoming packets as handled without delivering them.
				getOnDTLSEncryptionMode().invoke(selectedEncryptionMode);
				setEncryptor(new Encryptor(getProtocol(), selectedEncryptionMode, localMasterKey, localMasterSalt, remoteMasterKey, remoteMasterSalt));
			}

			// For Rtp, Finished is set only after the encryptor is installed.
			synchronized (__dtlsStateLock)
			{
				__dtlsState = ICEDtlsHandshakeState.Finished;
			}

			if (Global.equals(getProtocol(), StreamProtocol.Sctp))
			{
				// Only the DTLS client side initiates the SCTP association; the server side waits
				// for the peer to start it.
				if (!__sctpIsServer)
				{
					__sctpManager.initiate();
				}
			}
		}
		catch (Exception ex)
		{
			// The failure is logged only when the component is not completed. Both states are
			// marked Failed, and onDTLSFinished is still invoked below on success and on failure
			// alike.
			if (!getCompleted())
			{
				Log.error("DTLS key exchange failed.", ex);
			}

			synchronized (__dtlsStateLock)
			{
				__dtlsState = ICEDtlsHandshakeState.Failed;
				__sctpState = ICESctpInitializationState.Failed;
			}
		}

		getOnDTLSFinished().invoke();

		thread.loopEnd();
	}

	/**
	 * When both endpoints exist, the server is used. With neither, the data is dropped with an
	 * error log instead of an exception.
	 */
	void encryptAndSendWithDTLS(byte[] data) throws Exception
	{
		if (data == null)
		{
			throw new Exception("Cannot encrypt a null packet.");
		}

		if (__dtlsServer != null)
		{
			__dtlsServer.send(data);
		}
		else if (__dtlsClient != null)
		{
			__dtlsClient.send(data);
		}
		else
		{
			Log.error("No DTLS entity is available to send SCTP messages");
		}
	}

	/**
	 * Searches the check list using equals. It returns the stored instance, so the candidate
	 * updates the pair object that is actually listed.
	 */
	private ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair)
	{
		for (ICECandidatePair listedCandidatePair : getCheckList().getCandidatePairs())
		{
			if (candidatePair.equals(listedCandidatePair))
			{
				return listedCandidatePair;
			}
		}

		return null;
	}

	private ICECandidate findMatchingLocalCandidate(String ipAddress, int port)
	{
		return getCheckList().findMatchingLocalCandidate(ipAddress, port);
	}

	/**
	 * Inverse of getSrtpProtectionProfile. Any unrecognised profile, including 0, maps to
	 * EncryptionMode.Null.
	 */
	private static EncryptionMode getEncryptionMode(int srtpProtectionProfile)
	{
		if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80())
		{
			return EncryptionMode.Default;
		}
		else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32())
		{
			return EncryptionMode.Aes128Weak;
		}
		else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80())
		{
			return EncryptionMode.NullStrong;
		}
		else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32())
		{
			return EncryptionMode.NullWeak;
		}
		else
		{
			return EncryptionMode.Null;
		}
	}

	/**
	 * Any mode without a profile, such as Null, maps to 0.
	 */
	private static int getSrtpProtectionProfile(EncryptionMode encryptionMode)
	{
		if (Global.equals(encryptionMode, EncryptionMode.Default))
		{
			return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80();
		}
		else if (Global.equals(encryptionMode, EncryptionMode.Aes128Weak))
		{
			return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32();
		}
		else if (Global.equals(encryptionMode, EncryptionMode.NullStrong))
		{
			return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80();
		}
		else if (Global.equals(encryptionMode, EncryptionMode.NullWeak))
		{
			return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32();
		}
		else
		{
			return 0;
		}
	}

	public void initializeDtls(EncryptionRole encryptionRole, ICEAgentRole agentRole, EncryptionMode[] encryptionModes, Certificate localCertificate, CipherSuite[] cipherSuites, ProtocolVersion serverMinVersion, ProtocolVersion serverMaxVersion, ProtocolVersion clientVersion)
	{
		// Only Active and Passive change the server flag; any other value keeps the previous
		// setting. The stored values are read later by doDtls, so this method must run before
		// startDtls.
		if (Global.equals(encryptionRole, EncryptionRole.Active))
		{
			__dtlsIsServer = false;
		}
		else if (Global.equals(encryptionRole, EncryptionRole.Passive))
		{
			__dtlsIsServer = true;
		}

		__encryptionModes = encryptionModes;
		__localCertificate = localCertificate;
		__cipherSuites = cipherSuites;
		__serverMinVersion = serverMinVersion;
		__serverMaxVersion = serverMaxVersion;
		__clientVersion = clientVersion;
	}

	/**
	 * Freezes the current selection. It also resets _lastReceivedTicks so the dead-stream timeout
	 * is measured from this moment.
	 */
	public void lockActiveCandidatePair()
	{
		synchronized (_activeCandidateLock)
		{
			__activeCandidatePair = selectActiveCandidatePair();
			_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
			_activeCandidateLocked = true;
		}

		Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] { __activeCandidatePair.toString(), getSdpMediaType() });
	}

	private void processData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
	{
		// Closing is checked before the flag is raised and again after it. A close that starts in
		// between is therefore either seen here or waits for the flag.
		if (getClosing())
		{
			return;
		}

		_processingData = true;

		try
		{
			if (getClosing())
			{
				return;
			}

			// Any inbound data, including DTLS, refreshes the liveness timestamp.
			receivedSomething();

			// For SCTP, everything goes to DTLS. Otherwise, a first byte in the range 20 to 63
			// marks a DTLS record, for example handshake content type 22. An RTP packet's first
			// byte 0x80 is -128 as a Java byte, so it goes to the RTP path.
			if (Global.equals(getProtocol(), StreamProtocol.Sctp))
			{
				processDTLSData(data, localCandidate, remoteAddress);
			}
			else if (ArrayExtensions.getLength(data) > 0 && data[0] >= 20 && data[0] <= 63)
			{
				processDTLSData(data, localCandidate, remoteAddress);
			}
			else
			{
				processRTPData(data, localCandidate, remoteAddress);
			}
		}
		finally
		{
			_processingData = false;
		}
	}

	private void processDTLSData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
	{
		try
		{
			if (__dtlsClient != null)
			{
				__dtlsClient.receive(data);
			}
			else if (__dtlsServer != null)
			{
				DTLSMessage[] dtlsMessages = DTLSMessage.parseMultiple(data);

				for (DTLSMessage dtlsMessage : dtlsMessages)
				{
					// The stored flight is read once into a local. When the peer repeats
					// ChangeCipherSpec, the flight is resent before the server processes the data.
					byte[] lastDtlsFinishedFlight = _lastDtlsFinishedFlight;
					if (dtlsMessage.getContentType() == DTLSContentType.getChangeCipherSpec() && lastDtlsFinishedFlight != null)
					{
						sendRaw(lastDtlsFinishedFlight);
					}
				}

				__dtlsServer.receive(data);
			}
		}
		catch (Exception ex)
		{
			Log.warn(fm.StringExtensions.format("Could not process DTLS packet from {0}.", remoteAddress.toString()), ex);
		}
	}

	private void processLearnedCandidate(ICECandidate learnedCandidate) throws Exception
	{
		// Handled like any local candidate, with the current role. If the candidate is peer
		// reflexive, it is listed but not paired.
		addCandidate(learnedCandidate, getRole());
	}

	private void processNominatedPairFound() throws Exception
	{
		// startDtls ignores calls once the state has left Inactive, so several nominations start
		// only one handshake.
		if (getUseDtls())
		{
			startDtls();
		}
	}

	private void processRelayFailure(ICECandidatePair relayFailureCandidatePair)
	{
		// Only a relay failure on the current active pair reaches onRelayFailure; failures on
		// other pairs are ignored.
		if (Global.equals(relayFailureCandidatePair, getActiveCandidatePair()))
		{
			getOnRelayFailure().invoke();
		}
	}

	private boolean processRTPData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
	{
		if (getEncryptor() != null)
		{
			try
			{
				if (ArrayExtensions.getLength(data) >= 12)
				{
					// With the marker bit masked off, RTCP packet types 200 to 204 show up as 72
					// to 76. For example, 200 is 0xC8, and 0xC8 & 0x7F = 72. Other values must
					// match a known media format, or the packet is dropped; packets shorter than
					// 12 bytes skip this filter.
					int payloadType = data[1] & 0x7F;
					if (payloadType < 72 || payloadType > 76)
					{
						// not a rtcp packet
						boolean payloadTypeMatched = false;
						for (ICEMediaFormat format : getMediaFormats())
						{
							if (format.getRtpPayloadType() == payloadType)
							{
								payloadTypeMatched = true;
								break;
							}
						}

						if (!payloadTypeMatched)
						{
							Log.debugFormat("Ignoring RTP packet with payload type {0}, which does not match any known payload types.", new String[] { IntegerExtensions.toString(payloadType) });
							return false;
						}
					}
				}

				// Decryption as RTP is tried first. A null result falls through to RTCP.
				RTPPacket rtpPacket = getEncryptor().decryptRTP(data);

				if (rtpPacket != null)
				{
					getOnRTPPacket().invoke(rtpPacket, localCandidate, remoteAddress);
					return true;
				}

				RTCPPacket[] rtcpPackets = getEncryptor().decryptRTCP(data);

				// A null result means decryption failed, and an empty array means nothing parsed.
				// Both are logged and return false.
				if (rtcpPackets == null)
				{
					Log.warnFormat("Could not decrypt data from {0} for {1} stream.", new String[] { remoteAddress.toString(), getSdpMediaType() });
					return false;
				}
				else if (ArrayExtensions.getLength(rtcpPackets) != 0)
				{
					getOnRTCPPackets().invoke(rtcpPackets, localCandidate, remoteAddress);
					return true;
				}
				else
				{
					Log.warnFormat("Could not parse RTCP packets from {0} for {1} stream.", new String[] { remoteAddress.toString(), getSdpMediaType() });
					return false;
				}
			}
			catch (Exception ex)
			{
				Log.warn(fm.StringExtensions.format("Could not decrypt data from {0} for {1} stream.", remoteAddress.toString(), getSdpMediaType()), ex);
				return false;
			}
		}
		else
		{
			// Without an encryptor, the packet is reported as handled but nothing is delivered.
			return true;
		}
	}

	private void processSCTPMessage(SCTPMessage message, int channel)
	{
		getOnSCTPMessage().invoke(message, channel);
	}

	private void processSCTPPacket(byte[] decryptedBytes, IntegerHolder len) throws Exception
	{
		// Called from the DTLS decrypt callback, so SCTP traffic also refreshes liveness. After
		// close nulls the manager, packets are dropped silently.
		receivedSomething();
		if (__sctpManager != null)
		{
			try
			{
				__sctpManager.processIncomingSCTPPacket(decryptedBytes, len.getValue());
			}
			catch (Exception ex)
			{
				Log.error("Could not process SCTP packet.", ex);
			}
		}
	}

	private void processSendRequest(ICESendRequestArgs sendRequestArgs)
	{
		// Outgoing STUN traffic triggers the liveness check; nothing else is done with the
		// arguments.
		sendingSomething();
	}

	private void processSendResponse(ICESendResponseArgs sendResponseArgs)
	{
		sendingSomething();
	}

	private void processSTUNRequest(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed)
	{
		if (getClosing())
		{
			return;
		}

		// Set between the two closing checks so that close waits for this request to finish.
		_processingSTUNRequest = true;

		try
		{
			if (getClosing())
			{
				return;
			}

			receivedSomething();
			// The relayed flag tells the listener whether the request arrived through a relay.
			getOnSTUNRequest().invoke(stunMessage, localCandidate, remoteAddress, relayed);
		}
		finally
		{
			_processingSTUNRequest = false;
		}
	}

	private void processSTUNResponse(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		if (getClosing())
		{
			return;
		}

		_processingSTUNResponse = true;

		try
		{
			if (getClosing())
			{
				return;
			}

			// Responses only refresh liveness; nothing else is done with them here.
			receivedSomething();
		}
		finally
		{
			_processingSTUNResponse = false;
		}
	}

	private void processValidPairFound(ICECandidatePair validCandidatePair)
	{
		// Pairs are appended to the valid list, which feeds getHasValid and nomination lookups.
		getValidList().addCandidatePair(validCandidatePair);
	}

	private void receivedSomething()
	{
		_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
	}

	public void removeCandidate(ICECandidate candidate)
	{
		synchronized (_candidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__hostCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__serverReflexiveCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__peerReflexiveCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__relayedCandidates.remove(candidate);
			}
		}
	}

	public void removeRemoteCandidate(ICECandidate candidate)
	{
		synchronized (_remoteCandidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__remoteHostCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__remoteServerReflexiveCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__remotePeerReflexiveCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__remoteRelayedCandidates.remove(candidate);
			}
		}
	}

	private void sctpInitializationFailure()
	{
		synchronized (__sctpStateLock)
		{
			// The state is updated before the callback, so a listener that reads getSctpState sees
			// Failed.
			__sctpState = ICESctpInitializationState.Failed;
		}

		getOnSCTPFinished().invoke();
	}

	private void sctpInitializationSuccess()
	{
		synchronized (__sctpStateLock)
		{
			// The state is updated before the callback, so a listener that reads getSctpState sees
			// Finished.
			__sctpState = ICESctpInitializationState.Finished;
		}

		getOnSCTPFinished().invoke();
	}

	private ICECandidatePair selectActiveCandidatePair()
	{
		ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();

		// With no nominated pair the result is null, which sendRaw treats as nothing to send on.
		if (ArrayExtensions.getLength(nominatedCandidatePairs) == 0)
		{
			return null;
		}

		ICECandidatePair activeCandidatePair = nominatedCandidatePairs[0];

		if (ArrayExtensions.getLength(nominatedCandidatePairs) > 1)
		{
			for (int i = 1; i < ArrayExtensions.getLength(nominatedCandidatePairs); i++)
			{
				ICECandidatePair nominatedCandidatePair = nominatedCandidatePairs[i];

				// The strict comparison keeps the earliest pair on ties. For example, priorities
				// [5, 9, 9] select the second pair.
				if (nominatedCandidatePair.getPriority() > activeCandidatePair.getPriority())
				{
					activeCandidatePair = nominatedCandidatePair;
				}
			}
		}

		// Logs only when the selection differs from the last one announced.
		if (!Global.equals(activeCandidatePair, __lastActiveCandidatePair))
		{
			Log.debugFormat("Using active candidate pair {0} for {1} stream.", new String[] { activeCandidatePair.toString(), getSdpMediaType() });
			__lastActiveCandidatePair = activeCandidatePair;
		}

		return activeCandidatePair;
	}

	private void sendDTLS(byte[] data) throws Exception
	{
		// Only the server side tracks its final flight. For example, a datagram holding
		// [ChangeCipherSpec, Finished] stores the ChangeCipherSpec, raises the flag, and then
		// stores both records joined as one flight.
		if (__dtlsServer != null)
		{
			DTLSMessage[] dtlsMessages = DTLSMessage.parseMultiple(data);

			for (DTLSMessage dtlsMessage : dtlsMessages)
			{
				// The flag survives across calls. So if ChangeCipherSpec is the last record in one
				// datagram, the handshake record at the start of the next call is captured.
				if (_nextMessageDtlsFinished)
				{
					byte[] dtlsFinished = dtlsMessage.getContentType() == DTLSContentType.getHandshake() ? dtlsMessage.getRaw() : null;
					if (dtlsFinished != null)
					{
						// The flight is the stored ChangeCipherSpec bytes followed immediately by
						// the handshake record's bytes.
						byte[] finishedFlight = new byte[ArrayExtensions.getLength(_lastDtlsChangeCipherSpec) + ArrayExtensions.getLength(dtlsFinished) ];

						BitAssistant.copy(_lastDtlsChangeCipherSpec, 0, finishedFlight, 0, ArrayExtensions.getLength(_lastDtlsChangeCipherSpec));
						BitAssistant.copy(dtlsFinished, 0, finishedFlight, ArrayExtensions.getLength(_lastDtlsChangeCipherSpec), ArrayExtensions.getLength(dtlsFinished));

						_lastDtlsFinishedFlight = finishedFlight;
					}
					_nextMessageDtlsFinished = false;
				}

				byte[] dtlsChangeCipherSpec = dtlsMessage.getContentType() == DTLSContentType.getChangeCipherSpec() ? dtlsMessage.getRaw() : null;
				if (dtlsChangeCipherSpec != null)
				{
					_nextMessageDtlsFinished = true;
					// Only two records are expected in this flight; more are sent but trigger a
					// warning.
					if (ArrayExtensions.getLength(dtlsMessages) > 2)
					{
						Log.warn("Outgoing DTLS flight with a Change Cipher Spec message contains more than two messages.");
					}
					_lastDtlsChangeCipherSpec = dtlsChangeCipherSpec;
				}
				else
				{
					_nextMessageDtlsFinished = false;
				}
			}
		}

		// The bookkeeping above never changes what is sent: the whole datagram always goes out.
		sendRaw(data);
	}

	private void sendingSomething()
	{
		checkForLiveness();
	}

	/**
	 * Returns -1 when closing or when no active pair exists. It throws when the broker reports -1.
	 * Otherwise it returns the broker's byte count.
	 */
	public int sendRaw(byte[] data) throws Exception
	{
		if (getClosing())
		{
			return -1;
		}

		// The liveness check runs on every send, before the closing re-check.
		sendingSomething();

		_sendingRaw = true;

		try
		{
			if (getClosing())
			{
				return -1;
			}

			// Until the pair is locked, this may reselect on every call.
			ICECandidatePair activeCandidatePair = getActiveCandidatePair();

			if (activeCandidatePair != null)
			{
				TransportAddress relayServerAddress = null;
				// For a relayed local candidate, the relay server address is passed to the broker;
				// for other candidates it stays null.
				if (activeCandidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate)
				{
					relayServerAddress = ((ICEUdpRelayedCandidate)activeCandidatePair.getLocalCandidate()).getServerAddress();
				}

				// The pair is notified before the send, even if the send then fails.
				activeCandidatePair.notifyDataSent();
				int bytesSent = ((ICEUdpCandidate)activeCandidatePair.getLocalCandidate()).getMessageBroker().sendData(data, activeCandidatePair.getRemoteCandidate(), relayServerAddress);
				if (bytesSent == -1)
				{
					throw new Exception("Socket closed.");
				}

				return bytesSent;
			}

			return -1;
		}
		finally
		{
			_sendingRaw = false;
		}
	}

	void sendSCTP(SendSCTPArgs sendArgs) throws Exception
	{
		// Requires the SCTP manager that doDtls creates for the Sctp protocol. After close sets it
		// to null, this call fails.
		__sctpManager.sendData(sendArgs);
	}

	public void startDtls() throws Exception
	{
		// Only the first call while the state is Inactive proceeds; later calls return at once.
		synchronized (__dtlsStateLock)
		{
			if (!Global.equals(__dtlsState, ICEDtlsHandshakeState.Inactive))
			{
				return;
			}
			__dtlsState = ICEDtlsHandshakeState.Running;
		}

		// The thread wrapper discards doDtls exceptions; doDtls records its own failures in the
		// state fields.
		__dtlsThread = new ManagedThread(new SingleAction<ManagedThread>() {
				public void invoke(ManagedThread thread)
				{
					try
					{
						doDtls(thread);
					}
					catch (Exception ex) {}
				}
			}
		);

		// Runs as a background thread.
		__dtlsThread.setIsBackground(true);
		__dtlsThread.start();
	}

	/**
	 * Every deallocation shares one callbackState, and each completion decrements
	 * _relayCandidatesCloseRemaining once. So the count set in close must equal the number of
	 * deallocate calls made here.
	 */
	private void stopRelayCandidates(CallbackState callbackState) throws Exception
	{
		for (ICEUdpRelayedCandidate relayCandidate : __relayedCandidates)
		{
			relayCandidate.deallocate(callbackState);
		}
		for (ICEUdpRelayedCandidate relayCandidate : __suppressedRelayedCandidates)
		{
			relayCandidate.deallocate(callbackState);
		}
	}

	public String toString()
	{
		// Returns only the component id, for example "1".
		return IntegerExtensions.toString(getId());
	}

	private void updateCandidateProps(ICECandidate[] candidates)
	{
		if (candidates != null)
		{
			for (ICECandidate candidate : candidates)
			{
				updateCandidateProps(candidate);
			}
		}
	}

	private void updateCandidateProps(ICECandidate candidate)
	{
		// Copies the current values, closing included, so a candidate added during close is
		// created already closing.
		candidate.setRole(getRole());
		candidate.setCname(getCname());
		candidate.setUsername(getUsername());
		candidate.setPassword(getPassword());
		candidate.setTieBreaker(getTieBreaker());
		candidate.setDisableKeepAliveThread(getDisableKeepAliveThread());
		candidate.setClosing(getClosing());
	}

	public void updateCandidateProps()
	{
		updateCandidateProps(getCandidates());
	}

	public void updateDtls(EncryptionRole encryptionRole)
	{
		// Changes only the server flag, with the same rule as initializeDtls. It takes effect only
		// if called before doDtls reads the flag.
		if (Global.equals(encryptionRole, EncryptionRole.Active))
		{
			__dtlsIsServer = false;
		}
		else if (Global.equals(encryptionRole, EncryptionRole.Passive))
		{
			__dtlsIsServer = true;
		}
	}

	// #endregion
}
