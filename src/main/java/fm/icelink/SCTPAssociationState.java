/*
 * Keeps the mutable state of one SCTP association: the state number, verification tags, TSN
 * counters, windows, SACK and retransmission timing, the channel sets and the 32-byte cookie key.
 * The main constructor draws the key and then calls resetAssociationState, which puts every
 * per-association field back to its CLOSED default. A second constructor builds a partial,
 * parameter-only state from cookie fields. getNewCookie packs those fields into an
 * SCTPStateCookie, and importSCTPAssociationStateArgsParameters copies them into a live state.
 * Apart from the static SACK flag, the remaining members are plain accessors.
 */
package fm.icelink;

import fm.EmptyAction;

import java.security.SecureRandom;

/**
 * The association's control block: state (1 CLOSED, 2 COOKIE_WAIT, 3 COOKIE_ECHOED, 4 ESTABLISHED,
 * 5 SHUTDOWN_PENDING, 6 SHUTDOWN_SENT, 7 SHUTDOWN_RECEIVED), tags, TSN and SACK bookkeeping, channels and the cookie key.
 */
class SCTPAssociationState {

	/**
	 * Static and volatile, so this one flag is shared by every association and its writes are
	 * visible across threads without locking.
	 */
	private static volatile boolean _processIncomingSACK;

	/**
	 * Numbered as the class comment lists; setState stores any int without checking that it lies
	 * between 1 and 7.
	 */
	private int _state;
	private long _myVerificationTag;
	private long _peerVerificationTag;
	private long _nextTSNToSend;
	/**
	 * Fixed at construction and untouched by resetAssociationState; only a getter exposes it.
	 */
	private long _aRWND;
	private long _peerRWND;
	private long _cWND;
	private long _maximumStaticCWND;
	private int _sACKCounter;
	private long _earliestAllowedSACKSendTime;
	/**
	 * Reset to -1, while the SACK send time resets to 0.
	 */
	private long _earliestAllowedRetransmissionTime;
	private long _greatestReceivedTSN;
	private long _greatestCumulativeTSNReceived;
	private SCTPSackChunk _freshestReceivedSACK;
	private SCTPSackChunk _sACKOnReceivedDATA;
	/**
	 * Reset to 8 for each fresh association.
	 */
	private int _initRetransmitsRemaining;
	private boolean _dontHaltSctpSendLoop;
	private int _outboundChannelCount;
	private int _inboundChannelCount;
	private SCTPChannels _outboundChannels;
	private SCTPChannels _inboundChannels;
	private EmptyAction _onAssociationInitiationSuccess;
	private EmptyAction _onAssociationInitiationFailure;
	/**
	 * Filled once by the main constructor and kept across resets, so every cookie getNewCookie
	 * builds for this object carries the same key.
	 */
	private byte[] _secretKeyForSCTPCookie;

	SCTPAssociationState(int outboundChannelCount, int inboundChannelCount, long aRWND) {
		_outboundChannelCount = outboundChannelCount;
		_inboundChannelCount = inboundChannelCount;
		_aRWND = aRWND;
		_secretKeyForSCTPCookie = new byte[32];
		// The key comes from SecureRandom, so each main-constructed state holds its own
		// unpredictable 32 bytes.
		new SecureRandom().nextBytes(_secretKeyForSCTPCookie);
		// Called last because it builds the channel sets from the two counts stored just above;
		// calling it earlier would create them with zero counts.
		resetAssociationState();
	}

