/*
 * A receiver report: the shared report layout with packet type 201 and no sender info.
 */
package fm.icelink;

class RTCPRrPacket extends RTCPReportPacket
{
	RTCPRrPacket()
	{
		super(201);
	}
}
