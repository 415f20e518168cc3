/*
 * Kind of media a Stream carries, set when the stream is constructed.
 */
package fm.icelink;

public enum StreamType
{
	Audio,
	Video
}
