/*
 * Declares how a task's used images are removed by task id and stored as one batch.
 */
package com.hp.hpl.ccs.dao;

import com.hp.hpl.ccs.model.TaskImage;

import java.util.List;

/**
 * The images a task's layout used (table TASK_IMAGE).
 */
public interface ITaskImageDAO {

	public void deleteExistedTaskImageByTaskId(Long taskId);

	public void saveList(List<TaskImage> taskImages);
}
