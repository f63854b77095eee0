/*
 * Runs the HTML generation job under the mobile output flag. It keeps its own static
 * runningStatus, so continueProcessing here reflects only this class's setExclusiveFlag and
 * clearExclusiveFlag calls.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.CommonConsts;

public class MobileGenRequestJob extends HTMLGenRequestJob {
	private static int EXPIREDMILLISECONDS = -1700327296;
	private static volatile boolean runningStatus=false;
	public MobileGenRequestJob() {
		super();
	}

	@Override
	public String getJobName() {
		return this.getClass().getName();
	}
	
	@Override
	public void setExclusiveFlag() {
		runningStatus = true;
	}

	@Override
	public void clearExclusiveFlag() {
		runningStatus = false;
	}
	
	@Override
	public boolean continueProcessing() {
		return !runningStatus;
	}
	
	@Override
	public String getOutputType() {
		// The mobile flag is the only output difference from the parent job.
		return CommonConsts.OUTPUT_FLAG.MOBILE.v();
	}

	@Override
	public String getTaskIds() {
		return null;
	}
	
	@Override
	public void run(){
		execute();
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
