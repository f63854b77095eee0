/*
 * Keeps the step log of one report calculation for a task, client and resource as a plain
 * serializable bean with pass-through accessors.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of REPORT_CLAC_LOG: the calculation steps of a report.
 */
public class ReportCalcLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;
	private String clientId;
	private String resourceId;
	/**
	 * Bytes rather than text, so the charset is settled by the writer and the reader; the array is
	 * stored and returned by reference, not copied.
	 */
	private byte[] stepComments;
	private Timestamp createDatetime;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public byte[] getStepComments() {
		return stepComments;
	}

	public void setStepComments(byte[] stepComments) {
		this.stepComments = stepComments;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

}
