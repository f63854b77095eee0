/*
 * Covers the two PDM jobs. YahooReportGenRequestJob turns due report tasks into content XML under
 * jobserver.baseDir and posts them to the PDM service. YahooReportResultQueryJob collects finished
 * or failed tasks from that service and updates each task row, uploading the PDF and caching the
 * titles in memcached on success. insertReport seeds a task with one long article, and postTask
 * posts a task the way the request job does. Because the query endpoint hands each finished task
 * out only once, setUp drains it first, so tasks left from earlier tests cannot show up in this
 * test's results.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.layout.JobTestSupport;
import com.hp.hpl.ccs.jobserver.layout.meta.JsonTask;
import com.hp.hpl.helper.misc.WebServiceHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

import org.junit.Before;
import org.junit.Test;

/**
 * The PDM request job and the PDM result job on the database of stubs/start.sh, with the PDM and
 * storage stand-ins and memcached. The PDM stand-in makes each PDF when its task is added.
 */
public class YahooReportJobsTest {

	/**
	 * Ends with a space, which the expected para text at the end of a paragraph drops through
	 * trim.
	 */
	private static final String BODY = "The harbour board said on Monday that the new quay would open to ferries next spring, "
			+ "after two years of dredging, and that fishing boats would keep their old moorings on the north side. ";

	private static String config(String key) {
		return ConfigProperties.getInstance().getString(key);
	}

	/** The finished tasks of this client in the PDM stand-in, each handed out once. */
	private static String queryPdm() {
		return WebServiceHelper.getJsonResponse(config("pdm.service.query"),
				Collections.singletonMap("clientId", JobResource.getInstance().getClientId()), 2000, 5000);
	}

	@Before
	public void setUp() {
		JobTestSupport.clearTables();
		queryPdm();
	}

