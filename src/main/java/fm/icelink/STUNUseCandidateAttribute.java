/*
 * USE-CANDIDATE has an empty value, so its presence alone carries the meaning.
 */
package fm.icelink;

class STUNUseCandidateAttribute extends STUNAttribute
{
	public STUNUseCandidateAttribute()
	{
		super(UseCandidate, new byte[0]);
	}
}
