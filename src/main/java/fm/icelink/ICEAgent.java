/*
 * Runs one ICE session between a local and a remote peer. It builds the local SDP offer or answer
 * and negotiates media streams against the remote SDP. It then gathers local candidates, takes in
 * remote candidates, drives connectivity checks through a check thread, and reports the link going
 * up or down. create and accept may be called in either order; whichever finishes second calls
 * doICE, which moves the agent from Inactive to Running. Agent-wide settings are pushed into every
 * stream by updateMediaStreamProps, while stream callbacks route STUN requests, packets,
 * candidates and completion signals back into the agent. Inbound traffic that arrives before the
 * agent reaches Completing is queued under _stateLock and replayed once by concludeProcessing.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Global;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;

/**
 * The state field moves Inactive to Running in doICE, then to Completing and Completed in
 * concludeProcessing and finalProcessing, or to Failed, and back to Inactive on disconnect. Every
 * event argument built here carries this object's dynamic properties or those of the matching
 * create, accept or disconnect args.
 */
class ICEAgent extends Dynamic
{
	/**
	 * Read into every stream by updateMediaStreamProps; the stream, not the agent, decides what
	 * suppression means for candidate discovery.
	 */
	private boolean _suppressPrivateCandidates;
	
	public boolean getSuppressPrivateCandidates()
	{
		return this._suppressPrivateCandidates;
	}
	
	/**
	 * Each private setter of an agent-wide setting ends with updateMediaStreamProps, so the new
	 * value reaches active and desired streams at once. During construction the active list is
	 * still empty and the desired array may still be null; the array overload tolerates that null.
	 */
	private void setSuppressPrivateCandidates(boolean value)
	{
		this._suppressPrivateCandidates = value;
		this.updateMediaStreamProps();
	}
	
	private boolean _suppressPublicCandidates;
	
	public boolean getSuppressPublicCandidates()
	{
		return this._suppressPublicCandidates;
	}
	
	private void setSuppressPublicCandidates(boolean value)
	{
		this._suppressPublicCandidates = value;
		this.updateMediaStreamProps();
	}
	
	private boolean _suppressRelayCandidates;
	
	public boolean getSuppressRelayCandidates()
	{
		return this._suppressRelayCandidates;
	}
	
	private void setSuppressRelayCandidates(boolean value)
	{
		this._suppressRelayCandidates = value;
		this.updateMediaStreamProps();
	}
	
	/**
	 * Local candidates collected while in early-candidate mode instead of being raised one by one.
	 * They are guarded by _earlyCandidateResultsLock and copied out once when the early timer
	 * fires.
	 */
	private ArrayList<ICECandidate> _earlyCandidateResults = new ArrayList<ICECandidate>();
	private Object _earlyCandidateResultsLock = new Object();
	/**
	 * Set by gatherCandidatesEarly and invoked once by gatherCandidatesEarlyTimeout with the
	 * snapshot of gathered candidates and the pending SDP.
	 */
	private DoubleAction<ICECandidate[], SDPMessage> _gatherCandidatesEarlyCallback;
	
	/**
	 * When true, candidates are gathered before the local SDP is reported and written into it, and
	 * local candidates are never queued for _peerReady or raised through onCandidate.
	 */
	private boolean _earlyCandidates;
	/**
	 * Passed unchanged to TimeoutTimer.start, the same call that later takes 500 as half a second.
	 */
	private int _earlyCandidatesTimeout;
	private TimeoutTimer _earlyCandidatesTimer;
	{
		this._earlyCandidatesTimer = null;
	}
	
	/**
	 * When non-null, gatherCandidates builds the local address list from these adapters instead of
	 * asking LocalNetwork.
	 */
	private VirtualAdapter[] _virtualAdapters;
	
	public VirtualAdapter[] getVirtualAdapters()
	{
		return this._virtualAdapters;
	}
	
	private void setVirtualAdapters(VirtualAdapter[] value)
	{
		this._virtualAdapters = value;
		this.updateMediaStreamProps();
	}
	
	private boolean _disableAutomaticReports;
	
	public boolean getDisableAutomaticReports()
	{
		return this._disableAutomaticReports;
	}
	
	private void setDisableAutomaticReports(boolean value)
	{
		this._disableAutomaticReports = value;
		this.updateMediaStreamProps();
	}

	/**
	 * Negotiated streams, empty until create fills them; a stream's position here is its SDP media
	 * index, which candidates, send calls and the receive events all use to address it.
	 */
	private ArrayList<ICEMediaStream> _mediaStreams;
	
	/**
	 * Returns a fresh array on each call, so callers can iterate it while the list is otherwise
	 * untouched.
	 */
	public ICEMediaStream[] getMediaStreams()
	{
		return this._mediaStreams.toArray(new ICEMediaStream[0]);
	}

	/**
	 * Streams supplied to the constructor. On the offering side they become _mediaStreams; on the
	 * answering side they only act as templates matched against the offer in
	 * processOfferedMediaStreams.
	 */
	private ICEMediaStream[] _desiredMediaStreams;
	
	/**
	 * Read and written under _stateLock everywhere except communityDisconnect and the early return
	 * check in finalProcessing's caller chain.
	 */
	private ICEAgentState _state;
	private Object _stateLock;
	
	/**
	 * Only copied into the init and up events; negotiation in this class depends on the order of
	 * create and accept, not on this flag.
	 */
	private boolean _initiator;
	
	public boolean getInitiator()
	{
		return this._initiator;
	}
	
	public void setInitiator(boolean value)
	{
		this._initiator = value;
	}

	private ICEAgentRole _role;
	
	public ICEAgentRole getRole()
	{
		return this._role;
	}
	
	private void setRole(ICEAgentRole value)
	{
		this._role = value;
		this.updateMediaStreamProps();
	}

	private int _deadStreamTimeout;
	
	public int getDeadStreamTimeout()
	{
		return this._deadStreamTimeout;
	}
	
	private void setDeadStreamTimeout(int value)
	{
		this._deadStreamTimeout = value;
		this.updateMediaStreamProps();
	}

	/**
	 * Random 64-bit value drawn once in the constructor and pushed into each stream for
	 * role-conflict resolution.
	 */
	private long _tieBreaker;
	
	public long getTieBreaker()
	{
		return this._tieBreaker;
	}
	
	private void setTieBreaker(long value)
	{
		this._tieBreaker = value;
		this.updateMediaStreamProps();
	}

	/**
	 * Becomes true inside doICE once the remote description has been applied; until then
	 * raiseLocalCandidate parks local candidates in _candidateArgsQueue.
	 */
	private boolean _peerReady;
	private Object _peerReadyLock;
	{
		this._peerReady = false;
		this._peerReadyLock = new Object();
	}
	
	/**
	 * Started by doICE after the check lists are set to Running and stopped by disconnect or
	 * finalProcessing.
	 */
	private ICECheckThread _checkThread;

	private TransportAddress[] _serverAddresses;
	
	public TransportAddress[] getServerAddresses()
	{
		return this._serverAddresses;
	}
	
	private void setServerAddresses(TransportAddress[] value)
	{
		this._serverAddresses = value;
	}

	/**
	 * Parallel arrays handed as-is to each stream's discoverCandidates; a null argument becomes a
	 * single empty entry rather than an empty array.
	 */
	private String[] _turnUsernames;
	private String[] _turnRealms;
	private String[] _turnPasswords;

	private Certificate _dtlsCertificate;

	private CipherSuite[] _dtlsCipherSuites;

	private ProtocolVersion _dtlsServerMinVersion;

	private ProtocolVersion _dtlsServerMaxVersion;

	private ProtocolVersion _dtlsClientVersion;

	private String _publicIPAddress;

	private int _keepAliveInterval;
	
	public int getKeepAliveInterval()
	{
		return this._keepAliveInterval;
	}
	
	private void setKeepAliveInterval(int value)
	{
		this._keepAliveInterval = value;
		this.updateMediaStreamProps();
	}

	private String _generatedCname;
	
	public String getGeneratedCname()
	{
		return this._generatedCname;
	}
	
	private void setGeneratedCname(String value)
	{
		this._generatedCname = value;
		this.updateMediaStreamProps();
	}

	private String _generatedUsername;
	
	public String getGeneratedUsername()
	{
		return this._generatedUsername;
	}
	
	private void setGeneratedUsername(String value)
	{
		this._generatedUsername = value;
		this.updateMediaStreamProps();
	}
	
	private String _generatedPassword;
	
	public String getGeneratedPassword()
	{
		return this._generatedPassword;
	}
	
	private void setGeneratedPassword(String value)
	{
		this._generatedPassword = value;
		this.updateMediaStreamProps();
	}
	
	/**
	 * Local candidates waiting for _peerReady, and SCTP messages waiting for the Completing state;
	 * both are flushed once and then cleared.
	 */
	private ArrayList<ICELocalCandidateArgs> _candidateArgsQueue;
	private ArrayList<ICEPeerSCTPMessageArgs> _peerSCTPMessageArgsQueue;
	{
		this._candidateArgsQueue = new ArrayList<ICELocalCandidateArgs>();
		this._peerSCTPMessageArgsQueue = new ArrayList<ICEPeerSCTPMessageArgs>();
	}
	
	/**
	 * Inbound RTP and RTCP waiting for the Completing state, replayed in arrival order by
	 * concludeProcessing.
	 */
	private ArrayList<ICEPeerRTPPacketArgs> _peerRTPPacketArgsQueue = new ArrayList<ICEPeerRTPPacketArgs>();
	private ArrayList<ICEPeerRTCPPacketsArgs> _peerRTCPPacketsArgsQueue = new ArrayList<ICEPeerRTCPPacketsArgs>();
	
	/**
	 * Peer-close notices received before the link came up; replaying one in concludeProcessing
	 * disconnects the agent.
	 */
	private ArrayList<ICEPeerCloseArgs> _peerCloseArgsQueue = new ArrayList<ICEPeerCloseArgs>();
	
	/**
	 * Flips to true once processEarlyRemoteCandidates has applied the remote SDP; before that,
	 * addRemoteCandidate stores candidates in _remoteCandidateQueue because the target streams may
	 * not exist yet.
	 */
	private boolean _readyForRemoteCandidates;
	private ArrayList<Candidate> _remoteCandidateQueue;
	private Object _remoteCandidateQueueLock;
	{
		this._readyForRemoteCandidates = false;
		this._remoteCandidateQueue = new ArrayList<Candidate>();
		this._remoteCandidateQueueLock = new Object();
	}

	/**
	 * A non-null _createArgs or _acceptArgs marks that call as made; each may be set only once,
	 * and their presence decides which side is offering.
	 */
	private ICECreateArgs _createArgs;
	private SDPMessage _acceptMessage;
	private ICEAcceptArgs _acceptArgs;
	/**
	 * Count of stream close callbacks still outstanding for the current disconnect, changed under
	 * _disconnectLock; _disconnectArgs is non-null while a disconnect is in progress.
	 */
	private int _disconnectsRemaining;
	private ICEDisconnectArgs _disconnectArgs;
	private Object _disconnectLock;
	{
		this._disconnectsRemaining = 0;
		this._disconnectLock = new Object();
	}
	
	/**
	 * Multicast handlers combined through Delegate; raisers copy a field into a local before
	 * testing and invoking it.
	 */
	private SingleAction<ICEAgentInitArgs> _onInit;
	private SingleAction<ICEAgentDownArgs> _onDown;
	private SingleAction<ICEAgentUpArgs> _onUp;
	private SingleAction<ICEAgentLocalAddressesArgs> _onLocalAddresses;
	private SingleAction<ICEAgentCandidateArgs> _onCandidate;
	private SingleAction<ICEAgentReceiveRTPArgs> _onReceiveRTP;
	private SingleAction<ICEAgentReceiveRTCPArgs> _onReceiveRTCP;
	private SingleAction<ICEAgentReceiveSCTPArgs> _onReceiveSCTP;