	/**
	 * The parameters a state cookie carries; getNewCookie() seals them.
	 */
	SCTPAssociationState(long myVerificationTag, long peerVerificationTag, long peerRWND, long peerCumulativeTSN, int outboundChannelCount, byte[] secretKeyForSCTPCookie) {
		_myVerificationTag = myVerificationTag;
		_peerVerificationTag = peerVerificationTag;
		_peerRWND = peerRWND;
		// Both received-TSN fields take the peer's cumulative TSN; getNewCookie reads it back from
		// _greatestCumulativeTSNReceived.
		_greatestReceivedTSN = peerCumulativeTSN;
		_greatestCumulativeTSNReceived = peerCumulativeTSN;
		// Only outbound channels exist in this form; inbound channels, state, windows and timers
		// keep Java defaults.
		_outboundChannels = new SCTPChannels(outboundChannelCount);
		// A state built from a received cookie passes null here, so it carries no key of its own.
		_secretKeyForSCTPCookie = secretKeyForSCTPCookie;
	}

	SCTPAssociationState(SCTPStateCookie cookie) {
		// Rebuilds a parameter-only state from a received cookie's fields, ready to be passed to
		// importSCTPAssociationStateArgsParameters.
		this(cookie._myVerificationTag, cookie._peerVerificationTag, cookie._peerRWND, cookie._peerCumulativeTSN, cookie._outboundChannelCount, null);
	}

	SCTPStateCookie getNewCookie() {
		// Stamps the cookie with the current time in milliseconds and reads _outboundChannels, so
		// the state must already have outbound channels.
		return new SCTPStateCookie(_myVerificationTag, _peerVerificationTag, _peerRWND, _greatestCumulativeTSNReceived, _outboundChannels.getCount(), SCTPAuxilary.getCurrentTimestampInMilliSeconds(), _secretKeyForSCTPCookie);
	}

	/**
	 * Takes over the association a valid cookie describes. The INIT ACK announced the own tag as the initial TSN.
	 */
	void importSCTPAssociationStateArgsParameters(SCTPAssociationState other) {
		_myVerificationTag = other._myVerificationTag;
		_peerVerificationTag = other._peerVerificationTag;
		_peerRWND = other._peerRWND;
		_greatestReceivedTSN = other._greatestReceivedTSN;
		_greatestCumulativeTSNReceived = other._greatestCumulativeTSNReceived;
		// Creates fresh, empty channels of the other state's count rather than sharing its object,
		// which keeps the two states independent.
		_outboundChannels = new SCTPChannels(other._outboundChannels.getCount());
		_nextTSNToSend = _myVerificationTag;
	}

	/**
	 * Back to a fresh CLOSED association; the key, the callbacks and the channel counts stay.
	 */
	void resetAssociationState() {
		// State 1 is CLOSED; the tags, TSNs, counters and SACKs below return to their starting
		// values with it.
		_state = 1;
		_myVerificationTag = 0L;
		_peerVerificationTag = 0L;
		_nextTSNToSend = 0L;
		_cWND = 0L;
		_sACKCounter = 0;
		_earliestAllowedSACKSendTime = 0L;
		// -1 here, unlike the 0 used for the SACK send time above.
		_earliestAllowedRetransmissionTime = -1L;
		_greatestReceivedTSN = 0L;
		_greatestCumulativeTSNReceived = 0L;
		_freshestReceivedSACK = null;
		_sACKOnReceivedDATA = null;
		// Allows eight INIT retransmissions for each fresh association.
		_initRetransmitsRemaining = 8;
		// New channel objects replace the old ones, so nothing queued on the previous channels
		// stays reachable from this state.
		_outboundChannels = new SCTPChannels(_outboundChannelCount);
		_inboundChannels = new SCTPChannels(_inboundChannelCount);
	}

	static boolean getProcessIncomingSACK() {
		return _processIncomingSACK;
	}

	static void setProcessIncomingSACK(boolean value) {
		_processIncomingSACK = value;
	}

	int getState() {
		return _state;
	}

	void setState(int value) {
		_state = value;
	}

	long getMyVerificationTag() {
		return _myVerificationTag;
	}

	void setMyVerificationTag(long value) {
		_myVerificationTag = value;
	}

	long getPeerVerificationTag() {
		return _peerVerificationTag;
	}

	void setPeerVerificationTag(long value) {
		_peerVerificationTag = value;
	}

