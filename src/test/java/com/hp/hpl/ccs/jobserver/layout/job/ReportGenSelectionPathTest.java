package com.hp.hpl.ccs.jobserver.layout.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.layout.JobTestSupport;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ReportGenRequestJob on the selection path: a TDRHPDMTemplates task with user-defined rules, its
 * articles chosen by systemrule/TDRHPDMTemplates_rule.xml past the duplicate checks, the content XML
 * zipped to the storage stand-in and the task posted to the PDM stand-in.
 */
public class ReportGenSelectionPathTest {

	private static final long TASK = 9201L;
	private static final long FEED = 92L;
	private static final String INSERT_TASK = "INSERT INTO TASK_INFO (TASK_ID, TASK_NO, CLIENT_ID, RESOURCE_ID, SUBRESOURCE_ID,"
			+ " RESOURCE_TYPE, RESOURCE_STATUS, PDM_PROCESS_FLAG, PRIORITY, GENERATE_OPTIONS, DATA_SELECT_OPTIONS, CREATE_DATETIME,"
			+ " COMPARE_BACKDAYS) VALUES (?, ?, 'client-1', 31, 32, 1, ?, ?, ?, ?, ?, ?, 1)";

	@Before
	public void clear() {
		JobTestSupport.clearTables();
	}

