package com.hp.hpl.ccs.helper;

/**
 * Tests each code point for the Han script, so characters outside the basic plane are checked too;
 * a null s throws NullPointerException.
 */
public class I18nHelper {

	/**
	 * True when s holds a Chinese (Han) character.
	 */
	public static boolean containChineseString(String s) {
		return s.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
	}
}
