/*
 * A valueless a=recvonly flag that prints as its name alone.
 */
package fm.icelink;

class SDPReceiveOnlyAttribute extends SDPAttribute
{
	public SDPReceiveOnlyAttribute()
	{
		super("recvonly", null);
	}
}
