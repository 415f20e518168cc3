/*
 * A valueless a=sendrecv flag that prints as its name alone.
 */
package fm.icelink;

class SDPSendReceiveAttribute extends SDPAttribute
{
	public SDPSendReceiveAttribute()
	{
		super("sendrecv", null);
	}
}