	/** A picture of grey blocks laid out by its number, so that no two pictures look alike. */
	private static File photo(int n) throws Exception {
		File dir = new File(ConfigProperties.imagesBasedir, "selection-" + UUID.randomUUID());
		dir.mkdirs();
		BufferedImage image = new BufferedImage(360, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 8; y++) {
				int v = (x * (n + 2) + y * (n + 5)) * 53 % 256;
				g.setColor(new Color(v, v, v));
				g.fillRect(x * 40, y * 30, 40, 30);
			}
		}
		g.dispose();
		File f = new File(dir, "photo.jpg");
		ImageIO.write(image, "jpg", f);
		return f;
	}

	/** A paragraph whose text holds a "]" before a "[", which the content XML keeps as it is. */
	private static String paragraph(String title) {
		return "The " + title.toLowerCase() + " story goes on (1] with plain words for the printed page [and more of them follow.";
	}

	/** A feed item whose page semantics hold a title, two paragraphs and the photo, and the photo's row. */
	private static void feedItem(JdbcTemplate db, long id, String title, long published, File photo) throws Exception {
		String text = paragraph(title) + paragraph(title);
		String html = "<html><body><div class=\"backbone\">\n<h1>" + title + "</h1>\n<p>" + paragraph(title) + "</p>\n"
				+ "<img src=\"data:image, " + photo.getPath() + "\" alt=\"http://127.0.0.1/" + id + ".jpg\uffe5" + title
				+ " photo\" width=\"360\" height=\"240\"/>\n<p>" + paragraph(title) + "</p>\n</div></body></html>\n";
		db.update("INSERT INTO FEED_ITEM (FEED_ITEM_ID, FEED_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, FEED_ITEM_URL, PUBLISH_DATETIME,"
				+ " LAST_UPDATE_DATETIME, CHAR_COUNT, WORD_COUNT, TEXT_NODE, PROCESS_FLAG, REVIEW_FLAG, DELETE_FLAG, NODE_FLAG)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'AS', 1, -1, 3)", id, FEED, html.getBytes(StandardCharsets.UTF_8), title,
				"http://127.0.0.1/news/" + id, new Timestamp(published), new Timestamp(published), text.length(),
				text.split(" ").length, text.getBytes(StandardCharsets.UTF_8));
		db.update("INSERT INTO FEED_ITEM_IMAGE (FEED_ITEM_IMAGE_ID, FEED_ITEM_ID, IMAGE_URL, IMAGE_WIDTH, IMAGE_HEIGHT, ASPECT_RATIO,"
				+ " IMAGE_SIZE, IMAGE_TYPE, COLORATION, IMAGE_CAPTION) VALUES (?, ?, ?, 360, 240, 1.5, ?, 'jpg', 1, ?)",
				id * 10, id, photo.getPath(), photo.length(), title + " photo");
	}

	/** The user-defined rules, stored on the storage stand-in; the job reads them over http. */
	private static String userDefinedRules(String xml) throws Exception {
		File rule = File.createTempFile("udr", ".xml");
		rule.deleteOnExit();
		Files.write(rule.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return CloudUtil.uploadFileToCloud(rule.getPath(), ResourceHelper.getDefaultBucket(), "udr", -1, "text/xml");
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void choosesArticlesByTheRulesPastDuplicatesAndPostsTheZipToPdm() throws Exception {
		JdbcTemplate db = JobTestSupport.jdbc();
		long now = System.currentTimeMillis();
		String ruleUrl = userDefinedRules("<rules><rule name=\"short\" arg1=\"10\" arg2=\"100\"/>"
				+ "<rule name=\"long read\" arg1=\"1000\" arg2=\"5000\"/></rules>");
		String options = "{\"templateName\":\"TDRHPDMTemplates.xml\",\"title\":\"Daily\",\"date\":\"May 2, 2017\",\"pageRanges\":\"1\","
				+ "\"checkSameArticleTitle\":\"true\",\"userDefinedRule\":\"" + ruleUrl + "\"}";
		String window = "{\"startDatetime\":" + (now - 86400000L) + ",\"endDatetime\":" + (now + 3600000L) + "}";
		db.update(INSERT_TASK, TASK, "T-9201", 0, 0, 2, options.getBytes(StandardCharsets.UTF_8), window, new Timestamp(now - 600000L));
		db.update("INSERT INTO SUBTASK_INFO (SUBTASK_ID, TASK_ID, CLIENT_ID, FEED_ID, FEED_TYPE, FEED_URL)"
				+ " VALUES (?, ?, 'client-1', ?, 1, 'http://127.0.0.1/feed')", TASK * 10, TASK, FEED);
		File printedPhoto = photo(1);
		feedItem(db, 9211L, "Harbour reopens", now - 3600000L, photo(0));
		feedItem(db, 9212L, "Bridge repaired", now - 7200000L, printedPhoto);
		feedItem(db, 9213L, "Market opens", now - 10800000L, photo(2));
		// an earlier edition of the same publication already printed that title and that picture
		db.update(INSERT_TASK, TASK - 1, "T-9200", 1, 2, 0, null, null, new Timestamp(now - 660000L));
		db.update("INSERT INTO TASK_ARTICLE (TASK_ID, FEED_ITEM_ID, TITLE) VALUES (?, 9100, 'Harbour reopens')", TASK - 1);
		File printedCopy = new File(printedPhoto.getParentFile(), "printed.jpg");
		Files.copy(printedPhoto.toPath(), printedCopy.toPath());
		db.update("INSERT INTO TASK_IMAGE (TASK_ID, FEED_ITEM_ID, IMAGE_URL) VALUES (?, 9100, ?)", TASK - 1, printedCopy.getPath());
		// a later task whose template has no system rule fails its selection and must wait
		db.update(INSERT_TASK, 9300L, "T-9300", 0, 0, 1, options.replace("TDRHPDMTemplates", "pdmNoRuleTemplates")
				.getBytes(StandardCharsets.UTF_8), window, new Timestamp(now - 600000L));

		JobTestSupport.wire(new ReportGenRequestJob()).run();

		assertEquals(Integer.valueOf(1), db.queryForObject("SELECT PDM_PROCESS_FLAG FROM TASK_INFO WHERE TASK_ID = ?", Integer.class, TASK));
		assertEquals(Integer.valueOf(1), db.queryForObject("SELECT TRY_TIMES FROM TASK_INFO WHERE TASK_ID = ?", Integer.class, TASK));
		// the rule engine's word-count check of the user-defined rules reaches the task's message
		assertTrue(db.queryForObject("SELECT MESSAGE FROM TASK_INFO WHERE TASK_ID = ?", String.class, TASK)
				.contains("No article has between 1000 and 5000 words for the rule long read"));
		String xml = null;
		List<String> entries = new ArrayList<String>();
		String zipUrl = db.queryForObject("SELECT CONTENT_XML_URL FROM TASK_INFO WHERE TASK_ID = ?", String.class, TASK);
		try (ZipInputStream zip = new ZipInputStream(new URL(zipUrl).openStream())) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				entries.add(e.getName());
				if (e.getName().endsWith(".xml")) {
					xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		// the title and the picture printed before are left out: the lead story (one picture) is
		// the market one, the second the bridge one; the zip holds the XML and the lead's picture
		assertEquals(2, entries.size());
		assertTrue(xml, xml.indexOf("<t type=\"title\">Market opens</t>") < xml.indexOf("<t type=\"title\">Bridge repaired</t>"));
		assertTrue(xml, !xml.contains("Harbour") && xml.contains(paragraph("Market opens")) && xml.contains(paragraph("Bridge repaired")));
		assertTrue(read(ConfigProperties.getInstance().getString("pdm.service.query") + "?clientId="
				+ JobResource.getInstance().getClientId()).contains("Market opens"));
		assertEquals(Integer.valueOf(1), db.queryForObject("SELECT COUNT(*) FROM TASK_PDM_JSON_LOG WHERE TASK_ID = ?", Integer.class, TASK));
		assertTrue(db.queryForObject("SELECT COUNT(*) FROM REPORT_CLAC_LOG WHERE TASK_ID = ?", Integer.class, TASK) > 0);
		assertTrue(db.queryForObject("SELECT COUNT(*) FROM ARTICLE_SELECTION_STEP WHERE TASK_ID = ?", Integer.class, TASK) > 0);
		assertEquals("9212,9213", db.queryForObject("SELECT GROUP_CONCAT(FEED_ITEM_ID ORDER BY FEED_ITEM_ID) FROM TASK_ARTICLE WHERE TASK_ID = ?",
				String.class, TASK));
		assertEquals("9213", db.queryForObject("SELECT GROUP_CONCAT(FEED_ITEM_ID) FROM TASK_IMAGE WHERE TASK_ID = ?", String.class, TASK));
		assertNull(db.queryForObject("SELECT CONTENT_XML_URL FROM TASK_INFO WHERE TASK_ID = 9300 AND PDM_PROCESS_FLAG = 0", String.class));
	}

	@Test
	public void manyCopiesOfOneStoryEndTheSearchWithoutOverflow() throws Exception {
		JdbcTemplate db = JobTestSupport.jdbc();
		long now = System.currentTimeMillis();
		String window = "{\"startDatetime\":" + (now - 86400000L) + ",\"endDatetime\":" + (now + 3600000L) + "}";
		String options = "{\"templateName\":\"TDRHPDMTemplates.xml\",\"pageRanges\":\"1\",\"userDefinedRule\":\""
				+ userDefinedRules("<rules/>") + "\"}";
		db.update(INSERT_TASK, TASK, "T-9201", 0, 0, 2, options.getBytes(StandardCharsets.UTF_8), window, new Timestamp(now - 600000L));
		db.update("INSERT INTO SUBTASK_INFO (SUBTASK_ID, TASK_ID, CLIENT_ID, FEED_ID, FEED_TYPE, FEED_URL)"
				+ " VALUES (?, ?, 'client-1', ?, 1, 'http://127.0.0.1/feed')", TASK * 10, TASK, FEED);
		// every copy has a picture for the lead, and each is a duplicate of any other for the second story
		File photo = photo(3);
		for (int i = 0; i < 100; i++) {
			feedItem(db, 9400L + i, "Same story", now - 60000L * (i + 1), photo);
		}

		JobTestSupport.wire(new ReportGenRequestJob()).run();

		// no second story is found among the copies, so the search ends and the task waits for more articles
		assertEquals(Integer.valueOf(0), db.queryForObject("SELECT PDM_PROCESS_FLAG FROM TASK_INFO WHERE TASK_ID = ?", Integer.class, TASK));
		assertEquals(Integer.valueOf(0), db.queryForObject("SELECT COUNT(*) FROM TASK_ARTICLE WHERE TASK_ID = ?", Integer.class, TASK));
	}
}
