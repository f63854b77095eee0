/*
 * Bean wrapping the list of JsonTask entries; the list is kept by reference and is null until
 * setTasks is called.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import java.util.List;

/**
 * Reply of the PDM service to a query: the tasks it has finished.
 */
public class TaskInfo {

	private List<JsonTask> tasks;

	public List<JsonTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<JsonTask> tasks) {
		this.tasks = tasks;
	}

}
