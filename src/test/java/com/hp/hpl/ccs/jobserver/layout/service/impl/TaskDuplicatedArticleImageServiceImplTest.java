/*
 * Starts the Spring context, takes the service bean and a JdbcTemplate on the same dataSource, and
 * saves three ContentRules for one manual task id. Each save is expected to replace the task's
 * article and image rows with its own, so after two good saves only the second title and image
 * type remain. The third save breaks on a too-long image type, and the rows of the second save
 * must survive, so its deletes and inserts must roll back together.
 */
package com.hp.hpl.ccs.jobserver.layout.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.MainArticles;
import com.hp.hpl.ccs.jobserver.layout.service.ITaskDuplicatedArticleImageService;

import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The service bean of the shipped context on the database of stubs/start.sh: a save that fails
 * part-way leaves the task's earlier rows as they were.
 */
public class TaskDuplicatedArticleImageServiceImplTest {
	/**
	 * Every save and query uses this one task id, so the checks see only this test's rows.
	 */
	private static final long TASK_ID = 990001L;

	/**
	 * The image's src and the article's used image URL hold the same value.
	 */
	private static final String IMAGE_URL = "http://127.0.0.1:18092/ccs/img/1.jpg";

	@Test
	public void failedSaveKeepsTheEarlierRows() {
		// The context is closed in finally, so it is shut down even when an assert fails.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		try {
			ITaskDuplicatedArticleImageService service = context.getBean("taskDuplicatedArticleImageService",
					ITaskDuplicatedArticleImageService.class);
			JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));

			service.saveUsedArticleAndImage(rules("first", "jpg"));
			service.saveUsedArticleAndImage(rules("second", "png"));
			// The second save removed the rows of the first.
			assertEquals(Arrays.asList("second"), titles(jdbc));
			assertEquals(Arrays.asList("png"), jdbc.queryForList("SELECT IMAGE_TYPE FROM TASK_IMAGE WHERE TASK_ID = ?", String.class, TASK_ID));

			try {
				// IMAGE_TYPE is VARCHAR(32): the image insert fails after the deletes and the article insert
				service.saveUsedArticleAndImage(rules("third", "x".repeat(40)));
				fail("the image insert should fail");
			} catch (DataAccessException expected) {
			}
			// These are the same rows as before the failed call, so the deletes it ran were undone
			// along with the failed insert.
			assertEquals(Arrays.asList("second"), titles(jdbc));
			assertEquals(Arrays.asList("png"), jdbc.queryForList("SELECT IMAGE_TYPE FROM TASK_IMAGE WHERE TASK_ID = ?", String.class, TASK_ID));
		} finally {
			context.close();
		}
	}

	/**
	 * Titles of the task's article rows, in query order.
	 */
	private static Object titles(JdbcTemplate jdbc) {
		return jdbc.queryForList("SELECT TITLE FROM TASK_ARTICLE WHERE TASK_ID = ?", String.class, TASK_ID);
	}

	/**
	 * Builds rules with one main article whose page semantics carries the title, the title bytes
	 * as content and one image with the given suffix. The article records feed item 7 and that
	 * image as used. The suffix is what lands in IMAGE_TYPE, as the checks show.
	 */
	private static ContentRules rules(String title, String imageType) {
		ImageInfo image = new ImageInfo();
		image.setSrc(IMAGE_URL);
		image.setSuffix(imageType);
		PageSemanticsInfo pageSemantics = new PageSemanticsInfo();
		pageSemantics.setTitle(title);
		pageSemantics.setContent(title.getBytes());
		pageSemantics.setImageList(Arrays.asList(image));
		Article article = new Article();
		article.setPageSemanticsInfo(pageSemantics);
		article.setUsedFeedItemId(7L);
		article.setUsedImageUrls(new String[] { IMAGE_URL });
		MainArticles mainArticles = new MainArticles();
		mainArticles.setArticle(Arrays.asList(article));
		ContentRules contentRules = new ContentRules();
		contentRules.setManualTaskId(TASK_ID);
		contentRules.setMainArticles(mainArticles);
		return contentRules;
	}
}
