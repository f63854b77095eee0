/*
 * Overrides the parent job to always proceed, take task ids from ManualJobData.popMobileTaskIds
 * and read at priority 2.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;

public class CustomMobileGenJob extends MobileGenRequestJob {

	@Override
	public boolean continueProcessing() {
		return true;
	}
	
	@Override
	public String getTaskIds() {
		return ManualJobData.popMobileTaskIds();
	}
	
	@Override
	public int getPriority() {
		return 2;
	}
}
