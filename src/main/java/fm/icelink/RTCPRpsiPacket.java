package fm.icelink;

// Reference Picture Selection Indication (PSFB, FMT 3).
class RTCPRpsiPacket extends RTCPFeedbackPacket
{
	RTCPRpsiPacket()
	{
		super(206, 3);
	}
}
