/*
 * A valueless a=rtcp-mux flag that prints as its name alone.
 */
package fm.icelink;

class SDPRtcpMuxAttribute extends SDPAttribute
{
	public SDPRtcpMuxAttribute()
	{
		super("rtcp-mux", null);
	}
}