	long getNextTSNToSend() {
		return _nextTSNToSend;
	}

	void setNextTSNToSend(long value) {
		_nextTSNToSend = value;
	}

	long getARWND() {
		return _aRWND;
	}

	/**
	 * There is no getter; the peer window is read only by getNewCookie and by
	 * importSCTPAssociationStateArgsParameters.
	 */
	void setPeerRWND(long value) {
		_peerRWND = value;
	}

	long getCWND() {
		return _cWND;
	}

	void setCWND(long value) {
		_cWND = value;
	}

	long getMaximumStaticCWND() {
		return _maximumStaticCWND;
	}

	void setMaximumStaticCWND(long value) {
		_maximumStaticCWND = value;
	}

	int getSACKCounter() {
		return _sACKCounter;
	}

	void setSACKCounter(int value) {
		_sACKCounter = value;
	}

	long getEarliestAllowedSACKSendTime() {
		return _earliestAllowedSACKSendTime;
	}

	void setEarliestAllowedSACKSendTime(long value) {
		_earliestAllowedSACKSendTime = value;
	}

	long getEarliestAllowedRetransmissionTime() {
		return _earliestAllowedRetransmissionTime;
	}

	void setEarliestAllowedRetransmissionTime(long value) {
		_earliestAllowedRetransmissionTime = value;
	}

	long getGreatestReceivedTSN() {
		return _greatestReceivedTSN;
	}

	void setGreatestReceivedTSN(long value) {
		_greatestReceivedTSN = value;
	}

	long getGreatestCumulativeTSNReceived() {
		return _greatestCumulativeTSNReceived;
	}

	void setGreatestCumulativeTSNReceived(long value) {
		_greatestCumulativeTSNReceived = value;
	}

	SCTPSackChunk getFreshestReceivedSACK() {
		return _freshestReceivedSACK;
	}

	void setFreshestReceivedSACK(SCTPSackChunk value) {
		_freshestReceivedSACK = value;
	}

	SCTPSackChunk getSACKOnReceivedDATA() {
		return _sACKOnReceivedDATA;
	}

	void setSACKOnReceivedDATA(SCTPSackChunk value) {
		_sACKOnReceivedDATA = value;
	}

	int getInitRetransmitsRemaining() {
		return _initRetransmitsRemaining;
	}

	void setInitRetransmitsRemaining(int value) {
		_initRetransmitsRemaining = value;
	}

	boolean getDontHaltSctpSendLoop() {
		return _dontHaltSctpSendLoop;
	}

	void setDontHaltSctpSendLoop(boolean value) {
		_dontHaltSctpSendLoop = value;
	}

	SCTPChannels getOutboundChannels() {
		return _outboundChannels;
	}

	void setOutboundChannels(SCTPChannels value) {
		_outboundChannels = value;
	}

	SCTPChannels getInboundChannels() {
		// Inbound channels have no setter and are replaced only by resetAssociationState.
		return _inboundChannels;
	}

	EmptyAction getOnAssociationInitiationSuccess() {
		return _onAssociationInitiationSuccess;
	}

	void setOnAssociationInitiationSuccess(EmptyAction value) {
		_onAssociationInitiationSuccess = value;
	}

	EmptyAction getOnAssociationInitiationFailure() {
		return _onAssociationInitiationFailure;
	}

	void setOnAssociationInitiationFailure(EmptyAction value) {
		_onAssociationInitiationFailure = value;
	}

	/**
	 * Returns the array itself, so changing its bytes changes the key that later cookies carry.
	 */
	byte[] getSecretKeyForSCTPCookie() {
		return _secretKeyForSCTPCookie;
	}

	// None of these extensions is implemented, so INIT and INIT ACK never announce them.
	boolean getPartialReliabilitySupport() {
		return false;
	}

	boolean getAuthenticatedChunksSupport() {
		return false;
	}

	boolean getSCTPDynamicAddressReconfigurationSupport() {
		return false;
	}
}
