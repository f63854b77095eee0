/*
 * Runs the parent job with task ids from ManualJobData.popPdfTaskIds at priority 2, always
 * proceeding and leaving the exclusive flag untouched.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;

public class CustomReportGenJob extends ReportGenRequestJob {
	public boolean continueProcessing() {
		return true;
	};

	@Override
	public void setExclusiveFlag() {
	};

	@Override
	public void clearExclusiveFlag() {
	};

	public String getTaskIds() {
		return ManualJobData.popPdfTaskIds();
	};

	public int getPriority() {
		return 2;
	};

}