	/**
	 * Returns the same handler it was given so the caller can keep it for removeOnInit.
	 */
	public SingleAction<ICEAgentInitArgs> addOnInit(SingleAction<ICEAgentInitArgs> value)
	{
		this._onInit = Delegate.<ICEAgentInitArgs>combine(this._onInit, value);
		return value;
	}

	public void removeOnInit(SingleAction<ICEAgentInitArgs> value)
	{
		this._onInit = Delegate.<ICEAgentInitArgs>remove(this._onInit, value);
	}
	
	public SingleAction<ICEAgentDownArgs> addOnDown(SingleAction<ICEAgentDownArgs> value)
	{
		this._onDown = Delegate.<ICEAgentDownArgs>combine(this._onDown, value);
		return value;
	}

	public void removeOnDown(SingleAction<ICEAgentDownArgs> value)
	{
		this._onDown = Delegate.<ICEAgentDownArgs>remove(this._onDown, value);
	}
	
	public SingleAction<ICEAgentUpArgs> addOnUp(SingleAction<ICEAgentUpArgs> value)
	{
		this._onUp = Delegate.<ICEAgentUpArgs>combine(this._onUp, value);
		return value;
	}

	public void removeOnUp(SingleAction<ICEAgentUpArgs> value)
	{
		this._onUp = Delegate.<ICEAgentUpArgs>remove(this._onUp, value);
	}
	
