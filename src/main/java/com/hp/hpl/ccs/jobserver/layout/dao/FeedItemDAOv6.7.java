package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.model.TaskInfo;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Duplicate checks for candidate feed items. Both public checks are static and report their
 * results by setting flags on the FeedItemVOv2 objects in the caller's map, not by returning a
 * value.
 */
public class FeedItemDAOv6 extends FeedItemDAO {
    private static final Log log = LogFactory.getLog(FeedItemDAOv6.class);
    private static Log textLog = LogFactory.getLog("acw.text");
    /**
     * Returns one TaskInfo per row found for this report component, or an empty list when no rows
     * match.
     */
    private List<TaskInfo> findRelevantTasks(final ReportComponent reportComponent)  throws DBException {
        Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasks(),
                new ProxoolPoolHelper.QueryCallbackFunc() {
                    public void setParameters(PreparedStatement stmt) throws SQLException {
                        // Parameters are bound by position, so this order must match the
                        // placeholders in SQLHelper.findRelevantTasks().
                        int i=0;

                        stmt.setString(++i, reportComponent.getClientId());
                        stmt.setLong(++i, reportComponent.getTaskId());
                        stmt.setLong(++i, reportComponent.getSubResourceId());
                        stmt.setString(++i, reportComponent.getRelevantTaskStartDateTime());
                        // The create time is passed as text in "yyyy-MM-dd HH:mm:ss" form, for
                        // example "2015-03-09 14:05:00".
                        stmt.setString(++i, DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                    public Object processResultSet(ResultSet rs) throws SQLException {
                        List<TaskInfo> taskList = new ArrayList<TaskInfo>();
                        TaskInfo task = null;
                        while (rs.next()) {
                            // Columns are read by position: task id, resource id, sub resource id,
                            // create time. The select list must keep that order.
                            int columnIndex = 1;
                            task = new TaskInfo();
                            task.setTaskId(rs.getLong(columnIndex++));
                            task.setResourceId(rs.getString(columnIndex++));
                            task.setSubResourceId(rs.getString(columnIndex++));
                            task.setCreateDatetime(rs.getTimestamp(columnIndex++));
                            log.info(":::[autopopulate][ForBestSelection-findRelevantTasks]reportComponent.taskId->"+reportComponent.getTaskId()+", relevantTaskId->"+task.getTaskId());
                            taskList.add(task);
                        }

                        return taskList;
                    }
                });

        return (List<TaskInfo>) taskList;
    }
    /**
     * Mutable static switch shared by both checks. When true, every text is written to disk,
     * zipped and uploaded, and the zip URL is stored on the step record.
     */
    public static boolean IS_NEED_GENERATE_ZIPFILE = false;
    /**
     * Marks each candidate that duplicates an article of a relevant sub resource task, by equal
     * trimmed title or by text similarity. It does nothing at all unless both inputs are non-null
     * and non-empty. Every existing title and every candidate headline must be non-null, or trim()
     * throws.
     */
    public static void isDuplicateWithRelevantSubresourceTaskArticles(Map<Long, FeedItemVOv2> candidateArticleStatusMap,
                                                                      List<TaskArticleVO> relevantSubResourceTaskArticles,
                                                                      TextSimilarityLogVO logVo,
                                                                      ReportComponent reportComponent) throws DBException {
        if (candidateArticleStatusMap != null && candidateArticleStatusMap.size() > 0 &&
            relevantSubResourceTaskArticles != null && relevantSubResourceTaskArticles.size()>0) {
            ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
            stepVo.setStartTime(System.currentTimeMillis());

            Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
            List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
            Map<String,String> groupTaskTitles=new HashMap<String,String>();

            // Layout: the existing articles come first, then the candidates in the map's iteration
            // order. The similarity check uses newCandidateArticlesStartIndex to tell the two
            // parts apart.
            String[] fileContents = new String[relevantSubResourceTaskArticles.size()+candidateArticleStatusMap.size()];//task feed item content+ candidate articles list
            String[] filePaths = new String[fileContents.length];
            List<String> filesList = new ArrayList<String>();
            String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");

            int i = 0;
            StringBuffer taskArticleIdStr = new StringBuffer();
            Iterator<TaskArticleVO> articleIt = relevantSubResourceTaskArticles.iterator();
            while (articleIt.hasNext()) {
                TaskArticleVO existArticle = articleIt.next();
                // A map used as a set. Matching is exact on the trimmed title, so it is
                // case-sensitive.
                groupTaskTitles.put(existArticle.getTitle().trim(),existArticle.getTitle().trim());
                taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");

                fileContents[i] = existArticle.getContentStr();
                filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
                if (IS_NEED_GENERATE_ZIPFILE) {
                    ConverterHelper.writeFile(fileContents[i], filePaths[i]);
                }
                // A feed item present in both lists maps to the same path, so it is zipped only
                // once.
                if (!filesList.contains(filePaths[i]))
                    filesList.add(filePaths[i]);

                // The index never moves past the last slot. Example: 3 existing and 2 candidates
                // give length 5. This loop ends with i = 3, the candidates fill 3 and 4, and i
                // stays at 4 after the last write. Because the map is non-empty, i here always
                // equals the number of existing articles.
                if (i + 1 < fileContents.length) {
                    i++;
                }
            }
            //The start index of the candidate articles in fileContents
            int newCandidateArticlesStartIndex=i;
            while (candidateArticleStatusMapKeyIt.hasNext()) {
                Long feedItemId = candidateArticleStatusMapKeyIt.next();
                FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);
                // A title match marks the candidate before any similarity is computed.
                if(groupTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())){
                    feedItem.setDuplicateWithRelevantSubresourceTaskArticles(true);
                }
                candidateArticleStatusList.add(feedItem);

                taskArticleIdStr.append(feedItemId).append(",");

                fileContents[i] = feedItem.getTextNode();
                filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), feedItem.getFeedItemId() + ".txt");

