/*
 * Seeds INBOUNDPDF tasks whose feed item holds a PDF URL, runs the regular or the custom job once,
 * then checks TASK_INFO and the local temp copy.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.job.data.ManualJobData;
import com.hp.hpl.ccs.jobserver.layout.JobTestSupport;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The inbound PDF jobs from run(): a PDF of the storage stand-in as the latest item of an FTP PDF
 * feed (type 41).
 */
public class InboundpdfGenRequestJobTest {

	/**
	 * A small fixed PDF; its length is the expected RESOURCE_SIZE and its bytes the expected local
	 * copy.
	 */
	private static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
			.getBytes(StandardCharsets.US_ASCII);

	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		JobTestSupport.clearTables();
		jdbc = JobTestSupport.jdbc();
	}

	/** A pending INBOUNDPDF task created ten minutes ago, its sub-task on feed taskId and the feed's item. */
	private void task(long taskId, String pdfUrl) {
		// RESOURCE_STATUS, PDM_PROCESS_FLAG and TRY_TIMES are left to their column defaults; the
		// custom-job test expects an untouched PDM_PROCESS_FLAG to read 0.
		jdbc.update("INSERT INTO TASK_INFO (TASK_ID, TASK_NO, CLIENT_ID, RESOURCE_TYPE, CREATE_DATETIME) "
				+ "VALUES (?, ?, 'c1', 4, NOW() - INTERVAL 10 MINUTE)", taskId, "T" + taskId);
		jdbc.update("INSERT INTO SUBTASK_INFO (SUBTASK_ID, TASK_ID, CLIENT_ID, FEED_ID, FEED_TYPE) VALUES (?, ?, 'c1', ?, 41)",
				taskId, taskId, taskId);
		// The item's data is the PDF URL itself as UTF-8 bytes, and the item id and feed id are
		// both the task id.
		jdbc.update("INSERT INTO FEED_ITEM (FEED_ITEM_ID, FEED_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME, "
				+ "CHAR_COUNT, PROCESS_FLAG, REVIEW_FLAG, DELETE_FLAG) VALUES (?, ?, ?, 'Issue', NOW() - INTERVAL 1 HOUR, 0, 'AS', 1, -1)",
				taskId, taskId, pdfUrl.getBytes(StandardCharsets.UTF_8));
	}

	private static String storedPdf() throws Exception {
		// A random UUID gives each upload its own local file name; the file is removed when the
		// JVM exits.
		File f = File.createTempFile("inbound-" + UUID.randomUUID(), ".pdf");
		f.deleteOnExit();
		Files.write(f.toPath(), PDF);
		// The returned URL serves both as task input and as the expected RESOURCE_URL.
		return CloudUtil.uploadFileToCloud(f.getPath(), "ccs", "inbound", -1, "application/pdf");
	}

	private Map<String, Object> taskRow(long taskId) {
		return jdbc.queryForMap("SELECT RESOURCE_URL, RESOURCE_SIZE, RESOURCE_STATUS, PDM_PROCESS_FLAG, TRY_TIMES FROM TASK_INFO WHERE TASK_ID = ?", taskId);
	}

	private static int intOf(Map<String, Object> row, String column) {
		return ((Number) row.get(column)).intValue();
	}

	@Test
	public void downloadsThePdfAndRecordsIt() throws Exception {
		String url = storedPdf();
		task(9501, url);

		JobTestSupport.wire(new InboundpdfGenRequestJob()).run();

		Map<String, Object> row = taskRow(9501);
		// On success the feed's URL becomes the resource, with the PDF's size, status 1 and PDM
		// flag 2.
		assertEquals(url, row.get("RESOURCE_URL"));
		assertEquals(PDF.length, intOf(row, "RESOURCE_SIZE"));
		assertEquals(1, intOf(row, "RESOURCE_STATUS"));
		assertEquals(2, intOf(row, "PDM_PROCESS_FLAG"));
		// The download must land at the local temp PDF path built from the URL's file name.
		File local = new File(FilePathUtil.generateLocalTmpPdfFileAbsolutePath(FilePathUtil.getFileNameFromURL(url)));
		assertArrayEquals(PDF, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void customJobTakesOnlyTheQueuedIds() throws Exception {
		task(9502, storedPdf());
		task(9503, storedPdf());
		ManualJobData.pushManualInboundpdfTaskId(9503);

		JobTestSupport.wire(new CustomInboundpdfGenJob()).run();

		// 9502 was not queued, so its PDM flag keeps its default of 0.
		assertEquals(0, intOf(taskRow(9502), "PDM_PROCESS_FLAG"));
		assertEquals(1, intOf(taskRow(9503), "RESOURCE_STATUS"));
	}

	@Test
	public void failedDownloadClosesTheTaskWithoutResource() throws Exception {
		int closedPort;
		// Binding port 0 picks a free loopback port; the socket closes at the end of the try, so
		// normally nothing listens there when the job connects.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		task(9504, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/ccs/missing.pdf");

		JobTestSupport.wire(new InboundpdfGenRequestJob()).run();

		// below the last try (yahooReport.ifBlankMaxRetryTimes) the update SQL keeps status 0 and no URL
		Map<String, Object> row = taskRow(9504);
		assertNull(row.get("RESOURCE_URL"));
		assertEquals(0, intOf(row, "RESOURCE_SIZE"));
		assertEquals(0, intOf(row, "RESOURCE_STATUS"));
		// Even the failed run sets PDM_PROCESS_FLAG to 2 and records one try.
		assertEquals(2, intOf(row, "PDM_PROCESS_FLAG"));
		assertEquals(1, intOf(row, "TRY_TIMES"));
	}
}
