package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.DuplcateArticleCheckVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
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
import org.springframework.util.Assert;

public class FeedItemDAOv7 extends FeedItemDAO {
	
	private static Log textLog = LogFactory.getLog("acw.text");

	/**
	 * Resolved once when the class loads, as a "duplicate" folder under the configured image base
	 * directory, or under "tmp" if none is set.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"),
			"duplicate");

	/**
	 * While false, no per-article text files are written, no zip is built or uploaded, and the zip
	 * URL on the step record stays empty.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;

	/**
	 * Checks one candidate against the articles already picked for this edition. Slot 0 of the
	 * text array is the candidate and slots 1..i-1 hold the picked articles. An exact id or
	 * headline match returns true before any scoring, and in that case no step record is written.
	 */
	private boolean isDuplicateArticle(Map<Long, FeedItemVOv2> finalSelection, FeedItemVOv2 candidateArticle,
			TextSimilarityLogVO logVo, ReportComponent reportComponent) throws DBException {

		boolean isDuplicate = false;

		if (finalSelection == null || finalSelection.size() <= 0) {
			return isDuplicate;
		}
		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setStartTime(System.currentTimeMillis());

		String[] fileContents = new String[finalSelection.size() + 1];
		String filePaths[] = new String[fileContents.length];
		List<String> filesList = new ArrayList<String>();

		String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-" + UUID.randomUUID() + ".zip");

		List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>();
		List<FeedItemVOv2> articleOut = new ArrayList<FeedItemVOv2>();
		articleIn.add(candidateArticle);

		fileContents[0] = candidateArticle.getTextNode();
		int i = 1;
		FeedItemVOv2 existArticle = null;
		StringBuffer feedItemIdStr = new StringBuffer();
		feedItemIdStr.append(candidateArticle.getFeedItemId()).append(",");
		for (Iterator<Long> keyIt = finalSelection.keySet().iterator(); keyIt.hasNext();) {
			existArticle = finalSelection.get(keyIt.next());

			// Headlines are trimmed and compared ignoring case, so "Foo " and "foo" count as the
			// same title.
			if (existArticle != null
					&& (existArticle.getFeedItemId().longValue() == candidateArticle.getFeedItemId().longValue() || (existArticle
							.getFeedItemHeadline().trim().equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim())))) {
				isDuplicate = true;
				break;
			}
			if (existArticle != null) {
				feedItemIdStr.append(existArticle.getFeedItemId()).append(",");
				fileContents[i] = existArticle.getTextNode();
				filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");

				if (IS_NEED_GENERATE_ZIPFILE) {
					ConverterHelper.writeFile(fileContents[i], filePaths[i]);
				}

				if (!filesList.contains(filePaths[i]))
					filesList.add(filePaths[i]);

				articleIn.add(existArticle);
				articleOut.add(existArticle);
				i++;
			}
		}
		if (isDuplicate) {
			return isDuplicate;
		}
		textLog.info("Calc Similarity -> feeditemId list ->"+candidateArticle.getFeedItemId()+","+feedItemIdStr.toString());
		// Drops the trailing comma. The buffer always holds at least the candidate id and a comma,
		// so the substring is never empty.
		logVo.setFeedItemIdList(feedItemIdStr.substring(0, feedItemIdStr.length() - 1));
		logVo.setStartTime(System.currentTimeMillis());
		// A null or negative per-component threshold falls back to the library default, so 0 is
		// still a valid explicit threshold.
		double threshold = (reportComponent.getTodayThreshold() != null) && (reportComponent.getTodayThreshold() >= 0) ? reportComponent.getTodayThreshold()
				: TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;
		logVo.setReportComponent(reportComponent);
		isDuplicate = TextSimilarityUtil.isDuplicate(fileContents, threshold, logVo);
		// When the candidate is kept, the out list equals the in list including the candidate.
		// When it is rejected, only the picked articles are recorded as out.
		if (!isDuplicate) {
			articleOut = articleIn;
		}