                if (IS_NEED_GENERATE_ZIPFILE) {
                    ConverterHelper.writeFile(fileContents[i], filePaths[i]);
                }

                if (!filesList.contains(filePaths[i])) {
                    filesList.add(filePaths[i]);
                }

                if (i + 1 < fileContents.length) {
                    i++;
                }

            }

            // Drops the trailing comma. The guard above ensures the buffer is not empty.
            logVo.setFeedItemIdList(taskArticleIdStr.substring(0, taskArticleIdStr.length() - 1));
            textLog.info("Calc Similarity -> feeditemId list ->" + taskArticleIdStr.toString());
            logVo.setStartTime(System.currentTimeMillis());
            // A null or negative group threshold falls back to the default. Zero is accepted as a
            // real threshold.
            double threshold = (reportComponent.getGroupThreshold()!=null && reportComponent.getGroupThreshold().doubleValue()>=0.0)?reportComponent.getGroupThreshold().doubleValue():TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
            logVo.setReportComponent(reportComponent);

            // The statuses are read by position against candidateArticleStatusList, so they must
            // come back in candidate order and be no longer than that list.
            List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithRelevantSubResourceTaskArticles(fileContents, threshold, logVo, newCandidateArticlesStartIndex);

            String zipUrl = "";
            if (IS_NEED_GENERATE_ZIPFILE) {
                boolean isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix() != null ? logVo.getRealMatrix().toString() : "");
                if (isZipFileReady) {
                    int expiredMilliseconds = -1702967296;
                    zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
                }
            }

            // Temporary files are removed whether or not the zip step ran. Each delete is skipped
            // when the file is absent.
            for (i=0; i<filePaths.length; i++) {
                File file = new File(filePaths[i]);
                if (file.exists()) {
                    file.delete();
                }
            }
            File file = new File(zipFilePath);
            if (file.exists()) {
                file.delete();
            }

            List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>();
            List<FeedItemVOv2> articleOut = new ArrayList<FeedItemVOv2>();
            if (statusList != null && statusList.size() > 0) {
                for (int m = 0; m < statusList.size(); m++) {
                    // The result of a title match is kept. Similarity can only add a duplicate
                    // flag here, never clear one.
                    if(!candidateArticleStatusList.get(m).isDuplicateWithRelevantSubresourceTaskArticles()){
                        candidateArticleStatusList.get(m).setDuplicateWithRelevantSubresourceTaskArticles(statusList.get(m).booleanValue());
                    }
                }
            }
            stepVo.setTaskId(reportComponent.getTaskId());
            stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
            stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
            stepVo.setClientId(reportComponent.getClientId());
            stepVo.setResourceId(reportComponent.getResourceId() + "");
            stepVo.setCreateDatetime(DateHelper.now());
            stepVo.setEndTime(System.currentTimeMillis());
            // The duration covers the whole check, including file writes, the similarity run and
            // any upload.
            stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
            String algorithm = "";
            if (TextSimilarityUtil.IS_USE_TOPIC) {
                algorithm = "Topic Similarity";
            } else {
                algorithm = "Term Similarity";
            }
            algorithm += "(across group articles)";
            // If the charset is not supported, the remaining fields stay unset, but the step is
            // still stored below.
            try {
                stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
                stepVo.setParameters(("Threshold: " + threshold).getBytes(ConfigProperties.charset));
                stepVo.setArticleIn((getIds(articleIn)).getBytes(ConfigProperties.charset));
                stepVo.setArticleOut((getIds(articleOut)).getBytes(ConfigProperties.charset));
                stepVo.setFeedItemIdList((logVo.getFeedItemIdList() != null ? logVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
                stepVo.setScore(logVo.getScore());
                stepVo.setZipUrl(zipUrl);
                stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // One step row is written per call, and only when the guard at the top passed.
            DataHelper2.insertArticleSelectionStepToDB(stepVo);
        }
    }
    /**
     * Same flow as the group check, but compares candidates with articles of earlier tasks. It
     * uses the old-articles threshold and the duplicate-with-old-task flag. It does nothing unless
     * both inputs are non-empty.
     */
    public static void isDuplicateWithOldTaskArticles(Map<Long, FeedItemVOv2> candidateArticleStatusMap, List<TaskArticleVO> oldTaskArticles, TextSimilarityLogVO logVo, ReportComponent reportComponent) throws DBException {
        if (candidateArticleStatusMap != null && candidateArticleStatusMap.size() > 0 &&
                oldTaskArticles != null && oldTaskArticles.size()>0) {
            ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
            stepVo.setStartTime(System.currentTimeMillis());

            Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
            List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
            Map<String,String> oldTaskTitles=new HashMap<String,String>();

            String[] fileContents = new String[oldTaskArticles.size()+candidateArticleStatusMap.size()];//task feed item content+ candidate articles list
            String[] filePaths = new String[fileContents.length];
            List<String> filesList = new ArrayList<String>();
            String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");

            int i = 0;
            StringBuffer taskArticleIdStr = new StringBuffer();
            Iterator<TaskArticleVO> articleIt = oldTaskArticles.iterator();
            while (articleIt.hasNext()) {
                TaskArticleVO existArticle = articleIt.next();
                // Trimmed titles act as a set for the exact-title pre-check. A null title throws
                // here.
                oldTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());
                taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");

                fileContents[i] = existArticle.getContentStr();
                filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
                if (IS_NEED_GENERATE_ZIPFILE) {
                    ConverterHelper.writeFile(fileContents[i], filePaths[i]);
                }
                if (!filesList.contains(filePaths[i]))
                    filesList.add(filePaths[i]);

                // Same bounded index as in the group check. It ends at the number of old articles,
                // which is where the first candidate goes.
                if (i + 1 < fileContents.length) {
                    i++;
                }
            }
            //The start index of the candidate articles in fileContents
            int newCandidateArticlesStartIndex=i;
            while (candidateArticleStatusMapKeyIt.hasNext()) {
                Long feedItemId = candidateArticleStatusMapKeyIt.next();
                FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);
                // A title match is marked first, and similarity cannot undo it below.
                if(oldTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())){
                    feedItem.setDuplicateWithOldTaskArticles(true);
                }
                candidateArticleStatusList.add(feedItem);

                taskArticleIdStr.append(feedItemId).append(",");

                fileContents[i] = feedItem.getTextNode();
                filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), feedItem.getFeedItemId() + ".txt");

                if (IS_NEED_GENERATE_ZIPFILE) {
                    ConverterHelper.writeFile(fileContents[i], filePaths[i]);
                }

                if (!filesList.contains(filePaths[i])) {
                    filesList.add(filePaths[i]);
                }

                if (i + 1 < fileContents.length) {
                    i++;
                }

            }

            logVo.setFeedItemIdList(taskArticleIdStr.substring(0, taskArticleIdStr.length() - 1));
            textLog.info("Calc Similarity -> feeditemId list ->" + taskArticleIdStr.toString());
            logVo.setStartTime(System.currentTimeMillis());

            logVo.setReportComponent(reportComponent);
            // A null or negative value falls back to
            // TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES. Zero is used as given.
            double threshold = (reportComponent.getOldArticlesThreshold()!=null && reportComponent.getOldArticlesThreshold().doubleValue()>=0.0)?reportComponent.getOldArticlesThreshold().doubleValue():TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;
            logVo.setReportComponent(reportComponent);

            // The returned statuses line up with candidateArticleStatusList by index.
            List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithOldTaskArticles(fileContents, threshold, logVo, newCandidateArticlesStartIndex);

            String zipUrl = "";
            if (IS_NEED_GENERATE_ZIPFILE) {
                boolean isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix() != null ? logVo.getRealMatrix().toString() : "");
                if (isZipFileReady) {
                    int expiredMilliseconds = -1702967296;
                    zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
                }
            }

            for (i=0; i<filePaths.length; i++) {
                File file = new File(filePaths[i]);
                if (file.exists()) {
                    file.delete();
                }
            }
            File file = new File(zipFilePath);
            if (file.exists()) {
                file.delete();
            }

            List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>();
            List<FeedItemVOv2> articleOut = new ArrayList<FeedItemVOv2>();
            if (statusList != null && statusList.size() > 0) {
                for (int m = 0; m < statusList.size(); m++) {
                    // Every checked candidate goes to articleIn. Only the candidates still not
                    // marked as duplicates go to articleOut, so articleOut is the list kept after
                    // this filter.
                    articleIn.add(candidateArticleStatusList.get(m));
                    if(!candidateArticleStatusList.get(m).isDuplicateWithOldTaskArticles())
                        candidateArticleStatusList.get(m).setDuplicateWithOldTaskArticles(statusList.get(m).booleanValue());
                    if (!candidateArticleStatusList.get(m).isDuplicateWithOldTaskArticles()) {//filter with old article, need to add it to output step
                        articleOut.add(candidateArticleStatusList.get(m));
                    }
                }
            }
            stepVo.setTaskId(reportComponent.getTaskId());
            stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
            stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
            stepVo.setClientId(reportComponent.getClientId());
            stepVo.setResourceId(reportComponent.getResourceId() + "");
            stepVo.setCreateDatetime(DateHelper.now());
            stepVo.setEndTime(System.currentTimeMillis());
            stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
            String algorithm = "";
            if (TextSimilarityUtil.IS_USE_TOPIC) {
                algorithm = "Topic Similarity";
            } else {
                algorithm = "Term Similarity";
            }
            // The label that tells this step record apart from the group check in the stored rows.
            algorithm += "(across past editions)";
            try {
                stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
                stepVo.setParameters(("Threshold: " + threshold).getBytes(ConfigProperties.charset));
                stepVo.setArticleIn((getIds(articleIn)).getBytes(ConfigProperties.charset));
                stepVo.setArticleOut((getIds(articleOut)).getBytes(ConfigProperties.charset));
                stepVo.setFeedItemIdList((logVo.getFeedItemIdList() != null ? logVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
                stepVo.setScore(logVo.getScore());
                stepVo.setZipUrl(zipUrl);
                stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            DataHelper2.insertArticleSelectionStepToDB(stepVo);
        }
    }
}
