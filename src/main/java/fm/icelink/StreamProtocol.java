/*
 * Transport that a stream's data is carried on: RTP or SCTP.
 */
package fm.icelink;

enum StreamProtocol
{
	Rtp,
	Sctp
}
