/*
 * Seeds a task, its sub-task and feed items, runs the HTML, mobile or custom HTML job once, then
 * downloads the page the task points to and checks its content.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.layout.JobTestSupport;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The HTML and mobile jobs from run(), on the database and the storage stand-in: the page uploaded
 * for a task, read back from its RESOURCE_URL.
 */
public class HTMLGenRequestJobTest {

	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		JobTestSupport.clearTables();
		jdbc = JobTestSupport.jdbc();
	}

	/** A task of that resource type (2 HTML, 3 MOBILE) created ten minutes ago, on feed taskId. */
	private void task(long taskId, int resourceType, int resourceStatus) {
		// Sub-task, task and feed share one id, so feedItem takes the task id as feedId. The data
		// window runs from 86400000 ms (24 hours) before now to 3600000 ms (one hour) after, so
		// items published an hour ago fall inside.
		long now = System.currentTimeMillis();
		// GENERATE_OPTIONS holds the template name and the page title that the HTML test looks
		// for.
		jdbc.update("INSERT INTO TASK_INFO (TASK_ID, TASK_NO, CLIENT_ID, RESOURCE_ID, RESOURCE_TYPE, RESOURCE_STATUS, "
				+ "GENERATE_OPTIONS, DATA_SELECT_OPTIONS, CREATE_DATETIME) VALUES (?, ?, 'c1', 1, ?, ?, ?, ?, NOW() - INTERVAL 10 MINUTE)",
				taskId, "T" + taskId, resourceType, resourceStatus,
				"{\"templateName\":\"news\",\"title\":\"Morning news\"}".getBytes(StandardCharsets.UTF_8),
				"{\"startDatetime\":" + (now - 86400000L) + ",\"endDatetime\":" + (now + 3600000L) + "}");
		jdbc.update("INSERT INTO SUBTASK_INFO (SUBTASK_ID, TASK_ID, CLIENT_ID, FEED_ID, FEED_TYPE) VALUES (?, ?, 'c1', ?, 1)",
				taskId, taskId, taskId);
	}

	/** A feed item whose page semantics hold a title, two paragraphs and an image. */
	private void feedItem(long id, long feedId, String title) {
		// The img src is a data URI without base64, so it holds no image; the URL is in alt, and
		// assertArticle expects that URL as the img src of the output.
		String page = "<html><body><div class=\"backbone\">\n<h1>" + title + "</h1>\n"
				+ "<p>First paragraph of " + title + ": " + "the boats came back in the morning. ".repeat(8) + "</p>\n"
				+ "<img src=\"data:image, " + id + ".jpg\" alt=\"http://example.com/" + id + ".jpg\" width=\"400\" height=\"300\"/>\n"
				+ "<p>Second paragraph of " + title + ": " + "the quay was busy until late. ".repeat(8) + "</p>\n"
				+ "</div></body></html>\n";
		jdbc.update("INSERT INTO FEED_ITEM (FEED_ITEM_ID, FEED_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, FEED_ITEM_URL, PUBLISH_DATETIME, "
				+ "LAST_UPDATE_DATETIME, CHAR_COUNT, PROCESS_FLAG, REVIEW_FLAG, DELETE_FLAG, NODE_FLAG) "
				+ "VALUES (?, ?, ?, ?, ?, NOW() - INTERVAL 1 HOUR, NOW(), 500, 'AS', 1, -1, 3)",
				id, feedId, page.getBytes(StandardCharsets.UTF_8), title, "http://example.com/" + id);
	}

	/** The uploaded page of a task that came out as generated (status 1). */
	private String page(long taskId) throws Exception {
		// Fails unless the job marked the task generated and stored a URL under the configured
		// storage path; the page is then fetched from that URL.
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM TASK_INFO WHERE TASK_ID = ?", taskId);
		assertEquals(1, ((Number) row.get("RESOURCE_STATUS")).intValue());
		String url = (String) row.get("RESOURCE_URL");
		assertTrue(url, url.startsWith(ConfigProperties.getInstance().getString("cloud.storage.url") + "/ccs/html/"));
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void assertArticle(String html, long id, String title) {
		// The title followed by "</" must close an element, since the title also appears inside
		// both paragraphs.
		assertTrue(html, html.contains(title + "</"));
		assertTrue(html, html.contains("First paragraph of " + title));
		assertTrue(html, html.contains("Second paragraph of " + title));
		assertTrue(html, html.contains("<img src=\"http://example.com/" + id + ".jpg\""));
	}

	@Test
	public void htmlJobUploadsColourPageOfAllArticles() throws Exception {
		task(9201, 2, 0);
		feedItem(9211, 9201, "Harbour reopens");
		// Both items are on feed 9201, so one page must hold both articles.
		feedItem(9212, 9201, "Bridge opens");

		JobTestSupport.wire(new HTMLGenRequestJob()).run();

		String html = page(9201);
		assertTrue(html, html.contains("<title>Morning news</title>"));
		assertArticle(html, 9211, "Harbour reopens");
		assertArticle(html, 9212, "Bridge opens");
	}

	@Test
	public void mobileJobUploadsH8PageOfOneArticle() throws Exception {
		task(9301, 3, 0);
		feedItem(9311, 9301, "Harbour reopens");

		JobTestSupport.wire(new MobileGenRequestJob()).run();

		String html = page(9301);
		// The mobile page is expected to carry the headline inside a font element.
		assertTrue(html, html.contains("<font>Harbour reopens</font>"));
		assertArticle(html, 9311, "Harbour reopens");
	}

	@Test
	public void htmlJobRepairsAPageCutOffBeforeItsEnd() throws Exception {
		task(9501, 2, 0);
		feedItem(9511, 9501, "Harbour reopens");
		// The stored data stops inside the second paragraph, with body, div and p left open, and
		// every repeat wraps "back" in a b element.
		String cut = "<html><body><div class=\"backbone\">\n<h1>Harbour reopens</h1>\n"
				+ "<p>First paragraph of Harbour reopens: " + "the boats came <b>back</b> in the morning. ".repeat(16) + "</p>\n<p>Second paragraph of";
		jdbc.update("UPDATE FEED_ITEM SET FEED_ITEM_DATA = ? WHERE FEED_ITEM_ID = 9511", cut.getBytes(StandardCharsets.UTF_8));

		JobTestSupport.wire(new HTMLGenRequestJob()).run();

		String html = page(9501);
		// The expected text has no markup around "back", so the inline b must not reach the
		// output.
		assertTrue(html, html.contains("the boats came back in the morning."));
		// The unfinished last paragraph must still reach the page.
		assertTrue(html, html.contains("Second paragraph of"));
	}

	@Test
	public void customJobRedoesOnlyQueuedTask() throws Exception {
		task(9401, 2, 1); // done before, queued again
		feedItem(9411, 9401, "Harbour reopens");
		task(9402, 2, 0); // pending, not queued
		feedItem(9412, 9402, "Bridge opens");
		// Only 9401 is queued, and the custom job must regenerate it even though its status is
		// already 1.
		ManualJobData.pushHtmlTaskId(9401);

		JobTestSupport.wire(new CustomHTMLGenJob()).run();

		assertArticle(page(9401), 9411, "Harbour reopens");
		Map<String, Object> other = jdbc.queryForMap("SELECT * FROM TASK_INFO WHERE TASK_ID = 9402");
		// 9402 must be untouched: status still 0 and no URL.
		assertEquals(0, ((Number) other.get("RESOURCE_STATUS")).intValue());
		assertNull(other.get("RESOURCE_URL"));
	}
}
