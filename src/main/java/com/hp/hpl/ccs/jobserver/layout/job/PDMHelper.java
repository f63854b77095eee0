/*
 * Provides static helpers for the PDM service: one writes a PDFContent as content XML to a file,
 * and two poll the unprocessed-task-number URL until the server is ready. Both polling loops retry
 * on empty or unparseable responses and on request exceptions, sleep waitInterval milliseconds
 * between not-ready checks, and have no timeout. waitForPdmServerReadyAndGetMaxNewTaskNumber
 * counts free pool slots, while waitForPdmServerReady waits for a count of exactly zero for this
 * client.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.layout.meta.PdmTaskStatus;
import com.hp.hpl.ccs.jobserver.layout.pdm.PDFContent;
import com.hp.hpl.ccs.jobserver.layout.pdm.PDMConverter;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PDMHelper {
	private static final Log log = LogFactory.getLog(PDMHelper.class);
	
	/**
	 * Any failure while composing or writing is logged and turned into false, so callers must
	 * check the return value rather than catch.
	 */
	public static boolean generateContentXML(PDFContent pdf, String filePath){		
		try{
			ConverterHelper.writeFile(PDMConverter
					.composePDMContentXML(pdf), filePath);
			return true;
		}catch (Exception e) {
			log.error(":::[generateContentXML]msg->" + e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Blocks until the PDM task pool has free slots and returns their number.
	 */
	public static int waitForPdmServerReadyAndGetMaxNewTaskNumber(int waitInterval) {
		String getUnprocessedTaskNumberURL = ConfigProperties.getInstance()
				.getString("pdm.service.getUnprocessedTaskNumber");
		// The pool size defaults to 10 when the property is absent.
		int taskPoolSize = ConfigProperties.getInstance().getInt(
				"pdm.service.taskPoolSize", 10);
		log.info(":::[execute]pdmServerIsReady() checking..."
				+ getUnprocessedTaskNumberURL);
		// No parameters are sent here, unlike waitForPdmServerReady, which adds clientId.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.clear();
		String result = null;
		while (true) {
			try {
				if (ConfigProperties.enableProxy) {
					result = WebServiceHelper.getJsonResponse(
							getUnprocessedTaskNumberURL, parameters, 2000,
							10000, ConfigProperties.proxyHost,
							ConfigProperties.proxyPort);
				} else {
					result = WebServiceHelper.getJsonResponse(
							getUnprocessedTaskNumberURL, parameters, 2000,
							10000);
				}
				if (!StringHelper.isEmpty(result)) {
					try {
						PdmTaskStatus pdmTaskStatus = (PdmTaskStatus) JsonHelper
								.toBean(result, PdmTaskStatus.class);
						log.info(":::[execute]pdmServerIsReady() checking..., taskPoolSize->"
								+ taskPoolSize
								+ ", UnprocessedTaskNumber->"
								+ result
								+ ", PDM Server is "+ ((null != pdmTaskStatus && (taskPoolSize - pdmTaskStatus.getNumber()) > 0) ? "ready."
										: "not ready."));
						// Example: with a pool size of 10 and a reported number of 7, this returns
						// 3; a number of 10 or more means not ready, and the loop sleeps and polls
						// again.
						if (null != pdmTaskStatus && (taskPoolSize - pdmTaskStatus.getNumber()) > 0) {
							return taskPoolSize - pdmTaskStatus.getNumber();
						}
					} catch (Exception e) {
						log.info(":::[execute]pdmServerIsReady() checking... result->"
								+ result + ", exception->" + e);
					}
				} 
				log.info(":::[execute]pdmServerIsReady() checking..., taskPoolSize->"
						+ taskPoolSize
						+ ", UnprocessedTaskNumber->"
						+ result + ", PDM Server is not ready.");
				try {
					// An interrupt is swallowed, so it does not end the polling loop.
					Thread.sleep(waitInterval);
				} catch (InterruptedException e) {
					// ignore
				}
			} catch (Exception e) {
				// An exception thrown by the request is logged and the loop retries at once,
				// because the sleep sits inside the same try.
				log.error(
						":::[execute]pdmServerIsReady(), exception->", e);
			}
		}
	}
	
	/**
	 * Blocks until the PDM server reports no unprocessed tasks for this client.
	 */
	public static void waitForPdmServerReady(int waitInterval){
		boolean isReady=false;
		String getUnprocessedTaskNumberURL = ConfigProperties.getInstance()
				.getString("pdm.service.getUnprocessedTaskNumber");
		log.info(":::[YahooReport->waitForPdmServerReady]pdmServerIsReady() checking..."+getUnprocessedTaskNumberURL);	
		Map<String, String> parameters = new HashMap<String, String>();
		// Sends this job server's clientId as the only request parameter.
		parameters.put("clientId", JobResource.getInstance().getClientId());
		String result = null;
		while(!isReady) {
			try {
				if (ConfigProperties.enableProxy) {
					result = WebServiceHelper
							.getJsonResponse(getUnprocessedTaskNumberURL,
									parameters, 2000, 10000,
									ConfigProperties.proxyHost,
									ConfigProperties.proxyPort);
				} else {
					result = WebServiceHelper
							.getJsonResponse(getUnprocessedTaskNumberURL,
									parameters, 2000, 10000);
				}
				if(!StringHelper.isEmpty(result)){
					try{
						PdmTaskStatus pdmTaskStatus=(PdmTaskStatus) JsonHelper.toBean(result, PdmTaskStatus.class);
						// Ready only when the reported number is exactly 0; a response that does
						// not parse leaves isReady false.
						if(null!=pdmTaskStatus && pdmTaskStatus.getNumber()==0){
							isReady=true;
						}
					}catch(Exception e){
						log.info(
								":::[execute]pdmServerIsReady() checking... clientId->"
										+ JobResource.getInstance()
												.getClientId() + ", result->"
										+ result + ", exception->" + e);
					}
				}
				log.info(":::[execute]pdmServerIsReady() checking..., clientId->"
						+ JobResource.getInstance().getClientId()
						+ ", UnprocessedTaskNumber->"
						+ result
						+ ", PDM Server is "
						+ (isReady ? "ready." : "not ready."));
				// The sleep is skipped once ready, so the method returns right after logging the
				// ready state.
				if(!isReady){
					try {
						Thread.sleep(waitInterval);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			} catch (Exception e) {
				log.error(
						":::[execute]pdmServerIsReady(), exception->", e);
			}
		}
	}
}
