/*
 * Picks feed-item articles and their images to fill the article slots of a report's content rules,
 * while keeping the picks apart from articles and images that earlier related report tasks already
 * used. findReadyGenericReportComponentsForBestSelection drives the whole flow. It copies task
 * settings into a ReportComponent, gathers feed ids and loads earlier tasks' articles and images.
 * It then queries candidates per rule, marks text duplicates, and hands the filtered candidates to
 * the backtracking findBestSelection, retrying once with group duplicates allowed. When nothing
 * fits before the generation deadline it returns null; after the deadline it falls back to
 * populateArticlesWithAllCandidates. The Article rule objects, the candidates' duplicate flags and
 * the component's group-exceed counter are changed in place, and most steps append a log row to
 * the database.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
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
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends FeedItemDAO. Every query here goes through QH2, with SQL text from SQLHelper and an
 * anonymous callback. The callback's setParameters binds placeholders in order and its
 * processResultSet reads columns by position, so each reader must match its SQL's select list.
 */
public class FeedItemDAOv5 extends FeedItemDAO{

private static final Log log = LogFactory.getLog(FeedItemDAOv5.class);
	
	/**
	 * Separate logger named "acw.text" that receives the feed item id lists sent to text
	 * similarity checks, kept apart from the class logger.
	 */
	private static Log textLog = LogFactory.getLog("acw.text");

	/**
	 * Computed once at class load from images.basedir (default "tmp") joined with "duplicate". It
	 * is passed as the folder argument to every ImageJNAUtil.checkDuplicateImages call in this
	 * class.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"), "duplicate");
	
	//when true, duplicate images are always checked
	private static boolean mustChkImag = true;
	// Each try of findProperArticle nests about two more calls, so one search on a thread stops
	// after this many tries, well within the thread's stack, and ends as a failed selection.
	private static final int MAX_SELECTION_TRIES = 500;
	/**
	 * Holds a one-element counter per thread, so the recursive findProperArticle and moveToNext
	 * calls can share and raise one count without passing it along. findBestSelection installs a
	 * fresh array before each search, and searches on other threads keep their own counts.
	 */
	private static final ThreadLocal<int[]> selectionTries = new ThreadLocal<int[]>();
	/**
	 * Prefix for articleTitleMap values that come from today's relevant sub-resource tasks. The
	 * second, duplicate-allowing filter keeps a candidate whose title maps to a value containing
	 * this text.
	 */
	public static final String GROUP_ARTICLE = "GROUP_ARTICLE";
	/**
	 * Prefix for articleTitleMap values that come from the back-days related tasks. A title mapped
	 * to this prefix is excluded by both candidate filters.
	 */
	public static final String BACK_DAYS_ARTICLE = "BACK_DAYS_ARTICLE";
	
