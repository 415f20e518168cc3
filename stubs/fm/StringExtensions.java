// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class StringExtensions {
	public static final String empty = "";

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static int getLength(String s) {
		return s.length();
	}

	public static int indexOf(String s, String value) {
		return s.indexOf(value);
	}

	public static int lastIndexOf(String s, String value) {
		return s.lastIndexOf(value);
	}

	public static String substring(String s, int start, int length) {
		return s.substring(start, start + length);
	}

	public static String toLower(String s) {
		return s.toLowerCase();
	}

	public static String concat(String a, String b) {
		return a + b;
	}

	public static String concat(String a, String b, String c) {
		return a + b + c;
	}

	public static String join(String separator, String[] values) {
		return String.join(separator, values);
	}

	public static String format(String format, Object arg0) {
		return format(format, new Object[] { arg0 });
	}

	public static String format(String format, Object arg0, Object arg1) {
		return format(format, new Object[] { arg0, arg1 });
	}

	public static String format(String format, Object arg0, Object arg1, Object arg2) {
		return format(format, new Object[] { arg0, arg1, arg2 });
	}

	// Replaces each "{n}" with args[n]; "{{" and "}}" stand for single braces.
	public static String format(String format, Object[] args) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i);
			int end = (c == '{') ? format.indexOf('}', i) : -1;
			if ((c == '{' || c == '}') && i + 1 < format.length() && format.charAt(i + 1) == c) {
				sb.append(c);
				i += 2;
			} else if (c == '{' && end > i + 1) {
				sb.append(String.valueOf(args[Integer.parseInt(format.substring(i + 1, end).trim())]));
				i = end + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}
}
