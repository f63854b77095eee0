/*
 * Builds PDM generation requests for report components read over a date window and posts them to
 * the add-tasks service in batches. For each component it composes a PDFContent, writes its
 * content XML, downloads two chart images and wraps the results in a JsonTask. Before each batch
 * is posted it blocks until the PDM server reports no unprocessed tasks for this client. A static
 * volatile running flag makes overlapping execute calls return early and is cleared in finally.
 * The static SEQ_NO counter keeps content XML file names distinct.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.layout.meta.JsonTask;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.pdm.PDFContent;
import com.hp.hpl.ccs.jobserver.layout.pdm.PDMConverter;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class YahooReportGenRequestJob {
	private static final Log log = LogFactory
			.getLog(YahooReportGenRequestJob.class);
	/**
	 * Shared by all instances; it advances only after a content XML file is written and wraps to 0
	 * near Integer.MAX_VALUE.
	 */
	private static int SEQ_NO = 0;
	private static volatile boolean running = false;

	public void execute() {
		// A call made while another execute is in progress logs and returns without doing any
		// work.
		if (running) {
			log.info(":::[YahooReportGenRequestJob]job is running, return");
			return;
		}
		log.info(":::[YahooReportGenRequestJob-START]Time:"
				+ DateHelper.toString(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss.S"));
		running = true;
		try {
			// The proxy is set before any service call or download in this run.
			ConverterHelper.setProxy();
			String addTasksURL = ConfigProperties.getInstance().getString(
					"pdm.service.addtasks");
			log.info(":::[execute]YahooReportGenRequestJob starts..."
					+ addTasksURL);
			// The window runs from the time getSomeday returns for offset -1 to the end of the day
			// it returns for offset 0.
			Date someday = ConverterHelper.getSomeday(
					System.currentTimeMillis(), -1);
			long dateStart = someday.getTime();
			someday = ConverterHelper.getSomeday(System.currentTimeMillis(), 0);
			long dateEnd = DateHelper.dayEnd(someday).getTime();

			List<ReportComponent> yahooReportComponents = DataHelper2
					.readYahooReportComponents(dateStart, dateEnd);

			if (yahooReportComponents == null
					|| yahooReportComponents.size() == 0) {
				log.warn(":::[execute]no yahooReportComponents found for period ["
						+ dateStart + " -> " + dateEnd + "]");
				log.warn(":::[execute]no yahooReportComponents found for period ["
						+ DateHelper.toString(dateStart, "yyyy-MM-dd HH:mm:ss")
						+ " -> "
						+ DateHelper.toString(dateEnd, "yyyy-MM-dd HH:mm:ss")
						+ "]");
				// The finally block still clears running on this early return, but the END log
				// line is skipped.
				return;
			}
			log.info(":::[execute]"
					+ yahooReportComponents.size()
					+ " yahooReportComponents found for period ["
					+ DateHelper.toString(dateStart, "yyyy-MM-dd HH:mm:ss")
					+ " -> "
					+ DateHelper.toString(dateEnd, "yyyy-MM-dd HH:mm:ss") + "]");

			log.info(":::[execute]processing yahooReportComponents:"
					+ yahooReportComponents.size());
			// generate pdf
			int totalAmount = yahooReportComponents.size();
			int batchSize = ConfigProperties.getMonitorJobBatchSize();
			// Ceiling division: 25 components with a batch size of 10 give 2 full batches plus a
			// remainder of 5, so 3 batches; a batch size of 0 would throw ArithmeticException
			// here.
			int batchAmount = totalAmount / batchSize;
			int modValue = totalAmount % batchSize;
			if (modValue != 0) {
				batchAmount += 1;
			}
			for (int i = 0; i < batchAmount; i++) {
				int startIndex = i * batchSize;
				int lastIndex = (i + 1) * batchSize - 1;
				if (lastIndex > totalAmount - 1) {
					lastIndex = totalAmount - 1;
				}
				// lastIndex becomes the exclusive subList bound: for batch 2 of 25 items, start is
				// 20 and 29 is clamped to 24, then raised to 25, giving subList(20, 25).
				lastIndex++;
				List<JsonTask> jsonTasks = new ArrayList<JsonTask>();
				String contentXMLPath = null;
				long _id = 0;
				// now is fixed per batch, so within one batch only SEQ_NO distinguishes the
				// content XML paths.
				Date now = DateHelper.now();
				PDFContent eachReportPdfContent = null;
				String slice1LocalAddress = null;
				String slice2LocalAddress = null;
				boolean downloadFlag = false;
				for (ReportComponent yahooReportComp : yahooReportComponents
						.subList(startIndex, lastIndex)) {
					log.info(":::[YahooReportGenRequestJob-populateJsonTask-START]ReportId->"
							+ yahooReportComp.getTaskId()
							+ ", ProjectId:"
							+ yahooReportComp.getClientId()
							+ ",TaskId:"
							+ yahooReportComp.getTaskNo()
							+ ",Time:"
							+ DateHelper.toString(System.currentTimeMillis(),
									"yyyy-MM-dd HH:mm:ss.S"));
					// each yahooReportComp generate a PDF
					List<PDFContent> pdfs = PDMConverter.composePDFContent(
							yahooReportComp.getPageSemanticsMetas(),
							Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 1, 50,
							yahooReportComp);
					log.info(":::[YahooReportGenRequestJob]pdfs.size->"
							+ pdfs.size());

					if (pdfs != null && pdfs.size() > 0) {
						eachReportPdfContent = pdfs.get(0);
						// The path comes from the batch time and the current SEQ_NO; if the XML
						// write fails, SEQ_NO is not advanced, and the next component reuses this
						// path.
						contentXMLPath = ResourceHelper
								.getContentXMLFileName(now, SEQ_NO);
						String imageDir = FileHelper.extractDir(contentXMLPath);
						// Both chart images go into the content XML's directory under random UUID
						// names, so they cannot overwrite each other.
						slice1LocalAddress = new File(imageDir, UUID.randomUUID()+".png").getAbsolutePath();
						slice2LocalAddress = new File(imageDir, UUID.randomUUID()+".png").getAbsolutePath();
						eachReportPdfContent.setImageDir(imageDir);
						eachReportPdfContent.setGenerateOptions(yahooReportComp
								.getGenerateOptions());
						eachReportPdfContent.setPageRanges(yahooReportComp.getGenerateOptions().getPageRanges());
						// The template is chosen by whether the content contains any images, using
						// the two yahooReport template properties.
						if (eachReportPdfContent.getImageCount() > 0) {
							eachReportPdfContent.setTemplateName(ConfigProperties.getInstance().getString("pdm.service.template.yahooReport.image"));
						} else {
							eachReportPdfContent.setTemplateName(ConfigProperties.getInstance().getString("pdm.service.template.yahooReport.non-image"));
						}
						boolean ret = PDMHelper.generateContentXML(
								eachReportPdfContent, contentXMLPath);
						log.info(":::[YahooReportGenRequestJob]generateContentXML.returnValue->"
								+ ret);
						// A component whose XML could not be written produces no task and is left
						// out of the request.
						if (ret) {
							log.info(":::[YahooReportGenRequestJob]generate file->"
									+ contentXMLPath + " - done");
							log.info(":::[YahooReportGenRequestJob]contentXML is generated. ReportId->"
									+ yahooReportComp.getTaskId()
									+ ", ProjectId:"
									+ yahooReportComp.getClientId()
									+ ",TaskId:"
									+ yahooReportComp.getTaskNo()
									+ ",Time:"
									+ DateHelper.toString(
											System.currentTimeMillis(),
											"yyyy-MM-dd HH:mm:ss.S"));
							// set the contentXML file path and download the image
							JsonTask task = new JsonTask();
							task.setFilePath(contentXMLPath);
							task.setCandidateFeedItemIds(yahooReportComp
									.getCandidateFeedItemIds());
							task.setSelectedFeedItemIds(yahooReportComp
									.getSelectedFeedItemIds());

							// download from remote to slice1&2LocalAddress
							try {
								if (ConfigProperties.enableProxy) {
									downloadFlag = WebServiceHelper
											.download(
													yahooReportComp
															.getMarketIndicatorChartUrl(),
													slice1LocalAddress,
													ConfigProperties.proxyHost,
													ConfigProperties.proxyPort);
								} else {
									downloadFlag = WebServiceHelper
											.download(
													yahooReportComp
															.getMarketIndicatorChartUrl(),
													slice1LocalAddress);
								}
								log.info(":::[YahooReportGenRequestJob]download getMarketIndicator->"
										+ (downloadFlag ? "success" : "failure"));
								// downloadFlag is reused for both downloads, so each slice is set
								// only from its own download's result.
								if (downloadFlag) {
									task.setSlice1(slice1LocalAddress);
								}

								if (ConfigProperties.enableProxy) {
									downloadFlag = WebServiceHelper.download(
											yahooReportComp.getStockChartUrl(),
											slice2LocalAddress,
											ConfigProperties.proxyHost,
											ConfigProperties.proxyPort);
								} else {
									downloadFlag = WebServiceHelper.download(
											yahooReportComp.getStockChartUrl(),
											slice2LocalAddress);
								}
								log.info(":::[YahooReportGenRequestJob]download StockChart->"
										+ (downloadFlag ? "success" : "failure"));
								if (downloadFlag) {
									task.setSlice2(slice2LocalAddress);
								}
							} catch (Exception e) {
							}

							log.info(":::[YahooReportGenRequestJob]yahooReportComp->"
									+ yahooReportComp);
							// Fills in the title, resourceId and dataType, which the monitor log
							// below reads back through getResourceId.
							setAdditionalInfoForYahooReport(task,
									eachReportPdfContent,
									yahooReportComp.getTaskId());
							task.setTaskId(_id);
							jsonTasks.add(task);
							SEQ_NO++;
							// Wraps before the counter can overflow.
							if (SEQ_NO >= Integer.MAX_VALUE - 2) {
								SEQ_NO = 0;
							}
						}
					}
					log.info(":::[YahooReportGenRequestJob-populateJsonTask-END]ReportId->"
							+ yahooReportComp.getTaskId()
							+ ", ProjectId:"
							+ yahooReportComp.getClientId()
							+ ",TaskId:"
							+ yahooReportComp.getTaskNo()
							+ ",Time:"
							+ DateHelper.toString(System.currentTimeMillis(),
									"yyyy-MM-dd HH:mm:ss.S"));
				}
				log.info(":::[YahooReportGenRequestJob]jsonTasks.size->"
						+ jsonTasks.size());
				String jsonStr = null;
				// An empty batch is still posted, as an empty tasks array.
				if (jsonTasks == null || jsonTasks.size() == 0) {
					jsonStr = "{tasks:[]}";
				} else {
					
					// These fields are left out of the JSON, but the candidate IDs stay on the
					// task objects for the monitor log below.
					String[] ignoredFields={"articleDate",
							"candidateFeedItemIds", "selectedFeedItemIds",
							"startTime", "endTime", "startTimeStamp",
							"endTimeStamp"};
					jsonStr = "{tasks:"
							+ JsonHelper.toJsonString(jsonTasks,
									JsonTask.class, ignoredFields)
							+ "}";
				}
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("jsonTasksStr", jsonStr);
				parameters
						.put("clientId", JobResource.getInstance().getClientId());
				log.info("[YahooReportGenRequestJob]PDF Service,clientId->"
						+ JobResource.getInstance().getClientId()
						+ ", JSON Request String - " + jsonStr);
				
				//check the PDM server is ready or not
				PDMHelper.waitForPdmServerReady(ConfigProperties.getInstance().
						getInt("yahooPdfTask.serverStatus.interval",1)
						* 60 * 1000);
				
				if(MonitorUtility.IS_MONITOR_ENABLE){
					//Send Log START: send jsontasks to PDM server
					for (JsonTask jsonTask : jsonTasks) {
						// The candidate feed item IDs are passed for both ID arguments of the
						// monitor log.
						MonitorUtility.sendLogContent(
								Long.valueOf(jsonTask.getResourceId()), jsonTask
										.getCandidateFeedItemIds().toArray(
												new Long[0]), jsonTask
										.getCandidateFeedItemIds().toArray(
												new Long[0]), "PDM", "Start", "Send pdfTasks to PDM Server");
					}
					//END
				}
				// The response of the post is not read, so a rejected batch shows up only in the
				// service's logs.
				if (ConfigProperties.enableProxy) {
					WebServiceHelper.postJsonRequest(addTasksURL, parameters,
							2000, 10000, ConfigProperties.proxyHost,
							ConfigProperties.proxyPort);
				} else {
					WebServiceHelper.postJsonRequest(addTasksURL, parameters,
							2000, 10000);
				}
			}
		} finally {
			// running is cleared even when an exception escapes, so the next scheduled call can
			// proceed.
			running = false;
		}
		log.info(":::[YahooReportGenRequestJob-END]Time:"
				+ DateHelper.toString(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss.S"));
	}

	/**
	 * for yahoo report, need to set title, resourceId, dataType These 3 fields
	 */
	protected void setAdditionalInfoForYahooReport(JsonTask task,
												   PDFContent pdf, long yahooReportId) {
		// Title fallback: the first page-semantics title, then the first non-null article's title,
		// then "N/A"; for example, metas with an empty title and an article titled "Markets" yield
		// "Markets".
		if (pdf.getPsMetas() != null && pdf.getPsMetas().size() > 0) {
			task.setTitle(pdf.getPsMetas().get(0).getTitle());
		}
		if (StringHelper.isEmpty(task.getTitle())) {
			if (pdf.getArticles() != null && pdf.getArticles().size() > 0
					&& pdf.getArticles().get(0) != null) {
				task.setTitle(pdf.getArticles().get(0).getTitle());
			}
		}
		if (StringHelper.isEmpty(task.getTitle())) {
			task.setTitle("N/A");
		}
		// The report's task ID becomes the resourceId.
		task.setResourceId(yahooReportId);
		task.setDataType("YahooNewsLetter");
	}

}
