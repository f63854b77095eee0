/*
 * Read access to settings, by key or as a whole Properties set.
 */
package com.hp.hpl.helper.misc;

import java.util.Properties;

public interface IConfigHelper {

	String getProperty(String key);

	Properties getProperties();
}
