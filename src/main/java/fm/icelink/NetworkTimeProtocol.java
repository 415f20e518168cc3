package fm.icelink;

import java.util.Date;

class NetworkTimeProtocol
{
	// Seconds from the NTP epoch (1900-01-01) to the Unix epoch.
	private static final long EPOCH_OFFSET = 2208988800L;

	// 32 bits of seconds since 1900, then 32 bits of fraction of a second.
	static long dateTimeToNTP(Date date)
	{
		long milliseconds = date.getTime();
		long seconds = Math.floorDiv(milliseconds, 1000L) + EPOCH_OFFSET;
		long fraction = (Math.floorMod(milliseconds, 1000L) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
