/*
 * Models one ICE candidate as a transport address plus per-candidate state: component ID, media
 * stream index, base-candidate details, credentials, role, tie-breaker, and callbacks that owning
 * code wires in through package-private setters. Candidates come either from a parsed SDP
 * candidate attribute via fromSDPCandidateAttribute, which picks a concrete subclass and copies
 * the advertised priority, or from local subclasses. Local subclasses get their priority from
 * setPriority(byte, int). Going out, toCandidate goes through toSDPCandidateAttribute, which
 * combines getFoundation, the priority and a related address. For reflexive candidates that
 * related address comes from the base. Calling updateFromBaseCandidate first matters: until then
 * the base address is null, so setPriority treats the base as private and SDP output has no
 * related address.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.BitAssistant;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.Global;
import fm.IntegerExtensions;
import fm.LongExtensions;
import fm.NullableInteger;
import fm.SingleAction;
import fm.SingleFunction;

/// <summary>
/// Represents an ICE candidate.
/// </summary>
abstract class ICECandidate extends TransportAddress {

    /// <summary>
    /// Calculates candidate priority based on a candidate's type preference, local preference, and component ID.
    /// </summary>
    /// <param name="typePreference">The type preference.</param>
    /// <param name="localPreference">The local preference.</param>
    /// <param name="componentId">The component ID.</param>
    /// <returns>The priority.</returns>
    public static long calculatePriority(byte typePreference, int localPreference, int componentId) throws Exception {
        // typePreference is a signed byte, so it can never exceed 127; this check rejects only 127
        // and negative values.
        if (typePreference > 126 || typePreference < 0) {
            throw new Exception("typePreference must be an integer from 0 to 126 inclusive.");
        }

        if (componentId < 1 || componentId > 256) {
            throw new Exception("componentId must be an integer from 1 to 256 inclusive.");
        }

        // The terms are int arithmetic, widened to long only on assignment. Example:
        // typePreference 126, localPreference 65535 and componentId 1 give 2113929216 + 16776960 +
        // 255 = 2130706431. A higher componentId lowers the priority, so component 1 outranks
        // component 2 when the other inputs are equal.
        long priority = (16777216 * typePreference) + (256 * localPreference) + (256 - componentId);

        // Any negative sum, for example from a negative localPreference, which is not
        // range-checked, becomes 0.
        return (priority >= 0) ? priority : 0;
    }

    ///// <summary>
    ///// Transforms an SDP candidate attribute to an ICE candidate.
    ///// </summary>
    ///// <param name="candidateAttribute">The SDP candidate attribute.</param>
    ///// <param name="component">The ICE component.</param>
    ///// <returns>An ICE candidate.</returns>
    public static ICECandidate fromSDPCandidateAttribute(SDPCandidateAttribute candidateAttribute, ICEComponent component) throws Exception {
    	ICECandidate candidate = null;

    	if (Global.equals(candidateAttribute.getCandidateType(), SDPCandidateType.getHost())) {
    		// Host candidates need no related address; only the connection address, port and the
    		// component's ID, media type and index are used.
    		candidate = new ICEUdpHostCandidate(candidateAttribute.getConnectionAddress(), candidateAttribute.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex());
    	} else if (Global.equals(candidateAttribute.getCandidateType(), SDPCandidateType.getServerReflexive())) {
    		candidate = new ICEUdpServerReflexiveCandidate(candidateAttribute.getConnectionAddress(), candidateAttribute.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), new ICEUdpHostCandidate(candidateAttribute.getRelatedAddress(), candidateAttribute.getRelatedPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex()), new TransportAddress("127.0.0.1", 3478));
    	} else if (Global.equals(candidateAttribute.getCandidateType(), SDPCandidateType.getPeerReflexive())) {
    		// Peer-reflexive candidates get the same host base built from the related address, but
    		// no server address argument.
    		candidate = new ICEUdpPeerReflexiveCandidate(candidateAttribute.getConnectionAddress(), candidateAttribute.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), new ICEUdpHostCandidate(candidateAttribute.getRelatedAddress(), candidateAttribute.getRelatedPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex()));
    	} else if (Global.equals(candidateAttribute.getCandidateType(), SDPCandidateType.getRelayed())) {
    		// The related address and port are wrapped in a TransportAddress; the remaining
    		// constructor arguments are null or 0.
    		candidate = new ICEUdpRelayedCandidate(candidateAttribute.getConnectionAddress(), candidateAttribute.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), null, new TransportAddress(candidateAttribute.getRelatedAddress(), candidateAttribute.getRelatedPort()), new TransportAddress("127.0.0.1", 3478), 0, null, null, null, null);
    	} else {
    		throw new Exception("Only host, server reflexive, peer reflexive, and relayed candidates are supported by ICE.");
    	}

    	// The remote priority is copied as-is through setPriority(long); it is not recalculated
    	// from a type preference.
    	candidate.setPriority(candidateAttribute.getPriority());
    	return candidate;
    }

    /**
     * Set only by updateFromBaseCandidate, so it is null until that runs. getFoundation,
     * setPriority(byte, int) and the related address in SDP output all depend on it.
     */
    private String _baseCandidateIPAddress;
    /// <summary>
    /// Gets the base candidate IP address.
    /// </summary>
    public String getBaseCandidateIPAddress() {
    	return _baseCandidateIPAddress;
    }

    private int _baseCandidatePort;
    /// <summary>
    /// Gets the base candidate port.
    /// </summary>
    public int getBaseCandidatePort() {
    	return _baseCandidatePort;
    }

    private String _baseCandidateString;
    /// <summary>
    /// Gets the base candidate string.
    /// </summary>
    public String getBaseCandidateString() {
    	return _baseCandidateString;
    }

    /**
     * Only stored and returned here; other code sets and reads it.
     */
    private boolean _closing;
    /**hidden**/
    boolean getClosing() {
    	return _closing;
    }

    private String _cname;
    /**hidden**/
    String getCname() {
    	return _cname;
    }

    private int _componentId;
    /**hidden**/
    int getComponentId() {
    	return _componentId;
    }

    private boolean _disableKeepAliveThread;
    /**hidden**/
    boolean getDisableKeepAliveThread() {
    	return _disableKeepAliveThread;
    }

    /**
     * This and the callback fields below are null until owning code assigns them, and nothing here
     * checks for null before use.
     */
    private SingleFunction<ICECandidatePair, ICECandidatePair> _findMatchingCandidatePair;
    /**hidden**/
    SingleFunction<ICECandidatePair, ICECandidatePair> getFindMatchingCandidatePair() {
    	return _findMatchingCandidatePair;
    }

    private DoubleFunction<String, Integer, ICECandidate> _findMatchingLocalCandidate;
    /**hidden**/
    DoubleFunction<String, Integer, ICECandidate> getFindMatchingLocalCandidate() {
    	return _findMatchingLocalCandidate;
    }

    ///// <summary>
    ///// Gets the foundation used by SDP.
    ///// </summary>
    public String getFoundation() throws Exception {
    	// getServerAddress is abstract, so each subclass decides whether a server is reported; a
    	// null result becomes "-" in the hashed string.
    	TransportAddress serverAddress = getServerAddress();
    	// Hashes "<type>|<base IP>|<server or ->" with MD5 and renders it in hex. Candidates that
    	// share type, base IP and server therefore share a foundation, whatever their own address
    	// or port.
    	return BitAssistant.getHexString(Crypto.getMd5Hash(fm.StringExtensions.format("{0}|{1}|{2}", SDPCandidateType.getCandidateTypeForCandidate(this), getBaseCandidateIPAddress(), (serverAddress != null) ? serverAddress.toString() : "-")));
    }

    private int _mediaStreamIndex;
    /**hidden**/
    int getMediaStreamIndex() {
    	return _mediaStreamIndex;
    }

    private Action3<byte[], ICECandidate, TransportAddress> _onData;
    /**hidden**/
    Action3<byte[], ICECandidate, TransportAddress> getOnData() {
    	return _onData;
    }

    private SingleAction<ICECandidate> _onLearnedCandidate;
    /**hidden**/
    SingleAction<ICECandidate> getOnLearnedCandidate() {
    	return _onLearnedCandidate;
    }

    private EmptyAction _onNominatedPairFound;
    /**hidden**/
    EmptyAction getOnNominatedPairFound() {
    	return _onNominatedPairFound;
    }

    private SingleAction<ICECandidatePair> _onRelayFailure;
    /**hidden**/
    SingleAction<ICECandidatePair> getOnRelayFailure() {
    	return _onRelayFailure;
    }

    private SingleAction<ICESendRequestArgs> _onSendRequest;
    /**hidden**/
    SingleAction<ICESendRequestArgs> getOnSendRequest() {
    	return _onSendRequest;
    }

    private SingleAction<ICESendResponseArgs> _onSendResponse;
    /**hidden**/
    SingleAction<ICESendResponseArgs> getOnSendResponse() {
    	return _onSendResponse;
    }

    private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
    /**hidden**/
    Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest() {
    	return _onSTUNRequest;
    }

    private Action3<STUNMessage, ICECandidate, TransportAddress> _onSTUNResponse;
    /**hidden**/
    Action3<STUNMessage, ICECandidate, TransportAddress> getOnSTUNResponse() {
    	return _onSTUNResponse;
    }

    private SingleAction<ICECandidatePair> _onValidPairFound;
    /**hidden**/
    SingleAction<ICECandidatePair> getOnValidPairFound() {
    	return _onValidPairFound;
    }

    private String _password;
    /**hidden**/
    String getPassword() {
    	return _password;
    }

    private long _priority;
    /// <summary>
    /// Gets the candidate priority.
    /// </summary>
    public long getPriority() {
    	return _priority;
    }

    public String getRedundancyKey() {
    	// The key is "<ip>:<port> BASE <base string>". Two candidates on the same address but
    	// derived from different bases get different keys, while identical address and base give
    	// equal keys.
    	return fm.StringExtensions.format("{0}:{1} BASE {2}", super.getIPAddress(), IntegerExtensions.toString(Integer.valueOf(super.getPort())), getBaseCandidateString());
    }

    private ICEAgentRole _role;
    /**hidden**/
    ICEAgentRole getRole() {
    	return _role;
    }

    private String _sdpMediaType;
    /**hidden**/
    String getSdpMediaType() {
    	return _sdpMediaType;
    }

    ///// <summary>
    ///// Gets the server address this candidate was retrieved from.
    ///// </summary>
    public abstract TransportAddress getServerAddress();

    /**
     * Only stored and returned here; other code sets and reads it.
     */
    private long _tieBreaker;
    /**hidden**/
    long getTieBreaker() {
    	return _tieBreaker;
    }

    private String _username;
    /**hidden**/
    String getUsername() {
    	return _username;
    }

    ///// <summary>
    ///// Creates a new instance.
    ///// </summary>
    ///// <param name="ipAddress">The candidate's IP address.</param>
    ///// <param name="port">The candidate's port.</param>
    ///// <param name="componentId">The component ID.</param>
    ///// <param name="sdpMediaType">The type of media, i.e. "audio" or "video".</param>
    ///// <param name="mediaStreamIndex">The media stream index.</param>
    public ICECandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex) {
    	// Priority starts at 0 and all base-candidate fields start unset; callers must assign them
    	// afterwards.
    	super(ipAddress, port);
    	setComponentId(componentId);
    	setSdpMediaType(sdpMediaType);
    	setMediaStreamIndex(mediaStreamIndex);
    }

    ///// <summary>
    ///// Raises the OnLearnedCandidate event.
    ///// </summary>
    ///// <param name="candidate">The candidate.</param>
    public void raiseLearnedCandidate(ICECandidate candidate) {
    	// Dereferences the stored callback directly, so setOnLearnedCandidate must have been
    	// called first or a NullPointerException is thrown.
    	getOnLearnedCandidate().invoke(candidate);
    }

    private void setBaseCandidateIPAddress(String value) {
    	_baseCandidateIPAddress = value;
    }

    private void setBaseCandidatePort(int value) {
    	_baseCandidatePort = value;
    }

    private void setBaseCandidateString(String value) {
    	_baseCandidateString = value;
    }

    void setClosing(boolean value) {
    	_closing = value;
    }

    void setCname(String value) {
    	_cname = value;
    }

    private void setComponentId(int value) {
    	_componentId = value;
    }

    void setDisableKeepAliveThread(boolean value) {
    	_disableKeepAliveThread = value;
    }

    void setFindMatchingCandidatePair(SingleFunction<ICECandidatePair, ICECandidatePair> value) {
    	_findMatchingCandidatePair = value;
    }

    void setFindMatchingLocalCandidate(DoubleFunction<String, Integer, ICECandidate> value) {
    	_findMatchingLocalCandidate = value;
    }

    private void setMediaStreamIndex(int value) {
    	_mediaStreamIndex = value;
    }

    void setOnData(Action3<byte[], ICECandidate, TransportAddress> value) {
    	_onData = value;
    }

    void setOnLearnedCandidate(SingleAction<ICECandidate> value) {
    	_onLearnedCandidate = value;
    }

    void setOnNominatedPairFound(EmptyAction value) {
    	_onNominatedPairFound = value;
    }

    void setOnRelayFailure(SingleAction<ICECandidatePair> value) {
    	_onRelayFailure = value;
    }

    void setOnSendRequest(SingleAction<ICESendRequestArgs> value) {
    	_onSendRequest = value;
    }

    void setOnSendResponse(SingleAction<ICESendResponseArgs> value) {
    	_onSendResponse = value;
    }

    void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> value) {
    	_onSTUNRequest = value;
    }

    void setOnSTUNResponse(Action3<STUNMessage, ICECandidate, TransportAddress> value) {
    	_onSTUNResponse = value;
    }

    void setOnValidPairFound(SingleAction<ICECandidatePair> value) {
    	_onValidPairFound = value;
    }

    void setPassword(String value) {
    	_password = value;
    }

    ///// <summary>
    ///// Sets the priority.
    ///// </summary>
    ///// <param name="typePreference">The type preference.</param>
    ///// <param name="localPreference">The local preference.</param>
    public void setPriority(byte typePreference, int localPreference) throws Exception {
    	// A missing base address counts as private, so a candidate whose base was never set gets
    	// the private-base treatment below.
    	boolean baseIsPrivate = getBaseCandidateIPAddress() == null || TransportAddress.isPrivate(getBaseCandidateIPAddress());
    	
    	// Shift the type preference depending on whether the base address is private.
    	if (typePreference > 50) {
    		if (!baseIsPrivate) {
    			typePreference -= 36;
    		}
    	} else {
    		if (baseIsPrivate) {
    			typePreference += 36;
    		}
    	}
    	
    	// Uses the component ID fixed at construction, so calculatePriority's 1..256 check can
    	// throw here for an out-of-range ID.
    	setPriority(calculatePriority(typePreference, localPreference, getComponentId()));
    }

    ///// <summary>
    ///// Sets the priority.
    ///// </summary>
    ///// <param name="value">The priority value.</param>
    public void setPriority(long value) {
    	// No validation is done; both the calculated path and SDP-parsed values land here.
    	_priority = value;
    }

    void setRole(ICEAgentRole value) {
    	_role = value;
    }

    private void setSdpMediaType(String value) {
    	_sdpMediaType = value;
    }

    void setTieBreaker(long value) {
    	_tieBreaker = value;
    }

    void setUsername(String value) {
    	_username = value;
    }

    ///// <summary>
    ///// Creates a new Candidate instance.
    ///// </summary>
    ///// <returns>A Candidate instance represented by this candidate.</returns>
    public Candidate toCandidate() throws Exception {
    	// The media index comes from the constructor's mediaStreamIndex; the attribute is
    	// serialized to its string form.
    	Candidate candidate = new Candidate();
    	candidate.setSdpMediaIndex(new NullableInteger(getMediaStreamIndex()));
    	candidate.setSdpCandidateAttribute(toSDPCandidateAttribute().toString());
    	return candidate;
    }

    ///// <summary>
    ///// Creates a new SDPCandidateAttribute instance.
    ///// </summary>
    ///// <param name="candidate">The ICE candidate.</param>
    ///// <returns>An SDPCandidateAttribute instance represented by this candidate.</returns>
    public static SDPCandidateAttribute toSDPCandidateAttribute(final ICECandidate candidate) throws Exception {
    	// This lookup can throw, which propagates to the caller; toString catches the same call
    	// instead.
    	String candidateType = SDPCandidateType.getCandidateTypeForCandidate(candidate);

    	String relatedAddress = null;
    	// Host candidates keep a null related address and port 0.
    	int relatedPort = 0;

    	if (Global.equals(candidateType, SDPCandidateType.getServerReflexive()) || Global.equals(candidateType, SDPCandidateType.getPeerReflexive())) {
    		// Reflexive types report their base as the related address, which is null and 0 if
    		// updateFromBaseCandidate was never called.
    		relatedAddress = candidate.getBaseCandidateIPAddress();
    		relatedPort = candidate.getBaseCandidatePort();
    	} else if (Global.equals(candidateType, SDPCandidateType.getRelayed())) {
    		// The relay type is expected only for ICEUdpRelayedCandidate instances; any other
    		// class reaching here fails the cast with a ClassCastException.
    		TransportAddress mappedAddress = ((ICEUdpRelayedCandidate)candidate).getMappedAddress();
    		relatedAddress = mappedAddress.getIPAddress();
    		relatedPort = mappedAddress.getPort();
    	}

    	return new SDPCandidateAttribute(candidate.getFoundation(), candidate.getComponentId(), candidate.getPriority(), candidate.getIPAddress(), candidate.getPort(), candidateType, relatedAddress, relatedPort);
    }

    ///// <summary>
    ///// Creates a new SDPCandidateAttribute instance.
    ///// </summary>
    ///// <returns>An SDPCandidateAttribute instance represented by this candidate.</returns>
    public SDPCandidateAttribute toSDPCandidateAttribute() throws Exception {
    	return toSDPCandidateAttribute(this);
    }

    @Override
    public String toString() {
    	String candidateType;
    	try {
    		// Maps SDP types to labels: "host" becomes "private", "relay" stays, and every other
    		// type becomes "public".
    		candidateType = SDPCandidateType.getCandidateTypeForCandidate(this);
   		    if (Global.equals(candidateType, "host")) {
    			candidateType = "private";
    		} else if (!Global.equals(candidateType, "relay")) {
    			candidateType = "public";
    		}
    	} catch (Exception ex) {
    		// Swallowing the exception means toString never fails on the type lookup, which
    		// matters because updateFromBaseCandidate calls it on the base.
    		candidateType = "Unknown";
    	}

    	return fm.StringExtensions.format("{0}:{1} ({2}, priority {3})", new Object[] { super.getIPAddress(), IntegerExtensions.toString(Integer.valueOf(super.getPort())), candidateType, LongExtensions.toString(Long.valueOf(getPriority())) });
    }

    ///// <summary>
    ///// Sets values on the candidate from a base candidate.
    ///// </summary>
    ///// <param name="baseCandidate">ICECandidate.</param>
    public void updateFromBaseCandidate(ICECandidate baseCandidate) {
    	// A null base is ignored and leaves any earlier base values untouched.
    	if (baseCandidate != null) {
    		setBaseCandidateIPAddress(baseCandidate.getIPAddress());
    		setBaseCandidatePort(baseCandidate.getPort());
    		// Stores a snapshot of the base's toString, including its priority at this moment.
    		// Later changes to the base do not alter this string or the redundancy key built from
    		// it.
    		setBaseCandidateString(baseCandidate.toString());
    	}
    }

}
