/*
 * Date helpers built on java.util.Calendar and SimpleDateFormat in the default time zone, each
 * making its own Calendar or formatter per call.
 */
package com.hp.hpl.helper.misc;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String toString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String toString(long millis, String pattern) {
		return toString(new Date(millis), pattern);
	}

	/**
	 * @param calendarField a java.util.Calendar field, e.g. Calendar.DAY_OF_YEAR
	 */
	public static Timestamp add(Date date, int calendarField, int amount) {
		// Works on a fresh Calendar, so the Date passed in is left unchanged.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(calendarField, amount);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * 00:00:00.000 of the day of date.
	 */
	public static Timestamp dayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * 23:59:59.999 of the day of date.
	 */
	public static Timestamp dayEnd(Date date) {
		// Start of the next day minus 1 ms; adding a calendar day rather than 24 hours keeps this
		// right on days when the clocks change.
		return new Timestamp(add(dayStart(date), Calendar.DAY_OF_YEAR, 1).getTime() - 1);
	}
}
