/*
 * The four directions a media stream can take.
 */
package fm.icelink;

public enum Direction
{
	SendReceive,
	SendOnly,
	ReceiveOnly,
	Inactive
}
