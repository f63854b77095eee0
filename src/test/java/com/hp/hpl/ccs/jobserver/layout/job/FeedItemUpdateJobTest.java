/*
 * Seeds FEED_ITEM rows, runs the job once, and checks the counts and image list written back and
 * the removal of a too-short item.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.JobTestSupport;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * FeedItemUpdateJob from run(), through the feedItemService of the shipped context, on the database.
 */
public class FeedItemUpdateJobTest {

	/**
	 * Fixed sentences whose sizes give the expected counts: P1 has 77 characters and 15 words, P2
	 * has 76 and 16, and P3 has 81 and 15.
	 */
	private static final String P1 = "The harbour reopened on Monday after a week of repairs to the old stone pier.";
	private static final String P2 = "Ferries run every hour again, and the lights at the end of the pier are new.";
	private static final String P3 = "A storm closed the coast road for two days; crews cleared fallen trees and rocks.";

	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		JobTestSupport.clearTables();
		jdbc = JobTestSupport.jdbc();
	}

	/**
	 * Stores the body wrapped in html and body, as UTF-8 bytes on feed 1; a null charCount leaves
	 * the item for the job to count.
	 */
	private void item(long id, Long charCount, String body) {
		jdbc.update("INSERT INTO FEED_ITEM (FEED_ITEM_ID, FEED_ID, FEED_ITEM_DATA, CHAR_COUNT, DELETE_FLAG) VALUES (?, 1, ?, ?, -1)",
				id, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), charCount);
	}

	/**
	 * Image URLs are built from cloud.storage.url plus /ccs/, the form the IMAGE_NODE assertions
	 * look for.
	 */
	private static String img(String name, int width, int height) {
		return "<img src=\"" + ConfigProperties.getInstance().getString("cloud.storage.url") + "/ccs/" + name
				+ "\" width=\"" + width + "\" height=\"" + height + "\"/>";
	}

	@Test
	public void deletesShortItemsAndCountsNewOnes() {
		// Item 1901 already has a count of 40 and is expected to be deleted.
		item(1901, 40L, "<p>Too short.</p>");
		item(1902, null, "<h1>Harbour reopens</h1><p>" + P1 + "</p>" + img("a.jpg", 400, 300) + "<p>" + P2 + "</p>");
		item(1903, null, "<p>" + P3 + "</p>" + img("b.jpg", 640, 480) + "<p>" + P1 + "</p>" + img("c.jpg", 320, 200));

		JobTestSupport.wire(new FeedItemUpdateJob()).run();

		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM FEED_ITEM WHERE FEED_ITEM_ID = 1901", Integer.class));
		Map<String, Object> a = jdbc.queryForMap("SELECT CHAR_COUNT, WORD_COUNT, IMAGE_NODE FROM FEED_ITEM WHERE FEED_ITEM_ID = 1902");
		// 153 is 77 + 76 and 31 is 15 + 16: only P1 and P2 count, not the h1 headline or the
		// markup.
		assertEquals(153L, ((Number) a.get("CHAR_COUNT")).longValue());
		assertEquals(31L, ((Number) a.get("WORD_COUNT")).longValue());
		String images = (String) a.get("IMAGE_NODE");
		assertTrue(images, images.contains("/ccs/a.jpg\"") && images.contains("\"width\":400"));
		Map<String, Object> b = jdbc.queryForMap("SELECT CHAR_COUNT, WORD_COUNT, IMAGE_NODE FROM FEED_ITEM WHERE FEED_ITEM_ID = 1903");
		// 158 is 81 + 77 and 30 is 15 + 15.
		assertEquals(158L, ((Number) b.get("CHAR_COUNT")).longValue());
		assertEquals(30L, ((Number) b.get("WORD_COUNT")).longValue());
		// The images must be listed in document order, b before c.
		assertTrue((String) b.get("IMAGE_NODE"), ((String) b.get("IMAGE_NODE")).matches("\\[\\{.*/ccs/b\\.jpg.*\\},\\{.*/ccs/c\\.jpg.*\\}\\]"));
		// After the run, no item is left waiting to be counted.
		assertTrue(JobTestSupport.context().getBean("feedItemService", IFeedItemService.class).findUncalculateItems(50).isEmpty());
	}
}
