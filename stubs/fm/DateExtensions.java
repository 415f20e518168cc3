// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateExtensions {
	// 100 ns ticks from 0001-01-01 (the .NET epoch) to 1970-01-01.
	private static final long unixEpochTicks = 621355968000000000L;

	public static Date getUtcNow() {
		return new Date();
	}

	// 10,000 ticks per millisecond.
	public static long getTicks(Date date) {
		return date.getTime() * 10000 + unixEpochTicks;
	}

	// month is 1-based; fields are read as UTC.
	public static Date createDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTime();
	}
}
