/*
 * Runs the HTML generation job with task ids popped from ManualJobData, priority 2, and no
 * running-flag check.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;

public class CustomHTMLGenJob extends HTMLGenRequestJob {

	public boolean continueProcessing() {
		return true;
	};

	public String getTaskIds() {
		return ManualJobData.popHtmlTaskIds();
	};

	public int getPriority() {
		return 2;
	};
}
