/*
 * Polls a PDF-generation service for finished report tasks and records each result. One call to
 * execute fetches a JSON task list for this client and walks it in order. For each successful task
 * it fetches or shrinks the PDF, uploads it to cloud storage, grades the file by size, updates the
 * report record and adds its titles to memcache. Failed tasks are either queued for retry or
 * marked failed. The injected memcachedQuery must be set before execute runs, because only it
 * stores titles.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.layout.meta.JsonTask;
import com.hp.hpl.ccs.jobserver.layout.meta.TaskInfo;
import com.hp.hpl.ccs.jobserver.layout.util.GhostScriptUtil;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.memcached.service.IMemcachedQuery;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YahooReportResultQueryJob {

    private static final Log log = LogFactory
            .getLog(YahooReportResultQueryJob.class);
    /**
     * Injected by name, and used only to add titles of successfully graded reports.
     */
    @Resource(name = "memcachedQuery")
    private IMemcachedQuery memcachedQuery;

    /**
     * Runs one polling pass; each task is handled on its own, so a later task still runs after an
     * earlier download or upload reports failure.
     */
    public void execute() {

        log.debug(":::[PDFResultQueryJob-START]Time:"
                + DateHelper.toString(System.currentTimeMillis(),
                        "yyyy-MM-dd HH:mm:ss.S"));
        // Sets the proxy before the query and downloads below make their web calls.
        ConverterHelper.setProxy();
        String queryURL = ConfigProperties.getInstance().getString(
                "pdm.service.query");
        log.debug(":::[execute]PDFResultQueryJob starts..." + queryURL);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("clientId", JobResource.getInstance().getClientId());

        String result = WebServiceHelper.getJsonResponse(queryURL, parameters,
                2000, 5000);
        log.info(":::[YahooReportResultQueryJob->execute]PDFResultQueryJob, clientId->"
                + JobResource.getInstance().getClientId() + ", result->" + result);

        // Tells JsonHelper to build each element of the "tasks" array as a JsonTask rather than a
        // generic map, so the loop can call typed getters.
        Map<String, Class> propertyMap = new HashMap<String, Class>();
        propertyMap.put("tasks", JsonTask.class);
        TaskInfo taskInfo = (TaskInfo) JsonHelper.toBean(result, TaskInfo.class,
                propertyMap);
        // A null or unparsable response, or one without tasks, falls through to the zero-processed
        // log line.
        if (taskInfo != null && taskInfo.getTasks() != null) {
            log.info(":::[execute]Tasks:" + taskInfo.getTasks().size()
                    + " processed");
            // Passed unchanged as the expiry argument to every upload made in this pass.
            int expiredMilliseconds = -1702967296;
            for (JsonTask task : taskInfo.getTasks()) {
                log.info("Layout Engine response, jsonTask->" + task.toString());
                // Set to true for every task, so each block guarded by it runs for each task.
                boolean isYahooReport = true;

                if (isYahooReport) {
                    log.info(":::[PDFResultQueryJob]YahooReport Result is returned from PDM.-> ReportId->"
                            + task.getResourceId()
                            + " ,Time:"
                            + DateHelper.toString(System.currentTimeMillis(),
                                    "yyyy-MM-dd HH:mm:ss.S"));
                }

                String pdfPath = task.getFilePath();
                String pdfLocalPath = "";
                String pdfS3Path = "";
                long pdfFileSize = 0;
                // Status 1 marks a finished task; any other value goes to the retry-or-fail branch
                // below.
                if (task.getStatus() == 1) {
                    if (StringUtils.isNotBlank(pdfPath)) {
                        // An http or https path is remote and is downloaded to a local temporary
                        // PDF named after the URL's file name; any other path is a local file.
                        if (pdfPath.toLowerCase().startsWith("http")) {
                            String pdfFileName = FilePathUtil
                                    .getFileNameFromURL(pdfPath);
                            pdfLocalPath = FilePathUtil
                                    .generateLocalTmpPdfFileAbsolutePath(pdfFileName);
                            boolean flag = false;
                            try {
                                if (ConfigProperties.enableProxy) {

                                    flag = WebServiceHelper.download(pdfPath,
                                            pdfLocalPath,
                                            ConfigProperties.proxyHost,
                                            ConfigProperties.proxyPort);
                                } else {

                                    flag = WebServiceHelper.download(pdfPath,
                                            pdfLocalPath);
                                }
                            } catch (Exception e) {
                                log.error(":::[execute()]download error occur ->"
                                        + pdfPath + " from s3 to "
                                        + pdfLocalPath);
                            }
                            // A false return and a thrown exception both log the same error, and
                            // processing then goes on with the local path as it stands.
                            if (!flag) {
                                log.error(":::[execute()]download error occur ->"
                                        + pdfPath + " from s3 to "
                                        + pdfLocalPath);
                            }
                        } else {
                            // Local files are shrunk first, and the path returned is the one sized
                            // and uploaded.
                            pdfPath = GhostScriptUtil.reducePDFSize(pdfPath);
                            log.debug(":::[PDFResultQueryJob-pdfPath]---->>>"
                                    + pdfPath);
                            pdfLocalPath = pdfPath;
                        }
                        // Size comes from the local copy before upload; a file that does not exist
                        // gives 0 here.
                        pdfFileSize = new File(pdfLocalPath).length();
                        pdfS3Path = CloudUtil
                                .uploadFileToCloud(
                                        pdfLocalPath,
                                        ResourceHelper.getDefaultBucket(),
                                        ResourceHelper.getS3PDFDir(),
                                        expiredMilliseconds,
                                        "application/pdf");
                    } else {
                        // With no file path, nothing is uploaded and the record gets an empty URL
                        // while the size stays 0.
                        pdfS3Path = "";
                    }

                    // The grade is set in order: first by file size, then overridden when
                    // isAllArticleUpdate returns 0, so NO_UPDATE_ARTCLES wins even over a good
                    // file.
                    int pdfSuccessFlag = CoreConsts.COMMON_RETURN_FLAG.DEFAULT.getValue();
                    if (isYahooReport) {
                        pdfSuccessFlag = calcPdfSuccessFlag(pdfLocalPath);
                        if (DataHelper2.isAllArticleUpdate(Long.valueOf(task.getResourceId())) == 0) {
                            pdfSuccessFlag = CoreConsts.COMMON_RETURN_FLAG.NO_UPDATE_ARTCLES.getValue();
                        }
                        DataHelper2.updateResourceURLByYahooReportId(
                                task.getResourceId(), pdfS3Path, pdfSuccessFlag,
                                task.getStartTime(), task.getEndTime(),
                                pdfFileSize,
                                CoreConsts.PDM_PROCESS_FLAG.COMPLETE.v(),
                                task.getTitle(),
                                JsonHelper.toJsonString(
                                        task.getMetaDataWithoutTitles(),
                                        HashMap.class, null));
                    }

                    // add titles after complete report resources, then add
                    // titles to memcache.
                    if (pdfSuccessFlag == CoreConsts.COMMON_RETURN_FLAG.SUCCESS.getValue()) {
                        // Titles go to memcache only for a SUCCESS grade, after the record update,
                        // so SUCCESS_BUT_BAD, FAILURE and NO_UPDATE_ARTCLES reports add none.
                        for (String title : task.getTitles()) {
                            // Each title is tried alone; a bad sub-resource id or cache error is
                            // logged and the next title still runs.
                            try {
                                memcachedQuery.addTitle(Long.parseLong(task
                                        .getSubResourceId()), title, "PDF",
                                        task.getResourceId(),
                                        task.getStartTimeStamp());
                            } catch (Exception e) {
                                log.info("Exception: subscriptionId="
                                        + task.getSubResourceId() + ",title="
                                        + title + ",taskId="
                                        + task.getResourceId());
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    if (isYahooReport) {
                        // When a retry is allowed, the task is prepared for a new run and the
                        // report record is not updated yet.
                        boolean isCanReTry = DataHelper2
                                .canReTryToGenerateResource(task.getResourceId());
                        if (isCanReTry) {
                            boolean isSucc = DataHelper2
                                    .prepare2RetryTaskByYahooReportId(task
                                            .getResourceId());
                            log.info("::: ****** is ->" + isSucc
                                    + " to prepare retry generateResource");
                        } else {
                            // With no retry left, the report is closed as FAILURE, or
                            // NO_UPDATE_ARTCLES when isAllArticleUpdate returns 0, with an empty
                            // URL and size 0.
                            int pdfSuccessFlag = CoreConsts.COMMON_RETURN_FLAG.FAILURE.getValue();
                            if (DataHelper2.isAllArticleUpdate(Long.valueOf(task
                                    .getResourceId())) == 0) {
                                pdfSuccessFlag = CoreConsts.COMMON_RETURN_FLAG.NO_UPDATE_ARTCLES.getValue();
                            }
                            DataHelper2.updateResourceURLByYahooReportId(
                                    task.getResourceId(), "", pdfSuccessFlag,
                                    task.getStartTime(), task.getEndTime(),
                                    pdfFileSize,
                                    CoreConsts.PDM_PROCESS_FLAG.COMPLETE.v(),
                                    task.getTitle(), null);
                        }

                    }
                }

                // Sends one End event per task to the monitor when monitoring is on.
                if (MonitorUtility.IS_MONITOR_ENABLE && isYahooReport) {
                    MonitorUtility.sendLogContent(Long.valueOf(task.getResourceId()), null,
                            null, null, "PDM", "End",
                            "Query PDF files from PDM Server");
                }

            }
        } else {
            log.info(":::[execute]generate PDF tasks: 0 processed");
        }
        log.info(":::[PDFResultQueryJob-END]Time:"
                + DateHelper.toString(System.currentTimeMillis(),
                        "yyyy-MM-dd HH:mm:ss.S"));
    }

    /**
     * Shared static map built once at class load, holding a single sentence as both key and value.
     */
    public static Map<String, String> adsMap = new HashMap<String, String>();

    static {
        String adsStr = "We were unable to forward you to the advertisement you clicked on.";
        // Key and value are lowercased, so a lookup must use lowercased text to match.
        adsMap.put(adsStr.toLowerCase(), adsStr.toLowerCase());
    }

    /**
     * Grades the local PDF by byte length against a configured minimum. Example with the default
     * 1561: a 1561-byte file gives SUCCESS_BUT_BAD, a 1562-byte file gives SUCCESS, and a missing
     * file gives FAILURE.
     */
    private int calcPdfSuccessFlag(String pdfLocalPath) {

        File pdfFile = new File(pdfLocalPath);

        if (!pdfFile.exists())
            return CoreConsts.COMMON_RETURN_FLAG.FAILURE.getValue();

        // Read from configuration on each call, so a changed setting applies to the next task
        // graded.
        int minPdfSize = ConfigProperties.getInstance().getInt(
                "jobserver.pdf.min.size", 1561);

        // Strictly greater than, so a file of exactly the minimum size is graded as bad.
        if (pdfFile.length() > minPdfSize)
            return CoreConsts.COMMON_RETURN_FLAG.SUCCESS.getValue();
        else
            return CoreConsts.COMMON_RETURN_FLAG.SUCCESS_BUT_BAD.getValue();
    }

}
