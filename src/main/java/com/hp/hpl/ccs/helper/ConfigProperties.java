/*
 * Loads config.properties once into a singleton and offers typed lookups over it. The public
 * static fields are filled when the class loads and keep those values, while
 * getMonitorJobBatchSize asks the helper again on every call. Declaration order matters: instance
 * comes first so that it exists when charset and the fields after it call into it; moved below
 * them it would still be null and class loading would fail.
 */
package com.hp.hpl.ccs.helper;

import com.hp.hpl.helper.misc.IConfigHelper;
import com.hp.hpl.helper.misc.LocalConfigHelper;

/**
 * The job server settings, read once from config.properties on the class path.
 */
public class ConfigProperties {

	private static ConfigProperties instance = new ConfigProperties();

	public static String charset = instance.getString("charset", "UTF-8");
	public static boolean enableProxy = instance.getBoolean("proxy.enable", false);
	public static String proxyHost = instance.getString("proxy.host");
	/**
	 * 0 when proxy.port is absent or blank.
	 */
	public static int proxyPort = instance.getInt("proxy.port", 0);
	public static String imagesBasedir = instance.getString("images.basedir", "tmp");

	private IConfigHelper configHelper;

	private ConfigProperties() {
		configHelper = new LocalConfigHelper("config.properties");
	}

	public static ConfigProperties getInstance() {
		return instance;
	}

	public static int getMonitorJobBatchSize() {
		return instance.getInt("jobserver.monitor.job.batchSize", 50);
	}

	/**
	 * The value, or null when the key is absent.
	 */
	public String getString(String key) {
		return configHelper.getProperty(key);
	}

	/**
	 * The value, or def when the key is absent or empty.
	 */
	public String getString(String key, String def) {
		String value = getString(key);
		// Trims, so " 8080 " gives "8080", and a blank value such as "   " gives def.
		return value == null || value.trim().length() == 0 ? def : value.trim();
	}

	public int getInt(String key, int def) {
		String value = getString(key, null);
		// A non-numeric value such as "abc" throws NumberFormatException instead of falling back
		// to def.
		return value == null ? def : Integer.parseInt(value);
	}

	public Long getLong(String key, Long def) {
		String value = getString(key, null);
		// Boxed, so def may be null; a non-numeric value throws NumberFormatException like getInt.
		return value == null ? def : Long.valueOf(value);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		String value = getString(key, null);
		// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" give false,
		// not def.
		return value == null ? def : Boolean.parseBoolean(value);
	}
}
