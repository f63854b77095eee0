/*
 * Converts between text and Timestamp with SimpleDateFormat in the default time zone.
 */
package com.hp.hpl.ccs.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtility {

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss", e.g. "2012-04-25 12:22:34".
	 */
	public static Timestamp datetimeStr2Timestamp(String s) throws ParseException {
		// A new formatter is made per call, so no SimpleDateFormat instance is shared between
		// threads; any text after the seconds is ignored.
		return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime());
	}

	public static String timestamp2String(String pattern, Timestamp ts, Locale locale) {
		return new SimpleDateFormat(pattern, locale).format(ts);
	}
}
