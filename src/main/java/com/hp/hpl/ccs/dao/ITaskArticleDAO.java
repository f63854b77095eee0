/*
 * Declares how a task's used articles are removed by task id and stored as one batch.
 */
package com.hp.hpl.ccs.dao;

import com.hp.hpl.ccs.model.TaskArticle;

import java.util.List;

/**
 * The articles a task's layout used (table TASK_ARTICLE).
 */
public interface ITaskArticleDAO {

	public void deleteExistedTaskArticleByTaskId(Long taskId);

	public void saveList(List<TaskArticle> taskArticles);
}
