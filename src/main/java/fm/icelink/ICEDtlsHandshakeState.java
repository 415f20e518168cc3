/*
 * Names the DTLS handshake states: inactive, running, finished or failed.
 */
package fm.icelink;

enum ICEDtlsHandshakeState
{
	Inactive,
	Running,
	Finished,
	Failed
}
