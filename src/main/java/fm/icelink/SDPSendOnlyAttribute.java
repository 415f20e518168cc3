/*
 * A valueless a=sendonly flag that prints as its name alone.
 */
package fm.icelink;

class SDPSendOnlyAttribute extends SDPAttribute
{
	public SDPSendOnlyAttribute()
	{
		super("sendonly", null);
	}
}
