/*
 * Checks how the task beans turn their JSON text columns into option objects, and how a JsonTask
 * survives the JsonHelper round trip used for the PDM request and reply. UnprocessedTask parses
 * its generate and data-select strings, and UnprocessedSubTask parses its misc and text-filter
 * strings. Each getter is read right after its setter, so the parse is expected to follow the
 * latest string. The last test writes a task list with some fields left out and parses it back as
 * TaskInfo, then parses a reply that carries status, a start time and metadata.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.bean.options.DataSelectOptions;
import com.hp.hpl.ccs.bean.options.GenerateOptions;
import com.hp.hpl.helper.json.JsonHelper;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.junit.Test;

public class TaskJsonTest {

	@Test
	public void taskOptionsFromJsonColumns() throws Exception {
		UnprocessedTask task = new UnprocessedTask();
		// The unknown key is expected to be ignored rather than fail the parse. pdmOptionMap
		// becomes a string map, and extraMap holds nested objects.
		task.setGenerateOptionStr("{\"templateName\":\"T_EN_2col_banner.xml\",\"priority\":3,\"unknown\":1,"
				+ "\"pdmOptionMap\":{\"k\":\"v\"},\"extraMap\":{\"logo\":{\"type\":\"fig\",\"src\":\"a.png\"}}}");
		GenerateOptions gen = task.getGenerateOptions();
		assertEquals("T_EN_2col_banner.xml", gen.getTemplateName());
		assertEquals(3, gen.getPriority());
		assertEquals("v", gen.getPdmOptionMap().get("k"));
		// extra specials stay dynamic beans, which PdmContentXmlUtil converts into Special
		assertEquals("a.png", PropertyUtils.getProperty(((Map) gen.getExtraMap()).get("logo"), "src"));
		// Keys absent from the JSON keep their defaults; useTextSimilarityCalc stays the string
		// false.
		assertEquals("false", gen.getUseTextSimilarityCalc());

		task.setDataSelectOptionStr("{\"startDatetime\":1500000000000,\"endDatetime\":1500086400000,\"minTotalArticleCount\":2}");
		DataSelectOptions data = task.getDataSelectOptions();
		assertEquals(1500000000000L, data.getStartDatetime());
		assertEquals(1500086400000L, data.getEndDatetime());
		assertEquals(2, data.getMinTotalArticleCount());
		// maxTotalArticleCount is not in the string, so it keeps its default, the largest int.
		assertEquals(Integer.MAX_VALUE, data.getMaxTotalArticleCount());

		// empty columns give default options, which the DAOs read without null checks
		task.setGenerateOptionStr("");
		// The empty string and null are both expected to give default options, not null.
		task.setDataSelectOptionStr(null);
		assertEquals("false", task.getGenerateOptions().getCheckSameArticleTitle());
		assertTrue(task.getGenerateOptions().getPdmOptionMap().isEmpty());
		assertEquals(Long.MAX_VALUE, task.getDataSelectOptions().getMaxTotalPageSemanticsBytes());
	}

	@Test
	public void subTaskOptionsFromJsonColumns() {
		UnprocessedSubTask sub = new UnprocessedSubTask();
		// Priority is 1 before any misc string is set.
		assertEquals(1, sub.getPriority());
		// requireComplete is a number here: 1 reads as true, and below 2 reads as false.
		sub.setMiscOptionStr("{\"priority\":5,\"requireComplete\":1,\"minFloatingImageCount\":2}");
		assertEquals(5, sub.getPriority());
		assertTrue(sub.isRequireComplete());
		assertEquals(2, sub.getMinFloatingImageCount());
		sub.setMiscOptionStr("{\"requireComplete\":2}");
		assertFalse(sub.isRequireComplete());
		// A new misc string replaces the old one; maxImageSize, not given, falls back to
		// Long.MAX_VALUE.
		assertEquals(Long.MAX_VALUE, sub.getMiscOptions().getMaxImageSize());

		sub.setTextFilterOptionsStr("{\"lastCharRange\":200,\"textFilters\":[\"Reuters\",\"AP\"]}");
		assertEquals(200, sub.getTextFilterOptions().getLastCharRange());
		assertEquals(Arrays.asList("Reuters", "AP"), sub.getTextFilterOptions().getTextFilters());
	}

	@Test
	public void pdmTaskRequestAndReply() {
		JsonTask sent = new JsonTask();
		sent.setResourceId(42);
		sent.setSubResourceId("7");
		sent.setPriority(2);
		// getOptions and getMessages return the task's own collections, so put and add change what
		// is serialized.
		sent.getOptions().put("pagesranges", "1-4");
		sent.getMessages().add("m1");
		sent.setStartTime("2012-04-25 12:22:34");
		// the request body as ReportGenRequestJob.sendBatchRequests builds it
		String[] ignoredFields = { "articleDate", "candidateFeedItemIds", "selectedFeedItemIds", "startTime", "endTime",
				"startTimeStamp", "endTimeStamp", "titles", "contentXmlFileUrl" };
		// The list is wrapped as {tasks:...} with an unquoted key, and parseReply still reads it,
		// so JsonHelper.toBean is expected to accept unquoted keys.
		String body = "{tasks:" + JsonHelper.toJsonString(Collections.singletonList(sent), JsonTask.class, ignoredFields) + "}";
		// startTime was set but is in ignoredFields, so it must not appear in the body.
		assertFalse(body.contains("startTime"));
		JsonTask got = parseReply(body);
		assertEquals(42, got.getResourceId());
		assertEquals("7", got.getSubResourceId());
		assertEquals(2, got.getPriority());
		// status was never set, so -1 is its default.
		assertEquals(-1, got.getStatus());
		assertEquals("1-4", got.getOptions().get("pagesranges"));
		// Messages are joined with CRLF after each entry; one message m1 gives m1 followed by
		// \r\n.
		assertEquals("m1\r\n", got.getMessageStr());

		// the reply of pdm.service.query, as YahooReportResultQueryJob reads it
		got = parseReply("{\"tasks\":[{\"resourceId\":42,\"status\":1,\"startTime\":\"2012-04-25 12:22:34\","
				+ "\"metadata\":{\"pdfSize\":10,\"titles\":[\"A\",\"B\"]}}]}");
		assertEquals(1, got.getStatus());
		// The startTime string also fills startTimeStamp.
		assertEquals(Timestamp.valueOf("2012-04-25 12:22:34"), got.getStartTimeStamp());
		assertArrayEquals(new String[] { "A", "B" }, got.getTitles());
		// The metadata titles go to getTitles and are left out of getMetaDataWithoutTitles, which
		// here keeps only pdfSize.
		assertEquals(Collections.singleton("pdfSize"), got.getMetaDataWithoutTitles().keySet());
	}

	/**
	 * propertyMap makes JsonHelper.toBean build the elements of the tasks list as JsonTask; the
	 * parsed list must hold exactly one task.
	 */
	private static JsonTask parseReply(String json) {
		Map<String, Class> propertyMap = new HashMap<String, Class>();
		propertyMap.put("tasks", JsonTask.class);
		TaskInfo info = (TaskInfo) JsonHelper.toBean(json, TaskInfo.class, propertyMap);
		assertEquals(1, info.getTasks().size());
		return info.getTasks().get(0);
	}
}
