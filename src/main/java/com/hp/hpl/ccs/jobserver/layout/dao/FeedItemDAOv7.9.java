package com.hp.hpl.ccs.jobserver.layout.dao;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv7 extends FeedItemDAO {

	static private Log textLog = LogFactory.getLog("acw.text");

	/**
	 * When false, no per-article .txt files are written and nothing is uploaded. It is a mutable
	 * static shared by both methods.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE=false; //whether or not need to generate zip file

	public static void isDuplicateWithOldTaskArticles(
			Map<Long, FeedItemVOv2> candidateArticleStatusMap,
			List<TaskArticleVO> oldTaskArticles, TextSimilarityLogVO logVo,ReportComponent reportComponent) throws DBException {
		// An empty or null input returns before any step record is written to the database.
		if (candidateArticleStatusMap == null || candidateArticleStatusMap.size() <= 0) {
			return;
		}
		if (oldTaskArticles == null || oldTaskArticles.size() <= 0) {
			return;
		}

		//step information start
		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setStartTime(System.currentTimeMillis());
		//step information end

		Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
		List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
		Map<String, String> oldTaskTitles = new HashMap<String, String>();

		String[] fileContents = new String[oldTaskArticles.size()+candidateArticleStatusMap.size()];
		String[] filePaths = new String[fileContents.length];
		List<String> filesList = new ArrayList<String>();
		String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");

		int i=0;
		StringBuffer taskArticleIdStr = new StringBuffer();
		Iterator<TaskArticleVO> articleIt = oldTaskArticles.iterator();
		while (articleIt.hasNext()) {
			TaskArticleVO existArticle = articleIt.next();
			// Titles are trimmed but compared case-sensitively. Only an exact match after trimming
			// marks a candidate as duplicate.
			oldTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());

			taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");

			fileContents[i] = existArticle.getContentStr(); //recent task articles

			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			// Two entries with the same feed item id share one .txt path, so the path is listed
			// only once for the zip.
			if(!filesList.contains(filePaths[i])){
				filesList.add(filePaths[i]);
			}

			// The guard keeps i on the last slot after the final element, so the array is never
			// overrun. With 3 old articles and 2 candidates, the array has 5 slots, old texts fill
			// 0..2, and i leaves this loop at 3.
			if(i+1 < fileContents.length){//need continue add string to fileContents
				i++;
			}
		}

		// Because the early returns guarantee at least one candidate, i here equals the number of
		// old articles. That is the first slot holding candidate text, and the similarity check
		// uses it to separate old texts from new ones.
		int newCandidateArticlesStartIndex = i;// set the start index of new candidate articles

		while (candidateArticleStatusMapKeyIt.hasNext()) {//New Candidates
			Long feedItemId = candidateArticleStatusMapKeyIt.next();
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);

			if (oldTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())) {
				feedItem.setDuplicateWithOldTaskArticles(true);
			}
			candidateArticleStatusList.add(feedItem);

			taskArticleIdStr.append(feedItemId).append(",");

			fileContents[i] = feedItem.getTextNode();

			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), feedItem.getFeedItemId() + ".txt");
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			if(!filesList.contains(filePaths[i])){
				filesList.add(filePaths[i]);
			}

			if(i+1 < fileContents.length){//need continue add string to fileContents
				i++;
			}
		}

		//set feeditemId List start
		logVo.setFeedItemIdList(taskArticleIdStr.substring(0, taskArticleIdStr.length()-1));

		textLog.info("Calc Similarity -> feeditemId list ->"+taskArticleIdStr.toString());

		//set feeditemId List end

		logVo.setStartTime(System.currentTimeMillis());
		logVo.setReportComponent(reportComponent);
		// A null or negative configured threshold falls back to the default. Zero is accepted as a
		// real threshold.
		double THRESHOLD_WITH_RECENT_TASK_ARTICLES =
		(reportComponent.getOldArticlesThreshold() != null && reportComponent.getOldArticlesThreshold().doubleValue() >= 0)?
				reportComponent.getOldArticlesThreshold().doubleValue():TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;

		logVo.setReportComponent(reportComponent);
		List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithOldTaskArticles(fileContents, THRESHOLD_WITH_RECENT_TASK_ARTICLES, logVo,newCandidateArticlesStartIndex);

		// Save the article texts to a zip file and upload the zip file to the cloud start
		String zipUrl = "";
		// The zip is built after the similarity check so that the matrix stored in logVo can go
		// into it. zipUrl stays empty when the flag is off or the zip could not be built.
		if (IS_NEED_GENERATE_ZIPFILE) {
			boolean isZipFileReady;
			isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath,logVo.getRealMatrix()!=null?logVo.getRealMatrix().toString():"");
			if (isZipFileReady) {
				int expiredMilliseconds = -1702967296;
				zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
			}
		}
		// Save the article texts to a zip file and upload the zip file to the cloud end

		for (i = 0; i < filePaths.length; i++) {//delete temporary files start
			File file = new File(filePaths[i]);
			if (file.exists()) {
				file.delete();
			}
		}
		File file = new File(zipFilePath);
		if (file.exists()) {
			file.delete();
		}//delete temporary files end

		//step information start
		List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>();
		List<FeedItemVOv2> articleOut = new ArrayList<FeedItemVOv2>();
		//step information end

		if (statusList != null && statusList.size() > 0) {
			// Status m is applied to candidateArticleStatusList.get(m), so statusList must not be
			// longer than the candidate list. Its entries must also follow the map's key iteration
			// order used above.
			for (int m = 0; m < statusList.size(); m++) {
				//step information start
				articleIn.add(candidateArticleStatusList.get(m));
				//step information end

				if (!candidateArticleStatusList.get(m).isDuplicateWithOldTaskArticles()) {
					candidateArticleStatusList.get(m).setDuplicateWithOldTaskArticles(statusList.get(m).booleanValue());
				}

				//step information start
				if (!candidateArticleStatusList.get(m).isDuplicateWithOldTaskArticles()) {//not duplicate, it's selected
					articleOut.add(candidateArticleStatusList.get(m));
				}
				//step information end
			}
		}

		//step information start
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle()+" (templateName: "+reportComponent.getGenerateOptions().getTemplateName()+")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId()+"");
		stepVo.setCreateDatetime(DateHelper.now());
		// Duration covers the whole method, from the start time set on entry.
		stepVo.setEndTime(System.currentTimeMillis());
		stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());

		String algorithm = "";
		if(TextSimilarityUtil.IS_USE_TOPIC){
			algorithm = "Topic Similarity";
		}else{
			algorithm = "Term Similarity";
		}
		algorithm = algorithm+"(across past editions)";

		try {
			stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
			stepVo.setParameters(("Threshold: "+THRESHOLD_WITH_RECENT_TASK_ARTICLES).getBytes(ConfigProperties.charset));
			stepVo.setArticleIn(getIds(articleIn).getBytes(ConfigProperties.charset));
			stepVo.setArticleOut(getIds(articleOut).getBytes(ConfigProperties.charset));
			stepVo.setFeedItemIdList((logVo.getFeedItemIdList() != null ? logVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
			stepVo.setScore(logVo.getScore());
			stepVo.setZipUrl(zipUrl);
			stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//step information end

		DataHelper2.insertArticleSelectionStepToDB(stepVo);

	}

	/**
	 * This method uses the same slot layout as above, but compares against articles already
	 * selected in this edition. It marks a match with the DuplicateWithOtherCandidates flag.
	 * finalSelectionArticleMap must not be null, since its size is read before any check.
	 */
	public static void removeDuplicateForSidebarArticles(Map<Long, FeedItemVOv2> candidateArticleStatusMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<String, List<FeedItemImageVO>> candidateImageMap,
			TextSimilarityLogVO logVo, ReportComponent reportComponent) throws DBException {
		if (candidateArticleStatusMap == null || candidateArticleStatusMap.size() <= 0) {
			return;
		}

		//step information start
		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setStartTime(System.currentTimeMillis());
		//step information end

		Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
		List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
		Map<String, String> selectedTaskTitles = new HashMap<String, String>();

		String[] fileContents = new String[finalSelectionArticleMap.size()+candidateArticleStatusMap.size()];
		String[] filePaths = new String[fileContents.length];
		List<String> filesList = new ArrayList<String>();
		String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");

		int i=0;
		StringBuffer taskArticleIdStr = new StringBuffer();
		Iterator<Long> selectedArticleIt = finalSelectionArticleMap.keySet().iterator();
		Map<String, List<FeedItemImageVO>> tmpSelectedImageMap = new HashMap<String, List<FeedItemImageVO>>();
		while (selectedArticleIt.hasNext()) {
			Long key = selectedArticleIt.next();
			FeedItemVOv2 existArticle = finalSelectionArticleMap.get(key);
			selectedTaskTitles.put(existArticle.getFeedItemHeadline().trim(), existArticle.getFeedItemHeadline().trim());

			taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");

			fileContents[i] = existArticle.getTextNode(); //already selected article

			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			if(!filesList.contains(filePaths[i])){
				filesList.add(filePaths[i]);
			}

			if(i+1 < fileContents.length){//need continue add string to fileContents
				i++;
			}
		}

		// If no article is selected yet, this is 0 and every slot holds candidate text.
		int newCandidateArticlesStartIndex = i;// set the start index of new candidate articles

		// mark candidates whose headline matches a selected article
		while (candidateArticleStatusMapKeyIt.hasNext()) {//Candidates
			Long feedItemId = candidateArticleStatusMapKeyIt.next();
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);

			// As above, a trimmed headline that exactly matches a selected article is marked
			// before the text comparison, and that mark is kept.
			if (selectedTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())) {
				feedItem.setDuplicateWithOtherCandidates(true);
			}

			candidateArticleStatusList.add(feedItem);

			taskArticleIdStr.append(feedItemId).append(",");

			fileContents[i] = feedItem.getTextNode();

			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), feedItem.getFeedItemId() + ".txt");
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			if(!filesList.contains(filePaths[i])){
				filesList.add(filePaths[i]);
			}

			if(i+1 < fileContents.length){//need continue add string to fileContents
				i++;
			}
		}

		//set feeditemId List start
		logVo.setFeedItemIdList(taskArticleIdStr.substring(0, taskArticleIdStr.length()-1));

		textLog.info("Calc Similarity -> feeditemId list ->"+taskArticleIdStr.toString());

		//set feeditemId List end

		logVo.setStartTime(System.currentTimeMillis());
		logVo.setReportComponent(reportComponent);
		// A null or negative today threshold falls back to the default; zero is kept.
		double THRESHOLD_WITH_TODAY_ARTICLES =
			(reportComponent.getTodayThreshold() != null && reportComponent.getTodayThreshold().doubleValue() >= 0)?
					reportComponent.getTodayThreshold().doubleValue():TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;
		logVo.setReportComponent(reportComponent);

		List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateForSidebarArticles(fileContents, THRESHOLD_WITH_TODAY_ARTICLES, logVo,newCandidateArticlesStartIndex);

		// Save the article texts to a zip file and upload the zip file to the cloud start
		String zipUrl = "";
		if (IS_NEED_GENERATE_ZIPFILE) {
			boolean isZipFileReady;
			isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath,logVo.getRealMatrix()!=null?logVo.getRealMatrix().toString():"");
			if (isZipFileReady) {
				int expiredMilliseconds = -1702967296;
				zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
			}
		}
		// Save the article texts to a zip file and upload the zip file to the cloud end

		for (i = 0; i < filePaths.length; i++) {//delete temporary files start
			File file = new File(filePaths[i]);
			if (file.exists()) {
				file.delete();
			}
		}
		File file = new File(zipFilePath);
		if (file.exists()) {
			file.delete();
		}//delete temporary files end

		//step information start
		List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>();
		List<FeedItemVOv2> articleOut = new ArrayList<FeedItemVOv2>();
		//step information end

		if (statusList != null && statusList.size() > 0) {
			for (int m = 0; m < statusList.size(); m++) {
				//step information start
				articleIn.add(candidateArticleStatusList.get(m));
				//step information end

				if (!candidateArticleStatusList.get(m).isDuplicateWithOtherCandidates()) {
					candidateArticleStatusList.get(m).setDuplicateWithOtherCandidates(statusList.get(m).booleanValue());
				}

				//step information start
				if (!candidateArticleStatusList.get(m).isDuplicateWithOtherCandidates()) {//not duplicate, it's selected
					articleOut.add(candidateArticleStatusList.get(m));
				}
				//step information end
			}
		}

		//step information start
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle()+" (templateName: "+reportComponent.getGenerateOptions().getTemplateName()+")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId()+"");
		stepVo.setCreateDatetime(DateHelper.now());
		stepVo.setEndTime(System.currentTimeMillis());
		stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());

		String algorithm = "";
		if(TextSimilarityUtil.IS_USE_TOPIC){
			algorithm = "Topic Similarity";
		}else{
			algorithm = "Term Similarity";
		}
		algorithm = algorithm+"(within edition) for Sidebar articles";

		try {
			stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
			stepVo.setParameters(("Threshold: "+THRESHOLD_WITH_TODAY_ARTICLES).getBytes(ConfigProperties.charset));
			stepVo.setArticleIn(getIds(articleIn).getBytes(ConfigProperties.charset));
			stepVo.setArticleOut(getIds(articleOut).getBytes(ConfigProperties.charset));
			stepVo.setFeedItemIdList((logVo.getFeedItemIdList() != null ? logVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
			stepVo.setScore(logVo.getScore());
			stepVo.setZipUrl(zipUrl);
			stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//step information end

		DataHelper2.insertArticleSelectionStepToDB(stepVo);
	}

}