	/**
	 * Returns null when the task is not ready yet: either a feed that must be complete is still
	 * incomplete before the deadline, or no full selection was found before the deadline.
	 * Otherwise it returns the component with foundValidArticlesForPdf set. The flag is true after
	 * a full rule-based selection or after a loose fill that placed at least one article, and
	 * false when the loose fill placed none. The deadline is createDatetime plus
	 * pdm.service.report.generation.timeout hours, default 2.
	 */
	public ReportComponent findReadyGenericReportComponentsForBestSelection(final UnprocessedTask unprocessedTask) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[autopopulate][ForBestSelection] fired...");
		}
		
		
		// Copies the task's identity, options and thresholds into a new component, which carries
		// them into every later query and similarity check.
		final ReportComponent reportComponent = new ReportComponent();
		reportComponent.setTaskId(unprocessedTask.getTaskId());
		reportComponent.setCreateDatetime(unprocessedTask.getCreateDatetime());
		reportComponent.setSubResourceId(unprocessedTask.getSubResourceId());
		reportComponent.setResourceId(unprocessedTask.getResourceId());
		reportComponent.setTaskNo(unprocessedTask.getTaskNo());
		reportComponent.setClientId(unprocessedTask.getClientId());
		reportComponent.setDataSelectOptions(unprocessedTask.getDataSelectOptions());
		reportComponent.setGenerateOptions(unprocessedTask.getGenerateOptions());
		
		reportComponent.setRelevantSubresourceId(unprocessedTask.getRelevantSubresourceId());
		reportComponent.setOldArticlesThreshold(unprocessedTask.getOldArticlesThreshold());
		reportComponent.setTodayThreshold(unprocessedTask.getTodayThreshold());
		reportComponent.setGroupThreshold(unprocessedTask.getGroupThreshold());
		reportComponent.setCompareBackdays(unprocessedTask.getCompareBackdays());
		
		reportComponent.setGroupAllowExceedNum(unprocessedTask.getGroupAllowExceedNum());
	  
	    reportComponent.setTitleExclusionKeywords(unprocessedTask.getTitleExclusionKeywords());

		// An empty clipping flag takes the configured default, itself "false" when unset, so the
		// equalsIgnoreCase below never sees an empty value. Any text other than "true", in any
		// case, turns clipping off.
		if (StringHelper.isEmpty(reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag())) {
			reportComponent.getGenerateOptions().setPdmOptionContentClippingFlag(ConfigProperties.getInstance()
					.getString("jobserver.pdm.pdmOption.contentClippingFlag.defaultValue", "false"));
		}

		if (reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag().equalsIgnoreCase("true")) {
			reportComponent.setPdmOptionContentClippingFlag(true);
		} else {
			reportComponent.setPdmOptionContentClippingFlag(false);
		}

		// Read here only so that it can be logged alongside the clipping flag.
		boolean isAllowAutotrimPropertyInJobserver = ConfigProperties.getInstance().getBoolean(
				"jobserver.pdm.isAllowAutotrimPropertyInJobserver", false);
		log.info(":::[autopopulate][ForBestSelection]" + "taskId->" + unprocessedTask.getTaskId()
				+ ", PdmOptionContentClippingFlag->" + reportComponent.isPdmOptionContentClippingFlag()
				+ ", isAllowAutotrimPropertyInJobserver->" + isAllowAutotrimPropertyInJobserver);

		log.info(":::[autopopulate][ForBestSelection] taskId->" + unprocessedTask.getTaskId() + ", clientId->"
				+ unprocessedTask.getClientId());
		// Both ends of the data window are kept as "yyyy-MM-dd HH:mm:ss" strings on the component,
		// because the candidate queries bind these strings rather than timestamps.
		String startDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getStartDatetime(),
				"yyyy-MM-dd HH:mm:ss");
		String endDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getEndDatetime(),
				"yyyy-MM-dd HH:mm:ss");

		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);

		log.info(":::[autopopulate][ForBestSelection]" + "taskId->" + unprocessedTask.getTaskId() + ", startDateStr->"
				+ startDateStr + ", endDateStr->" + endDateStr);

		StringBuilder feedInfoIdsb = new StringBuilder();
		String feedInfoIds = "";

		if (unprocessedTask.getSubTasks() != null && unprocessedTask.getSubTasks().size() > 0) {
			for (Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator(); subTaskIt.hasNext();) {
				UnprocessedSubTask subTask = subTaskIt.next();
				// Sub-tasks of feed types 2, 3, 4 and 31 are skipped, so their feed ids never
				// reach the candidate queries.
				switch (subTask.getFeedType()) {
				case 2:
				case 3:
				case 4:
				case 31:
					continue;
				default:
					log.info(":::[autopopulate][ForBestSelection] subTask->" + subTask.getSubTaskId()
							+ ", isRequireComplete->" + subTask.isRequireComplete());
					if (subTask.isRequireComplete()) {
						// The deadline is createDatetime plus the timeout in hours, at 3600000 ms
						// each. Example: a task created at 09:00 with the default 2 gets a
						// deadline of 11:00. At 10:30 an incomplete feed makes the whole method
						// return null. At 11:15 the first test is already false, so
						// checkFeedItemComplete is not called and the feed id is kept.
						Timestamp timeoutChkpoint = new Timestamp(System.currentTimeMillis());
						// before the timeout, wait until the feed items are complete
						if (!timeoutChkpoint
								.after(new Timestamp(unprocessedTask.getCreateDatetime().getTime()
										+ (3600000 * ConfigProperties.getInstance().getLong(
												"pdm.service.report.generation.timeout", 2L))))
								&& !checkFeedItemComplete(subTask.getFeedId(), reportComponent.getStartDateStr(),
										reportComponent.getEndDateStr())) {
							log.info(":::[autopopulate][ForBestSelection]the subTask is not complete now. (FeedId->"
									+ subTask.getFeedId() + ")");
							return null;
						}
						log.info(":::[autopopulate][ForBestSelection]findAllValidRssItems for feedId->"
								+ subTask.getFeedId());
						// Complete feeds, and feeds past the deadline, are collected the same way
						// as feeds that need no completeness check.
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					} else {
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					}
				}
			}
		}

		// Drops the trailing comma, so "12,15," becomes "12,15". With no usable sub-task,
		// feedInfoIds stays "".
		if (feedInfoIdsb.length() > 0) {
			feedInfoIds = feedInfoIdsb.substring(0, feedInfoIdsb.length() - 1);
		}
		//1.find related tasks
		long continousTimeSet = 0; 
		
		// compareBackdays counts only when it is set and not negative; otherwise zero is used.
		if ((null != reportComponent.getDataSelectOptions()) && (null != reportComponent.getCompareBackdays())
				&& (reportComponent.getCompareBackdays() >= 0)) {
			continousTimeSet = reportComponent.getCompareBackdays();
		}
		
		// The look-back start is the creation time moved back by continousTimeSet through
		// DateHelper.add and then passed through DateHelper.dayStart. The result is stored as the
		// lower bound for findRelevantTasks.
		Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(), 6,
				-(int)continousTimeSet);
		
		backDT = DateHelper.dayStart(backDT);
		reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));
		
		// findRelevantTasks binds getRelevantTaskStartDateTime, so that value must be stored on
		// the component, as just done, before this call.
		List<TaskInfo> taskList = findRelevantTasks(reportComponent);
		// Returns null when the component has no relevant sub-resource id, which leaves the today
		// lists null further down.
		List<TaskInfo> relevantTaskListForToday = findRelevantTasksForToday(reportComponent);

		List<TaskArticleVO> oldTaskArticles = null;
		List<TaskImageVO> oldTaskImages = null;
		List<TaskArticleVO> relevantSubResourceTaskArticles = null;
		List<TaskImageVO> relevantSubResourceTaskImages = null;
		
		// key - old task article title (lower case, trimmed)
		// value - BACK_DAYS_ARTICLE-feedItemId OR GROUP_ARTICLE-feedItemId
		
		//1.1 find articles and images which belonging to the relevant tasks
		Map<String, String> articleTitleMap = new HashMap<String, String>();
		ReportCalcLogVO logVo = null;
		
		StringBuilder relevantTaskIds = new StringBuilder();
		StringBuilder relevantSubResourceTaskIds = new StringBuilder();
		// The ids are joined as "7,9,12" with no trailing comma. That string goes to both finders,
		// and each returns null for an empty string.
		if (null != taskList && taskList.size() > 0) {
			// find task_article, task_image and save the article title into the map
			// the task id list
			for (int i = 0; i < taskList.size(); i++) {
				relevantTaskIds.append(taskList.get(i).getTaskId());
				
				if (i != (taskList.size() - 1)) {
					relevantTaskIds.append(",");
				}
			}
			
			oldTaskArticles = findRelevantTaskArticles(relevantTaskIds);
			oldTaskImages = findRelevantTaskImages(relevantTaskIds);
			
			//save the title into the map
			for (int i = 0; i < oldTaskArticles.size(); i++) {
				// Keys are lower-cased and trimmed. The loop for today's sub-resource tasks runs
				// after this one, so a title found in both sets ends up mapped to the
				// GROUP_ARTICLE value.
				articleTitleMap.put(oldTaskArticles.get(i).getTitle().toLowerCase().trim(), BACK_DAYS_ARTICLE+"-"+oldTaskArticles.get(i).getFeedItemId());
			}
		}
		
		// Written even when no related task was found, with "- Not found." in place of the id
		// list.
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		logVo.setStepCommentsStr("End to search relevant tasks' articles and images. "
				+ (StringHelper.isEmpty(relevantTaskIds.toString()) ? "- Not found. " : ("- The relevant task ids are " + relevantTaskIds)) 
				+ ". The amount of relevat tasks' articles are " 
				+ (null != oldTaskArticles ? oldTaskArticles.size() : 0) + ".");
		
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		//1.2. find today's articles and images which belonging to the subResource tasks
		if (null != relevantTaskListForToday && relevantTaskListForToday.size() > 0) {
			// find task_article, task_image and save the article title into the map
			// the task id list
			for (int i = 0; i < relevantTaskListForToday.size(); i++) {
				relevantSubResourceTaskIds.append(relevantTaskListForToday.get(i).getTaskId());
				
				if (i != (relevantTaskListForToday.size() - 1)) {
					relevantSubResourceTaskIds.append(",");
				}
			}
			
			// Same lookups as for the back-days tasks, now for today's tasks of the relevant
			// sub-resource. Their titles overwrite any back-days entry under the same key.
			relevantSubResourceTaskArticles = findRelevantTaskArticles(relevantSubResourceTaskIds);
			relevantSubResourceTaskImages = findRelevantTaskImages(relevantSubResourceTaskIds);
			
			//save the title into the map
			for (int i = 0; i < relevantSubResourceTaskArticles.size(); i++) {
				articleTitleMap.put(relevantSubResourceTaskArticles.get(i).getTitle().toLowerCase().trim(), FeedItemDAOv5.GROUP_ARTICLE+"-"+relevantSubResourceTaskArticles.get(i).getFeedItemId());
			}
		}
		
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		logVo.setStepCommentsStr("End to search relevant subResource tasks' articles and images. "
				+ (StringHelper.isEmpty(relevantSubResourceTaskIds.toString()) ? "- Not found. " : ("- The relevant subResource task ids are " + relevantSubResourceTaskIds)) 
				+ ". The amount of relevat subResource tasks' articles are " 
				+ (null != relevantSubResourceTaskArticles ? relevantSubResourceTaskArticles.size() : 0) + ".");
		
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		
		
		//2.generate candidate articles and images without control of the relationship with duplicated exist reports
		final ContentRules systemRule = ReadContentRules.loadSystemRules(reportComponent.getGenerateOptions()
				.getTemplateName(), reportComponent.getGenerateOptions().getPageRanges()); 
		
		
		log.info("[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() 
				+ ", templateName->" + reportComponent.getGenerateOptions().getTemplateName()
				+ "rule->" + JsonHelper.toJsonString(systemRule, ContentRules.class, new String[] { "pageSemanticsInfo" }));
		
		
		int selectedArticleCount = 0;
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		
		systemRule.setManualTaskId(unprocessedTask.getTaskId()) ;
		
		List<String> errorMessages = new ArrayList<String>();
		
		// record rule info for easily find
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();
		// record candidate article for each main Article
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		// record candidate image for each article (sequence add), 
		//key is articleRuleIndex+"-"+candidate.feeditemId
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		// Label for each rule index, such as "MainArticle #3" or "Sidebar \"News\", Article #2",
		// filled in the same order as ruleMap.
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();
		
		// One counter runs through both the main and the sidebar loops. With three main rules and
		// a sidebar of two articles, the keys are 0, 1, 2 for main and 3, 4 for the sidebar.
		// findProperArticle walks the rules in this key order.
		Long articleIndex = 0L;
		
		//temp variables
		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;
		
		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		// Holds one entry per distinct feed item id across all rules' candidates. The objects
		// stored are taken from candidateArticleMap's lists, so a duplicate flag set on them is
		// seen when those lists are filtered.
		Map<Long, FeedItemVOv2> candidateArticleStatusMap = new HashMap<Long, FeedItemVOv2>();
		// Caches, per feed item id, the images left after the check against old task images.
		// findBestSelection receives this map in both searches, so the second search reuses the
		// first search's results.
		Map<Long, List<FeedItemImageVO>> feedItemImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		// Runs SQLHelper's two delete statements for this task id before this run writes its own
		// log rows. A failure is only printed and the run goes on.
		deleteLastTimeLog(reportComponent.getTaskId());
		
		for (Article mainTargetArticle : mainArticleList) {
			ruleMap.put(articleIndex, mainTargetArticle);
			pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", mainTargetArticle.getId()));
			
			log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() 
					+ ", articleType->Main Article" 
					+ ", articleId->" + mainTargetArticle.getId());

			// Each rule gets its own query, limited by that rule's character bounds and the title
			// exclusion keywords, so the same feed item can appear in the lists of several rules.
			candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle, feedInfoIds, new MiscOptions());
			candidateArticleMap.put(articleIndex, candidateArticles);
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			
			// the candidate articles' feeditem id list
			StringBuilder ids = new StringBuilder();
			for (int k = 0; k < candidateArticles.size(); k++) {
				ids.append(candidateArticles.get(k).getFeedItemId());
				
				if (k != (candidateArticles.size() - 1)) {
					ids.append(",");
				}
			}
			
			logVo.setStepCommentsStr("MainArticle #" + mainTargetArticle.getId() + ", the candidate articles' feeditem id are " + ids + ".");

			
			// Images are fetched only for rules that allow at least one figure. Each list is
			// stored under "ruleIndex-feedItemId", for example "0-5521", because one feed item can
			// be a candidate for several rules.
			if (mainTargetArticle.getTotalMaxFigCount() > 0) {
				candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
				if (null != candidateImageListMap && candidateImageListMap.size() > 0) {
					for (Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator(); imageKeyIt.hasNext();) {
						Long feedItemIdKey = imageKeyIt.next();
						candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
					}
				}
				// candidateImageListMap has one key per feed item that has images, so the amount
				// logged counts articles with images, not images.
				logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is " + (null != candidateImageListMap ? candidateImageListMap.size() : 0));
			}
			
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);
			
			articleIndex++;
		} 

		// add sidebar article
		if (systemRule.getSidebars() != null) {
			for (Sidebar sidebar : systemRule.getSidebars().getSidebar()) {
				for (Article sidebarTargetArticle : sidebar.getArticle()) {
					ruleMap.put(articleIndex, sidebarTargetArticle);
					pdmArticleDesc.put(articleIndex, String.format("Sidebar \"%s\", Article #%d", sidebar.getName(),
							sidebarTargetArticle.getId()));
					
					log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() 
							+ ", articleType->Sidebar Article" 
							+ ", sidebar->" + sidebar.getName()
							+ ", articleId->" + sidebarTargetArticle.getId());

					candidateArticles = findCandidateArticles(reportComponent, sidebarTargetArticle, feedInfoIds,
							new MiscOptions());
					candidateArticleMap.put(articleIndex, candidateArticles);

					logVo = new ReportCalcLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId() + "");

					StringBuilder ids = new StringBuilder();
					for (int k = 0; k < candidateArticles.size(); k++) {
						ids.append(candidateArticles.get(k).getFeedItemId());

						if (k != (candidateArticles.size() - 1)) {
							ids.append(",");
						}
					}
					logVo.setStepCommentsStr(String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId())
							+ ", the candidate articles' feeditem id are " + ids + ".");
					
					if (sidebarTargetArticle.getTotalMaxFigCount() > 0) {
						candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
						if (null != candidateImageListMap && candidateImageListMap.size() > 0) {
							for (Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator(); imageKeyIt.hasNext();) {
								Long feedItemIdKey = imageKeyIt.next();
								candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
							}
						}
						logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is " + (null != candidateImageListMap ? candidateImageListMap.size() : 0));
					}
					
					logVo.setCreateDatetime(DateHelper.now());
					DataHelper2.insertReportCalcLogToDB(logVo);

					articleIndex++;
				}
			}
		}
		
		//3.text similarity - check with the exist reports
		
		Map<Long, List<FeedItemVOv2>> allCandidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>(candidateArticleMap);
		if (null != candidateArticleMap && candidateArticleMap.size() > 0) {
			// key - as article index, it is from 0 to ruleMap.size
			for (Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator(); candidateArticleKeyIt.hasNext();) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				
				for (FeedItemVOv2 element : feedItemVOList) {
					// The first object seen for a feed item id is kept, so the status map has one
					// entry per id even when the item is a candidate for several rules.
					if (!candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
						candidateArticleStatusMap.put(element.getFeedItemId(), element);
					}
				}
			} 
			
			//calc similarity for comparing with back days articles
			
			TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(reportComponent.getTaskId());
			tlogVo.setClientId(reportComponent.getClientId());
			tlogVo.setResourceId(reportComponent.getResourceId() + "");
			
			// Sets isDuplicateWithOldTaskArticles on entries of candidateArticleStatusMap by
			// comparing them with the back-days task articles. Does nothing when either side is
			// empty.
			isDuplicateWithOldTaskArticles(candidateArticleStatusMap, oldTaskArticles, tlogVo, reportComponent);
			insertTextSimilarityLogToDB(tlogVo);
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			// Repeats, for the log only, the threshold choice made inside
			// isDuplicateWithOldTaskArticles. An oldArticlesThreshold of 0.8 gives 0.8, while null
			// or a negative value keeps the default constant.
			double threshold = TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;
			
			if (null != reportComponent.getOldArticlesThreshold() && reportComponent.getOldArticlesThreshold() >= 0) {
				threshold = reportComponent.getOldArticlesThreshold();
			}
			
			logVo.setStepCommentsStr("Calc text similarity with old task articles. The feeditem ids are " 
							+ (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList()) 
							+ ". Threshold-" + threshold);
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);
			
			
			tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(reportComponent.getTaskId());
			tlogVo.setClientId(reportComponent.getClientId());
			tlogVo.setResourceId(reportComponent.getResourceId() + "");
			tlogVo.setReportComponent(reportComponent);
			
			// Marks candidates that match today's relevant sub-resource task articles by title or
			// text. The first filter below drops flagged candidates; the second search's filter
			// does not test this flag.
			isDuplicateWithRelevantSubresourceTaskArticles(candidateArticleStatusMap, relevantSubResourceTaskArticles, tlogVo, reportComponent);
			insertTextSimilarityLogToDB(tlogVo);
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			// Same threshold rule as above, with groupThreshold overriding the group default.
			threshold = TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
			
			if (null != reportComponent.getGroupThreshold() && reportComponent.getGroupThreshold() >= 0) {
				threshold = reportComponent.getGroupThreshold();
			}
			
			logVo.setStepCommentsStr("Calc text similarity with relevant subResource task articles. The feeditem ids are " 
					+ (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList())
					+ ". Threshold-" + threshold);
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);
			
			//the above process will get the duplicated article status - text similarity part
			
			//remove the duplicated articles
			
			for (Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator(); candidateArticleKeyIt.hasNext();) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				for (FeedItemVOv2 element : feedItemVOList) {
					String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
					// Keeps a candidate only when it carries neither duplicate flag and its
					// lower-cased headline is not a key of articleTitleMap. An empty headline is
					// looked up as "".
					if (!element.isDuplicateWithOldTaskArticles() && !element.isDuplicateWithRelevantSubresourceTaskArticles() && !articleTitleMap.containsKey(title.toLowerCase())) {
						uniqueList.add(element);
					} 
				}
				
				//put back
				candidateArticleMap.put(candidateArticleKey, uniqueList);
				
				StringBuilder ids = new StringBuilder();
				for (int i = 0; i < uniqueList.size(); i++) {
					ids.append(uniqueList.get(i).getFeedItemId());
					
					if (i != (uniqueList.size() - 1)) {
						ids.append(",");
					}
				}
				
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				// Rule indices are logged one-based, so key 0 appears as "Article #1".
				logVo.setStepCommentsStr("Article #" + (candidateArticleKey + 1) + ". Best Selection->Acutal candidate articles - " + ids.toString());
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
			}
		}
		
		//4.perform the final rule-based selection
		
		//initialize the image and article map
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		// False for the first search, so the group exception in findProperArticle is off there and
		// actualGroupExceedNum is not raised.
		boolean isAllowDuplicate = false;
		//find the best selection
		boolean isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, 
				candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate);
		
		// Second search, run only when the first failed and the component allows group duplicates.
		// The lists as they were before the duplicate filter are filtered again. Old-task duplicates
		// stay out, and a title already used is kept only when it maps to a group article.
		if (!isFoundMatchedArticles && reportComponent.isAllowGroupDuplicate() 
				&& null != candidateArticleMap && candidateArticleMap.size() > 0) {
			//re-produce candidate article list allowing duplicates with group articles
			for (Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator(); candidateArticleKeyIt.hasNext();) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				// Keys come from the filtered map but the lists come from the unfiltered copy, so
				// candidates dropped by the first filter are reconsidered.
				List<FeedItemVOv2> feedItemVOList = allCandidateArticleMap.get(candidateArticleKey);
				

				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				for (FeedItemVOv2 element : feedItemVOList) {
					String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
					// Example: when articleTitleMap holds "budget vote" -> "GROUP_ARTICLE-77", a
					// candidate headed "Budget Vote" is kept. When it holds "BACK_DAYS_ARTICLE-12"
					// instead, the candidate is dropped.
					if (!element.isDuplicateWithOldTaskArticles()
							&& (!articleTitleMap.containsKey(title.toLowerCase()) 
									|| (articleTitleMap.containsKey(title.toLowerCase()) && articleTitleMap.get(title.toLowerCase()).contains(GROUP_ARTICLE)))) {
						uniqueList.add(element);
					}
				}
				
				//put back
				candidateArticleMap.put(candidateArticleKey, uniqueList);
				

				StringBuilder ids = new StringBuilder();
				for (int i = 0; i < uniqueList.size(); i++) {
					ids.append(uniqueList.get(i).getFeedItemId());
					
					if (i != (uniqueList.size() - 1)) {
						ids.append(",");
					}
				}
				
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				logVo.setStepCommentsStr("Article #" + (candidateArticleKey + 1) + ". Allow Duplicate with group tasks->Acutal candidate articles - " + ids.toString());
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
			}
			
			//execute search
			isAllowDuplicate = true;
			// The first search left picks and PageSemanticsMeta objects on the rules.
			// findBestSelection sets psm only on rules it fills, so without this reset a rule left
			// unfilled in the second search would keep a first-search pick.
			finalSelectionArticleMap.clear();
			finalSelectionImageMap.clear();
			for (Article clearedRule : ruleMap.values()) {
				clearedRule.setPsm(null);
			}
			isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, 
					candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate);
		}
		
		//remove temp files for TaskImage and FeedItemImage
		removeTmpImageFile(tmpTaskImageVOMap, tmpFeedItemImageVoMap);
		
		reportComponent.setSystemRules(systemRule);
		if (errorMessages.size() > 0) reportComponent.getMessages().addAll(errorMessages);

		if (reportComponent.getPageSemanticsMetas() == null)
			reportComponent.setPageSemanticsMetas(new ArrayList<PageSemanticsMeta>());

		// Each rule that received a PageSemanticsMeta adds it to the component, together with its
		// feed item id and the chosen FeedItemVOv2 stored under that id. This also runs after a
		// failed search; the lists are cleared again if the loose fill follows.
		for (Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator(); ruleMapKeyIt.hasNext();) {
			Long ruleMapKey = ruleMapKeyIt.next();			
			Article articleRule = ruleMap.get(ruleMapKey);

			if (articleRule.getPsm() != null) {
				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
				reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(),
						finalSelectionArticleMap.get(ruleMapKey));
			}
		}

		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() 
				+ ", errorMessages.size - " + errorMessages.size()
				+ ", isFoundMatchedArticles - " + isFoundMatchedArticles);
		// Success needs both an empty error list and a selection that filled every rule with
		// enough images.
		if (errorMessages.size() == 0 && isFoundMatchedArticles) {
			log.info(":::[autopopulate][ForBestSelection]return a valid reportComponent for taskId->" + unprocessedTask.getTaskId());
			reportComponent.setFoundValidArticlesForPdf(true);
			return reportComponent;
		} else {
			Timestamp timeoutChkpoint = new Timestamp(System.currentTimeMillis());
			// Same deadline as the completeness wait. Once it has passed, the loose fill below
			// produces whatever it can instead of waiting further.
			if (timeoutChkpoint.after(new Timestamp(unprocessedTask.getCreateDatetime().getTime() + (3600000 * ConfigProperties.getInstance()
					.getLong("pdm.service.report.generation.timeout", 2L))))) {
				// The loose fill builds its own rule order, so it gets a new ruleMap. The Article
				// objects are the same ones held by systemRule, which is why their psm values are
				// cleared first.
				finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
				finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
				for (Article clearedRule : ruleMap.values()) {
					clearedRule.setPsm(null);
				}
				ruleMap = new HashMap<Long, Article>(); 
				boolean isFoundOne = populateArticlesWithAllCandidates(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, 
						reportComponent, feedInfoIds, systemRule, oldTaskArticles, oldTaskImages, candidateArticleStatusMap);
				// populateArticlesWithAllCandidates also appends to these three collections. They
				// are cleared after it returns and refilled once by the loop below, leaving one
				// entry per filled rule.
				reportComponent.getPageSemanticsMetas().clear();
				reportComponent.getSelectedFeedItemIds().clear();
				reportComponent.getCandidateFeedItemMap().clear();

				for (Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator(); ruleMapKeyIt.hasNext();) {
					Long ruleMapKey = ruleMapKeyIt.next();
					Article articleRule = ruleMap.get(ruleMapKey);
					if (articleRule.getPsm() != null) {
						reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
						reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
						reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(),
							finalSelectionArticleMap.get(ruleMapKey));
					}
				}
				
				if (isFoundOne) {
					reportComponent.setFoundValidArticlesForPdf(true);
					log.info(":::[autopopulate][ForBestSelection]" + "taskId->" + unprocessedTask.getTaskId()
							+ ", find a general result, not a good one");
				} else {
					reportComponent.setFoundValidArticlesForPdf(false);
					log.info(":::[autopopulate][ForBestSelection]" + "taskId->" + unprocessedTask.getTaskId()
							+ ", no new valid articles for it.");
				}
				
				return reportComponent;
			} else {
				//log to track the await timeinterval.
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				// Priority 0 is logged as "--auto", any other value as "--manual".
				logVo.setStepCommentsStr("No valid articles found now. " + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
				
				log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->" + unprocessedTask.getTaskId());
				return null;
			}
		}
	}
	
	
	
	/**
	 * Returns null without querying when no relevant sub-resource id is set. Otherwise the id goes
	 * into the SQL text, and the client id, this task's id and the creation day's start and end
	 * are bound in that order.
	 */
	private List<TaskInfo> findRelevantTasksForToday(final ReportComponent reportComponent) throws DBException {
		if (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId())) {
			return null;
		}
		
		Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasksForToday(reportComponent.getRelevantSubresourceId()), new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;
				stmt.setString((++i), reportComponent.getClientId()); 
				stmt.setLong((++i), reportComponent.getTaskId());
				
				// Adding zero leaves the creation time as it is; dayStart and dayEnd of it give
				// the two bounds bound below.
				Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), 6, 0);
				
				stmt.setString((++i), DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss"));
				stmt.setString((++i), DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));

				log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]" + "taskId->" + reportComponent.getTaskId()
						+ ", dayStart->" + DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss")
						+ ", dayEnd->" + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<TaskInfo> taskList = new ArrayList<TaskInfo>();
				TaskInfo task = null;
				while (rs.next()) {
					// Reads task id, resource id, sub-resource id and creation time by position,
					// so the select list must keep this order.
					int columnIndex = 1;
					task = new TaskInfo();
					task.setTaskId(rs.getLong(columnIndex++));
					task.setResourceId(rs.getString(columnIndex++));
					task.setSubResourceId(rs.getString(columnIndex++));
					task.setCreateDatetime(rs.getTimestamp(columnIndex++));

					log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]" + "taskId->"
							+ task.getTaskId());

					taskList.add(task);
				}
				return taskList;
			}
		});

		return (List<TaskInfo>)taskList;
	}

	/**
	 * Loose fill used after the deadline. One combined candidate list is walked in order, and each
	 * accepted candidate goes to the next unfilled rule, so a rejected candidate is skipped rather
	 * than tried for another rule. Candidates flagged as old-task duplicates, group duplicates
	 * beyond the allowance, and near copies of articles already placed are rejected. Returns true
	 * when at least one rule received a PageSemanticsMeta. The rules, both selection maps and the
	 * component's lists are filled in place.
	 */
	private boolean populateArticlesWithAllCandidates(
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			ReportComponent reportComponent, String feedInfoIds,
			ContentRules systemRule, List<TaskArticleVO> oldTaskArticles,
			List<TaskImageVO> oldTaskImages, Map<Long, FeedItemVOv2> candidateArticleStatusMap) throws DBException {
		
		boolean isFound = false;
		
		ReportCalcLogVO rlogVo = new ReportCalcLogVO();
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() + "");
		rlogVo.setStepCommentsStr("Start to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);
		
		// All candidates in the data window come from one query without per-rule character bounds,
		// and all their images from one more. The image map is null when there are no candidates.
		List<FeedItemVOv2> candidateArticles = findAllCandidateArticles(reportComponent, feedInfoIds);
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
		
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		
		Long articleIndex = 0L;
		for (Article mainTargetArticle : mainArticleList) {
			ruleMap.put(articleIndex, mainTargetArticle);
			articleIndex++;
		}
		
		// add sidebar articles in turns: the first article of each sidebar, then the second, ...
		if (null != systemRule.getSidebars() && null != systemRule.getSidebars().getSidebar() && systemRule.getSidebars().getSidebar().size() > 0) {
			// Worked order: sidebar A with three articles and sidebar B with one give A0 and B0 on
			// pass 0 (maxIndex becomes 2), A1 on pass 1, and A2 on pass 2; then 2 <= 2 stops the
			// loop. When every sidebar's list is empty, maxIndex stays Integer.MIN_VALUE and the
			// loop stops after the first pass.
			boolean isNeedStop = false;
			int maxIndex = Integer.MIN_VALUE;
			int index = 0;
			while (!isNeedStop) {
				for (int i = 0; i < systemRule.getSidebars().getSidebar().size(); i++) {
					if (null != systemRule.getSidebars().getSidebar().get(i).getArticle() && systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0
					   && index < systemRule.getSidebars().getSidebar().get(i).getArticle().size()) {
						ruleMap.put(articleIndex, systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
						articleIndex++;
						
						log.info(":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]" + "TaskId->" + reportComponent.getTaskId() 
								+ ", articleType->Sidebar Article" 
								+ ", sidebar->" + systemRule.getSidebars().getSidebar().get(i).getName());
						
						if (maxIndex < (systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1)) {
							maxIndex = systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1;
						}
					}
				}
				
				if (maxIndex <= index) {
					isNeedStop = true;
				}
				
				index++;
			}
		}

		//1.assign with finalSelectionArticleMap
		//using the index of ruleMap and the candidate articles and images
		if (null != candidateArticles && candidateArticles.size() > 0 && ruleMap.size() > 0) {
			// Rule keys run from 0 to ruleMap.size() - 1 with no gaps, so once articleRuleIndex
			// passes this value every rule is filled and the loop ends.
			int maxArticleRuleIndex = ruleMap.size() - 1;
			Long articleRuleIndex = 0L;
			
			for (int i = 0; i < candidateArticles.size(); i++) {
				FeedItemVOv2 candidateArticle = candidateArticles.get(i);
				if (articleRuleIndex > maxArticleRuleIndex) {
					break;
				}
				
				Article articleRule = ruleMap.get(articleRuleIndex);
				
				//1.check this article is valid duplicate article or not, do not check this article is exist or not.
				boolean isInvalidDuplicateArticle = false;
				
				// Example: with groupAllowExceedNum 2, an actualGroupExceedNum of 1 gives 2 <= 2
				// and lets a group duplicate through. An actualGroupExceedNum of 2 gives 3 and
				// blocks it.
				if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles()
						&& reportComponent.isAllowGroupDuplicate()
						&& (reportComponent.getActualGroupExceedNum() + 1 <= reportComponent.getGroupAllowExceedNum())) {
					isInvalidDuplicateArticle = true;
				}
				
				TextSimilarityLogVO logVo = new TextSimilarityLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				TaskArticleVO duplicateTaskArticle = null;
				
				//calc similarity for comparing with the old task articles
				boolean isDuplicateWithOldArticles = false;
				
				// Candidates already in the status map were scanned in the similarity step and are
				// skipped when flagged as old-task duplicates. Any other candidate goes through
				// the list overload of isDuplicateArticle, and that check's log record is written
				// right after.
				if (candidateArticleStatusMap.containsKey(candidateArticle.getFeedItemId())) {
					if (candidateArticleStatusMap.get(candidateArticle.getFeedItemId()).isDuplicateWithOldTaskArticles()) {
						continue;
					}
				} else {
					isDuplicateWithOldArticles = isDuplicateArticle(oldTaskArticles, candidateArticle, logVo, candidateArticleStatusMap);
					insertTextSimilarityLogToDB(logVo);
				}
				
				// A candidate reaches the next check only when it is not an old-task duplicate and
				// is either not a group duplicate or covered by the group allowance above.
				if (!isDuplicateWithOldArticles && (isInvalidDuplicateArticle || !candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles())) {
					//calc similarity for comparing with the selected articles
					logVo = new TextSimilarityLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId() + "");
					// Compares the candidate against every article placed so far. The same id, or
					// the same trimmed headline ignoring case, counts as a duplicate at once;
					// otherwise the text similarity test with the today threshold decides.
					boolean isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, logVo, reportComponent);
					insertTextSimilarityLogToDB(logVo);
				
					log.info("[BestSelection-findProperArticle][populateArticlesWithAllCandidates]articleRuleIndex->" + articleRuleIndex 
							+ "candidateArticleFeedItemId->" + candidateArticle.getFeedItemId() + ", title->" + candidateArticle.getFeedItemHeadline());
					
					// Only an accepted candidate moves articleRuleIndex on, so each rule takes the
					// first acceptable candidate still left in the list.
					if (!isDuplicateArticle) {
						articleRule.setUsedFeedItemId(candidateArticle.getFeedItemId());
						articleRule.setUsedArticleCharCount(candidateArticle.getCharCount().intValue());
						articleRule.setUsedArticleWordCount(candidateArticle.getWordCount().intValue());
						articleRule.setUsedArticleTitle(candidateArticle.getFeedItemHeadline());
						articleRule.setPublishDateStr(DateHelper.toString(candidateArticle.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
						articleRule.setPageSemanticsInfo(PagesemanticsUtil
								.getHtmlElementsFromPageSemantics(candidateArticle.getFeedItemData()));
						articleRule.getPageSemanticsInfo().setContent(candidateArticle.getTextNodeData());
						articleRule.getPageSemanticsInfo().setPageSemantics(candidateArticle.getFeedItemData());
						articleRule.setFound(true);
	
						PageSemanticsMeta psm = new PageSemanticsMeta(candidateArticle.getFeedItemId(), 
								candidateArticle.getFeedItemData());
						psm.setCharCount(candidateArticle.getCharCount());
						psm.setMiscOptions(new MiscOptions());
						psm.setTitle(candidateArticle.getFeedItemHeadline());
						psm.setItemDate(candidateArticle.getPublishDatetime());
						psm.setUrl(candidateArticle.getFeedItemUrl());
						psm.setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle.getFeedInfo().getFeedId() : 0);
						psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
						psm.setWordCount(candidateArticle.getWordCount());
						articleRule.setPsm(psm);
						
						// Images are selected only for rules that require at least one figure.
						// Unlike findProperArticle, the article is kept here whatever number of
						// images it ends up with.
						if (articleRule.getTotalMinFigCount() > 0) {
							Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
							List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
	
							//check duplicate images against the relevant tasks' images
							boolean isNeedChkDupImage = true ;
							
							// The flag stays true only for sub-resource ids 1055, 1053, 1070 and
							// 1071. While mustChkImag is true, the duplicate check runs for every
							// id anyway.
							if (null == reportComponent.getSubResourceId() 
								|| (reportComponent.getSubResourceId()!=1055&&reportComponent.getSubResourceId()!=1053&&reportComponent.getSubResourceId()!=1070&&reportComponent.getSubResourceId()!=1071))
								
							{
								isNeedChkDupImage = false ;
							}
							
							if((mustChkImag )||(isNeedChkDupImage)){
							
								// Gives ImageJNAUtil empty output collections to fill.
								// uniqueImageList is then read as the candidate's images left
								// after comparing them with old task images.
								checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageListMap.get(candidateArticle.getFeedItemId()), 
										jnaDuplicateImageMap, uniqueImageList, reportComponent);
							}else{
								// Without the duplicate check, only the first candidate image is
								// kept.
								List<FeedItemImageVO> candiateImageLst =candidateImageListMap.get(candidateArticle.getFeedItemId()) ;
								if((null!=candiateImageLst)&&(candiateImageLst.size()>0)){
									uniqueImageList.add(candiateImageLst.get(0)) ;
								}
							}
							
							Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
							tmpTaskImageVOMap = logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);
							Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
							tmpFeedItemImageVoMap = logTmpFeedItemImage(tmpFeedItemImageVoMap, candidateImageListMap.get(candidateArticle.getFeedItemId()));
							
							// The candidate's image list is replaced by the survivors, so the
							// check against already selected images below sees only these.
							candidateImageListMap.put(candidateArticle.getFeedItemId(), new ArrayList<FeedItemImageVO>());
							if (uniqueImageList.size() > 0) {
								for (FeedItemImageVO uniqueImage : uniqueImageList) {
									candidateImageListMap.get(candidateArticle.getFeedItemId()).add(uniqueImage);
								}
							}
	
							//check duplicate images against the already selected images
							uniqueImageList = new ArrayList<FeedItemImageVO>();
							Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem = new HashMap<FeedItemImageVO, FeedItemImageVO>();
							
							isNeedChkDupImage = true ;
							
							if (null == reportComponent.getSubResourceId() 
								|| (reportComponent.getSubResourceId()!=1055&&reportComponent.getSubResourceId()!=1053&&reportComponent.getSubResourceId()!=1070&&reportComponent.getSubResourceId()!=1071))
								
							{
								isNeedChkDupImage = false ;
							}
							
							if((mustChkImag )||(isNeedChkDupImage)){
							
									// Compares the survivors with the images already placed in
									// finalSelectionImageMap and collects those still unique into
									// the fresh uniqueImageList.
									findUnqiueImages(finalSelectionImageMap, candidateImageListMap.get(candidateArticle.getFeedItemId()),
										jnaDuplicateImageMapFeedItem, uniqueImageList, reportComponent);
							}else{
								List<FeedItemImageVO> candiateImageLst =candidateImageListMap.get(candidateArticle.getFeedItemId()) ;
								if((null!=candiateImageLst)&&(candiateImageLst.size()>0)){
									uniqueImageList.add(candiateImageLst.get(0)) ;
								}
							}
							// A missing figure limit counts as zero.
							int articleRuleMaxRequiredFigCount = (articleRule.getMaxRequiredFig() != null ? articleRule
									.getMaxRequiredFig() : 0);
							int articleRuleMaxOptionalFigCount = (articleRule.getMaxOptionalFig() != null ? articleRule
									.getMaxOptionalFig() : 0);
							int articleRuleMaxInlineFigCount = (articleRule.getMaxInlineFig() != null ? articleRule
									.getMaxInlineFig() : 0);
							
							int articleRuleMinRequiredFigCount = (articleRule.getMinRequiredFig() != null ? articleRule
									.getMinRequiredFig() : 0);
							int articleRuleMinOptionalFigCount = (articleRule.getMinOptionalFig() != null ? articleRule
									.getMinOptionalFig() : 0);
							int articleRuleMinInlineFigCount = (articleRule.getMinInlineFig() != null ? articleRule
									.getMinInlineFig() : 0);
	
							int floatingFigCount = 0;
							int requiredFigCount = 0;
							int optionalFigCount = 0;
							int inlineFigCount = 0;
							
							boolean isNotFoundEnoughImages = false;
							
							List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
							List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
							
							// Example with maxRequired 1, maxOptional 0, maxInline 1 and a float
							// ratio of 1.2, given images of ratio 0.8, 1.5, 0.9 and 2.0 in order.
							// 0.8 is passed over while floating room remains, 1.5 becomes floating
							// (type 1), 0.9 becomes inline (type 2), and 2.0 goes to
							// nonUsedImages.
							for (FeedItemImageVO imageVo : uniqueImageList) {
								// While floating room remains, an image too narrow for floating is
								// neither used inline nor put in nonUsedImages.
								if ((articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount) > floatingFigCount) {
									if (null != imageVo.getAspectRatio()
											&& imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
										imageVo.setPdmImageType(1);
										imageVo.setPdmImageOption("");
										selectedImages.add(imageVo);
										floatingFigCount++;
									}
								} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
									imageVo.setPdmImageType(2);
									imageVo.setPdmImageOption("");
									selectedImages.add(imageVo);
									inlineFigCount++;
								} else {
									nonUsedImages.add(imageVo);
								}
							}
							
							finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
							// Images are keyed by feed item id, not by rule index, so
							// findUnqiueImages can compare later candidates against every placed
							// image.
							finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
								
							if (null != selectedImages && selectedImages.size() > 0) {
								Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
								// Example: selected image URLs u1 and u2 become usedImageUrls {u1,
								// u2} and the keys of selectedImageMap, which the loop below
								// matches against each parsed image's src.
								String[] usedImageUrls = new String[selectedImages.size()];
								int ii = 0;
								for (FeedItemImageVO image : selectedImages) {
									usedImageUrls[ii] = image.getImageUrl(); 
									selectedImageMap.put(usedImageUrls[ii], image);
									ii++;
								}
								
								articleRule.setUsedImageUrls(usedImageUrls);
								//filter images which will not be parsed
								List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
								// Only parsed images whose src is a selected URL survive. An image
								// is labelled "required" while minRequired is positive and
								// maxRequired is not reached, but only with a wide enough ratio,
								// so a narrow image in that branch is dropped. After that come
								// "optional" and then inline, each within its own limits.
								for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
									if (selectedImageMap.containsKey(imageInfo.getSrc())) {
										FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
										
										if ((articleRuleMinRequiredFigCount>0) && (articleRuleMaxRequiredFigCount > requiredFigCount)) {
											if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
												imageInfo.setImageType(1);
												imageInfo.setFloatingImageType("required");
												selectedImageInfoList.add(imageInfo);
												requiredFigCount++;
											}
										}  else if (articleRuleMinOptionalFigCount > 0 && (articleRuleMaxOptionalFigCount > optionalFigCount)) {
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("optional");
											selectedImageInfoList.add(imageInfo);
											optionalFigCount++;
										} else if (articleRuleMinInlineFigCount > 0 && (articleRuleMaxInlineFigCount > inlineFigCount)) {
											imageInfo.setImageType(2);
											imageInfo.setFloatingImageType("");
											selectedImageInfoList.add(imageInfo);
											inlineFigCount++;
										} 
									}
								}
								
								articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
							} else {
								articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
							}
						} else {
							// Rules without a figure minimum keep the article with an empty image
							// list.
							finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
							articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
						}
						
						articleRuleIndex++;
					}
				}
			}
		}
		
		//insert the selection articles into the report
		for (Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator(); ruleMapKeyIt.hasNext();) {
			Long ruleMapKey = ruleMapKeyIt.next();			
			Article articleRule = ruleMap.get(ruleMapKey);

			if (articleRule.getPsm() != null) {
				isFound = true;//found article
				
				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
				reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(),
						finalSelectionArticleMap.get(ruleMapKey));
			}
		}

		// The start-log object is reused for the end record, with new text and a new time.
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() + "");
		rlogVo.setStepCommentsStr("End to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);
		
		
		return isFound;
	}

	/**
	 * Binds only the two data-window strings and reads ten columns by position. This is the same
	 * layout as findCandidateArticles, but without the title exclusion filter.
	 */
	private List<FeedItemVOv2> findAllCandidateArticles(final ReportComponent reportComponent, final String feedInfoIds) throws DBException {
		Object resultList = QH2.executeQuery(SQLHelper.findAllCandidateArticles(feedInfoIds), new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;

				stmt.setString((++i), reportComponent.getStartDateStr());
				stmt.setString((++i), reportComponent.getEndDateStr());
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

					log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]"
							+ "find a candidate article For loosen rule (FeedItemId->"
							+ element.getFeedItemId());

					resultList.add(element);
				}
				return resultList;
			}

		});

		return (List<FeedItemVOv2>)resultList;
	}

	private void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[insertTextSimilarityLogToDB] fired...");
		}
		
		// Nothing is written when there are no scores or when logging was turned off, as the list
		// overload of isDuplicateArticle does for already scanned items.
		if ((null == logVo) || (null == logVo.getScore()) || (logVo.getScore().length == 0) ||!logVo.isNeedLog()) {
			return ;
		}
		
		logVo.setEndTime(System.currentTimeMillis());
		// startTime is set by the similarity routines before scoring, so a start of 1000 and an
		// end of 1250 store a duration of 250 ms.
		logVo.setDuration(logVo.getEndTime() - logVo.getStartTime());
		
		QH2.executeUpdate(SQLHelper.insertTextSimilarLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {

			@Override
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int index = 0;
				
				stmt.setLong((++index), logVo.getTaskId());
				stmt.setString((++index), logVo.getClientId());
				stmt.setString((++index), logVo.getResourceId());
				stmt.setString((++index), logVo.getFeedItemIdList());
				stmt.setBytes((++index), logVo.getScore());
				stmt.setTimestamp((++index), logVo.getCreateDatetime());
				stmt.setLong((++index), logVo.getDuration());
			}
			
		});
		
	}

	/**
	 * Returns the map produced by ImageJNAUtil.checkDuplicateImages for the already selected
	 * images, the two output collections, IMAGE_FOLDER and the component.
	 */
	@SuppressWarnings("unused")
	private Map<Long, List<FeedItemImageVO>> findUnqiueImages(
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, jnaDuplicateImageMap,
				uniqueImageList, IMAGE_FOLDER, reportComponent);
	}

	/**
	 * Deletes the local copies named by imageLocalPath in both maps. Null maps, empty paths and
	 * absent files are skipped, and a failed delete is not reported.
	 */
	private void removeTmpImageFile(Map<Long, TaskImageVO> tmpTaskImageVOMap, Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap) {
		if (null != tmpTaskImageVOMap && tmpTaskImageVOMap.size() > 0) {
			for (TaskImageVO taskImage : tmpTaskImageVOMap.values()) {
				if (!StringHelper.isEmpty(taskImage.getImageLocalPath())) {
					File tmpFile = new File(taskImage.getImageLocalPath());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}
		
		if (null != tmpFeedItemImageVoMap && tmpFeedItemImageVoMap.size() > 0) {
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
	 * Adds each image under its feedItemImageId, creating the map when it is null. A null list
	 * adds nothing, and a repeated id replaces the earlier image.
	 */
	private Map<Long, FeedItemImageVO> logTmpFeedItemImage(Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap, List<FeedItemImageVO> list) {
		if (null == tmpFeedItemImageVoMap) {
			tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		}
			
		if (null != list) {
			for (FeedItemImageVO feedItemImageVO : list) {
				tmpFeedItemImageVoMap.put(feedItemImageVO.getFeedItemImageId(), feedItemImageVO);
			}
		}
		
		return tmpFeedItemImageVoMap; 
	}
	
	/**
	 * Same as logTmpFeedItemImage, keyed by taskImageId.
	 */
	private Map<Long, TaskImageVO> logTmpTaskImage(
			Map<Long, TaskImageVO> tmpTaskImageVOMap, List<TaskImageVO> oldTaskImages) {
		if (null == tmpTaskImageVOMap) {
			tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		}
		
		if (null != oldTaskImages) {
			for (TaskImageVO taskImageVO : oldTaskImages) {
				tmpTaskImageVOMap.put(taskImageVO.getTaskImageId(), taskImageVO);
			}
		}
		
		return tmpTaskImageVOMap;
	}

	/**
	 * Returns null for a null or empty list. The ids go into the SQL text as "5,9,12" and nothing
	 * is bound. Rows are grouped by feed item id in row order, so rows for items 5, 9, 5 give {5:
	 * [first, third], 9: [second]}, and items without images have no key.
	 */
	private Map<Long, List<FeedItemImageVO>> findCandidateImages(final ReportComponent reportComponent,
			List<FeedItemVOv2> candidateArticles) throws DBException {
		if (null == candidateArticles || candidateArticles.size() == 0) {
			return null;
		}

		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < candidateArticles.size(); i++) {
			FeedItemVOv2 element = candidateArticles.get(i);
			
			ids.append(element.getFeedItemId());

			if (i != (candidateArticles.size() - 1)) {
				ids.append(",");
			}
		}

		Object results = QH2.executeQuery(SQLHelper.findCandidateImages(ids, 0), new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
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
					
					log.info(":::[autopopulate][ForBestSelection-findCandidateImages]"
							+ "feeditemId->" + element.getFeedItemId() 
							+ ", feedItemImageId->" + element.getFeedItemImageId());

					if (!results.containsKey(element.getFeedItemId()) 
							|| null == results.get(element.getFeedItemId())) {
						results.put(element.getFeedItemId(), new ArrayList<FeedItemImageVO>());
					}
					
					results.get(element.getFeedItemId()).add(element);
				}
				
				return results;
			}
		});

		return (Map<Long, List<FeedItemImageVO>>)results;
	}

	/**
	 * Resets the try counter, runs findProperArticle from the first rule and candidate, then
	 * writes the chosen feed items, image URLs and PageSemanticsMeta onto the Article rules.
	 * Returns false when any rule has no entry in finalSelectionArticleMap or an entry cleared to
	 * null by backtracking. It also returns false when a rule with selected images ends up with
	 * fewer labelled images than the sum of its three figure minimums. The selection maps and
	 * rules stay filled either way.
	 */
	public boolean findBestSelection(Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap, ReportComponent reportComponent,
			List<TaskImageVO> oldTaskImages,
			Map<Long, List<FeedItemImageVO>> feedItemImageMap, boolean isAllowDuplicate) {
		//backtracking search: pick a candidate for each article rule in order,
		//going back to the previous rule when a rule has no valid candidate left
		boolean isFoundMatchedArticles = true;
		
		Long articleRuleIndex = 0L;
		int candidateArticleIndexOfLow = 0;
		int candidateArticleIndexOfHigh = -1;
		
		//key - articleRuleIndex
		//value - index of the selected article in the candidate list of that rule
		Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>(); 
		//key-feedItemId of candidateArticle
		//value - non-used valid images of candidateArticle
		Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		// A fresh array per search restarts the count at zero, so the second search gets the full
		// budget of tries.
		selectionTries.set(new int[1]);
		findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, ruleMap,
				finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, 
				articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages,
				feedItemImageMap, isAllowDuplicate);
		
		List<FeedItemImageVO> validFeedItemImages = new ArrayList<FeedItemImageVO>();
		Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
		
		for (Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator(); ruleMapKeyIterator.hasNext();) {
			Long ruleMapKey = ruleMapKeyIterator.next();			
			Article articleRule = ruleMap.get(ruleMapKey);
			
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				
				if (null != feedItem) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					
					if (selectedImages != null && selectedImages.size() > 0) {
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						
						for (FeedItemImageVO image : selectedImages) {
							// An image without a URL is named by its local path instead.
							usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath() : image.getImageUrl(); 
							selectedImageMap.put(usedImageUrls[i], image);
							i++;
						}

						articleRule.setUsedImageUrls(usedImageUrls);
					}
					
					log.info("[BestSelection-findProperArticle]finalSelection: articleRuleIndex->" + ruleMapKey 
							+ ", feeditemId->" + articleRule.getUsedFeedItemId() 
							+ ", images->" + ((null != articleRule.getUsedImageUrls() 
							&& articleRule.getUsedImageUrls().length > 0) ? articleRule.getUsedImageUrls()[0] : "") 
							+ ", title->" + articleRule.getUsedArticleTitle());
				} else {
					log.info("[BestSelection-findProperArticle]finalSelection: articleRuleIndex->" + ruleMapKey + ", proper article not found.");
				}
			}
		}
		
		// This pass fills every field the report needs. For rules with images it sets
		// usedImageUrls again from getImageUrl alone, replacing the array built in the loop above.
		for(Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator(); ruleMapKeyIt.hasNext();) {
			Long ruleMapKey = ruleMapKeyIt.next();			
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				
				if (null != feedItem) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleCharCount(feedItem.getCharCount().intValue());
					articleRule.setUsedArticleWordCount(feedItem.getWordCount().intValue());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					articleRule.setPublishDateStr(DateHelper.toString(feedItem.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					articleRule.setPageSemanticsInfo(PagesemanticsUtil
							.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(feedItem.getTextNodeData());
					articleRule.getPageSemanticsInfo().setPageSemantics(feedItem.getFeedItemData());
					articleRule.setFound(true);

					PageSemanticsMeta psm = new PageSemanticsMeta(feedItem.getFeedItemId(), feedItem.getFeedItemData());
					psm.setCharCount(feedItem.getCharCount());
					psm.setMiscOptions(new MiscOptions());
					psm.setTitle(feedItem.getFeedItemHeadline());
					psm.setItemDate(feedItem.getPublishDatetime());
					psm.setUrl(feedItem.getFeedItemUrl());
					psm.setFeedId(feedItem.getFeedInfo() != null ? feedItem.getFeedInfo().getFeedId() : 0);
					psm.setLastUpdateDateTime(feedItem.getLastUpdateDatetime());
				    psm.setWordCount(feedItem.getWordCount());
					articleRule.setPsm(psm);
				} else {
					// A null entry means backtracking cleared this rule and no later pick refilled
					// it.
					isFoundMatchedArticles = false;
				}
				
				// After backtracking, the map can hold null for a feed item; in that case no image
				// is labelled for the rule.
				if (null != feedItem && finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) {
					int articleRuleMaxRequiredFigCount = (articleRule.getMaxRequiredFig() != null ? articleRule
							.getMaxRequiredFig() : 0);
					int articleRuleMaxOptionalFigCount = (articleRule.getMaxOptionalFig() != null ? articleRule
							.getMaxOptionalFig() : 0);
					int articleRuleMaxInlineFigCount = (articleRule.getMaxInlineFig() != null ? articleRule
							.getMaxInlineFig() : 0);
					
					int articleRuleMinRequiredFigCount = (articleRule.getMinRequiredFig() != null ? articleRule
							.getMinRequiredFig() : 0);
					int articleRuleMinOptionalFigCount = (articleRule.getMinOptionalFig() != null ? articleRule
							.getMinOptionalFig() : 0);
					int articleRuleMinInlineFigCount = (articleRule.getMinInlineFig() != null ? articleRule
							.getMinInlineFig() : 0);

					int requiredFigCount = 0;
					int optionalFigCount = 0;
					int inlineFigCount = 0;
					
					List<FeedItemImageVO> selectedImages2 = finalSelectionImageMap.get(feedItem.getFeedItemId());
					
					if (selectedImages2 != null && selectedImages2.size() > 0) {
						//filter images which will not be parsed
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages2.size()];
						
						int i = 0;
						for (FeedItemImageVO image : selectedImages2) {
							usedImageUrls[i] = image.getImageUrl(); 
							selectedImageMap.put(usedImageUrls[i], image);
							i++;
						}
						
						articleRule.setUsedImageUrls(usedImageUrls);
						
						List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
						// Same labelling as in the loose fill: "required" while its minimum is
						// positive and its maximum not reached, needing a wide enough ratio, then
						// "optional", then inline.
						for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
							if (selectedImageMap.containsKey(imageInfo.getSrc())) {
								FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
								
								if ((articleRuleMinRequiredFigCount>0) && (articleRuleMaxRequiredFigCount > requiredFigCount)) {
									if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
										imageInfo.setImageType(1);
										imageInfo.setFloatingImageType("required");
										selectedImageInfoList.add(imageInfo);
										requiredFigCount++;
									}
								}  else if (articleRuleMinOptionalFigCount > 0 && (articleRuleMaxOptionalFigCount > optionalFigCount)) {
									imageInfo.setImageType(1);
									imageInfo.setFloatingImageType("optional");
									selectedImageInfoList.add(imageInfo);
									optionalFigCount++;
								} else if (articleRuleMinInlineFigCount > 0 && (articleRuleMaxInlineFigCount > inlineFigCount)) {
									imageInfo.setImageType(2);
									imageInfo.setFloatingImageType("");
									selectedImageInfoList.add(imageInfo);
									inlineFigCount++;
								} 
							}
						}
						
						articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
						log.info("articleRule-index -> " + articleRule.getId() + ", image count->" + selectedImageInfoList.size());
						
						// Example: minimums of 1 required, 1 optional and 0 inline need two
						// labelled images, so only one makes the whole selection fail.
						if (selectedImageInfoList.size() < (articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount)) {
							isFoundMatchedArticles = false;
						}
					}
				} else if (null != articleRule.getPageSemanticsInfo()) {
					// Rules reached without images get an empty image list, so no parsed image is
					// used.
					articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
				}
			} else {
				// A rule the search never reached also fails the selection.
				isFoundMatchedArticles = false;
			}
		}
		
		return isFoundMatchedArticles;
	}



	/**
	 * Each delete has its own try, so a failure of the first does not stop the second. A
	 * DBException is printed and never passed to the caller.
	 */
	private void deleteLastTimeLog(final Long taskId) {
		if (log.isDebugEnabled()) {
			log.debug(":::[deleteLastTimeLog] fired...");
		}
		
		try {
			QH2.executeUpdate(SQLHelper.deleteLastTimeLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
	
				@Override
				public void setParameters(PreparedStatement stmt) throws SQLException {
					stmt.setLong(1, taskId);
				}
				
			});
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		try {
			QH2.executeUpdate(SQLHelper.deleteLastTimeImageCheckLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
	
				@Override
				public void setParameters(PreparedStatement stmt) throws SQLException {
					stmt.setLong(1, taskId);
				}
				
			});
		} catch (DBException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Backtracking search over the rules in ruleMap key order. Each call tries candidate
	 * candidateArticleIndexOfLow for rule articleRuleIndex. candidateArticleIndexOfHigh is the
	 * candidate index chosen for the previous rule, so moveToNext can resume that rule at its next
	 * candidate. On acceptance the choice goes into finalSelectionArticleMap,
	 * finalSelectionImageMap and articleRuleSelectedIndexMap, and the search recurses into the
	 * next rule from candidate 0. On rejection it goes through moveToNext. Every attempt is a
	 * nested call, so stack depth grows with each candidate tried, up to MAX_SELECTION_TRIES.
	 */
	private void findProperArticle(Long articleRuleIndex, int candidateArticleIndexOfLow,
			int candidateArticleIndexOfHigh, Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent, List<TaskImageVO> oldTaskImages,
			Map<Long, List<FeedItemImageVO>> feedItemImageMap, boolean isAllowDuplicate) {
		// Once the count passes the limit, every further call returns at once and the whole
		// recursion unwinds, leaving the maps as they are. findBestSelection then reports failure
		// for any rule left without a pick.
		if (++selectionTries.get()[0] > MAX_SELECTION_TRIES) {
			return;
		}
		
		// This branch ends when the rule index is past the last rule, the candidate list is
		// missing or empty, or the candidate index is past the end. For an empty list the rule is
		// never filled, which fails the selection.
		if (articleRuleIndex >= ruleMap.size() || null == candidateArticleMap.get(articleRuleIndex) 
				|| candidateArticleMap.get(articleRuleIndex).size() == 0
				|| candidateArticleIndexOfLow >= candidateArticleMap.get(articleRuleIndex).size()) {
			log.info("[BestSelection-findProperArticle]" + "articleRuleIndex->" + articleRuleIndex + " not found proper article");
			return ;
		}
		

		// The rule's previous pick is cleared before a new candidate is tested, so
		// isDuplicateArticle does not compare the candidate with the article it would replace. The
		// key stays, holding null.
		if (null != finalSelectionArticleMap.get(articleRuleIndex)) {//remove old article
			FeedItemVOv2 oldSelectionArticle = finalSelectionArticleMap.get(articleRuleIndex);
			if (null != oldSelectionArticle) {
				if (finalSelectionImageMap.containsKey(oldSelectionArticle.getFeedItemId())) {
					finalSelectionImageMap.put(oldSelectionArticle.getFeedItemId(), null);
				}
				finalSelectionArticleMap.put(articleRuleIndex, null);
			}
		}
		
		Article articleRule = ruleMap.get(articleRuleIndex);
		List<FeedItemVOv2> candidateArticles = candidateArticleMap.get(articleRuleIndex);
		
		FeedItemVOv2 candidateArticle = candidateArticles.get(candidateArticleIndexOfLow);
		
		TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
		tlogVo.setTaskId(reportComponent.getTaskId());
		tlogVo.setClientId(reportComponent.getClientId());
		tlogVo.setResourceId(reportComponent.getResourceId() + "");
		
		boolean isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, tlogVo, reportComponent);
		try {
			insertTextSimilarityLogToDB(tlogVo);
			
			// Adds the calculation log only when insertTextSimilarityLogToDB has just written a
			// record; both use the same test.
			if (null == tlogVo || (null == tlogVo.getScore()) || (tlogVo.getScore().length == 0) || !tlogVo.isNeedLog()) {
			} else {
				ReportCalcLogVO logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				logVo.setStepCommentsStr("Calc text similarity with the selected task articles. The feeditem ids are " 
						+ (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList())
						+ ". Threshold-" + TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES);
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex 
				+ ", currentLevelArticleIndex->" + candidateArticleIndexOfLow
				+ ", parentArticleIndex->" + candidateArticleIndexOfHigh
				+ "candidateArticleFeedItemId->" + candidateArticle.getFeedItemId() 
				+", title->" + candidateArticle.getFeedItemHeadline());
		
		boolean isInvalidDuplicateArticle = false;
		
		// The group exception applies only in the second search, and only while one more exceed
		// stays within groupAllowExceedNum. It lets a flagged candidate through even when that
		// candidate matches an article already placed.
		if (isAllowDuplicate && candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles()
				&& reportComponent.isAllowGroupDuplicate()
				&& (reportComponent.getActualGroupExceedNum() + 1 <= reportComponent.getGroupAllowExceedNum())) {
			isInvalidDuplicateArticle = true;
		}
		
		// A duplicate without the exception goes to moveToNext, which tries the next candidate or
		// backtracks.
		if (isDuplicateArticle && !isInvalidDuplicateArticle) {
			moveToNext(articleRuleIndex, candidateArticleIndexOfLow,
					candidateArticleIndexOfHigh, ruleMap,
					finalSelectionArticleMap, finalSelectionImageMap,
					candidateArticleMap, candidateImageMap,
					candidateArticles, articleRuleSelectedIndexMap,
					nonUsedValidFeedItemImagesMap, reportComponent,
					oldTaskImages, feedItemImageMap, isAllowDuplicate);
		} else {
			// Rules that require figures must find enough unique images for the candidate;
			// otherwise the candidate is rejected.
			if (articleRule.getTotalMinFigCount() > 0) {
				// try to find the candidate images whether there is some
				// unqiue images for a certain article
				List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
				Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
				Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
				
				boolean isNeedChkDupImage = true ;
				
				if (null == reportComponent.getSubResourceId() 
					|| (reportComponent.getSubResourceId()!=1055&&reportComponent.getSubResourceId()!=1053&&reportComponent.getSubResourceId()!=1070&&reportComponent.getSubResourceId()!=1071))
					
				{
					isNeedChkDupImage = false ;
				}
				
				if((mustChkImag )||(isNeedChkDupImage)){
					
					//check duplicate images against the relevant tasks' images
					if (!feedItemImageMap.containsKey(candidateArticle.getFeedItemId())) {
						checkDuplicateImagesWithTaskImages(oldTaskImages, 
								candidateImageMap.get(articleRuleIndex+"-"+candidateArticle.getFeedItemId()), 
								jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);
						
						feedItemImageMap.put(candidateArticle.getFeedItemId(), uniqueImageList);
					} else {
						uniqueImageList = feedItemImageMap.get(candidateArticle.getFeedItemId());
					}
					
				
					//check duplicate images against the already selected images
					jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
					// Fresh output collections are needed, because the next check compares the
					// cached survivors with the images of every current pick.
					uniqueImageList = new ArrayList<FeedItemImageVO>();
				
					findUnqiueImages(finalSelectionImageMap, feedItemImageMap.get(candidateArticle.getFeedItemId()), 
							jnaDuplicateImageMap, uniqueImageList, reportComponent);
				}else{
					// Without the duplicate check, only the candidate's first image is used.
					List<FeedItemImageVO> candiateImageLst =candidateImageMap.get(articleRuleIndex+"-"+candidateArticle.getFeedItemId()) ;
					if((null!=candiateImageLst)&&(candiateImageLst.size()>0)){
						uniqueImageList.add(candiateImageLst.get(0)) ;
					}
				}
				int articleRuleMaxRequiredFigCount = (articleRule.getMaxRequiredFig() != null ? articleRule
						.getMaxRequiredFig() : 0);
				int articleRuleMaxOptionalFigCount = (articleRule.getMaxOptionalFig() != null ? articleRule
						.getMaxOptionalFig() : 0);
				int articleRuleMaxInlineFigCount = (articleRule.getMaxInlineFig() != null ? articleRule
						.getMaxInlineFig() : 0);
				
				int articleRuleMinRequiredFigCount = (articleRule.getMinRequiredFig() != null ? articleRule
						.getMinRequiredFig() : 0);
				int articleRuleMinOptionalFigCount = (articleRule.getMinOptionalFig() != null ? articleRule
						.getMinOptionalFig() : 0);
				int articleRuleMinInlineFigCount = (articleRule.getMinInlineFig() != null ? articleRule
						.getMinInlineFig() : 0);

				int floatingFigCount = 0;
				int requiredFigCount = 0;
				int optionalFigCount = 0;
				int inlineFigCount = 0;
				
				boolean isNotFoundEnoughImages = false;
				
				List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
				List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
				
				// Same allocation as in the loose fill: floating while room remains and the ratio
				// is wide enough, then inline, then unused.
				for (FeedItemImageVO imageVo : uniqueImageList) {
					
					if ((articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount) > floatingFigCount) {
						if (null != imageVo.getAspectRatio()
								&& imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
							imageVo.setPdmImageType(1);
							imageVo.setPdmImageOption("");
							selectedImages.add(imageVo);
							floatingFigCount++;
						}
					} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
						imageVo.setPdmImageType(2);
						imageVo.setPdmImageOption("");
						selectedImages.add(imageVo);
						inlineFigCount++;
					} else {
						nonUsedImages.add(imageVo);
					}
				}

				// Example: minRequired 1 and minOptional 1 with only one wide image give
				// floatingFigCount 1, which is below 2, so the candidate is rejected.
				if (articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount > floatingFigCount) {
					isNotFoundEnoughImages = true;
				}
				
				if (articleRuleMinInlineFigCount > inlineFigCount) {
					isNotFoundEnoughImages = true;
				}
				
				if (isNotFoundEnoughImages) {
					log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex 
							+ ", currentLevelArticleIndex->" + candidateArticleIndexOfLow +  ",  not found ENOUGH unique images"
							+ "->imageCount->" + uniqueImageList.size()
							+", title->" + candidateArticle.getFeedItemHeadline());
						
						moveToNext(articleRuleIndex, candidateArticleIndexOfLow,
								candidateArticleIndexOfHigh, ruleMap,
								finalSelectionArticleMap, finalSelectionImageMap,
								candidateArticleMap, candidateImageMap,
								candidateArticles, articleRuleSelectedIndexMap,
								nonUsedValidFeedItemImagesMap, reportComponent,
								oldTaskImages, feedItemImageMap, isAllowDuplicate);
				} else {
					
					log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex 
							+ ", currentLevelArticleIndex->" + candidateArticleIndexOfLow
							+ ",  found unique images->" + selectedImages.get(0)
							+", title->" + candidateArticle.getFeedItemHeadline());
					
					// The pick, its images, its leftover images and its index are recorded.
					// moveToNext reads the index map when it backtracks two levels.
					finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
					finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
					nonUsedValidFeedItemImagesMap.put(candidateArticle.getFeedItemId(), nonUsedImages);
					articleRuleSelectedIndexMap.put(articleRuleIndex, candidateArticleIndexOfLow);
					
					// Counted only when a candidate is accepted while the group exception holds.
					if (isInvalidDuplicateArticle) {
						reportComponent.setActualGroupExceedNum(reportComponent.getActualGroupExceedNum() + 1);
					}
					
					// The next rule starts from candidate 0, and this candidate's index is passed
					// on as its parent, so the search can resume here if that rule runs out. After
					// the last rule, the call returns at the range check.
					findProperArticle(articleRuleIndex + 1, 0, candidateArticleIndexOfLow, ruleMap,
							finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, 
							articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent,
							oldTaskImages, feedItemImageMap, isAllowDuplicate);
				}
			} else {
				finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
				articleRuleSelectedIndexMap.put(articleRuleIndex, candidateArticleIndexOfLow);
				
				// Stops after the last rule, so no call is made past it.
				if ((articleRuleIndex + 1) >= ruleMap.size()) {
					return;
				}

				findProperArticle(articleRuleIndex + 1, 0, candidateArticleIndexOfLow, ruleMap,
						finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, 
						articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent,
						oldTaskImages, feedItemImageMap, isAllowDuplicate);
			}
		}
	}


	/**
	 * Rejection step of the search. If the rule has another candidate, that candidate is tried. If
	 * not, this rule's pick is cleared and the previous rule moves on from the candidate index
	 * held in candidateArticleIndexOfHigh, with its own parent index read from
	 * articleRuleSelectedIndexMap. When the first rule runs out, its pick is cleared and the
	 * search ends in failure.
	 */
	private void moveToNext(Long articleRuleIndex, int candidateArticleIndexOfLow, int candidateArticleIndexOfHigh,
			Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap, Map<String, List<FeedItemImageVO>> candidateImageMap,
			List<FeedItemVOv2> candidateArticles, Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap, ReportComponent reportComponent,
			List<TaskImageVO> oldTaskImages, Map<Long, List<FeedItemImageVO>> feedItemImageMap, boolean isAllowDuplicate) {
		
		if (candidateArticleIndexOfLow + 1 <= candidateArticles.size() - 1) {
			//try the next candidate of the same rule
			findProperArticle(articleRuleIndex, candidateArticleIndexOfLow + 1, candidateArticleIndexOfHigh, ruleMap,
					finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, 
					articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent,
					oldTaskImages, feedItemImageMap, isAllowDuplicate);
		} else if (articleRuleIndex - 1 >= 0) {
			//go back to the previous rule
			int veryHighLevelIndex = -1;
			if ((articleRuleIndex - 2) >= 0) {
				// Example with rules 0, 1 and 2: when rule 2 runs out of candidates, it reads the
				// index picked for rule 0. Rule 1 then moves on, and if it later runs out too, it
				// can resume rule 0 at its next candidate.
				veryHighLevelIndex = articleRuleSelectedIndexMap.get(articleRuleIndex - 2);
			}
			
			// The exhausted rule's article and images are set to null before going back, so later
			// similarity and image checks do not compare against them.
			FeedItemVOv2 currentFeedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
			if (null != currentFeedItemVo) {
				finalSelectionImageMap.put(currentFeedItemVo.getFeedItemId(), null);
			}
			finalSelectionArticleMap.put(articleRuleIndex, null);
			
			moveToNext(articleRuleIndex - 1, candidateArticleIndexOfHigh, veryHighLevelIndex, ruleMap,
					finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, 
					candidateArticleMap.get(articleRuleIndex - 1), articleRuleSelectedIndexMap,
					nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages,
					feedItemImageMap, isAllowDuplicate); 
		} else {
			//articleRuleIndex - 1 < 0
			FeedItemVOv2 feedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
			// The first rule has no candidates left, so its pick is cleared and the search stops;
			// findBestSelection then sees a null entry and reports failure.
			if (null != feedItemVo) {
				finalSelectionImageMap.put(feedItemVo.getFeedItemId(), null);
			}
			
			finalSelectionArticleMap.put(articleRuleIndex, null);
		}
	}


	/**
	 * Five-argument form called by findProperArticle and the loose fill. It hands
	 * candidateImageList, every image in finalSelectionImageMap and the two output collections to
	 * ImageJNAUtil.
	 */
	private void findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, 
			List<FeedItemImageVO> candidateImageList, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap, 
			List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, candidateImageList, jnaDuplicateImageMap,
				 uniqueImageList, IMAGE_FOLDER, reportComponent);
	}


	/**
	 * Returns false when nothing is selected yet. The candidate is a duplicate at once when any
	 * placed article has the same feed item id or the same headline, trimmed and ignoring case. If
	 * none does, its text and the placed texts go to TextSimilarityUtil.isDuplicate with the today
	 * threshold.
	 */
	private boolean isDuplicateArticle(Map<Long, FeedItemVOv2> finalSelection, FeedItemVOv2 candidateArticle,
			TextSimilarityLogVO logVo, ReportComponent reportComponent) {
		boolean isDuplicate = false;
		
		if (null == finalSelection || finalSelection.size() <= 0) {
			return isDuplicate;
		}
		
		// Slot 0 holds the candidate and the placed articles follow. Null entries left by
		// backtracking are skipped, so with picks {0: A, 1: null, 2: B} the array is [candidate,
		// A, B, null].
		String[] fileContents = new String[finalSelection.size() + 1];
		fileContents[0] = candidateArticle.getTextNode();
		
		int i = 1;
		StringBuffer feedItemIdStr = new StringBuffer();
		feedItemIdStr.append(candidateArticle.getFeedItemId()).append(",");
		
		for (Iterator<Long> keyIt = finalSelection.keySet().iterator(); keyIt.hasNext();) {
			FeedItemVOv2 existArticle = finalSelection.get(keyIt.next());
			
			//same feed item or same title
			if (null != existArticle && (existArticle.getFeedItemId().longValue() == candidateArticle.getFeedItemId().longValue()
					|| existArticle.getFeedItemHeadline().trim().equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim()))) {
				isDuplicate = true;
				break;
			}
			
			if (null != existArticle) {
				feedItemIdStr.append(existArticle.getFeedItemId()).append(",");
				fileContents[i++] = existArticle.getTextNode();
			}
		}
		
		if (isDuplicate) {
			return isDuplicate;
		}
		
		textLog.info("Calc Similarity -> feeditemId list ->" + candidateArticle.getFeedItemId() + ","
				+ feedItemIdStr.toString());
		// The id list starts with the candidate, so "5,7,9," is stored as "5,7,9".
		logVo.setFeedItemIdList(feedItemIdStr.substring(0, (feedItemIdStr.length() - 1)));
		logVo.setStartTime(System.currentTimeMillis());
		
		// todayThreshold overrides the default only when it is set and not negative.
		double threshold = TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;
		if (null != reportComponent.getTodayThreshold() 
				&& reportComponent.getTodayThreshold() >= 0) {
			threshold = reportComponent.getTodayThreshold();
		}
		
		logVo.setReportComponent(reportComponent);
		isDuplicate = TextSimilarityUtil.isDuplicate(fileContents, threshold, logVo);
		
		return isDuplicate;
	}
	
	
	/**
	 * Thin wrapper that hands old task images and the candidate's images to ImageJNAUtil along
	 * with IMAGE_FOLDER.
	 */
	private void checkDuplicateImagesWithTaskImages(List<TaskImageVO> oldTaskImages, List<FeedItemImageVO> feedItemImageVOList, 
			 Map<FeedItemImageVO, TaskImageVO> duplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		
		ImageJNAUtil.checkDuplicateImages(oldTaskImages, feedItemImageVOList, duplicateImageMap,
				 uniqueImageList, IMAGE_FOLDER, reportComponent);
	}
	
	/**
	 * The result depends only on candidateArticleStatusMap. It is true when the map holds the
	 * item's id, and in that case logging is turned off for logVo, so insertTextSimilarityLogToDB
	 * writes nothing.
	 */
	private boolean isDuplicateArticle(List<TaskArticleVO> oldTaskArticles, FeedItemVOv2 element, TextSimilarityLogVO logVo, 
			Map<Long, FeedItemVOv2> candidateArticleStatusMap) {
		if (null != candidateArticleStatusMap && candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(element.getFeedItemId());
			logVo.setNeedLog(false);
			
			return true;
		}
		
		return false;
	}



	/**
	 * Binds the data-window strings, the rule's minimum character count, and its maximum. When the
	 * rule allows trimming, 10000000 is bound instead of the maximum, so the maximum does not
	 * filter. Rows whose headline fails isAllowedContent are logged and left out.
	 */
	private List<FeedItemVOv2> findCandidateArticles(final ReportComponent reportComponent, final Article targetArticle,
			String feedInfoIds, final MiscOptions miscOptions) throws DBException {
		Object resultList = QH2.executeQuery(
				SQLHelper.findCandidateArticles(feedInfoIds, targetArticle, false, 0),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					public void setParameters(PreparedStatement stmt) throws SQLException {
						int i = 0;

						stmt.setString((++i), reportComponent.getStartDateStr());
						stmt.setString((++i), reportComponent.getEndDateStr());
						stmt.setInt((++i), targetArticle.getMinCharCount());
						
						if (targetArticle.isNeedTrim()) {
							stmt.setInt((++i), 10000000);
						} else {
							stmt.setInt((++i), targetArticle.getMaxCharCount());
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
						    
						    if(reportComponent.isAllowedContent(element.getFeedItemHeadline())){
							    log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]" + "find a candidate article(FeedItemId->"
									+ element.getFeedItemId());
	
							    resultList.add(element);
						    }
						    else{
						    	  log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]" + "a candidate article(FeedItemId->"
										+ element.getFeedItemId() + ", title->" + element.getFeedItemHeadline()
										+ ", invalid because contains bad keywords/phase(" + reportComponent.getTitleExclusionKeywords() + ")."  );
						       
						    }

						}
						return resultList;
					}
				});

		return (List<FeedItemVOv2>)resultList;
	}



	/**
	 * Returns null without querying for an empty id list. Otherwise the ids go into the SQL text
	 * and eleven columns are read by position.
	 */
	private List<TaskImageVO> findRelevantTaskImages(StringBuilder relevantTaskIds) throws DBException {
		if (StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}
		
		Object resultList = QH2.executeQuery(
				SQLHelper.findRelevantTaskImages(relevantTaskIds),
				new ProxoolPoolHelper.QueryCallbackFunc() {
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
							
							log.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]" + "taskId->" + element.getTaskId() 
									+ ", feeditemId->" + element.getFeedItemId());

							resultList.add(element);
						}
						return resultList;
					}
				});

		return (List<TaskImageVO>)resultList;
	}



	/**
	 * Same as findRelevantTaskImages, for task articles, reading nine columns; each title later
	 * becomes an articleTitleMap key.
	 */
	private List<TaskArticleVO> findRelevantTaskArticles(StringBuilder relevantTaskIds) throws DBException {
		if (StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}
		
		Object resultList = QH2.executeQuery(
				SQLHelper.findRelevantTaskArticles(relevantTaskIds),
				new ProxoolPoolHelper.QueryCallbackFunc() {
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
							
							log.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]" + "taskId->" + element.getTaskId()
									+ ", feeditemId->" + element.getFeedItemId());
							
							resultList.add(element);
						}
						return resultList;
					}
				});

		return (List<TaskArticleVO>)resultList;
	}

	/**
	 * Binds client id, this task's id, its sub-resource id, the look-back start and the creation
	 * time, in that order. The look-back start must be set on the component first.
	 */
	private List<TaskInfo> findRelevantTasks(final ReportComponent reportComponent) throws DBException {
		Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasks(), new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;
				stmt.setString((++i), reportComponent.getClientId());
				stmt.setLong((++i), reportComponent.getTaskId());
				stmt.setLong((++i), reportComponent.getSubResourceId());
				stmt.setString((++i), reportComponent.getRelevantTaskStartDateTime());
				stmt.setString((++i), DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss"));
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<TaskInfo> taskList = new ArrayList<TaskInfo>();
				TaskInfo task = null;
				while (rs.next()) {
					int columnIndex = 1;
					task = new TaskInfo();
					task.setTaskId(rs.getLong(columnIndex++));
					task.setResourceId(rs.getString(columnIndex++));
					task.setSubResourceId(rs.getString(columnIndex++));
					task.setCreateDatetime(rs.getTimestamp(columnIndex++));

					log.info(":::[autopopulate][ForBestSelection-findRelevantTasks]" + "taskId->"
							+ task.getTaskId());

					taskList.add(task);
				}
				return taskList;
			}
		});

		return (List<TaskInfo>)taskList;
	}


	/**
	 * Static; returns at once when either side is empty. Group task texts fill the front of
	 * fileContents, and candidates follow in the status map's key order. An exact trimmed title
	 * match flags a candidate at once. The returned flags are read by position against the
	 * candidates, and a flag only ever turns on.
	 */
	public static void isDuplicateWithRelevantSubresourceTaskArticles(
			Map<Long, FeedItemVOv2> candidateArticleStatusMap,
			List<TaskArticleVO> relevantSubResourceTaskArticles, TextSimilarityLogVO logVo, ReportComponent reportComponent) {
		
		if (null == candidateArticleStatusMap || candidateArticleStatusMap.size() <= 0
				|| null == relevantSubResourceTaskArticles || relevantSubResourceTaskArticles.size() <= 0) {
				return ;
			} 
			
			Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
			List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
			
			Map<String, String> groupTaskTitles = new HashMap<String, String>();
			String[] fileContents = new String[relevantSubResourceTaskArticles.size() + candidateArticleStatusMap.size()];
			int  newCandidateArticlesStartIndex;
			int i = 0;
			
			StringBuffer taskArticleIdStr = new StringBuffer(); 
			
			FeedItemVOv2 feedItem;
			for (Iterator<TaskArticleVO> articleIt = relevantSubResourceTaskArticles.iterator(); articleIt.hasNext();) {
				TaskArticleVO existArticle = articleIt.next();
				groupTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());
				
				taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");
				fileContents[i] = existArticle.getContentStr();
				
				// The index stops at the last slot instead of running past it. Example: three task
				// articles and two candidates give five slots; candidates start at index 3, fill
				// slots 3 and 4, and i stays 4.
				if ((i + 1) < fileContents.length) {
					i++;
				}
			}
			
			// Equals the number of group task articles, because at least one candidate slot
			// follows them.
			newCandidateArticlesStartIndex = i;
			
			while (candidateArticleStatusMapKeyIt.hasNext()) {
				Long feedItemId = candidateArticleStatusMapKeyIt.next();
				
				feedItem = candidateArticleStatusMap.get(feedItemId);
				
				// Exact match after trimming only; case is not ignored here, unlike in
				// articleTitleMap.
				if (groupTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())) {
					feedItem.setDuplicateWithRelevantSubresourceTaskArticles(true);
				}
				
				candidateArticleStatusList.add(feedItem);
				
				taskArticleIdStr.append(feedItemId).append(",");
				fileContents[i] = feedItem.getTextNode();
				
				if ((i + 1) < fileContents.length) {
					i++;
				}
			}
			
			logVo.setFeedItemIdList(taskArticleIdStr.substring(0, (taskArticleIdStr.length() - 1)));
			
			textLog.info("Calc Similarity -> feeditemId list ->" + taskArticleIdStr.toString());
			
			logVo.setStartTime(System.currentTimeMillis());
			
			double threshold = TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
			if (null != reportComponent.getGroupThreshold() 
					&& reportComponent.getGroupThreshold() >= 0) {
				threshold = reportComponent.getGroupThreshold();
			}
			
			logVo.setReportComponent(reportComponent);
			// The util receives the index where the candidate texts begin in fileContents.
			List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithRelevantSubResourceTaskArticles(fileContents, threshold, logVo, newCandidateArticlesStartIndex);
			
			if (null != statusList && statusList.size() > 0) {
				for (int m = 0; m < statusList.size(); m++) {
					// Flag m is applied to candidateArticleStatusList entry m, and that list
					// follows the same key iteration order used to fill fileContents.
					if (!candidateArticleStatusList.get(m).isDuplicateWithRelevantSubresourceTaskArticles()) {
						candidateArticleStatusList.get(m).setDuplicateWithRelevantSubresourceTaskArticles(statusList.get(m));
					}
				}
			}
	}
	
	/**
	 * Same procedure as isDuplicateWithRelevantSubresourceTaskArticles, run against the back-days
	 * task articles. It uses oldArticlesThreshold in place of the old-articles default and sets
	 * isDuplicateWithOldTaskArticles.
	 */
	public static void isDuplicateWithOldTaskArticles(
			Map<Long, FeedItemVOv2> candidateArticleStatusMap,
			List<TaskArticleVO> oldTaskArticles, TextSimilarityLogVO logVo, ReportComponent reportComponent) {
		
		if (null == candidateArticleStatusMap || candidateArticleStatusMap.size() <= 0
				|| null == oldTaskArticles || oldTaskArticles.size() <= 0) {
				return ;
			} 
			
			Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
			List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
			
			Map<String, String> oldTaskTitles = new HashMap<String, String>();
			// Sized for all old task texts followed by all candidate texts.
			String[] fileContents = new String[oldTaskArticles.size() + candidateArticleStatusMap.size()];
			int newCandidateArticlesStartIndex;
			int i = 0;
			
			StringBuffer taskArticleIdStr = new StringBuffer(); 
			
			FeedItemVOv2 feedItem;
			for (Iterator<TaskArticleVO> articleIt = oldTaskArticles.iterator(); articleIt.hasNext();) {
				TaskArticleVO existArticle = articleIt.next();
				oldTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());
				
				taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");
				fileContents[i] = existArticle.getContentStr();
				
				if ((i + 1) < fileContents.length) {
					i++;
				}
			}
			
			newCandidateArticlesStartIndex = i;
			
			while (candidateArticleStatusMapKeyIt.hasNext()) {
				Long feedItemId = candidateArticleStatusMapKeyIt.next();
				
				feedItem = candidateArticleStatusMap.get(feedItemId);
				
				if (oldTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())) {
					feedItem.setDuplicateWithOldTaskArticles(true);
				}
				
				candidateArticleStatusList.add(feedItem);
				
				taskArticleIdStr.append(feedItemId).append(",");
				fileContents[i] = feedItem.getTextNode();
				
				if ((i + 1) < fileContents.length) {
					i++;
				}
			}
			
			logVo.setFeedItemIdList(taskArticleIdStr.substring(0, (taskArticleIdStr.length() - 1)));
			
			textLog.info("Calc Similarity -> feeditemId list ->" + taskArticleIdStr.toString());
			
			logVo.setStartTime(System.currentTimeMillis());
			logVo.setReportComponent(reportComponent);
			
			double threshold = TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;
			if (null != reportComponent.getOldArticlesThreshold() 
					&& reportComponent.getOldArticlesThreshold() >= 0) {
				threshold = reportComponent.getOldArticlesThreshold();
			}
			
			logVo.setReportComponent(reportComponent);
			List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithOldTaskArticles(fileContents, threshold, logVo, newCandidateArticlesStartIndex);
			
			if (null != statusList && statusList.size() > 0) {
				for (int m = 0; m < statusList.size(); m++) {
					// Flags already set by a title match are kept; the similarity result can only
					// add flags.
					if (!candidateArticleStatusList.get(m).isDuplicateWithOldTaskArticles()) {
						candidateArticleStatusList.get(m).setDuplicateWithOldTaskArticles(statusList.get(m));
					}
				}
			}
	}


}
