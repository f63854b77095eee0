/*
 * Seeds task, sub-task and feed-item rows, runs ReportGenRequestJob or CustomReportGenJob, and
 * checks what the run left behind. The checks cover the task row, the zipped content XML fetched
 * from the task's CONTENT_XML_URL, the PDM JSON log, the step comments and what the PDM query
 * endpoint hands back. The helpers task and feedItem write straight through the shared
 * JdbcTemplate, and the jobs read those rows. Tables are cleared before each test, so the fixed
 * ids and the whole-table counts only ever see rows made by the current test.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.layout.JobTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Document;

/**
 * The PDF report jobs on the plain path (no user-defined rule), from run(), on the database, the
 * storage stand-in and the PDM stand-in.
 */
public class ReportGenRequestJobTest {

	/**
	 * GENERATE_OPTIONS asking for template Basic.xml and page ranges "1 2". One test derives its
	 * template by replacing "Basic" in this literal, so the word must appear in it exactly once.
	 */
	private static final String OPTIONS = "{\"templateName\":\"Basic.xml\",\"pageRanges\":\"1 2\"}";

	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		// Clearing comes first so that counts such as the TASK_PDM_JSON_LOG total in the last test
		// see only this test's rows.
		JobTestSupport.clearTables();
		jdbc = JobTestSupport.jdbc();
	}

	/** A pending PDF task on feed 1, created the given minutes ago, with its sub-task. */
	private void task(long taskId, int minutesAgo) {
		task(taskId, minutesAgo, OPTIONS);
	}

	/**
	 * RESOURCE_ID is taskId + 100, and SUBRESOURCE_ID is 7, which the PDM endpoint later reports
	 * as the string "7". The selection window in DATA_SELECT_OPTIONS runs in epoch milliseconds
	 * from a day before now to an hour after, so items published an hour ago fall inside it.
	 * CREATE_DATETIME is minutesAgo in the past, and the waiting test relies on that age.
	 */
	private void task(long taskId, int minutesAgo, String options) {
		long now = System.currentTimeMillis();
		jdbc.update("INSERT INTO TASK_INFO (TASK_ID, TASK_NO, CLIENT_ID, RESOURCE_ID, SUBRESOURCE_ID, RESOURCE_TYPE, GENERATE_OPTIONS, "
				+ "DATA_SELECT_OPTIONS, CREATE_DATETIME) VALUES (?, ?, 'c1', ?, 7, 1, ?, ?, NOW() - INTERVAL ? MINUTE)",
				taskId, "T" + taskId, taskId + 100, options.getBytes(StandardCharsets.UTF_8),
				"{\"startDatetime\":" + (now - 86400000L) + ",\"endDatetime\":" + (now + 3600000L) + "}", minutesAgo);
		// The sub-task has the same id as its task and binds it to feed 1, the feed every feedItem
		// row belongs to.
		jdbc.update("INSERT INTO SUBTASK_INFO (SUBTASK_ID, TASK_ID, CLIENT_ID, FEED_ID, FEED_TYPE) VALUES (?, ?, 'c1', 1, 1)", taskId, taskId);
	}

	/** A feed item of feed 1 published an hour ago: a title, a paragraph and (node flag 3) a photo. */
	private void feedItem(long id, String title, String para, int nodeFlag) throws Exception {
		// A random file name keeps photos from repeated runs apart; the JPEG is a blank 400x300
		// image removed when the JVM exits.
		File photo = new File(ConfigProperties.imagesBasedir, "test-" + UUID.randomUUID() + ".jpg");
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		photo.deleteOnExit();
		// Only node flag 3 gets an img element, whose src is "data:image, " followed by the
		// photo's local path.
		String page = "<html><body><div class=\"backbone\">\n<h1>" + title + "</h1>\n<p>" + para + "</p>\n"
				+ (nodeFlag == 3 ? "<img src=\"data:image, " + photo.getPath() + "\" alt=\"http://example.com/" + id + ".jpg\" width=\"400\" height=\"300\"/>\n" : "")
				+ "</div></body></html>\n";
		// CHAR_COUNT is the paragraph's length, and the item is published an hour ago, inside the
		// window set by task.
		jdbc.update("INSERT INTO FEED_ITEM (FEED_ITEM_ID, FEED_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, FEED_ITEM_URL, PUBLISH_DATETIME, "
				+ "LAST_UPDATE_DATETIME, CHAR_COUNT, PROCESS_FLAG, REVIEW_FLAG, DELETE_FLAG, NODE_FLAG) "
				+ "VALUES (?, 1, ?, ?, ?, NOW() - INTERVAL 1 HOUR, NOW(), ?, 'AS', 1, -1, ?)",
				id, page.getBytes(StandardCharsets.UTF_8), title, "http://example.com/" + id, para.length(), nodeFlag);
	}

	private Map<String, Object> taskRow(long taskId) {
		return jdbc.queryForMap("SELECT * FROM TASK_INFO WHERE TASK_ID = ?", taskId);
	}

	private static int intOf(Map<String, Object> row, String column) {
		// Going through Number accepts whichever numeric type the driver returns for the column.
		return ((Number) row.get(column)).intValue();
	}

	private String steps(long taskId) {
		// The cast makes each comment come back as a String. The list's toString gives "[a, b]",
		// or "[]" when the task logged nothing, which the tests compare as is.
		return jdbc.queryForList("SELECT CAST(STEP_COMMENTS AS CHAR) FROM REPORT_CLAC_LOG WHERE TASK_ID = ?",
				String.class, taskId).toString();
	}

	@Test(timeout = 120000)
	public void plainPathUploadsContentXmlZipAndPostsTask() throws Exception {
		// Ten minutes old and with two photo items in the window, the task is taken on the first
		// run.
		task(9101, 10);
		feedItem(9111, "Harbour reopens", "The harbour reopened on Monday.", 3);
		feedItem(9112, "Bridge opens", "The new bridge opened to traffic.", 3);

		JobTestSupport.wire(new ReportGenRequestJob()).run();

		Map<String, Object> row = taskRow(9101);
		assertEquals(CoreConsts.PDM_PROCESS_FLAG.IN_PROCESS.v(), intOf(row, "PDM_PROCESS_FLAG"));
		// One run counts one try.
		assertEquals(1, intOf(row, "TRY_TIMES"));
		// The expected request data lists 9112 before 9111 and a final page range of "1", although
		// the options asked for "1 2".
		assertEquals("{\"selectedFeedItems\":\"9112,9111\",\"finalPageRanges\":\"1\"}", row.get("REQ_DATA"));
		String url = (String) row.get("CONTENT_XML_URL");
		assertTrue(url, url.startsWith(ConfigProperties.getInstance().getString("cloud.storage.url") + "/ccs/contentxml/"));

		String xml = null;
		int images = 0;
		// Each .jpg entry is counted and the .xml entry is kept as text.
		try (ZipInputStream zip = new ZipInputStream(new URL(url).openStream())) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (e.getName().endsWith(".xml")) {
					xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				} else if (e.getName().endsWith(".jpg")) {
					images++;
				}
			}
		}
		// The Basic.xml template is expected to produce the Basic_EN_3col_banner.xml library.
		assertTrue(xml, xml.contains("<root library=\"Basic_EN_3col_banner.xml\""));
		assertTrue(xml, xml.contains("<t type=\"title\">Harbour reopens</t>") && xml.contains("<t type=\"title\">Bridge opens</t>"));
		assertTrue(xml, xml.contains("<t type=\"para\">The new bridge opened to traffic.</t>"));
		// One picture for each of the two items.
		assertEquals(2, images);

		String json = jdbc.queryForObject("SELECT PDM_JSON FROM TASK_PDM_JSON_LOG WHERE TASK_ID = 9101", String.class);
		assertTrue(json, json.contains("\"candidateFeedItemIds\":[9112,9111]"));
		assertEquals("[Start searching reports--auto, End searching reports--auto, Start Generate Content.xml--auto, "
				+ "End Generate Content.xml--auto]", steps(9101));
		// Reads what the PDM query endpoint returns for this client. The expected entry carries
		// the task id as resourceId and the sub-resource 7 as a string.
		String made = new String(new URL(ConfigProperties.getInstance().getString("pdm.service.query") + "?clientId="
				+ JobResource.getInstance().getClientId()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(made, made.contains("\"resourceId\":9101,\"subResourceId\":\"7\",\"title\":\"Bridge opens\",\"status\":1"));
	}

	/** The zipped content XML of the task, parsed. */
	private static Document zippedXml(String url) throws Exception {
		// Parses the first .xml entry of the zip and returns null when the zip holds none.
		try (ZipInputStream zip = new ZipInputStream(new URL(url).openStream())) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (e.getName().endsWith(".xml")) {
					return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes()));
				}
			}
		}
		return null;
	}

	@Test(timeout = 120000)
	public void tdrTemplateClosesItsBriefsBarWhenTheArticlesRunOut() throws Exception {
		// Same options as the plain path, only the template name changed to TDRHPDMTemplates.xml.
		task(9401, 10, OPTIONS.replace("Basic", "TDRHPDMTemplates"));
		for (int i = 1; i <= 4; i++) {
			feedItem(9410 + i, "Story " + i, "Story " + i + " is told in a sentence.", 3);
		}

		JobTestSupport.wire(new ReportGenRequestJob()).run();

		// three stories as articles, the oldest one alone in the front-page briefs bar
		Document xml = zippedXml((String) taskRow(9401).get("CONTENT_XML_URL"));
		assertEquals(3, xml.getElementsByTagName("article").getLength());
		// The briefs bar text is expected in upper case, hence "STORY 1" rather than "Story 1".
		assertTrue(xml.getDocumentElement().getTextContent().contains("STORY 1"));
	}

	@Test(timeout = 120000)
	public void customJobTakesOnlyItsQueuedTasks() throws Exception {
		task(9201, 10);
		task(9202, 10);
		// Puts 9201 in a state the custom job has to reset: status 1, flag 2 and three tries.
		// After the run, status is expected back at 0 and tries at 1.
		jdbc.update("UPDATE TASK_INFO SET RESOURCE_STATUS = 1, PDM_PROCESS_FLAG = 2, TRY_TIMES = 3 WHERE TASK_ID = 9201");
		feedItem(9211, "Harbour reopens", "The harbour reopened on Monday.", 3);
		// Only 9201 is queued; 9202 is just as due but must stay untouched, with no steps logged.
		ManualJobData.pushPdfTaskId(9201);

		JobTestSupport.wire(new CustomReportGenJob()).run();

		Map<String, Object> queued = taskRow(9201);
		assertEquals(CoreConsts.PDM_PROCESS_FLAG.IN_PROCESS.v(), intOf(queued, "PDM_PROCESS_FLAG"));
		assertEquals(0, intOf(queued, "RESOURCE_STATUS"));
		assertEquals(1, intOf(queued, "TRY_TIMES"));
		// Steps from the custom job end in "--manual", where the plain job's end in "--auto".
		assertTrue(steps(9201).contains("Start Generate Content.xml--manual"));
		Map<String, Object> other = taskRow(9202);
		assertEquals(0, intOf(other, "PDM_PROCESS_FLAG"));
		assertNull(other.get("CONTENT_XML_URL"));
		assertEquals("[]", steps(9202));
	}

	@Test(timeout = 120000)
	public void taskWithoutValidArticlesWaitsThenEndsNotFound() throws Exception {
		// Task 9301 is 180 minutes old, past the two-hour limit, while 9302 is only 10 minutes old
		// and stays inside it.
		task(9301, 180);
		task(9302, 10);
		jdbc.update("INSERT INTO FEED_INFO (FEED_ID) VALUES (1)");
		// Node flag 2 gives the item no photo, so the job finds no valid article.
		feedItem(9311, "Text only", "An article without its photo is not taken.", 2);

		// each run counts a try and leaves the task pending, until yahooReport.ifBlankMaxRetryTimes
		int maxTries = ConfigProperties.getInstance().getInt("yahooReport.ifBlankMaxRetryTimes", 10);
		ReportGenRequestJob job = JobTestSupport.wire(new ReportGenRequestJob());
		// There are maxTries + 1 runs in all, yet TRY_TIMES is expected to end at maxTries. With
		// the default of 10, that is 11 runs and 10 tries, so a run after the task has ended adds
		// no try.
		job.run();
		// After the first run the old task is still pending.
		assertEquals(0, intOf(taskRow(9301), "RESOURCE_STATUS"));
		for (int i = 1; i <= maxTries; i++) {
			job.run();
		}

		Map<String, Object> row = taskRow(9301);
		assertEquals(CoreConsts.COMMON_RETURN_FLAG.NOT_FOUND_VALID_ARTICLES.getValue(), intOf(row, "RESOURCE_STATUS"));
		assertEquals(CoreConsts.PDM_PROCESS_FLAG.NOT_START.v(), intOf(row, "PDM_PROCESS_FLAG"));
		assertEquals(maxTries, intOf(row, "TRY_TIMES"));
		assertNull(row.get("CONTENT_XML_URL"));
		// No PDM JSON is logged for any task, since neither task reached content generation.
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM TASK_PDM_JSON_LOG", Integer.class));
		assertTrue(steps(9301).contains("it doesn't have valid articles.--auto"));
		// within pdm.service.report.generation.timeout (2 hours) the task waits for its articles
		Map<String, Object> waiting = taskRow(9302);
		// The young task has no try counted at all.
		assertEquals(0, intOf(waiting, "RESOURCE_STATUS"));
		assertEquals(0, intOf(waiting, "TRY_TIMES"));
	}
}
