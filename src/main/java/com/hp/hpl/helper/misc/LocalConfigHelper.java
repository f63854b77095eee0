/*
 * Loads one properties resource once in the constructor and answers every lookup from it.
 */
package com.hp.hpl.helper.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings read from a properties file on the class path.
 */
public class LocalConfigHelper implements IConfigHelper {
	private static final Log log = LogFactory.getLog(LocalConfigHelper.class);

	private Properties properties = new Properties();

	public LocalConfigHelper(String resourceName) {
		// The ClassLoader lookup takes the name without a leading slash, relative to the root of
		// the class path.
		try (InputStream in = LocalConfigHelper.class.getClassLoader().getResourceAsStream(resourceName)) {
			properties.load(in);
		} catch (IOException e) {
			// After a read error the properties stay empty, so getProperty returns null for every
			// key.
			log.error(":::[LocalConfigHelper]cannot read " + resourceName, e);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public Properties getProperties() {
		return properties;
	}
}
