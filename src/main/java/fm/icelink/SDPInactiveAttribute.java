/*
 * A valueless a=inactive flag that prints as its name alone.
 */
package fm.icelink;

class SDPInactiveAttribute extends SDPAttribute
{
	public SDPInactiveAttribute()
	{
		super("inactive", null);
	}
}
