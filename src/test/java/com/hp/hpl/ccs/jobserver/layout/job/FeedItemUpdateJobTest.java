package com.hp.hpl.ccs.jobserver.layout.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * FeedItemUpdateJob with the feedItemService of the shipped context, on the database of
 * stubs/start.sh.
 */
public class FeedItemUpdateJobTest {

	@Test
	public void removesShortItemsAndCountsNewOnes() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		try {
			JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
			jdbc.update("DELETE FROM FEED_ITEM WHERE FEED_ITEM_ID IN (1901, 1902)");
			jdbc.update("INSERT INTO FEED_ITEM (FEED_ITEM_ID, CHAR_COUNT, DELETE_FLAG) VALUES (1901, 99, -1)");
			jdbc.update("INSERT INTO FEED_ITEM (FEED_ITEM_ID, FEED_ITEM_DATA, DELETE_FLAG) VALUES (1902, ?, -1)",
					"<html><body><p>Hello big world</p><img src=\"http://127.0.0.1/a.jpg\" width=\"40\" height=\"20\"/></body></html>".getBytes());

			FeedItemUpdateJob job = new FeedItemUpdateJob();
			context.getAutowireCapableBeanFactory().autowireBean(job);
			job.run();

			assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT DELETE_FLAG FROM FEED_ITEM WHERE FEED_ITEM_ID = 1901", Integer.class));
			Map<String, Object> counted = jdbc.queryForMap("SELECT CHAR_COUNT, WORD_COUNT, IMAGE_NODE FROM FEED_ITEM WHERE FEED_ITEM_ID = 1902");
			assertEquals(15L, ((Number) counted.get("CHAR_COUNT")).longValue());
			assertEquals(3L, ((Number) counted.get("WORD_COUNT")).longValue());
			assertTrue(String.valueOf(counted.get("IMAGE_NODE")).contains("http://127.0.0.1/a.jpg"));
		} finally {
			context.close();
		}
	}
}
