package nl.meltavex.io;

import java.nio.charset.Charset;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * Find a character set by its name.
	 * @param charsetName The name of the character set, e.g. UTF-8.
	 * @return The character set.
	 * @throws java.nio.charset.UnsupportedCharsetException If the character set is not supported.
	 */
	public static Charset findCharset(String charsetName) {
		return Charset.forName(charsetName);
	}

	/**
	 * Remove a character from both ends of a string, e.g. '"' turns "\"abc\"" into "abc".
	 * @param s The string to trim, may be null.
	 * @param c The character to remove.
	 * @return The trimmed string, or null if s is null.
	 */
	public static String trim(String s, char c) {
		if (s == null) {
			return null;
		}
		int begin = 0;
		int end = s.length();
		while (begin < end && s.charAt(begin) == c) {
			begin++;
		}
		while (end > begin && s.charAt(end - 1) == c) {
			end--;
		}
		return s.substring(begin, end);
	}
}
