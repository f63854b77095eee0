/*
 * Small static helpers that write text to a file, route JVM traffic through the configured proxy,
 * shift a time by whole days and find a regex match. They share no state apart from
 * ConfigProperties and the JVM system properties.
 */
package com.hp.hpl.ccs.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.helper.misc.DateHelper;

public class ConverterHelper {
	private static final Log log = LogFactory.getLog(ConverterHelper.class);

	/**
	 * Writes content to filePath in the configured charset, creating its folder. A failure is
	 * logged; callers check that the file exists.
	 */
	public static void writeFile(String content, String filePath) {
		File file = new File(filePath);
		// getAbsoluteFile gives a bare name such as out.txt a non-null parent; mkdirs does nothing
		// when the folder already exists.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			// A null content throws NullPointerException, which is not caught; only IOException is
			// logged.
			Files.write(file.toPath(), content.getBytes(ConfigProperties.charset));
		} catch (IOException e) {
			log.error(":::[writeFile]fail to write " + filePath, e);
		}
	}

	/**
	 * Routes the JVM's HTTP and HTTPS connections through the configured proxy when it is enabled.
	 */
	public static void setProxy() {
		// Nothing is cleared when the proxy is disabled, so proxy properties set earlier in the
		// JVM stay in force.
		if (ConfigProperties.enableProxy) {
			System.setProperty("http.proxyHost", ConfigProperties.proxyHost);
			System.setProperty("http.proxyPort", String.valueOf(ConfigProperties.proxyPort));
			System.setProperty("https.proxyHost", ConfigProperties.proxyHost);
			System.setProperty("https.proxyPort", String.valueOf(ConfigProperties.proxyPort));
		}
	}

	/**
	 * The time baseMillis moved by dayOffset days (-1 is the same time yesterday).
	 */
	public static Date getSomeday(long baseMillis, int dayOffset) {
		// Adding to DAY_OF_YEAR rolls into the previous year when needed: noon on the first day of
		// a year with -1 gives noon on the last day of the year before.
		return DateHelper.add(new Date(baseMillis), Calendar.DAY_OF_YEAR, dayOffset);
	}

	/**
	 * The matcher positioned on the first match of regex in input, or null when there is none.
	 */
	public static Matcher extract(String input, String regex) {
		// regex is compiled on every call; the returned matcher can call find() again for later
		// matches.
		Matcher m = Pattern.compile(regex).matcher(input);
		return m.find() ? m : null;
	}
}
