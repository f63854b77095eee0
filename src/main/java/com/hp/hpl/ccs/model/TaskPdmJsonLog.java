/*
 * Pairs a task with the PDM request JSON stored for it, keyed by its own pdmJsonId.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;

/**
 * Row of TASK_PDM_JSON_LOG: the PDM request JSON stored for a task.
 */
public class TaskPdmJsonLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long pdmJsonId;
	private Long taskId;
	/**
	 * Held as one String and not parsed here, so any text is accepted.
	 */
	private String pdmJson;

	public Long getPdmJsonId() {
		return pdmJsonId;
	}

	public void setPdmJsonId(Long pdmJsonId) {
		this.pdmJsonId = pdmJsonId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getPdmJson() {
		return pdmJson;
	}

	public void setPdmJson(String pdmJson) {
		this.pdmJson = pdmJson;
	}

}
