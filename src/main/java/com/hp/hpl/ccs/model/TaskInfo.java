/*
 * Carries the id, resource ids and creation time of one task as a plain serializable bean.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Row of TASK_INFO as read by the DAOs.
 */
public class TaskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nullable Long, so a task can be held before it has an id.
	 */
	private Long taskId;
	private String resourceId;
	/**
	 * A second resource id beside resourceId; both are free strings and may be null.
	 */
	private String subResourceId;
	private Timestamp createDatetime;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getSubResourceId() {
		return subResourceId;
	}

	public void setSubResourceId(String subResourceId) {
		this.subResourceId = subResourceId;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

}
