package fm.icelink;

// Picture Loss Indication (PSFB, FMT 1).
public class RTCPPliPacket extends RTCPFeedbackPacket
{
	public RTCPPliPacket()
	{
		super(206, 1);
	}
}
