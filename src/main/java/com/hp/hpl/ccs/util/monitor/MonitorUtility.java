/*
 * Writes one log line per progress event of a task, naming the resource, module, phase and message
 * and the three feed item id lists. The switch is read once into a static field, and the logging
 * methods never consult it.
 */
package com.hp.hpl.ccs.util.monitor;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.hp.hpl.ccs.helper.ConfigProperties;

/**
 * Progress entries for the tasks sent to and received from the PDM server. When monitoring is on
 * (setting monitor.enable) the callers send them here, and they are written to the log.
 */
public class MonitorUtility {
	private static final Log log = LogFactory.getLog(MonitorUtility.class);

	/**
	 * Read once at class load and not final, so it can be changed at run time but no longer
	 * follows the setting.
	 */
	public static boolean IS_MONITOR_ENABLE = ConfigProperties.getInstance().getBoolean("monitor.enable", false);

	public static void sendLogContent(Long resourceId, Long[] candidateFeedItemIds, Long[] selectedFeedItemIds,
			String module, String phase, String message) {
		// Passes null for otherFeedItemIds, which Arrays.toString prints as null.
		sendLogContent(resourceId, candidateFeedItemIds, selectedFeedItemIds, null, module, phase, message);
	}

	public static void sendLogContent(Long resourceId, Long[] candidateFeedItemIds, Long[] selectedFeedItemIds,
			Long[] otherFeedItemIds, String module, String phase, String message) {
		log.info("[monitor]resourceId->" + resourceId + ", module->" + module + ", phase->" + phase + ", message->" + message
				+ ", candidateFeedItemIds->" + Arrays.toString(candidateFeedItemIds) + ", selectedFeedItemIds->"
				+ Arrays.toString(selectedFeedItemIds) + ", otherFeedItemIds->" + Arrays.toString(otherFeedItemIds));
	}
}
