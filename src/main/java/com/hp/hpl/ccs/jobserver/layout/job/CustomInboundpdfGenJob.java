/*
 * Overrides the parent job to always proceed, take task ids from
 * ManualJobData.popManualInboundpdfTaskIds and read at priority 2.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;

public class CustomInboundpdfGenJob extends  InboundpdfGenRequestJob  {

	public boolean continueProcessing() {
		return true;
	};

	public String getTaskIds() {
		return ManualJobData.popManualInboundpdfTaskIds();
	};

	public int getPriority() {
		return 2;
	};
}
