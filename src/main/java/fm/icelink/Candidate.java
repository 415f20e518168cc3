/*
 * Mutable holder for an SDP media index, as a NullableInteger that may be unset, and an SDP
 * candidate attribute string.
 */
package fm.icelink;

import fm.NullableInteger;

class Candidate
{
	private NullableInteger _sdpMediaIndex;
	private String _sdpCandidateAttribute;

	NullableInteger getSdpMediaIndex() { return _sdpMediaIndex; }
	void setSdpMediaIndex(NullableInteger value) { _sdpMediaIndex = value; }
	String getSdpCandidateAttribute() { return _sdpCandidateAttribute; }
	void setSdpCandidateAttribute(String value) { _sdpCandidateAttribute = value; }
}
