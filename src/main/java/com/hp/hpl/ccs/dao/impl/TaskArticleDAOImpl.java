/*
 * Stores the articles a task used in TASK_ARTICLE with plain JDBC statements: one DELETE by task
 * id and one batched INSERT that stamps both datetimes with the database's NOW().
 */
package com.hp.hpl.ccs.dao.impl;

import com.hp.hpl.ccs.dao.ITaskArticleDAO;
import com.hp.hpl.ccs.model.TaskArticle;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * TASK_ARTICLE through Spring's JdbcTemplate, so the calls join the caller's transaction.
 */
public class TaskArticleDAOImpl implements ITaskArticleDAO {

	private final JdbcTemplate jdbcTemplate;

	public TaskArticleDAOImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public void deleteExistedTaskArticleByTaskId(Long taskId) {
		// Removes every row of the task, so calling it before saveList replaces the task's
		// articles instead of adding to them.
		jdbcTemplate.update("DELETE FROM TASK_ARTICLE WHERE TASK_ID = ?", taskId);
	}

	@Override
	public void saveList(List<TaskArticle> taskArticles) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (TaskArticle taskArticle : taskArticles) {
			// Each array follows the column order of the INSERT below, so adding a column means
			// changing both in step.
			rows.add(new Object[] { taskArticle.getTaskId(), taskArticle.getFeedItemId(), taskArticle.getTitle(),
					taskArticle.getContent(), taskArticle.getPagesemantics(), taskArticle.getPagesemanticsUrl() });
		}
		// An empty list inserts nothing; a null list throws NullPointerException in the loop
		// before any SQL runs.
		jdbcTemplate.batchUpdate("INSERT INTO TASK_ARTICLE (TASK_ID, FEED_ITEM_ID, TITLE, CONTENT, PAGESEMANTICS, PAGESEMANTICS_URL, "
				+ "CREATE_DATETIME, LAST_UPDATE_DATETIME) VALUES (?, ?, ?, ?, ?, ?, NOW(), NOW())", rows);
	}
}
