/*
 * Escapes text for XML request bodies by copying it one char at a time and swapping each of the
 * five special characters for its entity.
 */
package com.ebay.android.frlib.impl;

/**
 * String helpers for building request bodies.
 */
public class StringUtil {

	/**
	 * Escapes the five XML special characters so the text can go into element content or an
	 * attribute. A null text stays null.
	 */
	public static String encodeXml(String text) {
		if (text == null) {
			return null;
		}

		// Sized to the input as a starting capacity; each escape adds characters, e.g. "a<b" (3
		// characters) becomes "a&lt;b" (6), and the builder grows as needed.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