		boolean isZipFileReady = false;
		String zipUrl = "";

		if (IS_NEED_GENERATE_ZIPFILE) {
			// generate the zip file
			isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix() != null ? logVo.getRealMatrix().toString() : "");
			if (isZipFileReady) {
				int expiredMilliseconds = -1702967296;

				zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(),
						expiredMilliseconds, "application/zip");
			}
		}
		// erase temp files
		for (int mm = 0; mm < i; mm++) {

			if (filePaths[mm] != null) {
				File file = new File(filePaths[mm]);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		
		// The zip is only needed for the upload, so it is removed afterwards. If it was never
		// generated, nothing is there to delete.
		File file = new File(zipFilePath);
		if (file.exists())
			file.delete();

		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName()
				+ ")");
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
		algorithm += "(within edition)";
		try {

			stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
			stepVo.setParameters(("Threshold: " + threshold).getBytes(ConfigProperties.charset));
			stepVo.setArticleIn(getIds(articleIn).getBytes(ConfigProperties.charset));
			stepVo.setArticleOut(getIds(articleOut).getBytes(ConfigProperties.charset));
			stepVo.setFeedItemIdList((logVo.getFeedItemIdList() != null ? logVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
			stepVo.setScore(logVo.getScore());
			stepVo.setZipUrl(zipUrl);
			stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A DBException here is not caught and reaches the caller of isDuplicateArticle.
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		return isDuplicate;
	}

	private void checkDuplicateImagesWithTaskImages(List<TaskImageVO> oldTaskImages, List<FeedItemImageVO> feedItemImageVOList,
			Map<FeedItemImageVO, TaskImageVO> duplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		ImageJNAUtil.checkDuplicateImages(oldTaskImages, feedItemImageVOList, duplicateImageMap, uniqueImageList,IMAGE_FOLDER, reportComponent);
	}
	
	/**
	 * 
	 * @param oldTaskArticles
	 * @param relevantSubResourceTaskArticles
	 * @param candidateArticles
	 * @param isUseTextSimilarityCalc
	 * @param isCheckSameTitle
	 * @param oldArticlesThreshold
	 * @param todayThreshold
	 * @param groupThreshold
	 * @param reportComponent
	 * @param groupAllowExceedNum
	 * @return
	 * The key is: feedItemId1-feedItemId2 (smaller id first). If one feedItem is null, key is: feedItemId-
	 * Eg.: to mark feeditem(id=11 and 22) as duplicated, the key is "11-22" or "11-"
	 */
	public static Map<String, Boolean> checkDuplicateArticle(List<TaskArticleVO> oldTaskArticles, List<TaskArticleVO> relevantSubResourceTaskArticles,List<FeedItemVOv2> candidateArticles, boolean isUseTextSimilarityCalc,  boolean isCheckSameTitle, Double oldArticlesThreshold, Double todayThreshold, Double groupThreshold, ReportComponent reportComponent, Integer groupAllowExceedNum) {
		Map<String, Boolean> similarityMap = new HashMap<String, Boolean>();
		// With no candidates, nothing is logged and an empty map is returned.
		if (null == candidateArticles || candidateArticles.size() == 0) {
			return similarityMap;
		}

		DuplcateArticleCheckVO checkVO = new DuplcateArticleCheckVO();
		// A start index of -1 means that group is absent. The groups are appended in the order
		// old, relevant, current, and each start is the count before its append. For example, 3
		// old and 2 relevant articles give starts 0, 3 and 5.
		int oldArticlesStartIndex = -1;
		int relevantArticlesStartIndex = -1;
		int newCandidateArticlesStartIndex = -1;
		/*****
		 * prepare content
		 */
		//for old task articles
		if (null != oldTaskArticles && oldTaskArticles.size() > 0) {
			oldArticlesStartIndex = 0;
			checkVO.appendOldArticles(oldTaskArticles);
		}
		//for relevant sub-resource articles
		if (null != relevantSubResourceTaskArticles && relevantSubResourceTaskArticles.size() > 0) {
			relevantArticlesStartIndex = 0;
			if (checkVO.getArticleIds().size() > 0) {
				relevantArticlesStartIndex = checkVO.getArticleIds().size();
			}
			checkVO.appendRelevantArticles(relevantSubResourceTaskArticles);
		}
		//for  candidate articles
		if (checkVO.getArticleIds().size() > 0) {
			newCandidateArticlesStartIndex = checkVO.getArticleIds().size();
		} else {
			newCandidateArticlesStartIndex = 0;
		}
		checkVO.appendCurrentArticles(candidateArticles);

		/********
		 * get same title articles, if need
		 */
		Map<String, Boolean> titleDuplicatedMap = TextSimilarityUtil.buildDeplicatedMapForTitle(candidateArticles, checkVO, isCheckSameTitle);

		/***************
		 * Calc similarity between candidate articles and old/relevant articles
		 */
		TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
		tlogVo.setTaskId(reportComponent.getTaskId());
		tlogVo.setClientId(reportComponent.getClientId());
		tlogVo.setResourceId(reportComponent.getResourceId() + "");
		tlogVo.setStartTime(System.currentTimeMillis());
		tlogVo.setFeedItemIdList(org.hibernate.util.StringHelper.toString(checkVO.getArticleIds().toArray(new Long[checkVO.getArticleIds().size()])));

		if (isUseTextSimilarityCalc) {
			similarityMap = TextSimilarityUtil.checkIsDuplicateWithBulkedArticles(candidateArticles,
					checkVO.getFileContents().toArray(new String[checkVO.getFileContents().size()]),
					 checkVO.getArticleIds().toArray(new Long[checkVO.getArticleIds().size()]),
					oldArticlesThreshold, groupThreshold, todayThreshold, tlogVo,
					oldArticlesStartIndex, relevantArticlesStartIndex,
					newCandidateArticlesStartIndex);
		} else {
			similarityMap = TextSimilarityUtil.buildIintialDeplicatedMap(checkVO.getCurrentArticleIds().toArray(new Long[checkVO.getCurrentArticleIds().size()]), false);
			tlogVo.setEndTime(System.currentTimeMillis());
		} 
		// Title matches are applied last, so they override any similarity result stored under the
		// same key.
		similarityMap.putAll(titleDuplicatedMap);

		// Logging failures are only printed, and the similarity map is still returned.
		try {
			insertTextSimilarityLogToDB(tlogVo);
		} catch (DBException e1) {
			e1.printStackTrace();
		}

		/*****
		 * insert one record for new ArticleSelectionVO
		 */
		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName()
				+ ")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId() + "");
		stepVo.setCreateDatetime(DateHelper.now());
		stepVo.setEndTime(System.currentTimeMillis());
		// The duration is taken from the similarity log timings, not from this step record's own
		// start.
		stepVo.setDuration(tlogVo.getEndTime() - tlogVo.getStartTime());

		String algorithm = "";
		if (isUseTextSimilarityCalc) {
			if (TextSimilarityUtil.IS_USE_TOPIC) {
				algorithm = "Topic Similarity";
			} else {
				algorithm = "Term Similarity";
			}

		} else {
			algorithm = "Don't check similarity.";
		}
		algorithm += "(across past editions)";
		try {

			stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
			stepVo.setParameters(("Threshold with old article: " + oldArticlesThreshold + ", Threshold with relevant article: " + groupThreshold
					+ ", Threshold with current article:" + todayThreshold).getBytes(ConfigProperties.charset));
			String tmpIds = org.hibernate.util.StringHelper.toString(checkVO.getCurrentArticleIds().toArray(new Long[checkVO.getCurrentArticleIds().size()]));
			stepVo.setArticleIn(tmpIds.getBytes(ConfigProperties.charset));
			// Reads the duplicate flags the candidates carry at this point. Matches with old
			// articles or with other candidates always exclude. When groupAllowExceedNum is above
			// 0, matches with relevant sub-resource articles are kept. groupAllowExceedNum must
			// not be null because it is unboxed here.
			List<Long> articleOutIdLst = new ArrayList<Long>();
			for (FeedItemVOv2 obj : candidateArticles) {
				if (obj.isDuplicateWithOldTaskArticles() || obj.isDuplicateWithOtherCandidates()) {
					continue;
				}
				if (groupAllowExceedNum > 0) {
					articleOutIdLst.add(obj.getFeedItemId());
					continue;
				}
				if (obj.isDuplicateWithRelevantSubresourceTaskArticles()) {
					continue;
				}
				articleOutIdLst.add(obj.getFeedItemId());
			}
			tmpIds = org.hibernate.util.StringHelper.toString(articleOutIdLst.toArray(new Long[articleOutIdLst.size()]));
			stepVo.setArticleOut(tmpIds.getBytes(ConfigProperties.charset));
			stepVo.setFeedItemIdList((tlogVo.getFeedItemIdList() != null ? tlogVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
			stepVo.setScore(tlogVo.getScore());
			stepVo.setZipUrl(null);
			stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
		} catch (DBException e) {
			e.printStackTrace();
		}

		/************
		 * insert one record into ReportCalcLogVO
		 */
		ReportCalcLogVO logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		logVo.setStepCommentsStr("Calc text similarity with old task articles and relevant articles. The feeditem ids are "
				+ (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList()) + ". old threshold-" + oldArticlesThreshold
				+ ", relevant threshold-" + groupThreshold + ",candidated threshold-" + todayThreshold);
		logVo.setCreateDatetime(DateHelper.now());
		try {
			DataHelper2.insertReportCalcLogToDB(logVo);
		} catch (DBException e) {
			e.printStackTrace();
		}

		return similarityMap;
	}
	/**
	 * 
	 * @param similarityMap
	 * @param candidateA
	 * @param candidateB
	 * @return whether the two articles are marked as duplicates in the similarity map
	 */
	public static boolean isDuplicate(Map<String, Boolean> similarityMap, FeedItemVOv2 candidateA, FeedItemVOv2 candidateB){
		// Builds the key in the same "smaller-larger" or "id-" form that checkDuplicateArticle
		// documents. A missing key means not duplicate.
		String key = null;
		
		// Spring's Assert throws IllegalArgumentException on a null or empty map, so callers must
		// pass a populated map even when no pair is marked.
		Assert.notNull(similarityMap, "similarityMap can not be null!");
		Assert.notEmpty(similarityMap, "similarityMap can not be empty!");
		if (null == candidateA && null == candidateB) {
			return false;
		}
		
		if (null == candidateA) {
			key = candidateB.getFeedItemId() + "-";
		} else if (null == candidateB) {
			key = candidateA.getFeedItemId() + "-";
		} else if (candidateA.getFeedItemId() < candidateB.getFeedItemId()) {
			key = candidateA.getFeedItemId() + "-" + candidateB.getFeedItemId();
		} else {
			key = candidateB.getFeedItemId() + "-" + candidateA.getFeedItemId();
		}
		
		return (similarityMap.get(key) == null) ? false : similarityMap.get(key);
		
	}
	
	/**
	 * An article already present in the status map is reported as a duplicate without any text
	 * comparison, and logging is turned off on the log record.
	 */
	private boolean isDuplicateArticle(List<TaskArticleVO> oldTaskArticles, FeedItemVOv2 element, TextSimilarityLogVO logVo, Map<Long, FeedItemVOv2> candidateArticleStatusMap) {
		if(candidateArticleStatusMap != null && candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(element.getFeedItemId());
			
			
			logVo.setNeedLog(false);
			
			return true;
		}
		
		return false;
	}

}
