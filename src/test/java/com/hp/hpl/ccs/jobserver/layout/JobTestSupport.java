/*
 * Gives the job tests one lazily built Spring context, JdbcTemplates over its dataSource bean,
 * field injection for jobs built with new, and a wipe of the job tables.
 */
package com.hp.hpl.ccs.jobserver.layout;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Shared by the job tests: the shipped service context (without the job schedule), and the
 * tables of tasks, feed items and logs emptied, since the jobs take every pending task.
 */
public final class JobTestSupport {

	private static final String[] TABLES = { "TASK_INFO", "SUBTASK_INFO", "FEED_INFO", "FEED_ITEM",
			"FEED_ITEM_IMAGE", "TASK_ARTICLE", "TASK_IMAGE", "TASK_PDM_JSON_LOG", "REPORT_CLAC_LOG",
			"ARTICLE_SELECTION_STEP", "TEXT_SIMILARITY_LOG", "IMAGE_CHECK_LOG" };

	private static ClassPathXmlApplicationContext context;

	/**
	 * Built on first call and never closed, so all test classes in one JVM share a single context.
	 */
	public static synchronized ClassPathXmlApplicationContext context() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	public static JdbcTemplate jdbc() {
		return new JdbcTemplate(context().getBean("dataSource", DataSource.class));
	}

	/** The job with its @Resource fields set from the context, as the schedule's beans have them. */
	public static <T> T wire(T job) {
		// Jobs made with new are not beans; autowireBean fills their annotated fields without
		// registering them.
		context().getAutowireCapableBeanFactory().autowireBean(job);
		return job;
	}

	public static void clearTables() {
		JdbcTemplate jdbc = jdbc();
		for (String table : TABLES) {
			// Deletes every row of each listed table, in array order, on the context's database.
			jdbc.update("DELETE FROM " + table);
		}
	}
}
