package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ReadContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedSubTask;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedTask;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.TaskInfo;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv3 extends FeedItemDAOv2 {

	private static final Log log = LogFactory.getLog(FeedItemDAOv3.class);
	/**
	 * Separate logger for similarity traces, kept apart from the main log.
	 */
	private static Log textLog = LogFactory.getLog("acw.text");
	
	/**
	 * While this is true, the shortcut that takes only the first candidate image is never used.
	 */
	private static boolean mustChkImag = true;
	// Each try of findProperArticle nests about two more calls, so one search on a thread stops
	// after this many tries, well within the thread's stack, and ends as a failed selection.
	private static final int MAX_SELECTION_TRIES = 500;
	private static final ThreadLocal<int[]> selectionTries = new ThreadLocal<int[]>();
	
	@Override
	public ReportComponent findReadyGenericReportComponentsForBestSelection(UnprocessedTask unprocessedTask) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[autopopulate][ForBestSelection] fired...");
		}
		
		ReportComponent reportComponent = new ReportComponent();
		reportComponent.setTaskId(unprocessedTask.getTaskId());
		reportComponent.setCreateDatetime(unprocessedTask.getCreateDatetime());
		reportComponent.setSubResourceId(unprocessedTask.getSubResourceId());
		reportComponent.setResourceId(unprocessedTask.getResourceId());
		reportComponent.setTaskNo(unprocessedTask.getTaskNo());
		reportComponent.setClientId(unprocessedTask.getClientId());
		reportComponent.setDataSelectOptions(unprocessedTask.getDataSelectOptions());
		reportComponent.setGenerateOptions(unprocessedTask.getGenerateOptions());
		
		if (log.isInfoEnabled()) {
			log.info(":::[autopopulate][ForBestSelection] taskId->" + unprocessedTask.getTaskId() + ", clientId->" + unprocessedTask.getClientId());
		}
		
		String startDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getStartDatetime(), "yyyy-MM-dd HH:mm:ss");
		String endDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");
		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);
		
		if (log.isInfoEnabled()) {
			log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() + ", startDateStr->" + startDateStr + ", endDateStr->" + endDateStr);
		}
		
		//0. Find out all VALID rss feeds for this task, and put them into one StringBuilder-feedInfoIds.
		StringBuilder feedInfoIdsb = new StringBuilder();
		String feedInfoIds = "";
		if (unprocessedTask.getSubTasks() != null && unprocessedTask.getSubTasks().size() > 0) {
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator();
			while (subTaskIt.hasNext()) {
				UnprocessedSubTask subTask = subTaskIt.next();
				
				// These feed types add no feed id to the candidate query.
				if (subTask.getFeedType() == 2
						|| subTask.getFeedType() == 3
						|| subTask.getFeedType() == 4
						|| subTask.getFeedType() == 31) {
					//skip these feed types
				} else {
					if (log.isInfoEnabled()) {
						log.info(":::[autopopulate][ForBestSelection] subTask->" + subTask.getSubTaskId() + ", isRequireComplete->" + subTask.isRequireComplete());
					}

					//consider these conditions:
					//. It's NOT required complete.
					//. THE TASK WILL BE TIME OUT for generating report.

					if (subTask.isRequireComplete()) {
						//check whether it's complete or not, ONLY FOR required complete and not timed out tasks
						if (!new Timestamp(System.currentTimeMillis()).after(new Timestamp(unprocessedTask.getCreateDatetime().getTime() + 1000 * 60 * 60 * ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L)))
								&& !checkFeedItemComplete(subTask.getFeedId(), reportComponent.getStartDateStr(), reportComponent.getEndDateStr())) {
							//the data is not complete now. A single RSS is required complete, and the task is required complete.
							if (log.isInfoEnabled()) {
								log.info(":::[autopopulate][ForBestSelection]the subTask is not complete now. (FeedId->"+subTask.getFeedId() + ")");
							}
							// Null means no report component is produced on this pass.
							return null;
						}
						
						if (log.isInfoEnabled()) {
							log.info(":::[autopopulate][ForBestSelection]findAllValidRssItems for feedId->" + subTask.getFeedId());
						}
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					} else {
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					}
				}
			}
		}
		// Drops the trailing comma, e.g. "12,15," becomes "12,15". If no subtask qualifies, the
		// string stays empty and is passed on as it is.
		if (feedInfoIdsb.length() > 0) {
			feedInfoIds = feedInfoIdsb.substring(0, feedInfoIdsb.length() - 1);
		}
		
		//get historical task list data. Time range is definted by task option - continuous time set
		long continousTimeSet = 0;
		if (reportComponent.getDataSelectOptions() != null) {
			continousTimeSet = reportComponent.getDataSelectOptions().getTimeSet();
		}
		// Goes back timeSet days from the task's create time and then to the start of that day.
		// For example, created on the 15th at 10:30 with timeSet 3 gives the 12th at 00:00.
		Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(), Calendar.DAY_OF_YEAR, -(int)continousTimeSet);  // go back continousTimeSet days
		backDT = DateHelper.dayStart(backDT);  // reset DateTime to the start of that day
		reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));
		
		List<TaskInfo> taskList = findRelevantTasks(reportComponent);
		List<TaskArticleVO> oldTaskArticles = null;
		List<TaskImageVO> oldTaskImages = null;
		
		StringBuilder relevantTaskIds = new StringBuilder();
		if (taskList != null && taskList.size() > 0) {
			for (int i=0; i<taskList.size(); i++) {
				relevantTaskIds.append(taskList.get(i).getTaskId());
				if (i != taskList.size() - 1) {
					relevantTaskIds.append(",");
				}
			}
			
			oldTaskArticles = findRelevantTaskArticles(relevantTaskIds);
			oldTaskImages = findRelevantTaskImages(relevantTaskIds);
		}
		
		//1. Prepare article information with regards to article selection rules
		
		//2. Prepare available article candidates from DB for each article need
		ContentRules systemRule = ReadContentRules.loadSystemRules(reportComponent.getGenerateOptions().getTemplateName(), reportComponent.getGenerateOptions().getPageRanges());
		
		log.info("[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", templateName->" + reportComponent.getGenerateOptions().getTemplateName() + "rule->" + JsonHelper.toJsonString(systemRule, ContentRules.class, new String[]{"pageSemanticsInfo"}));
		
		int selectedArticleCount = 0;
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		systemRule.setManualTaskId(unprocessedTask.getTaskId());

		List<String> errorMessages = new ArrayList<String>();
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();  //article rule map, key is current article index.
		
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();  //key: articleIndex, value->candidate articles based on rule
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();  //key: articleIndex-articleFeedItemId, value->candidate images based on rule
		
		//Description for task article
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();  //key: article index, value: article desc used for PDM

		// Rule keys must run from 0 without gaps. Main articles come first, then sidebar articles
		// in order. findProperArticle compares the key with ruleMap.size() to detect the end.
		Long articleIndex = 0L;  //article index, used as the unique key of article rules

		Map<Long, Integer> duplicateWithOldTaskArticles = new HashMap<Long, Integer>();

		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;
		
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();  //key: articleIndex, value->selected FeedItemVO
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();  //key: feedItemId, value->selected images for this FeedItemVO

		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		
		//try to find out some candidates firstly.
		deleteLastTimeLog(reportComponent.getTaskId());
		for (Article mainTargetArticle : mainArticleList) {
			//check main articles
			ruleMap.put(articleIndex, mainTargetArticle);
			
			pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", mainTargetArticle.getId()));

			if (log.isInfoEnabled()) {
				log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Main Article, articleId->" + mainTargetArticle.getId());
			}
			
			//all statuses for proper candidate Articles
			//find out all valid candidate articles based on this mainTargetArticle.
			candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle, feedInfoIds, new MiscOptions());
			candidateArticles = removeOldTaskDuplicateArticles(candidateArticles, oldTaskArticles, reportComponent, duplicateWithOldTaskArticles);
			candidateArticleMap.put(articleIndex, candidateArticles);

			//find out suitable images for each candidate articles
			if (mainTargetArticle.getTotalMaxFigCount() > 0) {
				// Images are only fetched when the rule allows at least one figure.
				candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
				removeOldTaskDuplicateImages(candidateImageListMap, oldTaskImages, reportComponent);
				if (candidateImageListMap != null && candidateImageListMap.size() > 0) {
					Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
					while (imageKeyIt.hasNext()) {
						Long feedItemIdKey = imageKeyIt.next();
						// The rule index is part of the key because the same feed item can be a
						// candidate for several rules.
						candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
					}
				}
			}
			
			articleIndex ++;
		}

		for (Sidebar sidebar : systemRule.getSidebars().getSidebar()) {
			//check sidebar articles
			for (Article sidebarTargetArticle : sidebar.getArticle()) {
				ruleMap.put(articleIndex, sidebarTargetArticle);
				
				pdmArticleDesc.put(articleIndex, String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()));
				
				if (log.isInfoEnabled()) {
					log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Sidebar Article, sidebar->" + sidebar.getName() + ", articleId->" + sidebarTargetArticle.getId());
				}
				
				//all statuses for proper candidate Articles
				//find out all valid candidate articles based on this sidebarTargetArticle.
				candidateArticles = findCandidateArticles(reportComponent, sidebarTargetArticle, feedInfoIds, new MiscOptions());
				candidateArticles = removeOldTaskDuplicateArticles(candidateArticles, oldTaskArticles, reportComponent, duplicateWithOldTaskArticles);
				candidateArticleMap.put(articleIndex, candidateArticles);

				//find out suitable images for each candidate articles
				if (sidebarTargetArticle.getTotalMaxFigCount() > 0) {
					candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
					removeOldTaskDuplicateImages(candidateImageListMap, oldTaskImages, reportComponent);
					if (candidateImageListMap != null && candidateImageListMap.size() > 0) {
						Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
						while (imageKeyIt.hasNext()) {
							Long feedItemIdKey = imageKeyIt.next();
							candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
						}
					}
				}
				articleIndex ++;
			}
		}

		boolean isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, reportComponent, duplicateWithOldTaskArticles);

		removeTmpImageFile(tmpTaskImageVOMap, tmpFeedItemImageVoMap);
		
		reportComponent.setSystemRules(systemRule);
		if (errorMessages.size() > 0) {
			reportComponent.getMessages().addAll(errorMessages);
		}
		
		if (reportComponent.getPageSemanticsMetas() == null) {
			reportComponent.setPageSemanticsMetas(new ArrayList<PageSemanticsMeta>());
		}
		// Page semantics are added in map iteration order, not in rule index order.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while (ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (articleRule.getPsm() != null) {
				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());

				reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		
		if (log.isInfoEnabled()) {
			log.info(":::[autopopulate][ForBestSelection]taskId->"+unprocessedTask.getTaskId()+", errorMessages.size - " + errorMessages.size() + ", isFoundMatchedArticles - " + isFoundMatchedArticles);
		}
		if (errorMessages.size() == 0 && isFoundMatchedArticles) {
			if (log.isInfoEnabled()) {
				log.info(":::[autopopulate][ForBestSelection]return a valid reportComponent for taskId->"+unprocessedTask.getTaskId());
			}
			reportComponent.setFoundValidArticlesForPdf(true);
			return reportComponent;
		} else if (new Timestamp(System.currentTimeMillis()).after(new Timestamp(unprocessedTask.getCreateDatetime().getTime() + 1000 * 60 * 60 * ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L)))) {
			//the task is timeout.
			//generate a general report
			reportComponent.getPageSemanticsMetas().clear();
			reportComponent.getSelectedFeedItemIds().clear();
			reportComponent.getCandidateFeedItemMap().clear();
			for (Article oldArticleRule : ruleMap.values()) {
				oldArticleRule.setPsm(null);
			}
			finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
			finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
			ruleMap = new HashMap<Long, Article>();

			boolean isFoundOne = populateArticlesWithAllCandidates(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, reportComponent, feedInfoIds, systemRule, oldTaskArticles, oldTaskImages, duplicateWithOldTaskArticles);
			
			if (isFoundOne) {
				reportComponent.setFoundValidArticlesForPdf(true);
				if (log.isInfoEnabled()) {
					log.info(":::[autopopulate][ForBestSelection]taskId->"+unprocessedTask.getTaskId()+", find a general result, not a good one");
				}
			} else {
				reportComponent.setFoundValidArticlesForPdf(false);
				if (log.isInfoEnabled()) {
					log.info(":::[autopopulate][ForBestSelection]taskId->"+unprocessedTask.getTaskId()+", no new valid articles for it.");
				}
			}
			
			return reportComponent;
		} else {
			if (log.isInfoEnabled()) {
				log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->"+unprocessedTask.getTaskId());
			}
			return null;
		}
	}
	
	/**
	 * Populate articles based on all candidates.
	 * 
	 * @param ruleMap
	 * @param finalSelectionArticleMap
	 * @param finalSelectionImageMap
	 * @param reportComponent
	 * @param feedInfoIds
	 * @param systemRule
	 * @param oldTaskArticles
	 * @param oldTaskImages
	 * @param duplicateWithOldTaskArticles
	 * @return whether at least one article was found
	 * @throws DBException 
	 */
	private boolean populateArticlesWithAllCandidates(Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap,  Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, ReportComponent reportComponent, String feedInfoIds, ContentRules systemRule, List<TaskArticleVO> oldTaskArticles, List<TaskImageVO> oldTaskImages, Map<Long, Integer> duplicateWithOldTaskArticles) throws DBException {
		// Fallback used after timeout. It fills rules from every article in the date range,
		// without the per-rule char limits, and returns true if any rule got an article.
		boolean isFound = false;
		
		List<FeedItemVOv2> candidateArticles = findAllCandidateArticles(reportComponent, feedInfoIds);
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
		
		//set all required article rules.
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		Long articleIndex = 0L;
		// Main-article rules take keys 0..n-1 here as well, ahead of the sidebar rules.
		for (Article mainTargetArticle : mainArticleList) {
			ruleMap.put(articleIndex, mainTargetArticle);
			articleIndex ++;
		}
		
		//Set up a max lenght : new order should be 1-1-1 2-2-2 3-3-3....
		if (systemRule.getSidebars() != null && systemRule.getSidebars().getSidebar() != null && systemRule.getSidebars().getSidebar().size() > 0) {
			boolean isNeedStop = false;
			int maxIndex = Integer.MIN_VALUE;
			int index = 0;
			while (!isNeedStop) {
				for (int i=0; i<systemRule.getSidebars().getSidebar().size(); i++) {
					if (systemRule.getSidebars().getSidebar().get(i).getArticle() != null && systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0 && index < systemRule.getSidebars().getSidebar().get(i).getArticle().size()) {
						ruleMap.put(articleIndex, systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
						articleIndex ++;
						if (log.isInfoEnabled()) {
							log.info(":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]TaskId->" + reportComponent.getTaskId() + ", articleType->Sidebar Article, sidebar->" + systemRule.getSidebars().getSidebar().get(i).getName());
						}
						if (maxIndex < systemRule.getSidebars().getSidebar().get(i).getArticle().size()-1) {
							maxIndex = systemRule.getSidebars().getSidebar().get(i).getArticle().size()-1;
						}
					}
				}
				if (maxIndex <= index) {
					isNeedStop = true;
				}
				index ++;
			}
		}
		
		//begin to fill up all articles one by one based on article rules.
		if (candidateArticles != null && candidateArticles.size() > 0 && ruleMap.size() > 0) {
			int maxArticleRuleIndex = ruleMap.size() - 1;
			Long articleRuleIndex = 0L;  //current article rule index.
			Article articleRule = null;
			FeedItemVOv2 candidateArticle = null;
			TaskArticleVO duplicateTaskArticle = null;
			TextSimilarityLogVO logVo = null;
			for (int i=0; i<candidateArticles.size(); i++) {
				candidateArticle = candidateArticles.get(i);
				// All rules are filled, so the remaining candidates are ignored.
				if (articleRuleIndex > maxArticleRuleIndex) {
					break;
				}

				articleRule = ruleMap.get(articleRuleIndex);
				
				//check: whether it's a valid candidate article
				//1. Whether it's a new article
				logVo = new TextSimilarityLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId()+"");
				// The first check is against articles of earlier relevant tasks. Only a candidate
				// that passes it is checked against articles already chosen in this pass.
				duplicateTaskArticle = isDuplicateArticle(oldTaskArticles, candidateArticle, logVo, duplicateWithOldTaskArticles);

				//Log similarity result into DB
				insertTextSimilarityLogToDB(logVo);
				
				if (duplicateTaskArticle == null) {
					//2. Whether it's duplicate with already selected articles
					logVo = new TextSimilarityLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId()+"");
					boolean isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, logVo, duplicateWithOldTaskArticles);

					//Log similarity result into DB
					insertTextSimilarityLogToDB(logVo);
					
					if (log.isInfoEnabled()) {
						log.info("[BestSelection-findProperArticle][populateArticlesWithAllCandidates]articleRuleIndex->"+articleRuleIndex+"candidateArticleFeedItemId->"+candidateArticle.getFeedItemId()+", title->"+candidateArticle.getFeedItemHeadline());
					}
						
					if (!isDuplicateArticle) {
						//set articleRule baisc information
						articleRule.setUsedFeedItemId(candidateArticle.getFeedItemId());
						articleRule.setUsedArticleCharCount(candidateArticle.getCharCount().intValue());
						articleRule.setUsedArticleWordCount(candidateArticle.getWordCount().intValue());
						
						articleRule.setUsedArticleTitle(candidateArticle.getFeedItemHeadline());
						
						articleRule.setPublishDateStr(DateHelper.toString(candidateArticle.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
						articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics(candidateArticle.getFeedItemData()));
						articleRule.getPageSemanticsInfo().setContent(candidateArticle.getTextNodeData());
						articleRule.getPageSemanticsInfo().setPageSemantics(candidateArticle.getFeedItemData());
						articleRule.setFound(true);
						
						PageSemanticsMeta psm = new PageSemanticsMeta(candidateArticle.getFeedItemId().longValue(), candidateArticle.getFeedItemData());
						articleRule.setPsm(psm);
						psm.setCharCount(candidateArticle.getCharCount());
						psm.setMiscOptions(new MiscOptions());
						psm.setTitle(candidateArticle.getFeedItemHeadline());
						psm.setItemDate(candidateArticle.getPublishDatetime());
						psm.setUrl(candidateArticle.getFeedItemUrl());
						// Feed id 0 is used when the item carries no feed info.
						psm.setFeedId((candidateArticle.getFeedInfo() != null) ? candidateArticle.getFeedInfo().getFeedId().longValue() : 0L);
						psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
						psm.setWordCount(candidateArticle.getWordCount());
					
						//try to find images
						if (articleRule.getTotalMinFigCount() > 0) {
							Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
							
							List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
							
							//duplicate image check is only required for some sub resources
							boolean isNeedChkDupImage = true;
							if (null == reportComponent.getSubResourceId() || reportComponent.getSubResourceId().longValue() != 1055L
									&& reportComponent.getSubResourceId().longValue() != 1053L
									&& reportComponent.getSubResourceId().longValue() != 1070L
									&& reportComponent.getSubResourceId().longValue() != 1071L) {
								isNeedChkDupImage = false;
							}
							if (!mustChkImag && !isNeedChkDupImage) {
								List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
								if (null != candiateImageLst && candiateImageLst.size() > 0) {
									uniqueImageList.add(candiateImageLst.get(0));
								}
							} else {
								checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageListMap.get(candidateArticle.getFeedItemId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
							}
							
							//log tmp task image
							Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
							tmpTaskImageVOMap = logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);
							
							//log tmp feeditem image
							Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
							tmpFeedItemImageVoMap = logTmpFeedItemImage(tmpFeedItemImageVoMap, candidateImageListMap.get(candidateArticle.getFeedItemId()));
							
							//keep only the images not used by old tasks as candidates
							candidateImageListMap.put(candidateArticle.getFeedItemId(), new ArrayList<FeedItemImageVO>());
							if (uniqueImageList.size() > 0) {
								for (FeedItemImageVO uniqueImage : uniqueImageList) {
									candidateImageListMap.get(candidateArticle.getFeedItemId()).add(uniqueImage);
								}
							}
							
							//check the remaining candidates against images of already selected articles
							uniqueImageList = new ArrayList<FeedItemImageVO>();
							Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem = new HashMap<FeedItemImageVO, FeedItemImageVO>();
							isNeedChkDupImage = true;
							if (null == reportComponent.getSubResourceId() || reportComponent.getSubResourceId().longValue() != 1055L
									&& reportComponent.getSubResourceId().longValue() != 1053L
									&& reportComponent.getSubResourceId().longValue() != 1070L
									&& reportComponent.getSubResourceId().longValue() != 1071L) {
								isNeedChkDupImage = false;
							}
							if (!mustChkImag && !isNeedChkDupImage) {
								List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
								if (null != candiateImageLst && candiateImageLst.size() > 0) {
									uniqueImageList.add(candiateImageLst.get(0));
								}
							} else {
								findUnqiueImages(finalSelectionImageMap, candidateImageListMap.get(candidateArticle.getFeedItemId()), jnaDuplicateImageMapFeedItem, uniqueImageList, reportComponent);
							}
							
							//set each image's status and type
							//requiredFigCount + optionalFigCount:
							//	if articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount, check its aspectWHRatio.
							//		if it's >= articleRuleFloatFigWHRatioValue, mark it as a floating fig
							//inlineFigCount:
							//	if articleRuleMaxInlineFigCount > inlineFigCount, mark this image as type 2 (inline fig)

							//required to know current candidate article has enough images for this article rule.
							//required fig count in this article
							int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
							//optional fig count in this article
							int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
							//inline fig count in this article
							int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0;
							
							int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0;
							int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0;
							int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0;
							
							int floatingFigCount = 0;
							int requiredFigCount = 0;
							int optionalFigCount = 0;
							int inlineFigCount = 0;
							
							boolean isNotFoundEnoughImages = false;
							
							List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
							List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
							
							//select floating/inline images for this article, the rest are not used.
							for (FeedItemImageVO imageVo : uniqueImageList) {
								//required/optional fig
								if (articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount) {
									//check its aspect ratio
									if (imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
										imageVo.setPdmImageType(1);
										imageVo.setPdmImageOption("");
										selectedImages.add(imageVo);
										floatingFigCount ++;
									}
								} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
									imageVo.setPdmImageType(2);
									imageVo.setPdmImageOption("");
									selectedImages.add(imageVo);
									inlineFigCount ++;
								} else {
									//skip, can not be used.
									nonUsedImages.add(imageVo);
								}
							}

							finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
							finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
							if (selectedImages != null && selectedImages.size() > 0) {
								Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
								
								String[] usedImageUrls = new String[selectedImages.size()];
								int ii = 0;
								for (FeedItemImageVO image : selectedImages) {
									usedImageUrls[ii] = image.getImageUrl(); 
									selectedImageMap.put(usedImageUrls[ii], image);
									ii ++;
								}

								articleRule.setUsedImageUrls(usedImageUrls);
								
								List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
								FeedItemImageVO tmpImage = null;
								for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
									if (selectedImageMap.containsKey(imageInfo.getSrc())) {
										tmpImage = selectedImageMap.get(imageInfo.getSrc());
										if (articleRuleMinRequiredFigCount > 0 && articleRuleMaxRequiredFigCount > requiredFigCount) {
											//check its aspect ratio
											if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
												imageInfo.setImageType(1);
												imageInfo.setFloatingImageType("required");
												selectedImageInfoList.add(imageInfo);
												requiredFigCount ++;
											}
										} else if (articleRuleMinOptionalFigCount > 0 && articleRuleMaxOptionalFigCount > optionalFigCount) {
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("optional");
											selectedImageInfoList.add(imageInfo);
											optionalFigCount ++;
										} else if (articleRuleMinInlineFigCount > 0 && articleRuleMaxInlineFigCount > inlineFigCount) {
											imageInfo.setImageType(2);
											imageInfo.setFloatingImageType("");
											selectedImageInfoList.add(imageInfo);
											inlineFigCount ++;
										}
									}
								}

								articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
							} else {
								articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
							}
							
						} else {
							finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
							//this article does not need any image, an empty List will be used in pdm generator.
							articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
						}
						
						articleRuleIndex ++;
					}
				}
			}
		}
		
		//verify whether all rules have been found out valid articles.
		Long ruleMapKey = null;
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while (ruleMapKeyIt.hasNext()) {
			ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (articleRule.getPsm() != null) {
				isFound = true;
				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());

				reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		
		return isFound;
	}

	/**
	 * Find all candiate articles (no char count limit) for final selection over all articles.
	 * 
	 * Only consider the date range.
	 * 
	 * @param reportComponent
	 * @param feedInfoIds
	 * @return
	 * @throws DBException 
	 */
	private List<FeedItemVOv2> findAllCandidateArticles(ReportComponent reportComponent, String feedInfoIds) throws DBException {
		// Only the date range is bound here, start then end.
		Object resultList = QH2.executeQuery(SQLHelper.findAllCandidateArticles(feedInfoIds), new ProxoolPoolHelper.QueryCallbackFunc(){
			public void setParameters(PreparedStatement stmt) throws SQLException {
    			int i=0;
    			stmt.setString(++i, reportComponent.getStartDateStr());
    			stmt.setString(++i, reportComponent.getEndDateStr());
    		}
			
			public Object processResultSet(ResultSet rs) throws SQLException {
				List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
				FeedItemVOv2 element = null;
				while (rs.next()) {
					element = new FeedItemVOv2();
					int columnIndex = 1;
					element.setFeedItemId(rs.getLong(columnIndex++));
					element.setFeedItemData(rs.getBytes(columnIndex++));
					element.setFeedItemHeadline(rs.getString(columnIndex++));
					element.setPublishDatetime(rs.getTimestamp(columnIndex++));
					element.setFeedItemUrl(rs.getString(columnIndex++));
					
					FeedInfo f = new FeedInfo();
					f.setFeedId(rs.getLong(columnIndex++));
					element.setFeedInfo(f);
					
					element.setCharCount(rs.getLong(columnIndex++));
					element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
					element.setWordCount(rs.getLong(columnIndex++));
					
					element.setTextNodeData(rs.getBytes(columnIndex++));
					
					if (log.isInfoEnabled()) {
						log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]find a candidate article For loosen rule (FeedItemId->"+element.getFeedItemId());
					}
					resultList.add(element);
				}

				return resultList;
			}});
		
		return (List<FeedItemVOv2>)resultList;
	}

	/**
	 * Keeps only the candidate articles that are not duplicates of old task articles.
	 */
	private List<FeedItemVOv2> removeOldTaskDuplicateArticles(List<FeedItemVOv2> candidateArticles, List<TaskArticleVO> oldTaskArticles, ReportComponent reportComponent, Map<Long, Integer> duplicateWithOldTaskArticles) throws DBException {
		if (candidateArticles == null) {
			return null;
		}
		List<FeedItemVOv2> newArticles = new ArrayList<FeedItemVOv2>();
		for (FeedItemVOv2 candidateArticle : candidateArticles) {
			TextSimilarityLogVO logVo = new TextSimilarityLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId()+"");
			TaskArticleVO duplicateTaskArticle = isDuplicateArticle(oldTaskArticles, candidateArticle, logVo, duplicateWithOldTaskArticles);
			insertTextSimilarityLogToDB(logVo);
			if (duplicateTaskArticle == null) {
				newArticles.add(candidateArticle);
			}
		}
		return newArticles;
	}

	/**
	 * Keeps only the candidate images that are not duplicates of old task images.
	 */
	private void removeOldTaskDuplicateImages(Map<Long, List<FeedItemImageVO>> candidateImageListMap, List<TaskImageVO> oldTaskImages, ReportComponent reportComponent) {
		if (candidateImageListMap == null || oldTaskImages == null || oldTaskImages.size() == 0) {
			return;
		}
		for (Map.Entry<Long, List<FeedItemImageVO>> entry : candidateImageListMap.entrySet()) {
			List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
			checkDuplicateImagesWithTaskImages(oldTaskImages, entry.getValue(), new HashMap<FeedItemImageVO, TaskImageVO>(), uniqueImageList, reportComponent);
			entry.setValue(uniqueImageList);
		}
	}

	private void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[insertTextSimilarityLogToDB] fired...");
		}
		
		// Skips rows with no score and results reused from the cache. Duration is end minus the
		// start time set before scoring.
		if (logVo == null || logVo.getScore() == null || logVo.getScore().length == 0 || !logVo.isNeedLog()) {
			return;
		}
		
		logVo.setEndTime(System.currentTimeMillis());
		logVo.setDuration(logVo.getEndTime() - logVo.getStartTime());
		
		QH2.executeUpdate(SQLHelper.insertTextSimilarLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {

			public void setParameters(PreparedStatement stmt) throws SQLException {
				int index = 0;
				stmt.setLong(++index, logVo.getTaskId());
				stmt.setString(++index, logVo.getClientId());
				stmt.setString(++index, logVo.getResourceId());
				stmt.setString(++index, logVo.getFeedItemIdList());
				stmt.setBytes(++index, logVo.getScore());
				stmt.setTimestamp(++index, logVo.getCreateDatetime());
				stmt.setLong(++index, logVo.getDuration());
			}});
	}

	/**
	 * Find unique images with regards to the final selected images.
	 * @param finalSelectionImageMap
	 * @param jnaDuplicateImageMap :  duplicate images relationship. relevant image is key, main duplicate image is value. 
	 * @param uniqueImageList : unique images result.
	 * @param reportComponent
	 * @return 
	 */
	private Map<Long, List<FeedItemImageVO>> findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		
		return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);

	}

	/**
	 * Delete the local temporary image files.
	 * 
	 * @param tmpTaskImageVOMap
	 * @param tmpFeedItemImageVoMap
	 */
	private void removeTmpImageFile(Map<Long, TaskImageVO> tmpTaskImageVOMap, Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap) {
		if (tmpTaskImageVOMap != null && tmpTaskImageVOMap.size() > 0) {
			for (TaskImageVO taskImage : tmpTaskImageVOMap.values()) {
				if (!StringHelper.isEmpty(taskImage.getImageLocalPath())) {
					File tmpFile = new File(taskImage.getImageLocalPath());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}
		if (tmpFeedItemImageVoMap != null && tmpFeedItemImageVoMap.size() > 0) {
			for (FeedItemImageVO feedItemImage : tmpFeedItemImageVoMap.values()) {
				if (!StringHelper.isEmpty(feedItemImage.getImageLocalPath())) {
					File tmpFile = new File(feedItemImage.getImageLocalPath());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Indexes images by feed item image id, so a repeated id keeps the last entry. A null map is
	 * replaced and returned.
	 */
	private Map<Long, FeedItemImageVO> logTmpFeedItemImage(
			Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap,
			List<FeedItemImageVO> list) {
		if (tmpFeedItemImageVoMap == null) {
			tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		}
		if (list != null) {
			for (FeedItemImageVO feedItemImageVO : list) {
				tmpFeedItemImageVoMap.put(feedItemImageVO.getFeedItemImageId(), feedItemImageVO);
			}
		}
		return tmpFeedItemImageVoMap;
	}

	/**
	 * Indexes old task images by task image id, so a repeated id keeps the last entry.
	 */
	private Map<Long, TaskImageVO> logTmpTaskImage(
			Map<Long, TaskImageVO> tmpTaskImageVOMap,
			List<TaskImageVO> oldTaskImages) {
		if (tmpTaskImageVOMap == null) {
			tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		}
		if (oldTaskImages != null) {
			for (TaskImageVO taskImageVO : oldTaskImages) {
				tmpTaskImageVOMap.put(taskImageVO.getTaskImageId(), taskImageVO);
			}
		}
		return tmpTaskImageVOMap;
	}

	private Map<Long, List<FeedItemImageVO>> findCandidateImages(ReportComponent reportComponent, List<FeedItemVOv2> candidateArticles) throws DBException {
		// Null, not an empty map, is returned for no candidates, and callers check for it.
		if (candidateArticles == null || candidateArticles.size() == 0) {
			return null;
		}

		StringBuilder ids = new StringBuilder();
		FeedItemVOv2 element = null;
		for (int i = 0; i < candidateArticles.size(); i++) {
			element = candidateArticles.get(i);
			ids.append(element.getFeedItemId());
			if (i != candidateArticles.size() - 1) {
				ids.append(",");
			}
		}
		
		// Results are grouped by feed item id. Articles with no images have no key in the map.
		Object results = QH2.executeQuery(SQLHelper.findCandidateImages(ids, 0), new ProxoolPoolHelper.QueryCallbackFunc(){

			public void setParameters(PreparedStatement stmt)
					throws SQLException {
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				
				Map<Long, List<FeedItemImageVO>> results = new HashMap<Long, List<FeedItemImageVO>>();
				FeedItemImageVO element = null;
				while (rs.next()) {
					element = new FeedItemImageVO();
					int columnIndex = 1;
					element.setFeedItemImageId(rs.getLong(columnIndex++));
					element.setFeedItemId(rs.getLong(columnIndex++));
					element.setImageUrl(rs.getString(columnIndex++));
					element.setImageWidth(rs.getInt(columnIndex++));
					element.setImageHeight(rs.getInt(columnIndex++));
					element.setAspectRatio(rs.getFloat(columnIndex++));
					element.setImageSize(rs.getLong(columnIndex++));
					element.setImageType(rs.getString(columnIndex++));
					element.setImageData(rs.getBytes(columnIndex++));
					element.setCreateDatetime(rs.getTimestamp(columnIndex++));
					element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
					
					if (log.isInfoEnabled()) {
						log.info(":::[autopopulate][ForBestSelection-findCandidateImages]feeditemId->"+element.getFeedItemId() + ", feedItemImageId->" + element.getFeedItemImageId());
					}
					
					if (!results.containsKey(element.getFeedItemId()) || results.get(element.getFeedItemId()) == null) {
						results.put(element.getFeedItemId(), new ArrayList<FeedItemImageVO>());
					}
					results.get(element.getFeedItemId()).add(element);
				}
				return results;
			}});
		return (Map<Long,List<FeedItemImageVO>>) results;
	}

	public boolean findBestSelection(Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			ReportComponent reportComponent, Map<Long, Integer> duplicateWithOldTaskArticles) {
		
		boolean isFoundMatchedArticles = true;
		
		Long articleRuleIndex = 0L;
		int candidateArticleIndexOfHigh = -1;
		int candidateArticleIndexOfLow = 0;
		
		Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();
		
		//fill up each articleRule with valid candidate article
		//this function supports: all articles should be filled up first. After it, images will be filled up.
		Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();
		// Starts the search at rule 0 with candidate 0. A parent index of -1 means rule 0 has no
		// parent. Articles are chosen first; image types are assigned afterwards in the loops
		// below.
		selectionTries.set(new int[1]);
		findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, duplicateWithOldTaskArticles);
		
		Map<String, FeedItemImageVO> selectedImageMap = null;
		
		Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator();
		while (ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			
			Article articleRule = ruleMap.get(ruleMapKey);
			
			// A missing key means the rule was never reached by the search. A null value means it
			// was tried and cleared. Both leave isFoundMatchedArticles false, at the null check
			// and the final else.
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (feedItem != null) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					
					//collect used image urls
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (selectedImages != null && selectedImages.size() > 0) {
						selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int ii = 0;
						for (FeedItemImageVO image : selectedImages) {
							// The local path stands in when the image URL is empty. The second
							// loop below rebuilds this array from URLs only and overwrites it.
							usedImageUrls[ii] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath() : image.getImageUrl(); 
							selectedImageMap.put(usedImageUrls[ii], image);
							ii ++;
						}
						
						articleRule.setUsedImageUrls(usedImageUrls);
					}
					
					if (log.isInfoEnabled()) {
						log.info("[BestSelection-findProperArticle]finalSelection: articleRuleIndex->"+ruleMapKey +", feeditemId->"+articleRule.getUsedFeedItemId() + ", images->"+(((articleRule.getUsedImageUrls() != null) && (articleRule.getUsedImageUrls().length > 0)) ? articleRule.getUsedImageUrls()[0] : "") + ", title->" + articleRule.getUsedArticleTitle());
					}
				} else {
					if (log.isInfoEnabled()) {
						log.info("[BestSelection-findProperArticle]finalSelection: articleRuleIndex->"+ruleMapKey +", proper article not found.");
					}
				}
			}
		}
		

		//populate article rules with the final selection, and validate image counts
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while (ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem_ = finalSelectionArticleMap.get(ruleMapKey);
				if (feedItem_ != null) {
					//set articleRule baisc information
					articleRule.setUsedFeedItemId(feedItem_.getFeedItemId());
					articleRule.setUsedArticleCharCount(feedItem_.getCharCount().intValue());
					articleRule.setUsedArticleWordCount(feedItem_.getWordCount().intValue());
					articleRule.setUsedArticleTitle(feedItem_.getFeedItemHeadline());
					articleRule.setPublishDateStr(DateHelper.toString(feedItem_.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem_.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(feedItem_.getTextNodeData());
					articleRule.getPageSemanticsInfo().setPageSemantics(feedItem_.getFeedItemData());
					articleRule.setFound(true);

					PageSemanticsMeta psm = new PageSemanticsMeta(feedItem_.getFeedItemId().longValue(), feedItem_.getFeedItemData());
					psm.setCharCount(feedItem_.getCharCount());
					psm.setMiscOptions(new MiscOptions());
					psm.setTitle(feedItem_.getFeedItemHeadline());
					psm.setItemDate(feedItem_.getPublishDatetime());
					psm.setUrl(feedItem_.getFeedItemUrl());
					psm.setFeedId((feedItem_.getFeedInfo() != null) ? feedItem_.getFeedInfo().getFeedId().longValue() : 0L);
					psm.setLastUpdateDateTime(feedItem_.getLastUpdateDatetime());
					psm.setWordCount(feedItem_.getWordCount());
					
					articleRule.setPsm(psm);
					
				} else {
					isFoundMatchedArticles = false;
				}
			
				if (feedItem_ != null && finalSelectionImageMap.containsKey(feedItem_.getFeedItemId())) {
					//required to know current candidate article has enough images for this article rule.
					//required fig count in this article
					int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
					//optional fig count in this article
					int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
					//inline fig count in this article
					int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0;
					
					int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0;
					int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0;
					int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0;
					
					int requiredFigCount = 0;
					int optionalFigCount = 0;
					int inlineFigCount = 0;
					
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem_.getFeedItemId());
					if (selectedImages != null && selectedImages.size() > 0) {
						selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = image.getImageUrl(); 
							selectedImageMap.put(usedImageUrls[i], image);
							i ++;
						}

						articleRule.setUsedImageUrls(usedImageUrls);
						
						List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
						FeedItemImageVO tmpImage = null;
						for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
							if (selectedImageMap.containsKey(imageInfo.getSrc())) {
								tmpImage = selectedImageMap.get(imageInfo.getSrc());
								// Required slots are filled first and only by images whose ratio
								// reaches the float threshold. While a required slot is open, a
								// narrower image is dropped, not tried as optional or inline. For
								// example, with 1 required slot, threshold 1.2 and ratios 0.9 then
								// 1.4, the 0.9 image is dropped and the 1.4 image becomes
								// required.
								if (articleRuleMinRequiredFigCount > 0 && articleRuleMaxRequiredFigCount > requiredFigCount) {
									//check its aspect ratio
									if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
										imageInfo.setImageType(1);
										imageInfo.setFloatingImageType("required");
										selectedImageInfoList.add(imageInfo);
										requiredFigCount ++;
									}
								} else if (articleRuleMinOptionalFigCount > 0 && articleRuleMaxOptionalFigCount > optionalFigCount) {
									imageInfo.setImageType(1);
									imageInfo.setFloatingImageType("optional");
									selectedImageInfoList.add(imageInfo);
									optionalFigCount ++;
								} else if (articleRuleMinInlineFigCount > 0 && articleRuleMaxInlineFigCount > inlineFigCount) {
									imageInfo.setImageType(2);
									imageInfo.setFloatingImageType("");
									selectedImageInfoList.add(imageInfo);
									inlineFigCount ++;
								}
							}
						}
						
						articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
						
						if (log.isInfoEnabled()) {
							log.info("articleRule-index -> "+articleRule.getId() + ", image count->"+selectedImageInfoList.size());
						}
						
						// The count is checked against the sum of all three minimums, e.g. 1
						// required + 1 optional + 0 inline needs at least 2 images to be kept.
						// When the selected image list is empty, this check is not reached.
						if (selectedImageInfoList.size()  < articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount) {
							isFoundMatchedArticles = false;
						}
					}
				} else {
					if (articleRule.getPageSemanticsInfo() != null) {
						articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
					}
				}
			} else {
				isFoundMatchedArticles = false;
			}
		}
		
		return isFoundMatchedArticles;
	}

	/**
	 * Each delete is tried on its own. A failure is printed and swallowed so the selection run
	 * still proceeds.
	 */
	private void deleteLastTimeLog(Long taskId) {
		if (log.isDebugEnabled()) {
			log.debug(":::[deleteLastTimeLog] fired...");
		}
		
		try {
			QH2.executeUpdate(SQLHelper.deleteLastTimeLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {

				public void setParameters(PreparedStatement stmt) throws SQLException {
					stmt.setLong(1, taskId);
				}});
		} catch (DBException e) {
			e.printStackTrace();
		}
		try {
			QH2.executeUpdate(SQLHelper.deleteLastTimeImageCheckLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {

				public void setParameters(PreparedStatement stmt) throws SQLException {
					stmt.setLong(1, taskId);
				}});
		} catch (DBException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Find proper articles for all article rules.
	 * 
	 * @param currentIndex : current rule index.
	 * @param candidateArticleIndexOfLow : current article index of its level in article list.
	 * @param candidateArticleIndexOfHigh : parent article index in its upper level in article list.
	 * @param ruleMap : article rule map
	 * @param finalSelectionArticleMap : final selected article list.
	 * @param finalSelectionImageMap : final selected image list
	 * @param candidateArticleMap : candidate article list
	 * @param candidateImageMap : candidate image list
	 * @param articleRuleSelectedIndexMap : current rule index, and its selected article's index map.
	 * @param nonUsedValidFeedItemImagesMap : valid images not used by the selected articles
	 * @param reportComponent
	 */
	private void findProperArticle(
			Long currentIndex,
			int candidateArticleIndexOfLow,
			int candidateArticleIndexOfHigh,
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent,
			Map<Long, Integer> duplicateWithOldTaskArticles) {
		if (++selectionTries.get()[0] > MAX_SELECTION_TRIES) {
			return;
		}
		// Depth-first search that gives each rule index one candidate article, moving forward one
		// rule at a time and handing back-steps to moveToNext. Every attempt, forward or back, is
		// a nested call, so stack depth grows with the candidates tried, up to MAX_SELECTION_TRIES. This
		// branch stops when the rule index is past the last rule, the rule has no candidates, or
		// every candidate at this level has been tried. Selections already made stay in the maps,
		// and findBestSelection treats a rule with no entry or a null entry as unmatched.
		if ((currentIndex >= ruleMap.size())
				|| (candidateArticleMap.get(currentIndex) == null)
				|| (candidateArticleMap.get(currentIndex).size() == 0)  //no candidate articles
				|| (candidateArticleIndexOfLow >= candidateArticleMap.get(currentIndex).size())) {  //last candidate article
			if (log.isInfoEnabled()) {
				log.info("[BestSelection-findProperArticle]articleRuleIndex->" + currentIndex + " not found proper article");
			}
			return;
		}
		
		//remove current configuration
		if (finalSelectionArticleMap.get(currentIndex) != null) {
			//remove current article
			FeedItemVOv2 oldSelectionArticle = finalSelectionArticleMap.get(currentIndex);
			if (oldSelectionArticle != null) {
				//remove it
				if (finalSelectionImageMap.containsKey(oldSelectionArticle.getFeedItemId())) {
					finalSelectionImageMap.put(oldSelectionArticle.getFeedItemId(), null);
				}
				finalSelectionArticleMap.put(currentIndex, null);
			}
		}
		
		//current article rule
		Article articleRule = ruleMap.get(currentIndex);
		//candiate articles for current article rule.
		List<FeedItemVOv2> candidateArticles = candidateArticleMap.get(currentIndex);
		
		//1. find a proper article for current article
		FeedItemVOv2 candidateArticle = candidateArticles.get(candidateArticleIndexOfLow);

		//cross check: whether it's newly
		TextSimilarityLogVO logVo = new TextSimilarityLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		
		boolean isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, logVo, duplicateWithOldTaskArticles);
		
		// A failed log insert is printed and swallowed so the search goes on.
		try {
			insertTextSimilarityLogToDB(logVo);
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		if (log.isInfoEnabled()) {
			log.info("[BestSelection-findProperArticle]articleRuleIndex->"+currentIndex+", currentLevelArticleIndex->"+candidateArticleIndexOfLow+", parentArticleIndex->" + candidateArticleIndexOfHigh + "candidateArticleFeedItemId->"+candidateArticle.getFeedItemId() + ", title->" + candidateArticle.getFeedItemHeadline());
		}
		
		//verify: whether it's a newly article.
		if (!isDuplicateArticle) {
			//check whether found some unique images, which have never been used in other articles, but these images could be used in sub articles.
			if (articleRule.getTotalMinFigCount() > 0) {
				//1. article has some images,
				//find more unique image
				//the article is QUALIFIED, check its images now.
				
				List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
				Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
				
				//duplicate image check is only required for some sub resources
				boolean isNeedChkDupImage = true;
				// The condition reads null OR (not any of the four listed sub resources). While
				// mustChkImag is true, the full duplicate check below still runs for every sub
				// resource.
				if (null == reportComponent.getSubResourceId() || reportComponent.getSubResourceId().longValue() != 1055L
						&& reportComponent.getSubResourceId().longValue() != 1053L
						&& reportComponent.getSubResourceId().longValue() != 1070L
						&& reportComponent.getSubResourceId().longValue() != 1071L) {
					isNeedChkDupImage = false;
				}
				if (!mustChkImag && !isNeedChkDupImage) {
					// The key "ruleIndex-feedItemId" must match the one built when
					// candidateImageMap was filled, e.g. "3-8812" for rule 3 and feed item 8812.
					List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(currentIndex + "-" + candidateArticle.getFeedItemId());
					if (null != candiateImageLst && candiateImageLst.size() > 0) {
						uniqueImageList.add(candiateImageLst.get(0));
					}
				} else {
					findUnqiueImages(finalSelectionImageMap, candidateImageMap.get(currentIndex + "-" + candidateArticle.getFeedItemId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
				}
				
				//check with another articles
				//set each image's status and type
				//if articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount, check its aspectWHRatio.
				//	if it's >= articleRuleFloatFigWHRatioValue, mark it as a floating fig
				//if articleRuleMaxInlineFigCount > inlineFigCount, mark this image as type 2 (inline fig)
				
				//required to know current candidate article has enough images for this article rule.
				//required fig count in this article
				int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
				//optional fig count in this article
				int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
				//inline fig count in this article
				int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0;
				
				int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0;
				int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0;
				int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0;
				
				int floatingFigCount = 0;
				int requiredFigCount = 0;
				int optionalFigCount = 0;
				int inlineFigCount = 0;
				
				boolean isNotFoundEnoughImages = false;
				
				List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
				List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
				
				//select floating/inline images for this article, the rest are not used.
				for (FeedItemImageVO imageVo : uniqueImageList) {
					//required/optional fig
					if (articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount) {
						//check its aspect ratio
						if (imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
							imageVo.setPdmImageType(1);
							imageVo.setPdmImageOption("");
							selectedImages.add(imageVo);
							floatingFigCount ++;
						}
					} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
						imageVo.setPdmImageType(2);
						imageVo.setPdmImageOption("");
						selectedImages.add(imageVo);
						inlineFigCount ++;
					} else {
						//skip, can not be used.
						nonUsedImages.add(imageVo);
					}
				}
				
				// The candidate is rejected unless floating images cover minRequired + minOptional
				// and inline images cover minInline. Only images that passed the uniqueness check
				// are counted.
				if (articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount > floatingFigCount) {
					isNotFoundEnoughImages = true;
				}
				if (articleRuleMinInlineFigCount > inlineFigCount) {
					isNotFoundEnoughImages = true;
				}

				if (isNotFoundEnoughImages) {
					if (log.isInfoEnabled()) {
						log.info("[BestSelection-findProperArticle]articleRuleIndex->"+currentIndex+", currentLevelArticleIndex->"+candidateArticleIndexOfLow+",  not found ENOUGH unique images->imageCount->" + uniqueImageList.size() + ", title->" + candidateArticle.getFeedItemHeadline());
					}
					
					moveToNext(currentIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, candidateArticles, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, duplicateWithOldTaskArticles);
					return;
				} else {
					if (log.isInfoEnabled()) {
						log.info("[BestSelection-findProperArticle]articleRuleIndex->"+currentIndex+", currentLevelArticleIndex->"+candidateArticleIndexOfLow+",  found unique images->" + selectedImages.get(0) + ", title->"+ candidateArticle.getFeedItemHeadline());
					}
					
					//put the article to final selection map, then fill up the next item.
					finalSelectionArticleMap.put(currentIndex, candidateArticle);
					finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
					nonUsedValidFeedItemImagesMap.put(candidateArticle.getFeedItemId(), nonUsedImages);
					
					articleRuleSelectedIndexMap.put(currentIndex, candidateArticleIndexOfLow);
					//find the sub article
					findProperArticle(currentIndex+1, 0, candidateArticleIndexOfLow, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, duplicateWithOldTaskArticles);
				}
			} else {
				//we have enough valid candidate article.
				finalSelectionArticleMap.put(currentIndex, candidateArticle);

				//no more images for this article
				articleRuleSelectedIndexMap.put(currentIndex, candidateArticleIndexOfLow);

				// The last rule is filled, so the search ends here. The branch with images reaches
				// the same end through the index check at the top of the next call.
				if (currentIndex+1 >= ruleMap.size()) {
					//founded proper article(s) for all articles
					return;
				} 

				findProperArticle(currentIndex+1, 0, candidateArticleIndexOfLow, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, duplicateWithOldTaskArticles);
			}
		} else {
			//not found, move to next
			moveToNext(currentIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, candidateArticles, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, duplicateWithOldTaskArticles);
		}
	}

	/**
	 * Move forward to reselect all sub articles.
	 * 
	 * The order strategy should be: 1-1-1-1-1, and then 1-1-2-1-1, most possible match first.
	 * 
	 * 
	 * @param currentIndex
	 * @param candidateArticleIndexOfLow
	 * @param candidateArticleIndexOfHigh
	 * @param ruleMap
	 * @param finalSelectionArticleMap
	 * @param finalSelectionImageMap
	 * @param candidateArticleMap
	 * @param candidateImageMap
	 * @param candidateArticles - relevant candidate articles on current level.
	 * @param articleRuleSelectedIndexMap : current rule index, and its selected article's index map.
	 * @param nonUsedValidFeedItemImagesMap
	 * @param reportComponent
	 */
	private void moveToNext(Long currentIndex,
			int candidateArticleIndexOfLow,
			int candidateArticleIndexOfHigh,
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			List<FeedItemVOv2> candidateArticles,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent,
			Map<Long, Integer> duplicateWithOldTaskArticles) {
		// Back-step order: first the next candidate at this level, then the parent rule moves to
		// its next candidate, and only at rule 0 does the search give up. With 5 candidates and
		// candidateArticleIndexOfLow = 4, there is no next candidate, so the parent is retried.
		if ((candidateArticleIndexOfLow + 1) <= (candidateArticles.size() - 1)) {
			//not up to last candidate article, move to next candidate article
			findProperArticle(currentIndex, candidateArticleIndexOfLow + 1, candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, duplicateWithOldTaskArticles);
		} else {
			//run out of max LowIndex of candidate article.
			if ((currentIndex - 1) >= 0) {
				//let's try to reselect parent level article
				int veryHighLevelIndex = -1;
				// The parent's own parent index comes from articleRuleSelectedIndexMap and is
				// unboxed to int. Every rule passed on the way forward has an entry there, so
				// index currentIndex - 2 is always filled when reached. -1 marks that rule 0 has
				// no parent.
				if ((currentIndex - 2) >= 0) {
					veryHighLevelIndex = articleRuleSelectedIndexMap.get(currentIndex - 2);
				}
				
				// this level is left, so its pick goes before the parent is retried
				FeedItemVOv2 leftArticle = finalSelectionArticleMap.get(currentIndex);
				if (leftArticle != null) {
					finalSelectionImageMap.put(leftArticle.getFeedItemId(), null);
				}
				finalSelectionArticleMap.put(currentIndex, null);
				// The parent restarts one past its previously selected candidate, which is the
				// candidateArticleIndexOfHigh this level was given. For example, if the parent had
				// chosen candidate 2, it resumes at candidate 3. If it has none left, moveToNext backs
				// up again.
				moveToNext(currentIndex - 1, candidateArticleIndexOfHigh, veryHighLevelIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, candidateArticleMap.get(currentIndex - 1), articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, duplicateWithOldTaskArticles);
			} else {
				//can not be changed for all.
				FeedItemVOv2 feedItemVo = finalSelectionArticleMap.get(currentIndex);
				if (feedItemVo != null) {
					finalSelectionImageMap.put(feedItemVo.getFeedItemId(), null);
				}
				finalSelectionArticleMap.put(currentIndex, null);
			}
		}
	}

	/**
	 * Find unique images, not used by any previous articles, and it's images.
	 * 
	 * @param finalSelectionImageMap
	 * @param candidateImageList
	 * @param jnaDuplicateImageMap : relevant image relationship.
	 * @param uniqueImageList : unique image result.
	 * @param reportComponent
	 */
	private void findUnqiueImages(
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			List<FeedItemImageVO> candidateImageList,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		// Candidates are checked against the images already chosen for selected articles in this
		// run.
		ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, candidateImageList, jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
	}
	
	/**
	 * Check whether it's a duplicated article
	 * 
	 * @param finalSelection
	 * @param candidateArticle
	 * @param logVo
	 */
	private boolean isDuplicateArticle(Map<Long, FeedItemVOv2> finalSelection,
			FeedItemVOv2 candidateArticle, TextSimilarityLogVO logVo, Map<Long, Integer> duplicateWithOldTaskArticles) {
		// Scores the candidate against articles already chosen in this run. An empty or null
		// selection is never a duplicate.
		boolean isDuplicate = false;
		
		if (finalSelection == null || finalSelection.size() <= 0) {
			return isDuplicate;
		}

		// The array has one slot per selection plus one for the candidate. Slots for null
		// selections stay null at the end of the array.
		String[] fileContents = new String[finalSelection.size() + 1];
		fileContents[0] = candidateArticle.getTextNode();

		int i=1;

		StringBuffer feedItemIdStr = new StringBuffer();
		feedItemIdStr.append(candidateArticle.getFeedItemId()).append(",");

		Iterator<Long> keyIt = finalSelection.keySet().iterator();
		while (keyIt.hasNext()) {
			FeedItemVOv2 existArticle = finalSelection.get(keyIt.next());
			
			// The same feed item id, or the same title ignoring case and outer spaces, counts as a
			// duplicate without text scoring.
			if (existArticle != null 
							&& (existArticle.getFeedItemId().longValue() == candidateArticle.getFeedItemId().longValue() 
									|| existArticle.getFeedItemHeadline().trim().equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim()))) {
				isDuplicate = true;
				break;
			}

			if (existArticle != null) {
				feedItemIdStr.append(existArticle.getFeedItemId()).append(",");
				fileContents[i++] = existArticle.getTextNode();
			}
			
		}

		if (isDuplicate) {
			return isDuplicate;
		}

		textLog.info("Calc Similarity -> feeditemId list ->" + candidateArticle.getFeedItemId() + "," +feedItemIdStr.toString());

		// Drops the trailing comma, e.g. "501,77,90," becomes "501,77,90".
		logVo.setFeedItemIdList(feedItemIdStr.substring(0, feedItemIdStr.length() - 1));
		
		logVo.setStartTime(System.currentTimeMillis());

		// Compared against articles picked in this run, using the threshold for today's articles.
		// The threshold for old task articles is a different constant.
		isDuplicate = TextSimilarityUtil.isDuplicate(fileContents, TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES, logVo);
		return isDuplicate;
	}

	/**
	 * Check candidate images against old task images.
	 * 
	 * @param feedItemImageVOList : image list that need to be checked.
	 * @param duplicateImageMap 
	 */
	private void checkDuplicateImagesWithTaskImages(List<TaskImageVO> oldTaskImages,
			List<FeedItemImageVO> feedItemImageVOList, Map<FeedItemImageVO, TaskImageVO> duplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		// Images matching an old task image go into duplicateImageMap; the rest are added to
		// uniqueImageList.
		ImageJNAUtil.checkDuplicateImages(oldTaskImages, feedItemImageVOList, duplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);

	}
	
	/**
	 * Find the old task article that duplicates the given article.
	 * 
	 * @param oldTaskArticles
	 * @param logVo 
	 * @return the duplicated old task article, or null
	 */
	private TaskArticleVO isDuplicateArticle(List<TaskArticleVO> oldTaskArticles,
			FeedItemVOv2 element, TextSimilarityLogVO logVo, Map<Long, Integer> duplicateWithOldTaskArticles) {
		// duplicateWithOldTaskArticles caches the result per feed item id. -1 means checked and
		// not a duplicate; any other value is an index into oldTaskArticles. A cached hit turns
		// logging off so no second similarity log row is written. The cached index is only
		// meaningful for the same oldTaskArticles list it was computed from.
		if (duplicateWithOldTaskArticles != null && duplicateWithOldTaskArticles.containsKey(element.getFeedItemId())) {
			//reuse the previous check result
			Integer index = duplicateWithOldTaskArticles.get(element.getFeedItemId());
			logVo.setNeedLog(false);
			if (index != null && index.intValue() != -1) {
				return oldTaskArticles.get(index);
			} else {
				return null;
			}
		} else {
			//never calculated before
			if (oldTaskArticles != null && oldTaskArticles.size() > 0) {
				Iterator<TaskArticleVO> articleIt = oldTaskArticles.iterator();
				
				String[] fileContents = new String[oldTaskArticles.size() + 1];
				fileContents[0] = element.getTextNode();

				int i=1;
				TaskArticleVO existArticle = null;

				StringBuffer taskArticleIdStr = new StringBuffer();
				taskArticleIdStr.append(element.getFeedItemId()).append(",");

				while (articleIt.hasNext()) {
					existArticle = articleIt.next();
					//if both title are same, same article.
					if (existArticle.getTitle().trim().equalsIgnoreCase(element.getFeedItemHeadline().trim())) {
						return existArticle;
					}
					taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");

					fileContents[i++] = existArticle.getContentStr();
				}

				logVo.setFeedItemIdList(taskArticleIdStr.substring(0, taskArticleIdStr.length() - 1));
				
				textLog.info("Calc Similarity -> feeditemId list ->" + element.getFeedItemId() + "," +taskArticleIdStr.toString());
				
				logVo.setStartTime(System.currentTimeMillis());

				int duplicateIndex = TextSimilarityUtil.findDuplicateIndex(fileContents, TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES, logVo);
				// Slot 0 holds the candidate itself, so a hit at slot 3 means
				// oldTaskArticles.get(2).
				if (duplicateIndex > 0) {
					//fileContents[0] is the current article, so the old article index is 1 less.
					duplicateWithOldTaskArticles.put(element.getFeedItemId(), duplicateIndex - 1);
					return oldTaskArticles.get(duplicateIndex - 1);
				}
			}
			// Also cached when there are no old task articles, so later calls return at once.
			duplicateWithOldTaskArticles.put(element.getFeedItemId(), -1);
			return null;
		}
	}


	/**
	 * Find articles.
	 * 
	 * Find out a list article candidate based on some constraints, like char count. But does not consider 'image count'.
	 * 
	 * @param reportComponent
	 * @param targetArticle
	 * @param feedInfoIds : All related feed information ids.
	 * @param miscOptions 
	 * @return
	 * @throws DBException 
	 */
	private List<FeedItemVOv2> findCandidateArticles(final ReportComponent reportComponent, final Article targetArticle, String feedInfoIds, final MiscOptions miscOptions) throws DBException {
		// Parameter order must match the placeholders in the query: start date, end date, min
		// chars, max chars.
		Object resultList = QH2.executeQuery(SQLHelper.findCandidateArticles(feedInfoIds, targetArticle, false, 0), new ProxoolPoolHelper.QueryCallbackFunc(){
			public void setParameters(PreparedStatement stmt) throws SQLException {
    			int i=0;
    			stmt.setString(++i, reportComponent.getStartDateStr());
    			stmt.setString(++i, reportComponent.getEndDateStr());

    			stmt.setInt(++i, targetArticle.getMinCharCount());
    			//should allow candidate article to be bigger than max char count
    			if (targetArticle.isNeedTrim()) {
    				// When trimming is allowed, the upper bound is raised to 10,000,000 chars so
    				// long articles still pass the char filter.
    				stmt.setInt(++i, 10*1000*1000);
    			} else {
    				stmt.setInt(++i, targetArticle.getMaxCharCount());
    			}
    		}
    		
			public Object processResultSet(ResultSet rs) throws SQLException {
				List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
				FeedItemVOv2 element = null;
				while (rs.next()) {
					element = new FeedItemVOv2();
					int columnIndex = 1;
					element.setFeedItemId(rs.getLong(columnIndex++));
					element.setFeedItemData(rs.getBytes(columnIndex++));
					element.setFeedItemHeadline(rs.getString(columnIndex++));
					element.setPublishDatetime(rs.getTimestamp(columnIndex++));
					element.setFeedItemUrl(rs.getString(columnIndex++));
					
					FeedInfo f = new FeedInfo();
					f.setFeedId(rs.getLong(columnIndex++));
					element.setFeedInfo(f);
					
					element.setCharCount(rs.getLong(columnIndex++));
					element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
					element.setWordCount(rs.getLong(columnIndex++));
					
					element.setTextNodeData(rs.getBytes(columnIndex++));
					
					if (log.isInfoEnabled()) {
						log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]find a candidate article(FeedItemId->"+element.getFeedItemId());
					}
					resultList.add(element);
				}
				
				return resultList;
			}});
		
		return (List<FeedItemVOv2>)resultList;
	}

	private List<TaskImageVO> findRelevantTaskImages(
			final StringBuilder relevantTaskIds) throws DBException {
		
		// No earlier relevant tasks means no query and a null list. The duplicate checks treat
		// null as nothing to compare.
		if (StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}
		
		Object resultList = QH2.executeQuery(SQLHelper.findRelevantTaskImages(relevantTaskIds), new ProxoolPoolHelper.QueryCallbackFunc(){
			public void setParameters(PreparedStatement stmt) throws SQLException {
			}
			
			public Object processResultSet(ResultSet rs) throws SQLException {
				List<TaskImageVO> resultList = new ArrayList<TaskImageVO>();
				
				TaskImageVO element = null;
				while (rs.next()) {
					int columnIndex = 1;
					element = new TaskImageVO();
					element.setTaskImageId(rs.getLong(columnIndex++));
					element.setTaskId(rs.getLong(columnIndex++));
					element.setFeedItemId(rs.getLong(columnIndex++));
					element.setImageUrl(rs.getString(columnIndex++));
					element.setImageWidth(rs.getInt(columnIndex++));
					element.setImageHeight(rs.getInt(columnIndex++));
					element.setImageWHRatio(rs.getFloat(columnIndex++));
					element.setImageSize(rs.getLong(columnIndex++));
					element.setImageType(rs.getString(columnIndex++));
					element.setCreateDatetime(rs.getTimestamp(columnIndex++));
					element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));					
						
					if (log.isInfoEnabled()) {
						log.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->"+element.getTaskId() + ", feeditemId->"+ element.getFeedItemId());
					}
					resultList.add(element);
				}
				return resultList;
			}});
		return (List<TaskImageVO>)resultList;
	}

	private List<TaskArticleVO> findRelevantTaskArticles(
			final StringBuilder relevantTaskIds) throws DBException {
		
		if (StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}
		
		Object resultList = QH2.executeQuery(SQLHelper.findRelevantTaskArticles(relevantTaskIds), new ProxoolPoolHelper.QueryCallbackFunc(){
			public void setParameters(PreparedStatement stmt) throws SQLException {
			}
			
			public Object processResultSet(ResultSet rs) throws SQLException {
				List<TaskArticleVO> resultList = new ArrayList<TaskArticleVO>();
				
				TaskArticleVO element = null;
				while (rs.next()) {
					int columnIndex = 1;
					element = new TaskArticleVO();
					element.setTaskArticleId(rs.getLong(columnIndex++));
					element.setTaskId(rs.getLong(columnIndex++));
					element.setPagesemanticsUrl(rs.getString(columnIndex++));
					element.setContent(rs.getBytes(columnIndex++));
					element.setPagesemantics(rs.getBytes(columnIndex++));
					element.setTitle(rs.getString(columnIndex++));
					element.setCreateDatetime(rs.getTimestamp(columnIndex++));
					element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));					
					
					element.setFeedItemId(rs.getLong(columnIndex++));
					
					if (log.isInfoEnabled()) {
						log.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->"+element.getTaskId() + ", feeditemId->"+ element.getFeedItemId());
					}
					resultList.add(element);
				}
				
				return resultList;
			}});
		
		return (List<TaskArticleVO>)resultList;
	}

	private List<TaskInfo> findRelevantTasks(
			final ReportComponent reportComponent) throws DBException {
		Object taskList = QH2.executeQuery(
				SQLHelper.findRelevantTasks(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;
						stmt.setString(++i, reportComponent.getClientId());
						stmt.setLong(++i, reportComponent.getTaskId());
						// The sub resource id is unboxed here, so a null value throws before the
						// query runs.
						stmt.setLong(++i, reportComponent.getSubResourceId());
						stmt.setString(++i, reportComponent.getRelevantTaskStartDateTime());
						stmt.setString(++i, DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss"));
					}
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<TaskInfo> taskList = new ArrayList<TaskInfo>();
						TaskInfo task = null;
						while (rs.next()) {
							int columnIndex = 1;
							task = new TaskInfo();
							task.setTaskId(rs.getLong(columnIndex++));
							task.setResourceId(rs.getString(columnIndex++));
							task.setSubResourceId(rs.getString(columnIndex++));
							task.setCreateDatetime(rs.getTimestamp(columnIndex++));
							
							if (log.isInfoEnabled()) {
								log.info(":::[autopopulate][ForBestSelection-findRelevantTasks]taskId->"+task.getTaskId());
							}
							
							taskList.add(task);
						}

						return taskList;
					}
				});
		return (List<TaskInfo>) taskList;
	}
}
