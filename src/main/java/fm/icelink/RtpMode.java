/*
 * Two RTP modes, Basic and Extended, as enum constants.
 */
package fm.icelink;

enum RtpMode
{
	Basic,
	Extended
}
