// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

import java.time.Instant;

// Writes to the console. The level comes from the system property fm.log.level
// (debug, info, warn, error, fatal or none; info by default).
public class Log {
	private static final String[] levels = { "debug", "info", "warn", "error", "fatal", "none" };
	private static int level = 1;

	static {
		String name = System.getProperty("fm.log.level", "info").toLowerCase();
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].equals(name)) {
				level = i;
			}
		}
	}

	private static void write(int messageLevel, String message, Exception ex) {
		if (messageLevel >= level) {
			System.out.println(Instant.now() + " " + levels[messageLevel].toUpperCase() + " " + message + (ex == null ? "" : " " + ex));
		}
	}

	// Formats only a message that is written.
	private static void writeFormat(int messageLevel, String format, String[] args) {
		if (messageLevel >= level) {
			write(messageLevel, StringExtensions.format(format, args), null);
		}
	}

	public static boolean getIsDebugEnabled() {
		return level <= 0;
	}

	public static boolean getIsWarnEnabled() {
		return level <= 2;
	}

	public static boolean getIsErrorEnabled() {
		return level <= 3;
	}

	public static void debug(String message) {
		write(0, message, null);
	}

	public static void debug(String message, Exception ex) {
		write(0, message, ex);
	}

	public static void debugFormat(String format, String[] args) {
		writeFormat(0, format, args);
	}

	public static void info(String message) {
		write(1, message, null);
	}

	public static void infoFormat(String format, String[] args) {
		writeFormat(1, format, args);
	}

	public static void warn(String message) {
		write(2, message, null);
	}

	public static void warn(String message, Exception ex) {
		write(2, message, ex);
	}

	public static void warnFormat(String format, String[] args) {
		writeFormat(2, format, args);
	}

	public static void error(String message) {
		write(3, message, null);
	}

	public static void error(String message, Exception ex) {
		write(3, message, ex);
	}

	public static void errorFormat(String format, String[] args) {
		writeFormat(3, format, args);
	}

	public static void fatal(String message, Exception ex) {
		write(4, message, ex);
	}
}