	/** A report task one hour old on feed 12, with one finished article of today. */
	private static void insertReport(long taskId, int tryTimes) {
		// Unlike the other job tests, this window is written in epoch seconds: from a day before
		// now to an hour after.
		long now = System.currentTimeMillis() / 1000;
		// MAX_TRY_TIMES is 3 for every report, and tryTimes sets how many tries are already used.
		JobTestSupport.jdbc().update("INSERT INTO TASK_INFO (TASK_ID, TASK_NO, CLIENT_ID, RESOURCE_ID, SUBRESOURCE_ID, RESOURCE_TYPE, "
				+ "TRY_TIMES, MAX_TRY_TIMES, GENERATE_OPTIONS, DATA_SELECT_OPTIONS, CREATE_DATETIME) "
				+ "VALUES (?, 'T1', 'c1', 5, 77, 0, ?, 3, '{\"pageRanges\":\"1 2\"}', ?, NOW() - INTERVAL 1 HOUR)",
				taskId, tryTimes, "{\"startDatetime\":" + (now - 86400) + ",\"endDatetime\":" + (now + 3600) + "}");
		// INSERT IGNORE lets several reports in one test share feed 12.
		JobTestSupport.jdbc().update("INSERT IGNORE INTO FEED_INFO (FEED_ID) VALUES (12)");
		JobTestSupport.jdbc().update("INSERT INTO SUBTASK_INFO (SUBTASK_ID, TASK_ID, CLIENT_ID, FEED_ID, FEED_TYPE) VALUES (?, ?, 'c1', 12, 1)",
				taskId, taskId);
		// Eight paragraphs, each holding BODY twice, make one long article.
		StringBuilder page = new StringBuilder("<html><body><div class=\"backbone\">\n<h1>Harbour reopens</h1>\n");
		for (int i = 0; i < 8; i++) {
			page.append("<p>").append(BODY).append(BODY).append("</p>\n");
		}
		// The feed item id equals the task id, so each report has its own article, with node flag
		// 2.
		JobTestSupport.jdbc().update("INSERT INTO FEED_ITEM (FEED_ITEM_ID, FEED_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, FEED_ITEM_URL, "
				+ "PUBLISH_DATETIME, PROCESS_FLAG, NODE_FLAG) VALUES (?, 12, ?, 'Harbour reopens', 'http://127.0.0.1/news/1', NOW() - INTERVAL 1 HOUR, 'AS', 2)",
				taskId, page.append("</div></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Posts a report's task to the PDM stand-in as the request jobs do, with its subscription. */
	private static void postTask(long taskId, String contentXmlPath) {
		// Sub-resource "77" matches the SUBRESOURCE_ID that insertReport writes and the memcached
		// key PDF_77_<taskId>.
		JsonTask task = new JsonTask();
		task.setFilePath(contentXmlPath);
		task.setTitle("Harbour reopens");
		task.setResourceId(taskId);
		task.setSubResourceId("77");
		Map<String, String> parameters = new HashMap<String, String>();
		// The task JSON is wrapped as {tasks:[...]} inside the jsonTasksStr parameter.
		parameters.put("jsonTasksStr", "{tasks:[" + task.toJsonStr() + "]}");
		parameters.put("clientId", JobResource.getInstance().getClientId());
		WebServiceHelper.postJsonRequest(config("pdm.service.addtasks"), parameters, 2000, 10000);
	}

	private static Map<String, Object> taskRow(long taskId) {
		return JobTestSupport.jdbc().queryForMap("SELECT * FROM TASK_INFO WHERE TASK_ID = ?", taskId);
	}

	@Test(timeout = 60000)
	public void requestJobWritesContentXmlAndPostsTask() throws Exception {
		insertReport(1201, 0);
		insertReport(1205, 0);
		// not yet due: pdm.service.report.generation.startProcessTaskAfterInsertTaskInfo is 5 minutes
		JobTestSupport.jdbc().update("UPDATE TASK_INFO SET CREATE_DATETIME = NOW() - INTERVAL 1 MINUTE WHERE TASK_ID = 1205");

		new YahooReportGenRequestJob().execute();

		Path newest;
		// The contentxml directory may already hold files from earlier runs, so the newest .xml is
		// taken. get() throws when there is none.
		try (Stream<Path> files = Files.walk(Paths.get(config("jobserver.baseDir"), "contentxml"))) {
			newest = files.filter(p -> p.toString().endsWith(".xml")).max(Comparator.comparingLong(p -> p.toFile().lastModified())).get();
		}
		String xml = new String(Files.readAllBytes(newest), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<special type=\"taskInfoId\">1201</special>"));
		assertTrue(xml.contains("<t type=\"title\">Harbour reopens</t>"));
		// The two joined BODY copies end with the trailing space trimmed.
		assertTrue(xml.contains("<t type=\"para\">" + BODY + BODY.trim() + "</t>"));
		String received = queryPdm();
		// Task 1201 must be posted with status 1, while 1205, created only a minute ago, must not
		// be posted.
		assertTrue(received, received.contains("\"resourceId\":1201") && received.contains("\"titles\":[\"Harbour reopens\"]")
				&& received.contains("\"status\":1") && !received.contains("\"resourceId\":1205"));
	}

	@Test(timeout = 60000)
	public void resultJobStoresPdfAndTitle() throws Exception {
		insertReport(1202, 0);
		File xml = File.createTempFile("content", ".xml");
		xml.deleteOnExit();
		StringBuilder paras = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			paras.append("<t type=\"para\">").append(BODY).append(BODY).append("</t>\n");
		}
		Files.write(xml.toPath(), ("<root><article><t type=\"title\">Harbour reopens</t>\n" + paras + "</article></root>")
				.getBytes(StandardCharsets.UTF_8));
		// The cached entry is deleted first, and get() waits for the delete, so the final lookup
		// can only see what the result job stored.
		MemcachedClient memcached = new MemcachedClient(AddrUtil.getAddresses(config("memcached.servers")));
		try {
			memcached.delete("PDF_77_1202").get();
			postTask(1202, xml.getPath());

			JobTestSupport.wire(new YahooReportResultQueryJob()).execute();

			Map<String, Object> row = taskRow(1202);
			// Expected values: status 1, PDM flag 2, and tries raised from 0 to 1.
			assertEquals(1, ((Number) row.get("RESOURCE_STATUS")).intValue());
			assertEquals(2, ((Number) row.get("PDM_PROCESS_FLAG")).intValue());
			assertEquals(1, ((Number) row.get("TRY_TIMES")).intValue());
			String url = (String) row.get("RESOURCE_URL");
			assertTrue(url, url.startsWith(config("cloud.storage.url") + "/ccs/pdf/"));
			byte[] pdf;
			try (InputStream in = new URL(url).openStream()) {
				pdf = in.readAllBytes();
			}
			// RESOURCE_SIZE must equal the length of the PDF fetched from RESOURCE_URL. The file
			// must be over 1561 bytes and start with %PDF.
			assertEquals(((Number) row.get("RESOURCE_SIZE")).longValue(), pdf.length);
			assertTrue(pdf.length > 1561 && new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
			assertTrue(row.get("PDM_STARTTIME") != null && String.valueOf(row.get("METADATA")).contains("pdfSize"));
			assertEquals(Arrays.asList("Harbour reopens"), memcached.get("PDF_77_1202"));
		} finally {
			// The client is shut down even when an assertion fails.
			memcached.shutdown();
		}
	}

	@Test(timeout = 60000)
	public void failedTaskIsRetriedUntilItsTriesAreUsed() throws Exception {
		insertReport(1203, 0);
		// Task 1204 has already used all three of its MAX_TRY_TIMES.
		insertReport(1204, 3);
		// Both tasks are marked as sent to PDM before the failures are collected.
		JobTestSupport.jdbc().update("UPDATE TASK_INFO SET PDM_PROCESS_FLAG = 1");
		// the stand-in cannot read these content XML files and reports the tasks failed
		postTask(1203, "/nonexistent/1203.xml");
		postTask(1204, "/nonexistent/1204.xml");

		JobTestSupport.wire(new YahooReportResultQueryJob()).execute();

		Map<String, Object> retried = taskRow(1203);
		// The task with tries left is put back to flag 0 for a new request, and its TRY_TIMES
		// stays 0.
		assertEquals(0, ((Number) retried.get("PDM_PROCESS_FLAG")).intValue());
		assertEquals(0, ((Number) retried.get("TRY_TIMES")).intValue());
		Map<String, Object> closed = taskRow(1204);
		// The task with no tries left is closed at flag 2 with four tries and no resource URL.
		assertEquals(2, ((Number) closed.get("PDM_PROCESS_FLAG")).intValue());
		assertEquals(4, ((Number) closed.get("TRY_TIMES")).intValue());
		assertNull(closed.get("RESOURCE_URL"));
	}
}
