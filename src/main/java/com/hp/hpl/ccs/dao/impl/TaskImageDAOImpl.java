/*
 * Stores the images a task used in TASK_IMAGE with plain JDBC statements: one DELETE by task id
 * and one batched INSERT that stamps both datetimes with the database's NOW().
 */
package com.hp.hpl.ccs.dao.impl;

import com.hp.hpl.ccs.dao.ITaskImageDAO;
import com.hp.hpl.ccs.model.TaskImage;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * TASK_IMAGE through Spring's JdbcTemplate, so the calls join the caller's transaction.
 */
public class TaskImageDAOImpl implements ITaskImageDAO {

	private final JdbcTemplate jdbcTemplate;

	public TaskImageDAOImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public void deleteExistedTaskImageByTaskId(Long taskId) {
		// Removes every row of the task, so calling it before saveList replaces the task's images
		// instead of adding to them.
		jdbcTemplate.update("DELETE FROM TASK_IMAGE WHERE TASK_ID = ?", taskId);
	}

	@Override
	public void saveList(List<TaskImage> taskImages) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (TaskImage taskImage : taskImages) {
			// The eight values follow the column order of the INSERT below, from TASK_ID to
			// IMAGE_TYPE, so a new column must be added to both at the same position.
			rows.add(new Object[] { taskImage.getTaskId(), taskImage.getFeedItemId(), taskImage.getImageUrl(),
					taskImage.getImageWidth(), taskImage.getImageHeight(), taskImage.getImageWHRatio(),
					taskImage.getImageSize(), taskImage.getImageType() });
		}
		// An empty list inserts nothing; a null list throws NullPointerException in the loop
		// before any SQL runs.
		jdbcTemplate.batchUpdate("INSERT INTO TASK_IMAGE (TASK_ID, FEED_ITEM_ID, IMAGE_URL, IMAGE_WIDTH, IMAGE_HEIGHT, IMAGE_WH_RATIO, "
				+ "IMAGE_SIZE, IMAGE_TYPE, CREATE_DATETIME, LAST_UPDATE_DATETIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW())", rows);
	}
}