	public SingleAction<ICEAgentLocalAddressesArgs> addOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value)
	{
		this._onLocalAddresses = Delegate.<ICEAgentLocalAddressesArgs>combine(this._onLocalAddresses, value);
		return value;
	}

	public void removeOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value)
	{
		this._onLocalAddresses = Delegate.<ICEAgentLocalAddressesArgs>remove(this._onLocalAddresses, value);
	}
	
	public SingleAction<ICEAgentCandidateArgs> addOnCandidate(SingleAction<ICEAgentCandidateArgs> value)
	{
		this._onCandidate = Delegate.<ICEAgentCandidateArgs>combine(this._onCandidate, value);
		return value;
	}

	public void removeOnCandidate(SingleAction<ICEAgentCandidateArgs> value)
	{
		this._onCandidate = Delegate.<ICEAgentCandidateArgs>remove(this._onCandidate, value);
	}

	public SingleAction<ICEAgentReceiveRTPArgs> addOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value)
	{
		this._onReceiveRTP = Delegate.<ICEAgentReceiveRTPArgs>combine(this._onReceiveRTP, value);
		return value;
	}

	public void removeOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value)
	{
		this._onReceiveRTP = Delegate.<ICEAgentReceiveRTPArgs>remove(this._onReceiveRTP, value);
	}
	
	public SingleAction<ICEAgentReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value)
	{
		this._onReceiveRTCP = Delegate.<ICEAgentReceiveRTCPArgs>combine(this._onReceiveRTCP, value);
		return value;
	}

	public void removeOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value)
	{
		this._onReceiveRTCP = Delegate.<ICEAgentReceiveRTCPArgs>remove(this._onReceiveRTCP, value);
	}
	
	public SingleAction<ICEAgentReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value)
	{
		this._onReceiveSCTP = Delegate.<ICEAgentReceiveSCTPArgs>combine(this._onReceiveSCTP, value);
		return value;
	}

	public void removeOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value)
	{
		this._onReceiveSCTP = Delegate.<ICEAgentReceiveSCTPArgs>remove(this._onReceiveSCTP, value);
	}

	/**
	 * Only stores settings and prepares streams; no network work happens until create and accept
	 * have both run. A null mediaStreams argument makes the stream loop below throw.
	 */
	public ICEAgent(
		boolean initiator,
		ICEAgentRole role,
		TransportAddress[] serverAddresses,
		ICEMediaStream[] mediaStreams,
		String[] turnUsernames,
		String[] turnRealms,
		String[] turnPasswords,
		Certificate dtlsCertificate,
		CipherSuite[] dtlsCipherSuites,
		ProtocolVersion dtlsServerMinVersion,
		ProtocolVersion dtlsServerMaxVersion,
		ProtocolVersion dtlsClientVersion,
		String publicIPAddress,
		String iceUsernameFragment,
		String icePassword,
		String cname,
		boolean earlyCandidates,
		int earlyCandidatesTimeout,
		VirtualAdapter[] virtualAdapters,
		boolean suppressPrivateCandidates,
		boolean suppressPublicCandidates,
		boolean suppressRelayCandidates,
		boolean disableAutomaticReports,
		int keepAliveInterval,
		int deadStreamTimeout)
		throws Exception
	{
		// Must exist before the first setter runs, because each setter calls getMediaStreams on
		// this list.
		this._mediaStreams = new ArrayList<ICEMediaStream>();
		this._stateLock = new Object();
		
		this.setInitiator(initiator);
		this.setRole(role);
		// A null server list becomes empty, which later makes gatherCandidates fall back to IPv4
		// local addresses.
		this.setServerAddresses(serverAddresses != null ? serverAddresses : new TransportAddress[0]);
		this._desiredMediaStreams = mediaStreams;
		this._turnUsernames = turnUsernames != null ? turnUsernames : new String[] { StringExtensions.empty };
		this._turnRealms = turnRealms != null ? turnRealms : new String[] { StringExtensions.empty };
		this._turnPasswords = turnPasswords != null ? turnPasswords : new String[] { StringExtensions.empty };
		this._dtlsCertificate = dtlsCertificate;
		this._dtlsCipherSuites = dtlsCipherSuites;
		this._dtlsServerMinVersion = dtlsServerMinVersion;
		this._dtlsServerMaxVersion = dtlsServerMaxVersion;
		this._dtlsClientVersion = dtlsClientVersion;
		this._publicIPAddress = publicIPAddress;
		this._earlyCandidates = earlyCandidates;
		this._earlyCandidatesTimeout = earlyCandidatesTimeout;
		this.setVirtualAdapters(virtualAdapters);
		this.setSuppressPrivateCandidates(suppressPrivateCandidates);
		this.setSuppressPublicCandidates(suppressPublicCandidates);
		this.setSuppressRelayCandidates(suppressRelayCandidates);
		this.setDisableAutomaticReports(disableAutomaticReports);
		this.setKeepAliveInterval(keepAliveInterval);
		this.setDeadStreamTimeout(deadStreamTimeout);
		// A missing cname is filled with a value from the ICE ufrag generator.
		this.setGeneratedCname(cname == null ? SDPIceUfragAttribute.generateUfrag() : cname);
		this.setGeneratedUsername(iceUsernameFragment == null ? SDPIceUfragAttribute.generateUfrag() : iceUsernameFragment);
		// The generated password takes the username as input, so the username setter must run
		// first.
		this.setGeneratedPassword(icePassword == null ? SDPIcePasswordAttribute.generatePassword(this.getGeneratedUsername()) : icePassword);
		// Eight random bytes read in network byte order give a tie breaker anywhere in the full
		// signed 64-bit range, negative values included.
		byte[] tieBreakerBuffer = new byte[8];
		LockedRandomizer.nextBytes(tieBreakerBuffer);
		this.setTieBreaker(BitAssistant.toLongNetwork(tieBreakerBuffer, 0));

		for (ICEMediaStream mediaStream : this._desiredMediaStreams)
		{
			// Add all the properties in bulk.
			this.updateMediaStreamProps(mediaStream);

			// Hook into the events.
			this.setMediaStreamCallbacks(mediaStream);

			// Hook the encryption for the configured streams.
			if (mediaStream.getOfferDtls())
			{
				// The certificate is created at most once and then shared by every DTLS stream;
				// one that is expiring and marked for auto-regeneration is renewed in place.
				if (this._dtlsCertificate == null)
				{
					Log.info("Generating DTLS certificate.");
					this._dtlsCertificate = Certificate.generateCertificate();
					Log.info("DTLS certificate has been generated.");
				}
				else if (this._dtlsCertificate.getIsExpiring() && this._dtlsCertificate.getAutoRegenerate()) // auto-update certificate if expiring
				{
					this._dtlsCertificate.regenerate();
				}

				mediaStream.setDtlsCertificate(this._dtlsCertificate);
				mediaStream.setDtlsCipherSuites(this._dtlsCipherSuites);
				mediaStream.setDtlsServerMinVersion(this._dtlsServerMinVersion);
				mediaStream.setDtlsServerMaxVersion(this._dtlsServerMaxVersion);
				mediaStream.setDtlsClientVersion(this._dtlsClientVersion);
			}

			// Runs for every desired stream, including those without DTLS, so each has its
			// encryption prepared before it is offered or used as a template.
			mediaStream.initializeEncryption(mediaStream.getOfferDtls());
		}

		// Inactive is the only state from which doICE will start processing.
		this._state = ICEAgentState.Inactive;

		// The check thread gets two hooks: one that supplies the next pair to check, where an
		// exception turns into null, and one that tries to conclude, where exceptions are ignored.
		this._checkThread = new ICECheckThread(
			this.getRole(),
			this.getKeepAliveInterval(),
			new EmptyFunction<ICECandidatePair>() {
				public ICECandidatePair invoke() {
					try { return getWaitingCandidatePair(); }
					catch (Exception ex) { return null; }
				}
			},
			new EmptyAction() {
				public void invoke() {
					try { concludeProcessing(); }
					catch (Exception ex) { }
				}
			}
		);
	}

	/**
	 * Takes the remote SDP. If create already ran, this side offered, so the SDP is treated as an
	 * answer: streams are trimmed to match it, its embedded candidates are added and doICE starts.
	 * Otherwise the SDP is kept as an offer for create to answer. The caller's handlers receive
	 * failure then complete, or success then complete.
	 */
	public void accept(ICEAcceptArgs acceptArgs)
		throws Exception
	{
		synchronized (this._stateLock)
		{
			// Checked and set under the lock so that a second, possibly concurrent, call throws
			// instead of replacing the first args.
			if (this._acceptArgs != null)
			{
				throw new Exception("Accept has already been invoked.");
			}
			this._acceptArgs = acceptArgs;
		}

		try
		{
			// Parsed before anything else so that create, if it runs later, can build its answer
			// from _acceptMessage.
			this._acceptMessage = SDPMessage.parse(acceptArgs.getOfferAnswer().getSdpMessage());
			if (this._createArgs != null)
			{
				this.processAnsweredMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(this._acceptMessage.getMediaDescriptions(), this._acceptMessage, this.getServerAddresses()));
				this.processEarlyRemoteCandidates(this._acceptMessage);
			}
			else // accept has been called before create, so raise the init event here
				this.raiseInit();
		}
		catch (Exception ex)
		{
			this.raiseAcceptFailure(ex);
			this.raiseAcceptComplete();
			return;
		}

		this.raiseAcceptSuccess();
		this.raiseAcceptComplete();

		// When create has not run yet, finishCreate calls doICE later instead.
		if (this._createArgs != null) // make sure create was called first, otherwise let it continue
			this.doICE();
	}

	/**
	 * Returns true only when the candidate was applied to a component right away. It returns false
	 * when the media index is missing, when the candidate is only queued because the remote SDP
	 * has not been applied, or when performAddRemoteCandidate rejects it.
	 */
	public boolean addRemoteCandidate(Candidate candidate)
		throws Exception
	{
		if (!candidate.getSdpMediaIndex().getHasValue())
		{
			Log.error("Candidate received without media index.");
			return false;
		}
		int sdpMediaIndex = candidate.getSdpMediaIndex().getValue();
		// Double-checked: the unlocked read avoids the lock once ready, and the locked re-read
		// prevents a candidate from being queued after processEarlyRemoteCandidates has drained
		// the queue.
		if (!this._readyForRemoteCandidates)
		{
			synchronized (this._remoteCandidateQueueLock)
			{
				if (!this._readyForRemoteCandidates)
				{
					this._remoteCandidateQueue.add(candidate);
					return false;
				}
			}
		}
		return this.performAddRemoteCandidate(sdpMediaIndex, (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute()));
	}

	/**
	 * Produces the local SDP. After accept it answers the stored offer; before accept it offers
	 * the desired streams. With early candidates the SDP is reported only after the gathering
	 * timer fires; otherwise finishCreate reports it at once and, if accept already ran, starts
	 * doICE.
	 */
	public void create(ICECreateArgs createArgs)
		throws Exception
	{
		SDPMessage sdpMessage = null;

		synchronized (this._stateLock)
		{
			if (this._createArgs != null)
			{
				throw new Exception("Create has already been invoked.");
			}
			this._createArgs = createArgs;
		}

		try
		{
			// Allow an incoming offer to configure our outgoing answer.
			if (this._acceptArgs != null)
			{
				// Answering side: streams are derived from the offer, so their order and count
				// follow the offer's media descriptions.
				ArrayListExtensions.addRange(this._mediaStreams, this.processOfferedMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(this._acceptMessage.getMediaDescriptions(), this._acceptMessage, this.getServerAddresses())));
				this.processEarlyRemoteCandidates(this._acceptMessage);
			}
			else // accept has not been called, so raise the init event and use the desired streams
			{
				this.raiseInit();
				ArrayListExtensions.addRange(this._mediaStreams, this._desiredMediaStreams);
			}

			// Build the SDP message.
			sdpMessage = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
			for (ICEMediaStream mediaStream : this._mediaStreams)
			{
				sdpMessage.addMediaDescription(mediaStream.toSDPMediaDescription());
			}
		}
		catch (Exception ex)
		{
			this.raiseCreateFailure(ex);
			this.raiseCreateComplete();
			return;
		}

		// Discover candidates before the offer is sent if desired. Otherwise
		// finish now.
		if (this._earlyCandidates)
		{
			// The SDP built here is held by the timer and completed by gatheredCandidatesEarly
			// before finishCreate reports it.
			this.gatherCandidatesEarly(
				new DoubleAction<ICECandidate[], SDPMessage>() {
					public void invoke(ICECandidate[] candidates, SDPMessage message) {
						try { gatheredCandidatesEarly(candidates, message); }
						catch (Exception ex) { }
					}
				},
				sdpMessage
			);
		}
		else
			this.finishCreate(sdpMessage);
	}

	/**
	 * Plain caller-initiated disconnect with no dead stream, relay failure or peer-close flags.
	 */
	public void disconnect(ICEDisconnectArgs disconnectArgs)
		throws Exception
	{
		this.disconnect(disconnectArgs, false, false, false);
	}

	/**
	 * Marks the agent Inactive, stops the check thread, asks every stream to close and raises the
	 * down event. Completion is reported later by disconnectComplete once every close callback has
	 * come back. On error, down and completion (with the exception) are raised immediately.
	 */
	public void disconnect(ICEDisconnectArgs disconnectArgs, boolean deadStreamDetected, boolean relayFailureDetected, boolean peerClosed)
		throws Exception
	{
		// Put the main agent into a closed state, in case an inbound event tries to initiate a disconnect.
		try
		{
			synchronized (this._stateLock)
			{
				// A second disconnect while one is pending throws into the catch below, which
				// reports it without clearing the pending one's args because they are not the same
				// object.
				if (this._disconnectArgs != null)
				{
					throw new Exception("Disconnect operation is currently running.");
				}
				this._disconnectArgs = disconnectArgs;

				// The args were already stored, so the catch below sees them as its own and clears
				// them again.
				if (Global.equals(this._state, ICEAgentState.Inactive))
					throw new Exception("Agent is inactive.");

				Log.debugFormat("Disconnect requested. {0}", new String[] { disconnectArgs.getReason() != null ? disconnectArgs.getReason() : "" });
				this._state = ICEAgentState.Inactive;
			}

			// Stopped before streams are closed, so no further checks start on closing sockets.
			this._checkThread.stop();

			// Register the number of disconnect operations we intend to complete.
			// This value will be set before the async operations begin so that disconnectComplete()
			// won't run into concurrency problems.
			this._disconnectsRemaining = ArrayListExtensions.getCount(this._mediaStreams);

			// Close every media stream.
			for (ICEMediaStream mediaStream : this._mediaStreams)
			{
				// Each stream calls disconnectComplete when its close finishes, possibly on its
				// own thread, passing the reason as state.
				mediaStream.close(
					disconnectArgs.getReason(), 
					peerClosed, 
					new CallbackState(
						new SingleAction<Object>() {
							public void invoke(Object state) {
								try { disconnectComplete(state); }
								catch (Exception ex) { }
							}
						},
						disconnectArgs.getReason()
					)
				);
			}

			// Down is raised right after the closes are requested, not after they finish.
			this.raiseDown(disconnectArgs.getReason(), deadStreamDetected, relayFailureDetected);
		}
		catch (Exception ex)
		{
			this.raiseDown(disconnectArgs.getReason(), deadStreamDetected, relayFailureDetected);
			this.raiseDisconnectComplete(disconnectArgs, ex);
			// Only clears args this call stored itself, leaving a disconnect already in progress
			// untouched.
			if (this._disconnectArgs == disconnectArgs)
				this._disconnectArgs = null;
		}
	}

	/**
	 * Counts close callbacks down under _disconnectLock, and only the callback that reaches zero
	 * reports completion. For example, with two streams the first call leaves 1 and returns, and
	 * the second leaves 0 and raises completion with _disconnectArgs before clearing it.
	 */
	private void disconnectComplete(Object state)
	{
		// This function should be thread safe since the stream may be closed at the
		// same time in separate threads.

		synchronized (this._disconnectLock)
		{
			this._disconnectsRemaining--;
			if (this._disconnectsRemaining > 0) return;
		}

		this.raiseDisconnectComplete(this._disconnectArgs, null);
		this._disconnectArgs = null;
	}

	/**
	 * Applies the remote description and starts checks. Session-level cname, ufrag and password
	 * are copied to every stream, streams are paired with the remote descriptions by position,
	 * check lists go to Running, the check thread starts, and queued local candidates are
	 * released. Any failure here raises down rather than throwing.
	 */
	private void doICE()
		throws Exception
	{
		synchronized (this._stateLock)
		{
			// Runs once per Inactive period; the second of create and accept to finish is the one
			// whose call gets past this check.
			if (!Global.equals(this._state, ICEAgentState.Inactive))
			{
				return;
			}
			this._state = ICEAgentState.Running;
		}

		// Discover candidates after the peer answer has arrived if desired.
		if (!this._earlyCandidates)
		{
			// Without early candidates, discovery starts only now that both descriptions are
			// known.
			this.gatherCandidates();
		}

		try
		{
			// Deserialize the remote description and setup the check and valid lists.
			for (SDPAttribute attribute : this._acceptMessage.getSessionAttributes())
			{
				// Copy the cname here in case it was not included in a media stream.
				if (attribute instanceof SDPSsrcAttribute)
				{
					SDPSsrcAttribute ssrcAttribute = (SDPSsrcAttribute)attribute;
					if (Global.equals(ssrcAttribute.getAttributeName(), "cname"))
					{
						String cname = ssrcAttribute.getAttributeValue();
						for (ICEMediaStream mediaStream : this._mediaStreams)
						{
							mediaStream.setPeerCname(cname);
						}
					}
				}
				else
				{
					// Copy the ice-ufrag and ice-pwd here in case they were
					// not included in a media stream.
					if (attribute instanceof SDPIceUfragAttribute)
					{
						String username = ((SDPIceUfragAttribute)attribute).getUfrag();
						for (ICEMediaStream mediaStream : this._mediaStreams)
						{
							mediaStream.setPeerUsername(username);
						}
					}
					else if (attribute instanceof SDPIcePasswordAttribute)
					{
						String password = ((SDPIcePasswordAttribute)attribute).getPassword();
						for (ICEMediaStream mediaStream : this._mediaStreams)
						{
							mediaStream.setPeerPassword(password);
						}
					}
				}
			}
			ArrayList<ICEMediaStream> peerMediaStreams = new ArrayList<ICEMediaStream>();
			int peerMediaIndex = 0;
			for (SDPMediaDescription mediaDescription : this._acceptMessage.getMediaDescriptions())
			{
				// The index passed here is the description's position, matching the local stream
				// at the same position.
				peerMediaStreams.add(ICEMediaStream.fromSDPMediaDescription(mediaDescription, this._acceptMessage, this.getServerAddresses(), peerMediaIndex++));
			}
			// Thrown exceptions reach the catch below and become a down event with the message
			// appended.
			if (ArrayListExtensions.getCount(this._mediaStreams) != ArrayListExtensions.getCount(peerMediaStreams))
			{
				throw new Exception("Remote answer had an incompatible number of stream descriptions.");
			}
			for (int i = 0; i < ArrayListExtensions.getCount(this._mediaStreams); i++)
			{
				// Streams and remote descriptions are paired strictly by position; a reordered
				// remote SDP would pair the wrong streams.
				this._mediaStreams.get(i).initialize(peerMediaStreams.get(i));
			}

			for (ICEMediaStream mediaStream : this._mediaStreams)
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					// getWaitingCandidatePair only considers Running lists, so this must happen
					// before the check thread starts.
					component.getCheckList().setState(ICECheckListState.Running);
				}
			}

			this._checkThread.start();

			// Now that the peer is ready, process the queued local candidates.
			synchronized (this._peerReadyLock)
			{
				// Set and drained under the same lock that raiseLocalCandidate uses, so no
				// candidate can be queued after the drain and then be left there.
				this._peerReady = true;
				for (ICELocalCandidateArgs args : this._candidateArgsQueue) {
					this.processCandidate(args.getCandidate());
				}
				this._candidateArgsQueue.clear();
			}
		}
		catch (Exception ex)
		{
			this.raiseDown(StringExtensions.concat("ICE processing failed. ", ex.getMessage()), false, false);
		}
	}

	/**
	 * Runs from the 500 ms timer armed by concludeProcessing. It locks each component's active
	 * pair, starts keep-alives and marks the agent Completed. It does nothing if a disconnect set
	 * the state to Inactive in the meantime.
	 */
	private void finalProcessing(Object state)
		throws Exception
	{
		synchronized (this._stateLock)
		{
			if (Global.equals(this._state, ICEAgentState.Inactive)) // disconnected meanwhile
				return;
			Log.debug("Stopping threads...");
			this._state = ICEAgentState.Completed;
			this._checkThread.stop();

			Log.debug("Locking active candidate pairs...");
			for (ICEMediaStream mediaStream : this._mediaStreams)
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					component.getCheckList().setState(ICECheckListState.Completed);
					// Every component is assumed to have an active pair by now, since
					// getActiveCandidatePair is used without a null check.
					component.lockActiveCandidatePair();
					component.getActiveCandidatePair().startKeepAlive();
				}
			}

			// When an active pair involves a server-reflexive or relayed candidate, a 30000 ms
			// timer later calls communityDisconnect with that pair's remote IP address.
			String wideRemoteIPAddress = this.getWideRemoteIPAddress();
			if (wideRemoteIPAddress != null) {
				final ICEAgent agent = this;
				(new TimeoutTimer(
					new SingleAction<Object>() {
						public void invoke(Object timerState) {
							try { agent.communityDisconnect(timerState); }
							catch (Exception ex) { }
						}
					}, 
					wideRemoteIPAddress
				)).start(30000);
			}
		}
	}

	/**
	 * Reports the finished SDP as text through the create handlers. If accept has already stored
	 * the remote description, ICE starts right away; otherwise accept starts it.
	 */
	private void finishCreate(SDPMessage sdpMessage)
		throws Exception
	{
		OfferAnswer offerAnswer = new OfferAnswer();
		offerAnswer.setSdpMessage(sdpMessage.toString());
		this.raiseCreateSuccess(offerAnswer);
		this.raiseCreateComplete();

		if (this._acceptArgs != null) // make sure accept was called first, otherwise let it continue
			this.doICE();
	}

	/**
	 * Builds the local address list and asks each enabled stream to discover candidates on it.
	 * Discovered candidates reach the agent through each stream's local-candidate callback. Any
	 * exception is logged and swallowed, so callers such as doICE continue without candidates.
	 */
	private void gatherCandidates()
		throws Exception
	{
		try
		{
			// Determine the address type we're looking for.
			ICELocalAddress[] localAddresses;
			if (this.getVirtualAdapters() == null)
			{
				// The address family follows the first server address, for example IPv6 if it is
				// an IPv6 address; with no servers configured it is IPv4.
				AddressType addressType = ArrayExtensions.getLength(this.getServerAddresses()) == 0
					? AddressType.IPv4
					: LocalNetwork.getAddressType(this.getServerAddresses()[0].getIPAddress());
				localAddresses = LocalNetwork.getLocalAddresses(addressType);

				// Warn integrator about potential misjudgment.
				for (ICELocalAddress localAddress : localAddresses)
				{
					for (TransportAddress serverAddress : this.getServerAddresses())
					{
						// Only logs: a server that shares a local subnet with a local address, but
						// is not that address, is reported and still used.
						if (localAddress.isLocalAddress(serverAddress.getIPAddress())
							&& !Global.equals(localAddress.getIPAddress(), serverAddress.getIPAddress()))
						{
							Log.errorFormat(
								"Local address {0} and server address {1} appear to be on the same local network. STUN (and TURN) servers should reside on public networks separate from peer networks.",
								new String[] { localAddress.getIPAddress(), serverAddress.getIPAddress() }
							);
						}
					}
				}
			}
			else
			{
				localAddresses = new ICELocalAddress[ArrayExtensions.getLength(this.getVirtualAdapters())];
				for (int i = 0; i < ArrayExtensions.getLength(this.getVirtualAdapters()); i++)
				{
					localAddresses[i] = new ICELocalAddress(this.getVirtualAdapters()[i].getIPAddress(), "255.255.255.0", 1000000000L);
				}
			}

			// Notify integrator that local addresses are available.
			// Integrator can alter the local address list.
			localAddresses = this.raiseLocalAddresses(localAddresses);

			if (Log.getIsDebugEnabled())
			{
				for (ICELocalAddress localAddress : localAddresses)
				{
					Log.debugFormat("Discovered local address {0}.", new String[] { localAddress.toString() });
				}
			}

			// Discover the actual candidates.
			for (ICEMediaStream mediaStream : this._mediaStreams)
			{
				// Streams disabled during negotiation gather no candidates.
				if (!mediaStream.getDisabled())
				{
					mediaStream.discoverCandidates(localAddresses, this._turnUsernames, this._turnRealms, this._turnPasswords);
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not discover candidates.", ex);
		}
	}

	/**
	 * The timer starts before gathering begins, so the timeout counts from the start of discovery;
	 * whatever has arrived in _earlyCandidateResults when it fires is what goes into the SDP.
	 */
	private void gatherCandidatesEarly(DoubleAction<ICECandidate[], SDPMessage> callback, SDPMessage sdpMessage)
		throws Exception
	{
		this._gatherCandidatesEarlyCallback = callback;

		this._earlyCandidatesTimer = new TimeoutTimer(
			new SingleAction<Object>() {
				public void invoke(Object state) {
					try { gatherCandidatesEarlyTimeout(state); }
					catch (Exception ex) { }
				}
			}, 
			sdpMessage
		);
		this._earlyCandidatesTimer.start(this._earlyCandidatesTimeout);
		
		this.gatherCandidates();
	}

	/**
	 * The list is copied under its lock, so the callback works on a fixed snapshot even while more
	 * candidates keep arriving.
	 */
	private void gatherCandidatesEarlyTimeout(Object state)
	{
		SDPMessage sdpMessage = (SDPMessage)state;

		ICECandidate[] resultsCopy;
		synchronized (this._earlyCandidateResultsLock)
		{
			resultsCopy = this._earlyCandidateResults.toArray(new ICECandidate[0]);
		}
		this._gatherCandidatesEarlyCallback.invoke(resultsCopy, sdpMessage);
	}

	/**
	 * Writes gathered candidates into the pending SDP and updates each description's default port
	 * and address. Component 1 is treated as RTP and component 2 as RTCP; when only an RTP
	 * candidate exists, RTCP is assumed to be muxed onto it.
	 */
	private void gatheredCandidatesEarly(ICECandidate[] candidates, SDPMessage sdpMessage)
		throws Exception
	{
		for (ICECandidate candidate : candidates)
		{
			// The candidate's media stream index selects the description, which works because
			// descriptions were added in _mediaStreams order.
			sdpMessage.getMediaDescriptions()[candidate.getMediaStreamIndex()].addMediaAttribute(candidate.toSDPCandidateAttribute());
		}

		for (SDPMediaDescription mediaDescription : sdpMessage.getMediaDescriptions())
		{
			SDPCandidateAttribute RTPCandidate = null;
			SDPCandidateAttribute RTCPCandidate = null;
			for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
			{
				if (mediaAttribute instanceof SDPCandidateAttribute)
				{
					SDPCandidateAttribute candidateAttribute = (SDPCandidateAttribute)mediaAttribute;
					// Later candidates overwrite earlier ones, so the last candidate of each
					// component in the attribute list decides the defaults.
					if (candidateAttribute.getComponentId() == 1)
					{
						RTPCandidate = candidateAttribute;
					}
					else if (candidateAttribute.getComponentId() == 2)
					{
						RTCPCandidate = candidateAttribute;
					}
				}
			}

			// Either RTP and RTCP are muxed and the component ID is 1, or they
			// are separated and ID 1 and 2 are provided. Assume muxing if an
			// RTP candidate only is provided.
			if (RTPCandidate != null && RTCPCandidate == null)
			{
				RTCPCandidate = RTPCandidate;
			}

			if (RTPCandidate != null)
			{
				if (mediaDescription.getMedia() != null)
				{
					// Example: a single component-1 candidate on port 5000 sets the media port to
					// 5000, sets the connection address to its address, and points any rtcp
					// attribute at port 5000 too.
					mediaDescription.getMedia().setTransportPort(RTPCandidate.getPort());
				}
				if (mediaDescription.getConnectionData() != null)
				{
					mediaDescription.getConnectionData().update(RTPCandidate.getConnectionAddress());
				}
			}
			if (RTCPCandidate != null)
			{
				for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
				{
					if (mediaAttribute instanceof SDPRtcpAttribute)
					{
						((SDPRtcpAttribute)mediaAttribute).update(RTCPCandidate.getPort(), RTCPCandidate.getConnectionAddress());
					}
				}
			}
		}

		this.finishCreate(sdpMessage);
	}

	/**
	 * Called by the check thread to pick work. It scans Running check lists in stream and
	 * component order and returns the first Waiting pair whose remote side has both a username and
	 * a password. It returns null when nothing qualifies.
	 */
	ICECandidatePair getWaitingCandidatePair()
	{
		for (ICEMediaStream mediaStream : this._mediaStreams)
		{
			for (ICEComponent component : mediaStream.getComponents())
			{
				if (Global.equals(component.getCheckList().getState(), ICECheckListState.Running))
				{
					for (ICECandidatePair candidatePair : component.getCheckList().getCandidatePairs())
					{
						if (Global.equals(candidatePair.getState(), ICECandidatePairState.Waiting))
						{
							// Copy the current remote parameters into the remote candidate.
							candidatePair.getRemoteCandidate().setCname(mediaStream.getPeerCname());
							// Credentials are refreshed from the stream at pick time, so values
							// learned after the pair was created are still used.
							candidatePair.getRemoteCandidate().setUsername(mediaStream.getPeerUsername());
							candidatePair.getRemoteCandidate().setPassword(mediaStream.getPeerPassword());

							// Only pairs whose remote candidate has ICE credentials can be checked.
							if (candidatePair.getRemoteCandidate().getUsername() != null && candidatePair.getRemoteCandidate().getPassword() != null)
							{
								return candidatePair;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Trims the offered streams to what the remote answer accepted. Counts must match, and streams
	 * are paired by position. Each local stream takes the answer's disabled flag, fingerprint and
	 * peer credentials, drops encryption modes and formats the answer lacks, and settles its
	 * encryption role if it was left at Default.
	 */
	private void processAnsweredMediaStreams(ICEMediaStream[] answeredMediaStreams)
		throws Exception
	{
		if (ArrayListExtensions.getCount(this._mediaStreams) != ArrayExtensions.getLength(answeredMediaStreams))
		{
			throw new Exception("Answer contained an unexpected number of media streams.");
		}
		for (int i = 0; i < ArrayExtensions.getLength(answeredMediaStreams); i++)
		{
			ICEMediaStream answeredMediaStream = answeredMediaStreams[i];
			ICEMediaStream localMediaStream = this._mediaStreams.get(i);
			localMediaStream.setDisabled(answeredMediaStream.getDisabled());
			localMediaStream.setRemoteFingerprintAttribute(answeredMediaStream.getFingerprintAttribute());
			localMediaStream.setPeerCname(answeredMediaStream.getCname());
			localMediaStream.setPeerUsername(answeredMediaStream.getUsername());
			localMediaStream.setPeerPassword(answeredMediaStream.getPassword());
			if (localMediaStream.getDisabled())
				Log.warnFormat("Remote answer contained a disabled {0} stream.", new String[] { localMediaStream.getSdpMediaType() });
			// Example: offered SRTP modes A and B, answer lists only B; A is removed, leaving B.
			for (EncryptionMode localEncryptionMode : localMediaStream.getEncryptionModes())
			{
				boolean found = false;
				for (EncryptionMode answeredEncryptionMode : answeredMediaStream.getEncryptionModes())
				{
					if (Global.equals(localEncryptionMode, answeredEncryptionMode))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					localMediaStream.removeEncryptionMode(localEncryptionMode);
				}
			}
			for (ICEMediaFormat localMediaFormat : localMediaStream.getMediaFormats())
			{
				boolean found = false;
				for (ICEMediaFormat answeredMediaFormat : answeredMediaStream.getMediaFormats())
				{
					// Payload type must match as well as name, clock rate and parameters, so a
					// format the answer renumbered counts as missing and is removed.
					if (Global.equals(localMediaFormat.getEncodingName(), answeredMediaFormat.getEncodingName()) && localMediaFormat.getClockRate() == answeredMediaFormat.getClockRate()
						&& Global.equals(localMediaFormat.getEncodingParameters(), answeredMediaFormat.getEncodingParameters()) && localMediaFormat.getRtpPayloadType() == answeredMediaFormat.getRtpPayloadType())
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					localMediaStream.removeMediaFormat(localMediaFormat);
				}
			}

			if (Global.equals(localMediaStream.getEncryptionRole(), EncryptionRole.Default))
			{
				// Passes false when the answer declares Passive and true for any other answered
				// role.
				if (Global.equals(answeredMediaStream.getEncryptionRole(), EncryptionRole.Passive))
					localMediaStream.updateEncryption(false);
				else
					localMediaStream.updateEncryption(true);
			}
		}
	}

	/**
	 * Early mode only records the candidate for the SDP; otherwise it is raised through
	 * onCandidate for the application to signal.
	 */
	private void processCandidate(ICECandidate candidate)
		throws Exception
	{
		if (this._earlyCandidates) {
			synchronized (this._earlyCandidateResultsLock) { this._earlyCandidateResults.add(candidate); }
		}
		else {
			this.raiseCandidate(candidate.toCandidate());
		}
	}

	private void processDeadStream(ICEMediaStream mediaStream)
		throws Exception
	{
		this.raiseDeadStream(mediaStream);
	}

	private void processDTLSFinished()
		throws Exception
	{
		this.concludeProcessing();
	}

	/**
	 * Applies candidates embedded in the remote SDP, using each description's position as its
	 * media index. It then replays candidates queued by addRemoteCandidate and marks the agent
	 * ready so later ones go straight through. Embedded candidates are therefore applied before
	 * signalled ones that arrived earlier.
	 */
	private void processEarlyRemoteCandidates(SDPMessage sdpMessage)
		throws Exception
	{
		for (int i = 0; i < ArrayExtensions.getLength(sdpMessage.getMediaDescriptions()); i++)
		{
			SDPMediaDescription mediaDescription = sdpMessage.getMediaDescriptions()[i];

			for (SDPAttribute attribute : mediaDescription.getMediaAttributes())
			{
				if (attribute instanceof SDPCandidateAttribute)
				{
					this.performAddRemoteCandidate(i, (SDPCandidateAttribute)attribute);
				}
			}
		}

		if (!this._readyForRemoteCandidates)
		{
			synchronized (this._remoteCandidateQueueLock)
			{
				if (!this._readyForRemoteCandidates)
				{
					// The queue is drained while the lock is held, so addRemoteCandidate cannot
					// append a candidate that would then never be applied.
					for (Candidate candidate : this._remoteCandidateQueue)
					{
						this.performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute()));
					}
					this._remoteCandidateQueue.clear();
					this._readyForRemoteCandidates = true;
				}
			}
		}
	}

	private void processLocalCandidate(ICECandidate candidate)
		throws Exception
	{
		this.raiseLocalCandidate(candidate);
	}

	/**
	 * Builds the answer's streams, one per offered stream in offer order. Each offered stream is
	 * matched against the desired streams by media type and protocol, and the first desired stream
	 * that yields a valid intersection shapes the answer. An offered stream with no valid match is
	 * answered as a disabled, Inactive copy of the offer. Peer credentials, callbacks, DTLS
	 * settings and crypto tags are applied to every answer stream.
	 */
	private ICEMediaStream[] processOfferedMediaStreams(ICEMediaStream[] offeredMediaStreams)
		throws Exception
	{
		ArrayList<ICEMediaStream> mediaStreams = new ArrayList<ICEMediaStream>();
		for (ICEMediaStream offeredMediaStream : offeredMediaStreams)
		{
			// These defaults are used only when no desired stream matches by type and protocol.
			boolean offerDtls = false;
			boolean multiplexRtpRtcp = true;
			ICEMediaStream mediaStream = null;
			for (ICEMediaStream desiredMediaStream : this._desiredMediaStreams)
			{
				if (Global.equals(desiredMediaStream.getSdpMediaType(), offeredMediaStream.getSdpMediaType()) && Global.equals(desiredMediaStream.getProtocol(), offeredMediaStream.getProtocol()))
				{
					// DTLS and RTP/RTCP muxing each need both sides to want them.
					offerDtls = desiredMediaStream.getOfferDtls() && offeredMediaStream.getOfferDtls();
					multiplexRtpRtcp = desiredMediaStream.getMultiplexRtpRtcp() && offeredMediaStream.getMultiplexRtpRtcp();

					// An offer that lists no encryption modes is considered only when DTLS was
					// agreed; otherwise this desired stream is skipped.
					if (ArrayExtensions.getLength(offeredMediaStream.getEncryptionModes()) > 0 || offerDtls)
					{
						ArrayList<ICEMediaFormat> sharedMediaFormats = new ArrayList<ICEMediaFormat>();
						for (ICEMediaFormat offeredMediaFormat : offeredMediaStream.getMediaFormats())
						{
							for (ICEMediaFormat desiredMediaFormat : desiredMediaStream.getMediaFormats())
							{
								if (Global.equals(desiredMediaFormat.getEncodingName(), offeredMediaFormat.getEncodingName())
									&& desiredMediaFormat.getClockRate() == offeredMediaFormat.getClockRate()
									&& Global.equals(desiredMediaFormat.getEncodingParameters(), offeredMediaFormat.getEncodingParameters()))
								{
									// The offered format is kept, with its payload type, so the
									// answer reuses the offerer's numbering; payload type is not
									// compared here.
									sharedMediaFormats.add(offeredMediaFormat);
									break;
								}
							}
						}

						ArrayList<EncryptionMode> sharedEncryptionModes = new ArrayList<EncryptionMode>();
						for (EncryptionMode offeredEncryptionMode : offeredMediaStream.getEncryptionModes())
						{
							for (EncryptionMode desiredEncryptionMode : desiredMediaStream.getEncryptionModes())
							{
								if (Global.equals(offeredEncryptionMode, desiredEncryptionMode))
								{
									sharedEncryptionModes.add(offeredEncryptionMode);
									break;
								}
							}
						}

						boolean valid = true;
						// SCTP streams need the same SCTP protocol on both sides and agreed DTLS.
						if (Global.equals(desiredMediaStream.getProtocol(), StreamProtocol.Sctp))
						{
							// No media formats to check (video and audio).
							// Just check the SCTP protocol.
							if (!Global.equals(desiredMediaStream.getSctpProtocol(), offeredMediaStream.getSctpProtocol()))
							{
								valid = false;
							}

							// DTLS is required.
							if (!offerDtls)
							{
								valid = false;
							}
						}
						else
						{
							// RTP streams need at least one shared format, and a shared encryption
							// mode when DTLS is not used.
							if (ArrayListExtensions.getCount(sharedMediaFormats) == 0)
							{
								valid = false;
							}

							// A mutual encryption mode is only required if not
							// using DTLS.
							if (!offerDtls && ArrayListExtensions.getCount(sharedEncryptionModes) == 0)
							{
								valid = false;
							}
						}

						if (valid)
						{
							// Under DTLS no mode is answered; otherwise only the first shared mode
							// in the offer's order is, and the validity rules above guarantee one
							// exists.
							EncryptionMode[] answeredEncryptionModes = offerDtls ? new EncryptionMode[0] : new EncryptionMode[] { sharedEncryptionModes.get(0) };

							// Calculate directionality.
							Direction direction = desiredMediaStream.getDirection();
							// Only a SendReceive preference is adjusted. For example, an offer
							// that is ReceiveOnly gets a SendOnly answer; a desired SendOnly stays
							// SendOnly whatever was offered.
							if (Global.equals(direction, Direction.SendReceive))
							{
								if (Global.equals(offeredMediaStream.getDirection(), Direction.ReceiveOnly))
								{
									direction = Direction.SendOnly;
								}
								else if (Global.equals(offeredMediaStream.getDirection(), Direction.SendOnly))
								{
									direction = Direction.ReceiveOnly;
								}
							}

							// Calculate encryption role.
							EncryptionRole encryptionRole = desiredMediaStream.getEncryptionRole();
							// Default resolves to the opposite of an Active offer and otherwise to
							// Active; an explicitly desired role is kept as is.
							if (Global.equals(encryptionRole, EncryptionRole.Default))
							{
								if (Global.equals(offeredMediaStream.getEncryptionRole(), EncryptionRole.Active))
								{
									encryptionRole = EncryptionRole.Passive;
								}
								else
								{
									encryptionRole = EncryptionRole.Active;
								}
							}

							// Initialize answer media stream.
							mediaStream = new ICEMediaStream(this.getServerAddresses(), sharedMediaFormats.toArray(new ICEMediaFormat[0]), desiredMediaStream.getSdpMediaType(), desiredMediaStream.getProtocol(), desiredMediaStream.getRtpMode(), direction, answeredEncryptionModes, encryptionRole, offerDtls, multiplexRtpRtcp, desiredMediaStream.getSctpProtocol(), desiredMediaStream.getSctpChannelCount(), desiredMediaStream.getSctpPort(), desiredMediaStream.getSctpMaxMessageSize(), desiredMediaStream.getSynchronizationSource(), offeredMediaStream.getIndex());
							// Port range and queue limit are copied field by field because the
							// constructor does not take them.
							mediaStream._portMin = desiredMediaStream._portMin;
							mediaStream._portMax = desiredMediaStream._portMax;
							mediaStream._maxQueuedPackets = desiredMediaStream._maxQueuedPackets;
							mediaStream.setDisableKeepAliveThread(desiredMediaStream.getDisableKeepAliveThread());
							mediaStream.setDynamicProperties(desiredMediaStream.getDynamicProperties()); // Copy


							// Keep the offered fingerprint as the remote fingerprint
							// when DTLS is used.
							if (offerDtls)
							{
								mediaStream.setRemoteFingerprintAttribute(offeredMediaStream.getFingerprintAttribute());
							}
							// Stops at the first desired stream that gives a valid answer; the
							// same desired stream may also serve later offered streams of the same
							// type.
							break;
						}
					}
				}
			}

			if (mediaStream == null)
			{
				// The rejected stream mirrors the offer's formats, modes and settings but is
				// Inactive and disabled, so it keeps its position in the answer without carrying
				// media.
				mediaStream = new ICEMediaStream(this.getServerAddresses(), offeredMediaStream.getMediaFormats(), offeredMediaStream.getSdpMediaType(), offeredMediaStream.getProtocol(), offeredMediaStream.getRtpMode(), Direction.Inactive, offeredMediaStream.getEncryptionModes(), offeredMediaStream.getEncryptionRole(), offeredMediaStream.getOfferDtls(), offeredMediaStream.getMultiplexRtpRtcp(), offeredMediaStream.getSctpProtocol(), offeredMediaStream.getSctpChannelCount(), offeredMediaStream.getSctpPort(), offeredMediaStream.getSctpMaxMessageSize(), offeredMediaStream.getSynchronizationSource(), offeredMediaStream.getIndex());

				mediaStream.setDisabled(true);

				Log.warnFormat("Remote offer contained an unexpected {0} stream.", new String[] { mediaStream.getSdpMediaType() });
			}

			// The remote peer is always this stream's peer (even if the stream is disabled).
			mediaStream.setPeerCname(offeredMediaStream.getCname());
			mediaStream.setPeerUsername(offeredMediaStream.getUsername());
			mediaStream.setPeerPassword(offeredMediaStream.getPassword());

			// Pushed after creation because the answer streams did not exist when the agent's
			// settings were last broadcast.
			this.updateMediaStreamProps(mediaStream);
			this.setMediaStreamCallbacks(mediaStream);

			if (mediaStream.getOfferDtls())
			{
				// The same lazily created certificate is shared with the streams prepared in the
				// constructor.
				if (this._dtlsCertificate == null)
				{
					Log.info("Generating DTLS certificate...");
					this._dtlsCertificate = Certificate.generateCertificate();
					Log.info("DTLS certificate has been generated.");
				}
				else if (this._dtlsCertificate.getIsExpiring() && this._dtlsCertificate.getAutoRegenerate()) // auto-update certificate if expiring
				{
					this._dtlsCertificate.regenerate();
				}

				mediaStream.setDtlsCertificate(this._dtlsCertificate);
				mediaStream.setDtlsCipherSuites(this._dtlsCipherSuites);
				mediaStream.setDtlsServerMinVersion(this._dtlsServerMinVersion);
				mediaStream.setDtlsServerMaxVersion(this._dtlsServerMaxVersion);
				mediaStream.setDtlsClientVersion(this._dtlsClientVersion);
			}

			mediaStream.initializeEncryption(offerDtls);

			if (offeredMediaStream.getCryptoAttributes() != null && mediaStream.getCryptoAttributes() != null)
			{
				// Relay the crypto tags that the offer sent and that this mediaStream wants to send.
				for (SDPCryptoAttribute offeredSRTPCrypto : offeredMediaStream.getCryptoAttributes())
				{
					for (SDPCryptoAttribute srtpCrypto : mediaStream.getCryptoAttributes())
					{
						// Each of this stream's crypto attributes takes the tag of the offered
						// attribute with the same suite, so the answer echoes the offerer's tags.
						if (Global.equals(offeredSRTPCrypto.getCryptoSuite(), srtpCrypto.getCryptoSuite()))
						{
							srtpCrypto.setTag(offeredSRTPCrypto.getTag());
						}
					}
				}
			}

			mediaStreams.add(mediaStream);
		}
		return mediaStreams.toArray(new ICEMediaStream[0]);
	}

	/**
	 * Tries to bring the link up; called by the check thread, by DTLS and SCTP completion and
	 * after a nomination. It returns early while any Running list lacks a nominated pair, or any
	 * DTLS handshake or SCTP setup is still running. Otherwise it raises down on the first kind of
	 * failure found, or enters Completing, raises up, replays queued traffic and arms
	 * finalProcessing.
	 */
	void concludeProcessing()
		throws Exception
	{
		for (ICEMediaStream mediaStream : this._mediaStreams)
		{
			for (ICEComponent component : mediaStream.getComponents())
			{
				if (Global.equals(component.getCheckList().getState(), ICECheckListState.Running) && !component.getValidList().getHasNominated())
				{
					return;
				}
			}
		}

		for (ICEMediaStream mediaStream : this._mediaStreams)
		{
			if (mediaStream.getUseDtls())
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					if (Global.equals(component.getDtlsState(), ICEDtlsHandshakeState.Running))
					{
						return;
					}
				}
			}
		}

		for (ICEMediaStream mediaStream : this._mediaStreams)
		{
			if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					if (Global.equals(component.getSctpState(), ICESctpInitializationState.Running))
					{
						return;
					}
				}
			}
		}

		synchronized (this._stateLock)
		{
			for (ICEMediaStream mediaStream : this._mediaStreams)
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					if (Global.equals(component.getCheckList().getState(), ICECheckListState.Failed))
					{
						// One failed check list fails the whole agent, even when other streams
						// succeeded.
						this._state = ICEAgentState.Failed;
					}
				}
			}

			if (Global.equals(this._state, ICEAgentState.Failed)) {
				this.raiseDown("One or more media streams failed to initialize.", false, false);
			}
			else
			{
				for (ICEMediaStream mediaStream : this._mediaStreams)
				{
					if (mediaStream.getUseDtls())
					{
						for (ICEComponent component : mediaStream.getComponents())
						{
							if (Global.equals(component.getDtlsState(), ICEDtlsHandshakeState.Failed))
							{
								this._state = ICEAgentState.Failed;
							}
						}
					}
				}

				if (Global.equals(this._state, ICEAgentState.Failed)) {
					this.raiseDown("One or more media streams failed to complete DTLS handshake.", false, false);
				}
				else
				{
					for (ICEMediaStream mediaStream : this._mediaStreams)
					{
						if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
						{
							for (ICEComponent component : mediaStream.getComponents())
							{
								if (Global.equals(component.getSctpState(), ICESctpInitializationState.Failed))
								{
									this._state = ICEAgentState.Failed;
								}
							}
						}
					}

					if (Global.equals(this._state, ICEAgentState.Failed)) {
						this.raiseDown("One or more media streams failed to complete SCTP initialization.", false, false);
					}
					else if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
					{
						Log.debug("Concluding ICE processing...");

						try
						{
							// Completing is set while _stateLock is held, and the raisePeer
							// methods need that same lock. Packets arriving now wait, then see
							// Completing and are delivered directly, after the queued ones below.
							this._state = ICEAgentState.Completing;
							this.raiseUp();

							// Process any queued incoming packets.
							for (ICEPeerRTPPacketArgs peerRTPPacketArgs : this._peerRTPPacketArgsQueue)
							{
								this.processPeerRTPPacket(peerRTPPacketArgs.getPacket(), peerRTPPacketArgs.getLocalCandidate(), peerRTPPacketArgs.getRemoteAddress(), peerRTPPacketArgs.getMediaFormat(), peerRTPPacketArgs.getMediaStream());
							}
							this._peerRTPPacketArgsQueue.clear();
							for (ICEPeerRTCPPacketsArgs peerRTCPPacketsArgs : this._peerRTCPPacketsArgsQueue)
							{
								this.processPeerRTCPPackets(peerRTCPPacketsArgs.getPackets(), peerRTCPPacketsArgs.getLocalCandidate(), peerRTCPPacketsArgs.getRemoteAddress(), peerRTCPPacketsArgs.getMediaStream());
							}
							this._peerRTCPPacketsArgsQueue.clear();
							for (ICEPeerSCTPMessageArgs peerSCTPMessageArgs : this._peerSCTPMessageArgsQueue)
							{
								this.processPeerSCTPMessage(peerSCTPMessageArgs.getMessage(), peerSCTPMessageArgs.getChannelIndex(), peerSCTPMessageArgs.getMediaStream());
							}
							this._peerSCTPMessageArgsQueue.clear();
							for (ICEPeerCloseArgs peerCloseArgs : this._peerCloseArgsQueue)
							{
								// A peer close that arrived early disconnects the agent right
								// after it was reported up.
								this.processPeerCloseArgs(peerCloseArgs.getReason());
							}
							this._peerCloseArgsQueue.clear();
							
							// Wait a half second before the final processing tasks.
							Log.debug("Setting timeout for final processing...");
							(new TimeoutTimer(
								new SingleAction<Object>() {
									public void invoke(Object state) {
										try { finalProcessing(state); }
										catch (Exception ex) { }
									}
								},
								null
							)).start(500);
						}
						catch (Exception ex)
						{
							Log.fatal("Could not conclude ICE processing.", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds one remote candidate to the component named by its 1-based component id in the stream
	 * at sdpMediaIndex. It returns false, logging why, for an index past the last stream, for a
	 * non-UDP protocol, and for a component id above the stream's component count.
	 */
	private boolean performAddRemoteCandidate(int sdpMediaIndex, SDPCandidateAttribute sdpCandidateAttribute)
		throws Exception
	{		
		// Find the stream and component to be updated.
		if (sdpMediaIndex >= ArrayListExtensions.getCount(this._mediaStreams))
		{
			Log.error("Candidate received with invalid media index.");
			return false;
		}
		ICEMediaStream mediaStream = ArrayListExtensions.getItem(this._mediaStreams).get(sdpMediaIndex);

		// Only update the remote candidates if we received one that
		// is suitable.
		if (!Global.equals(StringExtensions.toLower(sdpCandidateAttribute.getProtocol()), "udp")) {
			if (Log.getIsDebugEnabled()) {
				Log.debugFormat(
					"Could not add SDP candidate '{0}' for {1} stream. Non-UDP candidates are not supported.",
					new String[] { sdpCandidateAttribute.toString(), mediaStream.getSdpMediaType() });
			}
			return false;
		}
		else if (sdpCandidateAttribute.getComponentId() > ArrayExtensions.getLength(mediaStream.getComponents())) {
			if (Log.getIsDebugEnabled()) {
				Log.debugFormat(
					"Could not add SDP candidate '{0}' for {1} stream. Component with index {2} does not exist.",
					new String[] { sdpCandidateAttribute.toString(), mediaStream.getSdpMediaType(),
					IntegerExtensions.toString(sdpCandidateAttribute.getComponentId()) });
			}
			return false;
		}
		else {
			ICEComponent component = mediaStream.getComponents()[sdpCandidateAttribute.getComponentId() - 1];
			ICECandidate remoteCandidate = ICECandidate.fromSDPCandidateAttribute(sdpCandidateAttribute, component);

			// Need to assign all the remote properties here.
			remoteCandidate.setCname(mediaStream.getPeerCname());
			// The candidate needs the peer's credentials for the checks that will use it.
			remoteCandidate.setUsername(mediaStream.getPeerUsername());
			remoteCandidate.setPassword(mediaStream.getPeerPassword());

			component.addRemoteCandidate(remoteCandidate);

			return true;
		}
	}

	/**
	 * A stream's peer-close notice goes through raisePeerClose, which either disconnects now or
	 * queues the notice until the link is up.
	 */
	private void processPeerClose(String reason)
		throws Exception
	{
		this.raisePeerClose(reason);
	}

	/**
	 * Disconnects with the peerClosed flag, which is handed to every stream's close call.
	 */
	private void processPeerCloseArgs(String reason)
		throws Exception
	{
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(reason);

		this.disconnect(disconnectArgs, false, false, true);
	}

	/**
	 * Final delivery step for queued or direct RTCP; a null packet array raises nothing.
	 */
	private void processPeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		if (packets != null) {
			this.raiseReceiveRTCP(mediaStream, packets);
		}
	}

	private void processPeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		if (packet != null) {
			this.raiseReceiveRTP(mediaStream, mediaFormat, packet);
		}
	}

	private void processPeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		if (message != null) {
			this.raiseReceiveSCTP(mediaStream, message, channelIndex);
		}
	}

	private void processRelayFailure(ICEMediaStream mediaStream)
		throws Exception
	{
		this.raiseRelayFailure(mediaStream);
	}

	/**
	 * Stream packet callbacks go through the raisePeer methods so that traffic arriving before
	 * Completing is queued rather than delivered.
	 */
	private void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		this.raisePeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
	}

	private void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		this.raisePeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
	}

	private void processSCTPFinished()
		throws Exception
	{
		// Check all DTLS handshake and other SCTP initializations.
		this.concludeProcessing();
	}

	private void processSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		this.raisePeerSCTPMessage(message, channelIndex, mediaStream);
	}

	/**
	 * Each incoming check request updates the check list through updateCandidatePair.
	 */
	private void processSTUNRequest(STUNMessage message, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed)
		throws Exception
	{
		this.updateCandidatePair(message, localCandidate, remoteAddress, relayed);
	}

	/**
	 * The same gating as the packet raisers: delivered at once in Completing or Completed,
	 * otherwise queued for concludeProcessing. The decision is made under _stateLock, but the
	 * delivery happens outside it.
	 */
	void raisePeerClose(String reason)
		throws Exception
	{
		boolean processNow = false;
		synchronized (this._stateLock)
		{
			if (Global.equals(this._state, ICEAgentState.Completing) || Global.equals(this._state, ICEAgentState.Completed))
			{
				processNow = true;
			}
			else
			{
				ICEPeerCloseArgs peerCloseArgs = new ICEPeerCloseArgs();
				peerCloseArgs.setReason(reason);
				this._peerCloseArgsQueue.add(peerCloseArgs);
			}
		}
		if (processNow)
		{
			this.processPeerCloseArgs(reason);
		}
	}

	/**
	 * Queues RTCP until the agent is Completing or Completed; otherwise hands it on outside the
	 * lock.
	 */
	void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		boolean processNow = false;
		synchronized (this._stateLock)
		{
			if (Global.equals(this._state, ICEAgentState.Completing) || Global.equals(this._state, ICEAgentState.Completed))
			{
				processNow = true;
			}
			else
			{
				ICEPeerRTCPPacketsArgs peerRTCPPacketsArgs = new ICEPeerRTCPPacketsArgs();
				peerRTCPPacketsArgs.setPackets(packets);
				peerRTCPPacketsArgs.setLocalCandidate(localCandidate);
				peerRTCPPacketsArgs.setRemoteAddress(remoteAddress);
				peerRTCPPacketsArgs.setMediaStream(mediaStream);
				this._peerRTCPPacketsArgsQueue.add(peerRTCPPacketsArgs);
			}
		}
		if (processNow)
		{
			this.processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
		}
	}

	/**
	 * Queues RTP, with its local candidate, source address, format and stream, until the link is
	 * up.
	 */
	void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		boolean processNow = false;
		synchronized (this._stateLock)
		{
			if (Global.equals(this._state, ICEAgentState.Completing) || Global.equals(this._state, ICEAgentState.Completed))
			{
				processNow = true;
			}
			else
			{
				ICEPeerRTPPacketArgs peerRTPPacketArgs = new ICEPeerRTPPacketArgs();
				peerRTPPacketArgs.setPacket(packet);
				peerRTPPacketArgs.setLocalCandidate(localCandidate);
				peerRTPPacketArgs.setRemoteAddress(remoteAddress);
				peerRTPPacketArgs.setMediaStream(mediaStream);
				peerRTPPacketArgs.setMediaFormat(mediaFormat);
				this._peerRTPPacketArgsQueue.add(peerRTPPacketArgs);
			}
		}
		if (processNow)
		{
			this.processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
		}
	}

	/**
	 * Same gating for SCTP messages, keeping the channel index with each queued message.
	 */
	void raisePeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		boolean processNow = false;
		synchronized (this._stateLock)
		{
			if (Global.equals(this._state, ICEAgentState.Completing) || Global.equals(this._state, ICEAgentState.Completed))
			{
				processNow = true;
			}
			else
			{
				ICEPeerSCTPMessageArgs peerSCTPMessageArgs = new ICEPeerSCTPMessageArgs();
				peerSCTPMessageArgs.setMessage(message);
				peerSCTPMessageArgs.setChannelIndex(channelIndex);
				peerSCTPMessageArgs.setMediaStream(mediaStream);
				this._peerSCTPMessageArgsQueue.add(peerSCTPMessageArgs);
			}
		}
		if (processNow)
		{
			this.processPeerSCTPMessage(message, channelIndex, mediaStream);
		}
	}

	/**
	 * Disconnects with the dead-stream flag so the down event reports it.
	 */
	void raiseDeadStream(ICEMediaStream mediaStream)
		throws Exception
	{
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(StringExtensions.format("Dead stream detected ({0}).", mediaStream.getSdpMediaType()));

		this.disconnect(disconnectArgs, true, false, false);
	}

	/**
	 * Disconnects with the relay-failure flag so the down event reports it.
	 */
	void raiseRelayFailure(ICEMediaStream mediaStream)
		throws Exception
	{
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(StringExtensions.format("Relay failure detected ({0}).", mediaStream.getSdpMediaType()));

		this.disconnect(disconnectArgs, false, true, false);
	}

	/**
	 * Each accept and create raiser does nothing when the caller supplied no handler for that
	 * outcome.
	 */
	private void raiseAcceptComplete()
	{
		if (this._acceptArgs.getOnComplete() != null)
		{
			ICEAcceptCompleteArgs e = new ICEAcceptCompleteArgs();
			e.setOfferAnswer(this._acceptArgs.getOfferAnswer());
			e.setDynamicProperties(this._acceptArgs.getDynamicProperties());
			this._acceptArgs.getOnComplete().invoke(e);
		}
	}

	private void raiseAcceptFailure(Exception ex)
	{
		if (this._acceptArgs.getOnFailure() != null)
		{
			ICEAcceptFailureArgs e = new ICEAcceptFailureArgs();
			e.setOfferAnswer(this._acceptArgs.getOfferAnswer());
			e.setDynamicProperties(this._acceptArgs.getDynamicProperties());
			e.setException(ex);
			this._acceptArgs.getOnFailure().invoke(e);
		}
	}

	private void raiseAcceptSuccess()
	{
		if (this._acceptArgs.getOnSuccess() != null)
		{
			ICEAcceptSuccessArgs e = new ICEAcceptSuccessArgs();
			e.setOfferAnswer(this._acceptArgs.getOfferAnswer());
			e.setDynamicProperties(this._acceptArgs.getDynamicProperties());
			e.setMediaStreams(this._mediaStreams.toArray(new ICEMediaStream[0]));
			this._acceptArgs.getOnSuccess().invoke(e);
		}
	}

	/**
	 * The handler field is read once into a local, so a concurrent remove between the null test
	 * and the call cannot leave a null to invoke.
	 */
	private void raiseCandidate(Candidate candidate)
	{
		SingleAction<ICEAgentCandidateArgs> onCandidate = this._onCandidate;
		if (onCandidate != null) {
			ICEAgentCandidateArgs e = new ICEAgentCandidateArgs();
			e.setCandidate(candidate);
			e.setDynamicProperties(this.getDynamicProperties());
			onCandidate.invoke(e);
		}
	}

	private void raiseCreateComplete()
	{
		if (this._createArgs.getOnComplete() != null)
		{
			ICECreateCompleteArgs e = new ICECreateCompleteArgs();
			e.setDynamicProperties(this._createArgs.getDynamicProperties());
			this._createArgs.getOnComplete().invoke(e);
		}
	}

	private void raiseCreateFailure(Exception ex)
	{
		if (this._createArgs.getOnFailure() != null)
		{
			ICECreateFailureArgs e = new ICECreateFailureArgs();
			e.setDynamicProperties(this._createArgs.getDynamicProperties());
			e.setException(ex);
			this._createArgs.getOnFailure().invoke(e);
		}
	}

	private void raiseCreateSuccess(OfferAnswer offerAnswer)
	{
		if (this._createArgs.getOnSuccess() != null)
		{
			ICECreateSuccessArgs e = new ICECreateSuccessArgs();
			e.setDynamicProperties(this._createArgs.getDynamicProperties());
			e.setOfferAnswer(offerAnswer);
			this._createArgs.getOnSuccess().invoke(e);
		}
	}

	private void raiseDisconnectComplete(ICEDisconnectArgs disconnectArgs, Exception exception)
	{
		if (disconnectArgs != null && disconnectArgs.getOnComplete() != null)
		{
			ICEDisconnectCompleteArgs e = new ICEDisconnectCompleteArgs();
			e.setDynamicProperties(disconnectArgs.getDynamicProperties());
			e.setReason(disconnectArgs.getReason());
			e.setException(exception);
			disconnectArgs.getOnComplete().invoke(e);
		}
	}

	/**
	 * Streams are marked completed before the handler runs, in the same way raiseUp does.
	 */
	private void raiseDown(String reason, boolean deadStreamDetected, boolean relayFailureDetected)
	{
		for (ICEMediaStream mediaStream : this._mediaStreams)
		{
			mediaStream.setCompleted();
		}
		SingleAction<ICEAgentDownArgs> onDown = this._onDown;
		if (onDown != null) {
			ICEAgentDownArgs e = new ICEAgentDownArgs();
			e.setReason(reason);
			e.setDynamicProperties(this.getDynamicProperties());
			e.setDeadStreamDetected(deadStreamDetected);
			e.setRelayFailureDetected(relayFailureDetected);
			onDown.invoke(e);
		}
	}

	private void raiseInit()
	{
		SingleAction<ICEAgentInitArgs> onInit = this._onInit;
		if (onInit != null) {
			ICEAgentInitArgs e = new ICEAgentInitArgs();
			e.setInitiator(this.getInitiator());
			e.setDynamicProperties(this.getDynamicProperties());
			onInit.invoke(e);
		}
	}

	/**
	 * Returns the handler's list when a handler exists, which may differ from the list passed in.
	 */
	private ICELocalAddress[] raiseLocalAddresses(ICELocalAddress[] localAddresses)
	{
		SingleAction<ICEAgentLocalAddressesArgs> onLocalAddresses = this._onLocalAddresses;
		if (onLocalAddresses != null) {
			ICEAgentLocalAddressesArgs e = new ICEAgentLocalAddressesArgs();
			e.setLocalAddresses(localAddresses);
			e.setDynamicProperties(this.getDynamicProperties());
			onLocalAddresses.invoke(e);
			localAddresses = e.getLocalAddresses();
		}
		return localAddresses;
	}

	/**
	 * Local candidates wait in a queue until doICE marks the peer ready, except in early mode,
	 * where they are collected for the SDP at once. The locked re-check stops a candidate from
	 * being queued after doICE has drained the queue.
	 */
	void raiseLocalCandidate(ICECandidate candidate)
		throws Exception
	{
		if (!this._peerReady && !this._earlyCandidates)
		{
			synchronized (this._peerReadyLock)
			{
				if (!this._peerReady)
				{
					// Queue the candidate until the peer is ready.
					ICELocalCandidateArgs args = new ICELocalCandidateArgs();
					args.setCandidate(candidate);
					this._candidateArgsQueue.add(args);
					return;
				}
			}
		}
		this.processCandidate(candidate);
	}

	private void raiseReceiveRTP(ICEMediaStream mediaStream, ICEMediaFormat mediaFormat, RTPPacket packet)
	{
		// mediaIndex is the stream's SDP position; streamIndex is its position among streams of
		// the same media type. It subtracts one for each earlier stream of another type. Example:
		// streams audio, video, audio; the stream at index 2 has one earlier non-audio stream, so
		// its streamIndex is 1.
		int mediaIndex = mediaStream.getIndex();
		int streamIndex = mediaStream.getIndex();
		int i = 0;
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		while (i < mediaIndex)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
			i++;
		}

		SingleAction<ICEAgentReceiveRTPArgs> onReceiveRTP = this._onReceiveRTP;
		if (onReceiveRTP != null) {
			ICEAgentReceiveRTPArgs e = new ICEAgentReceiveRTPArgs();
			e.setMediaStream(mediaStream);
			e.setMediaFormat(mediaFormat);
			e.setPacket(packet);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(this.getDynamicProperties());
			onReceiveRTP.invoke(e);
		}
	}

	private void raiseReceiveRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets)
	{
		// Same two indexes as for RTP.
		int mediaIndex = mediaStream.getIndex();
		int streamIndex = mediaStream.getIndex();
		int i = 0;
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		while (i < mediaIndex)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
			i++;
		}

		SingleAction<ICEAgentReceiveRTCPArgs> onReceiveRTCP = this._onReceiveRTCP;
		if (onReceiveRTCP != null) {
			ICEAgentReceiveRTCPArgs e = new ICEAgentReceiveRTCPArgs();
			e.setMediaStream(mediaStream);
			e.setPackets(packets);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(this.getDynamicProperties());
			onReceiveRTCP.invoke(e);
		}
	}

	private void raiseReceiveSCTP(ICEMediaStream mediaStream, SCTPMessage message, int channelIndex)
	{
		// Same two indexes as for RTP, with the SCTP channel index passed through.
		int mediaIndex = mediaStream.getIndex();
		int streamIndex = mediaStream.getIndex();
		int i = 0;
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		while (i < mediaIndex)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
			i++;
		}

		SingleAction<ICEAgentReceiveSCTPArgs> onReceiveSCTP = this._onReceiveSCTP;
		if (onReceiveSCTP != null) {
			ICEAgentReceiveSCTPArgs e = new ICEAgentReceiveSCTPArgs();
			e.setMediaStream(mediaStream);
			e.setMessage(message);
			e.setChannelIndex(channelIndex);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(this.getDynamicProperties());
			onReceiveSCTP.invoke(e);
		}
	}

	private void raiseUp()
	{
		for (ICEMediaStream mediaStream : this._mediaStreams)
		{
			mediaStream.setCompleted();
		}
		SingleAction<ICEAgentUpArgs> onUp = this._onUp;
		if (onUp != null) {
			ICEAgentUpArgs e = new ICEAgentUpArgs();
			e.setInitiator(this.getInitiator());
			e.setMediaStreams(this.getMediaStreams());
			e.setDynamicProperties(this.getDynamicProperties());
			onUp.invoke(e);
		}
	}

	/**
	 * Returns -1 when the link is not up, when the send fails, or when the socket is reported
	 * closed; the last two also disconnect the agent. Otherwise it returns what the stream reports
	 * as sent. A disabled stream throws, and so does a mediaIndex outside the stream array.
	 */
	public int sendRTP(RTPPacket packet, byte payloadType, int mediaIndex)
		throws Exception
	{
		synchronized (this._stateLock)
		{
			if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
			{
				return -1;
			}
		}

		ICEMediaStream stream = this.getMediaStreams()[mediaIndex];

		if (stream != null)
		{
			if (stream.getDisabled())
			{
				throw new Exception("Cannot send. Media stream is unsupported by peer.");
			}

			// Sets the payload type on the caller's packet object before sending it.
			packet.setPayloadType(payloadType);
			try
			{
				int sent = stream.sendRTP(packet);
				// The stream reports a closed socket with a sentinel value, which is turned into a
				// disconnect and -1.
				if (sent == ICEMediaStream.getSocketClosed())
				{
					this.disconnect(new ICEDisconnectArgs("Could not send RTP. Socket closed."));
					sent = -1;
				}
				return sent;
			}
			catch (Exception ex)
			{
				this.disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTP. {0}", ex.getMessage())));
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Same rules as sendRTP, without setting any payload type.
	 */
	public int sendRTCP(RTCPPacket[] packets, int mediaIndex)
		throws Exception
	{
		synchronized (this._stateLock)
		{
			if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
			{
				return -1;
			}
		}

		ICEMediaStream stream = this.getMediaStreams()[mediaIndex];
		if (stream != null)
		{
			if (stream.getDisabled())
			{
				throw new Exception("Cannot send. Media stream is unsupported by peer.");
			}
			try
			{
				int sent = stream.sendRTCP(packets);
				if (sent == ICEMediaStream.getSocketClosed())
				{
					this.disconnect(new ICEDisconnectArgs("Could not send RTCP. Socket closed."));
					sent = -1;
				}
				return sent;
			}
			catch (Exception ex)
			{
				this.disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTCP. {0}", ex.getMessage())));
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Unlike the RTP and RTCP senders, this throws when the link is not up or the stream is
	 * disabled. A send failure disconnects the agent and then rethrows the original exception.
	 */
	public void sendSCTP(SendSCTPArgs sendArgs, int mediaIndex)
		throws Exception
	{
		synchronized (this._stateLock)
		{
			if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
			{
				throw new Exception("Media stream is not ready.");
			}
		}

		ICEMediaStream stream = this.getMediaStreams()[mediaIndex];
		if (stream.getDisabled())
		{
			throw new Exception("Media stream is unsupported by peer.");
		}

		try
		{
			stream.sendSCTP(sendArgs);
		}
		catch (Exception ex)
		{
			this.disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send SCTP. {0}", ex.getMessage())));
			throw ex;
		}
	}

	/**
	 * Wires every stream event to the matching agent method; each adapter swallows exceptions, so
	 * a failure inside the agent never reaches the stream's thread.
	 */
	private void setMediaStreamCallbacks(ICEMediaStream mediaStream)
		throws Exception
	{
		// Subscribe to the media stream.

		mediaStream.setOnDeadStream(new SingleAction<ICEMediaStream>() {
			public void invoke(ICEMediaStream stream) {
				try { processDeadStream(stream); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnRelayFailure(new SingleAction<ICEMediaStream>() {
			public void invoke(ICEMediaStream stream) {
				try { processRelayFailure(stream); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean>() {
			public void invoke(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed) {
				try { processSTUNRequest(request, localCandidate, remoteAddress, relayed); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnRTPPacket(new Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream>() {
			public void invoke(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream stream) {
				try { processRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, stream); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnRTCPPackets(new Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream>() {
			public void invoke(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream stream) {
				try { processRTCPPackets(packets, localCandidate, remoteAddress, stream); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnSCTPMessage(new Action3<SCTPMessage, Integer, ICEMediaStream>() {
			public void invoke(SCTPMessage message, Integer channelIndex, ICEMediaStream stream) {
				try { processSCTPMessage(message, channelIndex, stream); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnLocalCandidate(new SingleAction<ICECandidate>() {
			public void invoke(ICECandidate candidate) {
				try { processLocalCandidate(candidate); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnPeerClose(new SingleAction<String>() {
			public void invoke(String reason) {
				try { processPeerClose(reason); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnDTLSFinished(new EmptyAction() {
			public void invoke() {
				try { processDTLSFinished(); }
				catch (Exception ex) { }
			}
		});

		mediaStream.setOnSCTPFinished(new EmptyAction() {
			public void invoke() {
				try { processSCTPFinished(); }
				catch (Exception ex) { }
			}
		});

		// Called after all stream-level callbacks above are in place.
		mediaStream.setComponentCallbacks();
	}

	// Push the values of the global props into the media streams.
	private void updateMediaStreamProps()
	{
		// Update the active streams.
		this.updateMediaStreamProps(this.getMediaStreams());

		// Update the uninitialized streams. They will copy the props at time of initialization,
		// but they are updated here too in case properties change before ICE is run.
		this.updateMediaStreamProps(this._desiredMediaStreams);
	}

	/**
	 * Null is accepted because the desired-stream array is still unset while the constructor runs
	 * its first setters.
	 */
	private void updateMediaStreamProps(ICEMediaStream[] mediaStreams)
	{
		if (mediaStreams != null)
		{
			for (ICEMediaStream mediaStream : mediaStreams)
			{
				this.updateMediaStreamProps(mediaStream);
			}
		}
	}

	/**
	 * Pushes every agent-wide value, including role, credentials, tie breaker and adapters, into
	 * one stream and then into its components.
	 */
	private void updateMediaStreamProps(ICEMediaStream mediaStream)
	{
		// Push all global values (that can change during runtime) into the stream.

		mediaStream.setRole(this.getRole());
		mediaStream.setSuppressPrivateCandidates(this.getSuppressPrivateCandidates());
		mediaStream.setSuppressPublicCandidates(this.getSuppressPublicCandidates());
		mediaStream.setSuppressRelayCandidates(this.getSuppressRelayCandidates());
		mediaStream.setKeepAliveInterval(this.getKeepAliveInterval());
		mediaStream.setDeadStreamTimeout(this.getDeadStreamTimeout());
		mediaStream.setCname(this.getGeneratedCname());
		mediaStream.setUsername(this.getGeneratedUsername());
		mediaStream.setPassword(this.getGeneratedPassword());
		mediaStream.setTieBreaker(this.getTieBreaker());
		mediaStream.setDisableAutomaticReports(this.getDisableAutomaticReports());
		mediaStream.setPublicIPAddress(this._publicIPAddress);
		mediaStream.setVirtualAdapters(this.getVirtualAdapters());

		mediaStream.updateComponentProps();
	}

	/**
	 * Handles an incoming connectivity-check request. It finds the component from the local
	 * candidate, reuses a known remote candidate at the source address or learns a peer-reflexive
	 * one, and makes sure a pair for the two candidates is on the check list. A controlled agent
	 * also nominates the pair when the request carries USE-CANDIDATE.
	 */
	void updateCandidatePair(STUNMessage message, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed)
		throws Exception
	{		
		// Find matching stream, component and check list.
		ICEMediaStream mediaStream = this.getMediaStreams()[localCandidate.getMediaStreamIndex()];
		// The local candidate's stream index and 1-based component id locate the component that
		// received the request.
		ICEComponent component = mediaStream.getComponents()[localCandidate.getComponentId() - 1];

		// If an existing remote candidate matches the remote address attached to this check request,
		// use it and move on. Otherwise create a peer-reflexive candidate.
		ICECandidate remoteCandidate = component.getCheckList().findMatchingRemoteCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort());
		if (remoteCandidate == null)
		{
			// Discard relayed check requests that come from a private address.
			if (TransportAddress.isPrivate(remoteAddress.getIPAddress()) && relayed)
			{
				if (Log.getIsWarnEnabled())
				{
					Log.warnFormat("Check request discarded from {0} to {1} for {2} stream. Potential peer-reflexive candidate had a private IP address. (Is the TURN server on the same network as the local client?)", new String[] { remoteAddress.toString(), localCandidate.toString(), localCandidate.getSdpMediaType() });
				}
				return;
			}
			ICEUdpPeerReflexiveCandidate newCandidate = new ICEUdpPeerReflexiveCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), (ICEUdpCandidate)localCandidate);

			// Use the received priority.
			newCandidate.setPriority(message.getPriority().getPriority());

			// A peer-reflexive candidate needs to know about its peer (the remote user).
			newCandidate.setCname(mediaStream.getPeerCname());
			newCandidate.setUsername(mediaStream.getPeerUsername());
			newCandidate.setPassword(mediaStream.getPeerPassword());

			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[] { newCandidate.toString(), component.getSdpMediaType() });
			}
			remoteCandidate = newCandidate;
		}

		// Create a valid candidate pair from the two candidates.
		ICECandidatePair candidatePair = new ICECandidatePair(localCandidate, remoteCandidate);
		candidatePair.setKeepAliveInterval(this.getKeepAliveInterval());
		candidatePair.assignPriority(this.getRole());

		// If no existing candidate pair has the same remote and local address,
		// add the new candidate pair to the check list.
		ICECandidatePair matchingCandidatePair = component.getCheckList().findMatchingCandidatePair(candidatePair);
		// An existing pair with the same addresses is reused so its state and history are kept;
		// only a new pair starts as Waiting.
		if (matchingCandidatePair != null)
		{
			candidatePair = matchingCandidatePair;
		}
		else
		{
			candidatePair.setState(ICECandidatePairState.Waiting);
			component.getCheckList().addCandidatePair(candidatePair);
		}

		// If this is the controlled agent and it received a USE-CANDIDATE flag,
		// nominate the pair now or remember the flag for later.
		if (Global.equals(getRole(), ICEAgentRole.Controlled) && message.getUseCandidate() != null)
		{
			// An already succeeded pair is nominated through its valid pair, and a conclusion
			// attempt follows; otherwise the flag is stored so the pair can be nominated when its
			// own check succeeds.
			if (Global.equals(candidatePair.getState(), ICECandidatePairState.Succeeded))
			{
				candidatePair.getValidPair().setNominated(true);
				candidatePair.getValidPair().getLocalCandidate().getOnNominatedPairFound().invoke();
				this.concludeProcessing();
			}
			else
			{
				candidatePair.setUseCandidateReceived(true);
			}
		}
	}

	/**
	 * Walks streams and components in order and returns the remote IP of the first active pair
	 * where either side is server-reflexive, UDP-relayed or TCP-relayed; returns null when every
	 * active pair uses other candidate types.
	 */
	private String getWideRemoteIPAddress()
	{
		// Return the remote IP address of the first active pair that involves
		// a server reflexive or relayed candidate.
		for (ICEMediaStream mediaStream : this._mediaStreams)
		{
			for (ICEComponent component : mediaStream.getComponents())
			{
				ICECandidatePair activePair = component.getActiveCandidatePair();
				ICECandidate localCandidate = activePair.getLocalCandidate();
				ICECandidate remoteCandidate = activePair.getRemoteCandidate();
				if (localCandidate instanceof ICEUdpServerReflexiveCandidate
					|| localCandidate instanceof ICEUdpRelayedCandidate
					|| localCandidate instanceof ICETcpRelayedCandidate
					|| remoteCandidate instanceof ICEUdpServerReflexiveCandidate
					|| remoteCandidate instanceof ICEUdpRelayedCandidate
					|| remoteCandidate instanceof ICETcpRelayedCandidate)
				{
					return remoteCandidate.getIPAddress();
				}
			}
		}
		return null;
	}

	/**
	 * Called by the 30000 ms timer armed in finalProcessing. Unless a disconnect has already made
	 * the agent Inactive, it logs the message below and disconnects. The state is read here
	 * without taking _stateLock.
	 */
	private void communityDisconnect(Object state)
		throws Exception
	{
		if (!Global.equals(this._state, ICEAgentState.Inactive))
		{
			String remoteIPAddress = (String)state;
			String reason = StringExtensions.format(
				"The Community edition is limited to links on the local subnet. The established link was made to a remote subnet.",
				remoteIPAddress
			);
			Log.errorFormat("Shutting down link. {0}", new String[] { reason });
			this.disconnect(new ICEDisconnectArgs(reason));
		}
	}
}
