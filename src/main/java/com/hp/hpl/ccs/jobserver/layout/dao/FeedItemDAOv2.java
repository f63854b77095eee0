/*
 * Picks feed articles and images to fill a report template's article slots for one unprocessed
 * task, and returns a ReportComponent, or null when the task is not ready yet.
 * findReadyGenericReportComponentsForBestSelection gathers the task's feeds, the articles and
 * images of recent related tasks, and the template's rules. It then loads candidates for each rule
 * and drops those whose text or images repeat earlier tasks. findBestSelection runs a backtracking
 * search (findProperArticle with moveToNext) that gives each rule key one candidate whose text and
 * images don't repeat what is already chosen, then writes the pick onto the rule. If that strict
 * search fails after the generation timeout, populateArticlesWithAllCandidates fills the rules
 * greedily from every item in the date range, while the per-thread try counter in selectionTries
 * must be reset by findBestSelection before each search.
 */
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
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class has no instance fields. Working data moves between methods as maps passed by argument,
 * keyed by rule index (Long) or feed item id, and only the static settings and the per-thread try
 * counter are shared.
 */
public class FeedItemDAOv2 extends FeedItemDAO {

	private final static Log log = LogFactory.getLog(FeedItemDAOv2.class);
	/**
	 * Separate named logger used only for the text-similarity traces written by both
	 * isDuplicateArticle methods.
	 */
	private static Log textLog = LogFactory.getLog("acw.text");
	
	/**
	 * Working folder handed to every ImageJNAUtil duplicate-image call: the "images.basedir"
	 * setting (default "tmp") with a "duplicate" subfolder appended, resolved once when the class
	 * loads.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(
			ConfigProperties.getInstance().getString("images.basedir", "tmp"), "duplicate");
	
	
	
	/**
	 * While this is true, each image dedup site runs the full ImageJNAUtil comparison whatever the
	 * sub-resource id is. The branches that just take the first candidate image are reached only
	 * when it is false and the sub-resource is not one of the listed ids.
	 */
	private static boolean mustChkImag = true;
	// Each try of findProperArticle nests about two more calls, so one search on a thread stops
	// after this many tries, well within the thread's stack, and ends as a failed selection.
	private static final int MAX_SELECTION_TRIES = 500;
	/**
	 * Holds a one-element array so every nested findProperArticle call on the same thread can bump
	 * one shared count without passing it as an argument; findBestSelection installs a fresh array
	 * before each search.
	 */
	private static final ThreadLocal<int[]> selectionTries = new ThreadLocal<int[]>();
	
	
	/**
	 * Returns null when a required feed is still incomplete before the timeout, or when no full
	 * selection is found before the timeout. After the timeout it always returns the component,
	 * with setFoundValidArticlesForPdf telling whether the strict search or the loosened fill
	 * found anything. The steps must run in order: build feed ids, load old task content, build
	 * per-rule candidates, dedup them, search, then clean up temp image files.
	 */
	public ReportComponent findReadyGenericReportComponentsForBestSelection(UnprocessedTask unprocessedTask) throws DBException {
		if(log.isDebugEnabled()) {
			log.debug(":::[autopopulate][ForBestSelection] fired...");
		}
		final ReportComponent reportComponent = new ReportComponent();
		reportComponent.setTaskId(unprocessedTask.getTaskId());
		reportComponent.setCreateDatetime(unprocessedTask.getCreateDatetime());
		reportComponent.setSubResourceId(unprocessedTask.getSubResourceId());
		reportComponent.setResourceId(unprocessedTask.getResourceId());
		reportComponent.setTaskNo(unprocessedTask.getTaskNo());
		reportComponent.setClientId(unprocessedTask.getClientId());
		reportComponent.setDataSelectOptions(unprocessedTask.getDataSelectOptions());
		reportComponent.setGenerateOptions(unprocessedTask.getGenerateOptions());
		log.info(":::[autopopulate][ForBestSelection] taskId->" + unprocessedTask.getTaskId()
				+ ", clientId->" + unprocessedTask.getClientId());
		// Both strings are later bound as the date-range parameters of the candidate article
		// queries, so they must stay in this format.
		String startDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getStartDatetime(), "yyyy-MM-dd HH:mm:ss");
		String endDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");
		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);
		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() + ", startDateStr->" + startDateStr + ", endDateStr->" + endDateStr);
		
		//get all the candiatets of feeds
		StringBuilder feedInfoIdsb = new StringBuilder();
		String feedInfoIds = "";
		// Builds feedInfoIds as a comma-separated list of feed ids taken from the sub-tasks. With
		// no sub-tasks it stays empty.
		if(unprocessedTask.getSubTasks() != null && unprocessedTask.getSubTasks().size() > 0) {
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator();
			UnprocessedSubTask subTask = null;
			while(subTaskIt.hasNext()) {
				subTask = subTaskIt.next();
				// Sub-tasks with these feed types add nothing to feedInfoIds and skip the
				// completeness check.
				switch(subTask.getFeedType()) {
					case 2:
					case 3:
					case 4:
					case 31:
						continue;
				}
				log.info(":::[autopopulate][ForBestSelection] subTask->" + subTask.getSubTaskId() + ", isRequireComplete->" + subTask.isRequireComplete());
				// if the subtask is require complete, we need check the feed complete
				// if the subtask is not require complete, we need go on the following steps directly
				if(subTask.isRequireComplete()) {
					// Timed out means now is later than create time plus the configured hours.
					// Example: with the default of 2, a task created at 10:00 times out after
					// 12:00, since 1000*60*60*2 = 7,200,000 ms is added.
					boolean isTimeOutForGeneration = new Timestamp(System.currentTimeMillis())
							.after(new Timestamp(unprocessedTask.getCreateDatetime().getTime()
								+ 1000 * 60 * 60
								* ConfigProperties.getInstance().getLong(
										"pdm.service.report.generation.timeout", 2L))); //default 2 hours
					// Before the timeout, an incomplete required feed makes the whole task wait:
					// null is returned and nothing else is queried. After the timeout the feed is
					// used as it is.
					if (!isTimeOutForGeneration
							&& !checkFeedItemComplete(subTask.getFeedId(),
									reportComponent.getStartDateStr(),
									reportComponent.getEndDateStr())) { // the subtask is not complete now
						log.info(":::[autopopulate][ForBestSelection]the subTask is not complete now. (FeedId->" + subTask.getFeedId() + ")");
						return null;
					}else {
						log.info(":::[autopopulate][ForBestSelection]findAllValidRssItems for feedId->" + subTask.getFeedId());
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					}
				}else {
					feedInfoIdsb.append(subTask.getFeedId()).append(",");
				} // end of checking if the subtask is require complete						
			}//end of loop subtasks
		}// end of checking if it needs subTask
		
		// Drops the trailing comma from the list. Example: "5,7," becomes "5,7".
		if(feedInfoIdsb.length() > 0) {
			feedInfoIds = feedInfoIdsb.substring(0, feedInfoIdsb.length() - 1);
		}		
		
		//get the start date for looking up the relevant earlier tasks
		long continousTimeSet = 0;
		if(null != reportComponent.getDataSelectOptions()) {
			continousTimeSet = reportComponent.getDataSelectOptions().getTimeSet();
		}
		// Looks back timeSet days from the task's create time and snaps to midnight. Example:
		// timeSet 3 gives 00:00:00 three days before the create date. Without data-select options
		// the lookback is 0, which is the start of the create day.
		Timestamp backDT = DateHelper.add(
				unprocessedTask.getCreateDatetime(), Calendar.DAY_OF_YEAR,
				-(int) continousTimeSet);
		backDT = DateHelper.dayStart(backDT);
		reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));
		
		//retrieve the related tasks information
		List<TaskInfo> taskList = findRelevantTasks(reportComponent);
		List<TaskArticleVO> oldTaskArticles = null;
		List<TaskImageVO> oldTaskImages = null;
		StringBuilder relevantTaskIds = new StringBuilder();
		// Related task ids are joined with commas and no trailing comma. When no related tasks
		// exist, oldTaskArticles and oldTaskImages stay null, and the duplicate checks treat null
		// as nothing to compare against.
		if(taskList != null && taskList.size() > 0) {
			for(int i = 0; i < taskList.size(); i++) {
				relevantTaskIds.append(taskList.get(i).getTaskId());
				if(i != taskList.size() - 1) {
					relevantTaskIds.append(",");
				}
			}
			oldTaskArticles = findRelevantTaskArticles(relevantTaskIds);
			oldTaskImages = findRelevantTaskImages(relevantTaskIds);
		}
		
		//load the system defined rules
		ContentRules systemRule = ReadContentRules.loadSystemRules(
				reportComponent.getGenerateOptions().getTemplateName(),
				reportComponent.getGenerateOptions().getPageRanges());
		log.info("[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", templateName->"
				+ reportComponent.getGenerateOptions().getTemplateName() + "rule->"
				+ JsonHelper.toJsonString(systemRule, ContentRules.class, new String[]{"pageSemanticsInfo"}));
		
		int selectedArticleCount = 0;
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		systemRule.setManualTaskId(unprocessedTask.getTaskId());
		List<String> errorMessages = new ArrayList<String>();
		// ruleMap, candidateArticleMap and pdmArticleDesc share one key: a running index that
		// numbers main articles first and then every sidebar article, in rule-file order.
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		// Candidate images are keyed "ruleIndex-feedItemId", for example "2-815". The same feed
		// item can then carry different filtered image lists for different rules.
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();
		Long articleIndex = (long) 0;
		// Caches the result of the old-task text check per feed item id: the index of the matching
		// old article, or -1 for no match. A candidate offered to several rules is then compared
		// by similarity only once. The same map is passed to the loosened fill.
		Map<Long, Integer> duplicateWithOldTaskArticles = new HashMap<Long, Integer>();
		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		Map<Long, String> imageErrorDesc = new HashMap<Long, String>();
		Map<FeedItemVOv2, Set<TaskArticleVO>> duplicateArticleMap = new HashMap<FeedItemVOv2, Set<TaskArticleVO>>();
		Map<FeedItemImageVO, Set<TaskImageVO>> duplicateImagesMap = new HashMap<FeedItemImageVO, Set<TaskImageVO>>();
		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		
		// Removes similarity and image-check log rows left by an earlier run of this task before
		// new ones are written below.
		deleteLastTimeLog(reportComponent.getTaskId());
		
		// Main articles take keys 0 up to main count minus 1. The sidebar loop below continues
		// from the same articleIndex.
		for(Article mainTargetArticle : mainArticleList) {
			ruleMap.put(articleIndex, mainTargetArticle);
			pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", mainTargetArticle.getId()));			
			//retrieve the candidate pagesemantics with the charcount info
			log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() 
					+ ", articleType->Main Article"
					+ ", articleId->" + mainTargetArticle.getId());

			candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle, feedInfoIds, new MiscOptions());
			candidateArticleMap.put(articleIndex, candidateArticles);
			// Images are fetched only for rules that allow at least one figure. Other rules'
			// candidates have no entry in candidateImageMap.
			if(mainTargetArticle.getTotalMaxFigCount() > 0) {
				candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
				if(candidateImageListMap != null && candidateImageListMap.size() > 0) {
					Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
					Long feedItemIdKey = null;
					while(imageKeyIt.hasNext()) {
						feedItemIdKey = imageKeyIt.next();
						candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
					}
				}
			}
			articleIndex++;
		}
		
		//populate sidebar articles
		for(Sidebar sidebar : systemRule.getSidebars().getSidebar()) {
			for(Article sidebarTargetArticle : sidebar.getArticle()) {
				ruleMap.put(articleIndex, sidebarTargetArticle);
				pdmArticleDesc.put(articleIndex, String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()));				
				//retrieve the candidate pagesemantics
				log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() 
						+ ", articleType->Sidebar Article"
						+ ", sidebar->" + sidebar.getName()
						+ ", articleId->" + sidebarTargetArticle.getId());

				candidateArticles = findCandidateArticles(reportComponent, sidebarTargetArticle, feedInfoIds, new MiscOptions());
				candidateArticleMap.put(articleIndex, candidateArticles);
				if(sidebarTargetArticle.getTotalMaxFigCount() > 0) {
					candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
					if(candidateImageListMap != null && candidateImageListMap.size() > 0) {
						Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
						Long feedItemIdKey = null;
						while(imageKeyIt.hasNext()) {
							feedItemIdKey = imageKeyIt.next();
							candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
						}
					}
				}				
				articleIndex++;
			}
		}
		
		// remove dup image and reset candiate list
		List<FeedItemVOv2> feedItemVOList;
		List<FeedItemVOv2> uniqueList;
		// Filters every rule's candidate list in place. A candidate is dropped if its text repeats
		// an old task article, or if fewer unique images remain than the rule's minimum figure
		// count.
		if(null != candidateArticleMap && candidateArticleMap.size() > 0) {
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			while(candidateArticleKeyIt.hasNext()) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				uniqueList = new ArrayList<FeedItemVOv2>();
				for(FeedItemVOv2 element : feedItemVOList) {
					// A fresh log object per check. insertTextSimilarityLogToDB writes it only if
					// the check produced a score and did not come from the cache.
					TextSimilarityLogVO logVo = new TextSimilarityLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId() + "");
					TaskArticleVO duplicateTaskArticle = isDuplicateArticle(oldTaskArticles, element, logVo, duplicateWithOldTaskArticles);
					insertTextSimilarityLogToDB(logVo); // record candidate article text duplicate check log
					if (null != duplicateTaskArticle) {
						if(duplicateArticleMap.containsKey(element)) {
							if(duplicateArticleMap.get(element) == null) {
								duplicateArticleMap.put(element, new HashSet<TaskArticleVO>());
							}
							duplicateArticleMap.get(element).add(duplicateTaskArticle);
						}
					} else {
						// check if images are dupliate with old images
						Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
						List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
						boolean isNeedChkDupImage = true;
						// The full image comparison is enabled by sub-resource id. A null
						// sub-resource id or any id outside the four listed disables it, unless
						// mustChkImag forces it.
						if (null == unprocessedTask.getSubResourceId() || (
						  unprocessedTask.getSubResourceId().longValue() != 1055L 
						  && unprocessedTask.getSubResourceId().longValue() != 1053L 
						  && unprocessedTask.getSubResourceId().longValue() != 1070L 
						  && unprocessedTask.getSubResourceId().longValue() != 1071L
						)) {
							isNeedChkDupImage = false;
						}
						if (mustChkImag || isNeedChkDupImage) {
						 checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageMap.get(candidateArticleKey + "-" + element.getFeedItemId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
						} else {
						 // for quick process, take the first candidate image only
						 List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(candidateArticleKey + "-" + element.getFeedItemId());
						 if (null != candiateImageLst && candiateImageLst.size() > 0) {
						   uniqueImageList.add(candiateImageLst.get(0));
						 }
						}
						// Every old task image and every candidate image seen is recorded by id,
						// so removeTmpImageFile can delete their local copies after the search.
						// Re-adding the same ids on later passes just overwrites entries.
						tmpTaskImageVOMap = logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);
						tmpFeedItemImageVoMap = logTmpFeedItemImage(tmpFeedItemImageVoMap, candidateImageMap.get(candidateArticleKey + "-" + element.getFeedItemId()));
						if(jnaDuplicateImageMap.size() > 0) {
							for(FeedItemImageVO feeditemImageVO : jnaDuplicateImageMap.keySet()) {
								if(duplicateImagesMap.containsKey(feeditemImageVO)) {
									if(duplicateImagesMap.get(feeditemImageVO) == null) {
										duplicateImagesMap.put(feeditemImageVO, new HashSet<TaskImageVO>());
									}
									duplicateImagesMap.get(feeditemImageVO).add(jnaDuplicateImageMap.get(feeditemImageVO));
								}								
							}
						}
						// Example: a rule with a total minimum of 2 figures and a candidate left
						// with 1 unique image records an error description, and the candidate is
						// not added to uniqueList.
						if(ruleMap.get(candidateArticleKey).getTotalMinFigCount() > uniqueImageList.size()) { // image count is not enough
							imageErrorDesc.put(element.getFeedItemId(), String.format("FeedItem - %d has not enough images for %s", element.getFeedItemId(), pdmArticleDesc.get(candidateArticleKey)));
							continue;
						} else {
							if(uniqueImageList.size() > 0) {						
								// Replaces the candidate's image list with only its unique images,
								// so the search below never offers images that repeat old tasks.
								// When none are unique, the list is left as it was.
								candidateImageMap.put(candidateArticleKey  + "-" + element.getFeedItemId(), new ArrayList<FeedItemImageVO>());
								for(FeedItemImageVO uniqueImage : uniqueImageList) {
									candidateImageMap.get(candidateArticleKey  + "-" + element.getFeedItemId()).add(uniqueImage);
								}					
							}
							uniqueList.add(element);
						}					
					}
				}// end of handle duplicate images of candiate articles
				// The filtered list replaces the original under the same rule key. A rule whose
				// candidates were all dropped ends up with an empty list, and the search will stop
				// at it.
				candidateArticleMap.put(candidateArticleKey, uniqueList);
			}
		}
		finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		// Strict search. True only if every rule key got a candidate and, where images were
		// selected, enough of them survived classification.
		boolean isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, reportComponent);
		// Temp image files are removed right after the search, because the search's image
		// comparisons are the last step that needs them.
		removeTmpImageFile(tmpTaskImageVOMap, tmpFeedItemImageVoMap);
		reportComponent.setSystemRules(systemRule);
		if(errorMessages.size() > 0) {
			reportComponent.getMessages().addAll(errorMessages);
		}
		if(reportComponent.getPageSemanticsMetas() == null) {
			reportComponent.setPageSemanticsMetas(new ArrayList<PageSemanticsMeta>());
		}
		// Copies each chosen rule's page semantics into the component, keyed by the used feed item
		// id. Rules the search left unfilled have no psm and are skipped.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		Long ruleMapKey = null;
		while(ruleMapKeyIt.hasNext()) {
			ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (null != articleRule.getPsm()) {
				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
				reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId()
				 + ", errorMessages.size - " + errorMessages.size()
				 + ", isFoundMatchedArticles - " + isFoundMatchedArticles);
		// errorMessages is never added to in this method, so in practice success depends on
		// isFoundMatchedArticles.
		if(errorMessages.size() == 0 && isFoundMatchedArticles) {
			log.info(":::[autopopulate][ForBestSelection]return a valid reportComponent for taskId->" + unprocessedTask.getTaskId());
			reportComponent.setFoundValidArticlesForPdf(true);
			return reportComponent;			
		}else {
			// The same timeout test as for incomplete feeds. Before the timeout a failed search
			// returns null.
			boolean isTimeOutForGeneration = new Timestamp(System.currentTimeMillis())
					.after(new Timestamp(unprocessedTask.getCreateDatetime().getTime()
					+ 1000 * 60 * 60
					* ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L))); // hours
			if(isTimeOutForGeneration) {
				// try to loosen the rules to find more general results
				finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
				finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
				for(Article oldArticleRule : ruleMap.values()) {
					oldArticleRule.setPsm(null);
				}
				// A new map, because populateArticlesWithAllCandidates assigns its own keys, with
				// sidebar articles interleaved rather than grouped.
				ruleMap = new HashMap<Long, Article>();
				boolean isFoundOne = populateArticlesWithAllCandidates(
						ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
						reportComponent, feedInfoIds, systemRule, oldTaskArticles,
						oldTaskImages, duplicateWithOldTaskArticles);
				// The three collections are cleared because they still hold strict-search results,
				// and populateArticlesWithAllCandidates has already added its own picks once.
				// Re-adding from ruleMap below leaves exactly one entry per chosen rule.
				reportComponent.getPageSemanticsMetas().clear();
				reportComponent.getSelectedFeedItemIds().clear();
				reportComponent.getCandidateFeedItemMap().clear();
				ruleMapKeyIt = ruleMap.keySet().iterator();
				while(ruleMapKeyIt.hasNext()) {
					ruleMapKey = ruleMapKeyIt.next();
					Article articleRule = ruleMap.get(ruleMapKey);						
					if(articleRule.getPsm() != null) {
						reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
						reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
						reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
					}
				}
				if(isFoundOne) {
					reportComponent.setFoundValidArticlesForPdf(true);
					log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId()
							+ ", find a general result, not a good one");
				}else {
					reportComponent.setFoundValidArticlesForPdf(false);
					log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId()
							+ ", no new valid articles for it.");						
				}
				return reportComponent;
			}else {
				log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->" + unprocessedTask.getTaskId());
				return null;
			}						
		}
	}
	/**
	 * Loosened fill used after the timeout. It walks all items from the task's feeds in the date
	 * range, in query order, with no length limits, and gives each to the next unfilled rule
	 * unless its text repeats an old task or an already chosen item. Unlike the strict search it
	 * never backtracks and never rejects an item for too few images. It returns true if at least
	 * one rule got a psm, and it adds the picks to reportComponent itself.
	 */
	private boolean populateArticlesWithAllCandidates(
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			ReportComponent reportComponent, String feedInfoIds,
			ContentRules systemRule, List<TaskArticleVO> oldTaskArticles,
			List<TaskImageVO> oldTaskImages,
			Map<Long, Integer> duplicateWithOldTaskArticles) throws DBException {
		boolean isFound = false;
		List<FeedItemVOv2> candidateArticles = findAllCandidateArticles(
				reportComponent, feedInfoIds);
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = findCandidateImages(
				reportComponent, candidateArticles);

		// Main articles take keys 0 to n-1 here too, in rule-file order.
		List<Article> mainArticleList = systemRule.getMainArticles()
				.getArticle();
		Long articleIndex = (long) 0;
		// 1.prepare article pool for main articles
		for (Article mainTargetArticle : mainArticleList) {
			ruleMap.put(articleIndex, mainTargetArticle);
			articleIndex++;
		}
		// 2.prepare article pool for sidebars, taking the sidebars' articles in turn
		if (systemRule.getSidebars() != null
				&& systemRule.getSidebars().getSidebar() != null
				&& systemRule.getSidebars().getSidebar().size() > 0) {
			// Sidebar articles are taken in rounds: article 0 of each sidebar, then article 1 of
			// each, and so on. Example: sidebar A with 2 articles and B with 1 gives A0, B0, then
			// A1. maxIndex becomes 1 in the first round, and the loop stops after round 1.
			boolean isNeedStop = false;
			int maxIndex = Integer.MIN_VALUE;
			int i = 0;
			int index = 0;
			while(!isNeedStop) {
				for(i = 0; i < systemRule.getSidebars().getSidebar().size(); i++) {
					if(systemRule.getSidebars().getSidebar().get(i).getArticle() != null
							&& systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0
							&& index < systemRule.getSidebars().getSidebar().get(i).getArticle().size()) {
						ruleMap.put(articleIndex, systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
						articleIndex++;
						log.info(":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]TaskId->" + reportComponent.getTaskId() 
								+ ", articleType->Sidebar Article"
								+ ", sidebar->" + systemRule.getSidebars().getSidebar().get(i).getName());
						if(maxIndex < systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1) {
							maxIndex = systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1;
						}
					}
				}
				// maxIndex is the highest article index among all sidebars. If every sidebar's
				// article list is empty, it stays Integer.MIN_VALUE, so the loop stops after its
				// first round.
				if(maxIndex <= index) {
					isNeedStop = true;
				}
				index++;
			}				
		}
		// Candidates are matched to rule keys in order. articleRuleIndex moves on only when a
		// candidate is accepted, so a rejected candidate leaves the same rule open for the next
		// one.
		if (candidateArticles != null && candidateArticles.size() > 0
				&& ruleMap.size() > 0) {
			int maxArticleRuleIndex = ruleMap.size() - 1;
			Long articleRuleIndex = (long) 0;
			FeedItemVOv2 candidateArticle = null;
			Article articleRule = null;
			for (int i = 0; i < candidateArticles.size(); i++) {
				candidateArticle = candidateArticles.get(i);
				// Once every rule key has an item, the remaining candidates are ignored.
				if (articleRuleIndex > maxArticleRuleIndex) {
					break;
				} else {
					articleRule = ruleMap.get(articleRuleIndex);
					// check text and image duplication or not
					TextSimilarityLogVO logVo = new TextSimilarityLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId() + "");
					TaskArticleVO duplicateTaskArticle = isDuplicateArticle(
							oldTaskArticles, candidateArticle, logVo,
							duplicateWithOldTaskArticles);
					insertTextSimilarityLogToDB(logVo); // record candidate article text duplicate check log
					if (null != duplicateTaskArticle) {
						continue;
					} else { // not duplicate with old task articles, check duplicate
								// with the current selection
						logVo = new TextSimilarityLogVO();
						logVo.setTaskId(reportComponent.getTaskId());
						logVo.setClientId(reportComponent.getClientId());
						logVo.setResourceId(reportComponent.getResourceId()
								+ "");
						// Second check, against items already chosen in this fill, so two rules
						// never get the same or too-similar text.
						boolean isDuplicateArticle = isDuplicateArticle(
								finalSelectionArticleMap, candidateArticle,
								logVo);
						insertTextSimilarityLogToDB(logVo);
						log.info("[BestSelection-findProperArticle][populateArticlesWithAllCandidates]articleRuleIndex->"
								+ articleRuleIndex
								+ "candidateArticleFeedItemId->"
								+ candidateArticle.getFeedItemId()
								+ ", title->"
								+ candidateArticle.getFeedItemHeadline());
						if (isDuplicateArticle) {
							continue;
						} else {
							// Fills the rule with the same fields and PageSemanticsMeta as the
							// second pass of findBestSelection, so later code reads both paths
							// alike.
							articleRule.setUsedFeedItemId(candidateArticle
									.getFeedItemId());
							articleRule
									.setUsedArticleCharCount(candidateArticle
											.getCharCount().intValue());
							articleRule
									.setUsedArticleWordCount(candidateArticle
											.getWordCount().intValue());
							articleRule
									.setUsedArticleTitle(candidateArticle
											.getFeedItemHeadline());
							articleRule.setPublishDateStr(DateHelper
									.toString(candidateArticle
											.getPublishDatetime(),
											"yyyy-MM-dd HH:mm:ss"));
							articleRule.setPageSemanticsInfo(PagesemanticsUtil
									.getHtmlElementsFromPageSemantics(candidateArticle
											.getFeedItemData()));
							articleRule.getPageSemanticsInfo()
									.setContent(candidateArticle.getTextNodeData());
							articleRule.getPageSemanticsInfo()
									.setPageSemantics(
											candidateArticle.getFeedItemData());
							articleRule.setFound(true);
							PageSemanticsMeta psm = new PageSemanticsMeta(
									candidateArticle.getFeedItemId(),
									candidateArticle.getFeedItemData());
							psm.setCharCount(candidateArticle.getCharCount());
							psm.setMiscOptions(new MiscOptions());
							psm.setTitle(candidateArticle
									.getFeedItemHeadline());
							psm.setItemDate(candidateArticle
									.getPublishDatetime());
							psm.setUrl(candidateArticle.getFeedItemUrl());
							psm.setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle
									.getFeedInfo().getFeedId() : 0);
							psm.setLastUpdateDateTime(candidateArticle
									.getLastUpdateDatetime());
							psm.setWordCount(candidateArticle.getWordCount());
							articleRule.setPsm(psm);

							// check images
							if (articleRule.getTotalMinFigCount() > 0) {
								List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
								Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
								boolean isNeedChkDupImage = true;
								if (null == reportComponent.getSubResourceId() || (
								  reportComponent.getSubResourceId().longValue() != 1055L 
								  && reportComponent.getSubResourceId().longValue() != 1053L 
								  && reportComponent.getSubResourceId().longValue() != 1070L 
								  && reportComponent.getSubResourceId().longValue() != 1071L
								)) {
									isNeedChkDupImage = false;
								}
								// First pass: drops images that repeat old task images. The unique
								// ones then replace the item's entry in candidateImageListMap.
								if (mustChkImag || isNeedChkDupImage) {
									checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageListMap.get(candidateArticle.getFeedItemId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
								} else {
									// for quick process, take the first candidate image only
									List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
									if (null != candiateImageLst && candiateImageLst.size() > 0) {
									  uniqueImageList.add(candiateImageLst.get(0));
									}
								} 
								
								// These maps are local to this item. Unlike the strict path, their
								// files are not passed to removeTmpImageFile.
								Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
								tmpTaskImageVOMap = logTmpTaskImage(
										tmpTaskImageVOMap, oldTaskImages);
								Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
								tmpFeedItemImageVoMap = logTmpFeedItemImage(
										tmpFeedItemImageVoMap,
										candidateImageListMap
												.get(candidateArticle
														.getFeedItemId()));
								candidateImageListMap
										.put(candidateArticle.getFeedItemId(),
												new ArrayList<FeedItemImageVO>());
								if (uniqueImageList.size() > 0) {
									for (FeedItemImageVO uniqueImage : uniqueImageList) {
										candidateImageListMap.get(
												candidateArticle
														.getFeedItemId()).add(
												uniqueImage);
									}
								}

								// Second pass: compares the survivors against images already
								// placed in finalSelectionImageMap by earlier rules in this fill.
								uniqueImageList = new ArrayList<FeedItemImageVO>();
								Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem = new HashMap<FeedItemImageVO, FeedItemImageVO>();
								isNeedChkDupImage = true;
								if (null == reportComponent.getSubResourceId() || (
								  reportComponent.getSubResourceId().longValue() != 1055L 
								  && reportComponent.getSubResourceId().longValue() != 1053L 
								  && reportComponent.getSubResourceId().longValue() != 1070L 
								  && reportComponent.getSubResourceId().longValue() != 1071L
								)) {
									isNeedChkDupImage = false;
								}
								if (mustChkImag || isNeedChkDupImage) {
								 	findUnqiueImages(
										finalSelectionImageMap,
										candidateImageListMap
												.get(candidateArticle
														.getFeedItemId()),
										jnaDuplicateImageMapFeedItem,
										uniqueImageList, reportComponent);
								} else {
									// for quick process, take the first candidate image only
									List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
									if (null != candiateImageLst && candiateImageLst.size() > 0) {
									  uniqueImageList.add(candiateImageLst.get(0));
									}
								} 								

								// A missing (null) figure limit counts as 0, which turns that
								// image category off for this rule.
								int articleRuleMaxRequiredFigCount = articleRule
										.getMaxRequiredFig() != null ? articleRule
										.getMaxRequiredFig() : 0;
								int articleRuleMaxOptionalFigCount = articleRule
										.getMaxOptionalFig() != null ? articleRule
										.getMaxOptionalFig() : 0;
								int articleRuleMaxInlineFigCount = articleRule
										.getMaxInlineFig() != null ? articleRule
										.getMaxInlineFig() : 0;
								int articleRuleMinRequiredFigCount = articleRule
										.getMinRequiredFig() != null ? articleRule
										.getMinRequiredFig() : 0;
								int articleRuleMinOptionalFigCount = articleRule
										.getMinOptionalFig() != null ? articleRule
										.getMinOptionalFig() : 0;
								int articleRuleMinInlineFigCount = articleRule
										.getMinInlineFig() != null ? articleRule
										.getMinInlineFig() : 0;
								int floatingFigCount = 0;
								int requiredFigCount = 0;
								int optionalFigCount = 0;
								int inlineFigCount = 0;
								boolean isNotFoundEnoughImages = false;
								List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
								List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
								// filter the images to check the images fulfil
								// the requirement as float image
								for (FeedItemImageVO imageVo : uniqueImageList) {
									if (articleRuleMaxRequiredFigCount
											+ articleRuleMaxOptionalFigCount > floatingFigCount) {
										if (null != imageVo.getAspectRatio()
												&& imageVo.getAspectRatio() >= articleRule
														.getFloatFigWHRatioValue()) {
											imageVo.setPdmImageType(1);
											imageVo
													.setPdmImageOption("");
											selectedImages.add(imageVo);
											floatingFigCount++;
										}
									} else {
										// for inline images
										if (articleRuleMaxInlineFigCount > inlineFigCount) {
											imageVo
													.setPdmImageType(2);
											imageVo
													.setPdmImageOption("");
											selectedImages.add(imageVo);
											inlineFigCount++;
										} else {
											nonUsedImages.add(imageVo);
										}
									}
								}// end of filtering images
								// The item is recorded even when no image was selected, and its
								// selected images go in under its feed item id, so later rules in
								// this fill dedup against them.
								finalSelectionArticleMap.put(articleRuleIndex,
										candidateArticle);
								finalSelectionImageMap.put(candidateArticle
										.getFeedItemId(), selectedImages);
								if (null != selectedImages
										&& selectedImages.size() > 0) {
									Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
									String[] usedImageUrls = new String[selectedImages
											.size()];
									int imageIndex = 0;
									for (FeedItemImageVO image : selectedImages) {
										usedImageUrls[imageIndex] = image
												.getImageUrl();
										selectedImageMap.put(usedImageUrls[imageIndex],
												image);
										imageIndex++;
									}
									articleRule
											.setUsedImageUrls(usedImageUrls);
									// Keeps only those page-semantics images whose src matches a
									// selected image URL, and tags them in order as required,
									// optional or inline until each category's maximum is reached.
									List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
									for (ImageInfo imageInfo : articleRule
											.getPageSemanticsInfo()
											.getImageList()) {
										if (selectedImageMap
												.containsKey(imageInfo.getSrc())) {
											FeedItemImageVO tmpImage = selectedImageMap
													.get(imageInfo.getSrc());
											// While required slots remain, an image below the
											// float ratio is dropped. It is not passed on to the
											// optional or inline checks, because this branch comes
											// first in the chain.
											if (articleRuleMinRequiredFigCount > 0
													&& articleRuleMaxRequiredFigCount > requiredFigCount) {
												if (imageInfo.getRatio() >= articleRule
														.getFloatFigWHRatioValue()) {
													imageInfo
															.setImageType(1);
													imageInfo
															.setFloatingImageType("required");
													selectedImageInfoList
															.add(imageInfo);
													requiredFigCount++;
												}
											} else if (articleRuleMinOptionalFigCount > 0
													&& articleRuleMaxOptionalFigCount > optionalFigCount) {
												imageInfo
														.setImageType(1);
												imageInfo
														.setFloatingImageType("optional");
												selectedImageInfoList
														.add(imageInfo);
												optionalFigCount++;
											} else if (articleRuleMinInlineFigCount > 0
													&& articleRuleMaxInlineFigCount > inlineFigCount) {
												imageInfo
														.setImageType(2);
												imageInfo
														.setFloatingImageType("");
												selectedImageInfoList
														.add(imageInfo);
												inlineFigCount++;
										 }
									  }
								  }
									articleRule
											.getPageSemanticsInfo()
											.setImageList(selectedImageInfoList);
								} else {
									articleRule.getPageSemanticsInfo()
											.setImageList(
													new ArrayList<ImageInfo>());
								}
							} else {
								// A rule with no minimum figures gets the item with an empty image
								// list.
								finalSelectionArticleMap.put(articleRuleIndex,
										candidateArticle);
								articleRule.getPageSemanticsInfo().setImageList(
										new ArrayList<ImageInfo>());
							}
							// Moves to the next rule key only after an accepted item.
							articleRuleIndex++;
						}
					}
				}
			}
		}
		// Marks success if any rule got a psm. The caller clears these collections and adds them
		// again from ruleMap.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		Long ruleMapKey = null;
		while (ruleMapKeyIt.hasNext()) {
			ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (articleRule.getPsm() != null) {
				isFound = true;
				reportComponent.getPageSemanticsMetas().add(
						articleRule.getPsm());
				reportComponent.getSelectedFeedItemIds().add(
						articleRule.getUsedFeedItemId());
				reportComponent.getCandidateFeedItemMap().put(
						articleRule.getUsedFeedItemId(),
						finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		return isFound;
	}
	/**
	 * Returns every item from the given feeds published in the bound date range. The column order
	 * below must match the select list built by SQLHelper.findAllCandidateArticles.
	 */
	private List<FeedItemVOv2> findAllCandidateArticles(
			final ReportComponent reportComponent, final String feedInfoIds)
			throws DBException {
		Object resultList = QH2.executeQuery(SQLHelper.findAllCandidateArticles(feedInfoIds),				
			new ProxoolPoolHelper.QueryCallbackFunc() {				
		 @Override
		 public void setParameters(PreparedStatement stmt) throws SQLException {
			 int i = 0;
			 stmt.setString(++i, reportComponent.getStartDateStr());
			 stmt.setString(++i, reportComponent.getEndDateStr());
		 }
		
		 @SuppressWarnings("unchecked")
		 @Override
		 public Object processResultSet(ResultSet rs) throws SQLException {
			 List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
			 FeedItemVOv2 element = null;
			 // Columns are read in order: id, page semantics bytes, headline, publish time, URL,
			 // feed id, char count, last update time, word count, text node bytes.
			 // findCandidateArticles reads the same order.
			 while(rs.next()) {
				 element = new FeedItemVOv2();
				 int columnIndex = 1;
				 element.setFeedItemId(rs.getLong(columnIndex++));
				 element.setFeedItemData(rs.getBytes(columnIndex++));
				 element.setFeedItemHeadline(rs.getString(columnIndex++));
				 element.setPublishDatetime(rs.getTimestamp(columnIndex++));
				 element.setFeedItemUrl(rs.getString(columnIndex++));
				 FeedInfo feedInfo = new FeedInfo();
				 feedInfo.setFeedId(rs.getLong(columnIndex++));
				 element.setFeedInfo(feedInfo);
				 element.setCharCount(rs.getLong(columnIndex++));
				 element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
				 element.setWordCount(rs.getLong(columnIndex++));
				 element.setTextNodeData(rs.getBytes(columnIndex++));
				 
				 log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]find a candidate article For loosen rule (FeedItemId->"
						 + element.getFeedItemId());
				 resultList.add(element);
			 }
			 return resultList;
		 }		
	 });
	 return (List<FeedItemVOv2>) resultList;
	}
	/**
	 * Writes one text-similarity row per check that produced a score. Any DBException goes back to
	 * the caller.
	 */
	private void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo)
			throws DBException {
		if(log.isDebugEnabled()) {
			log.debug(":::[insertTextSimilarityLogToDB] fired...");
		}
		// Nothing is written when there is no score, or when the result came from the
		// duplicateWithOldTaskArticles cache (needLog false).
		if(logVo == null || logVo.getScore() == null || logVo.getScore().length == 0 || !logVo.isNeedLog()) {
			return;
		}
		// Duration runs from the start time that isDuplicateArticle set just before calling
		// TextSimilarityUtil up to now, so it also covers any time between that call and this
		// insert.
		logVo.setEndTime(System.currentTimeMillis());
		logVo.setDuration(logVo.getEndTime() - logVo.getStartTime());
		Integer insertResult = QH2.executeUpdate(
				SQLHelper.insertTextSimilarLog(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int index = 0;
						stmt.setLong(++index, logVo.getTaskId());
						stmt.setString(++index, logVo.getClientId());
						stmt.setString(++index, logVo.getResourceId());
						stmt.setString(++index, logVo.getFeedItemIdList());
						stmt.setBytes(++index, logVo.getScore());
						stmt.setTimestamp(++index, logVo.getCreateDatetime());
						stmt.setLong(++index, logVo.getDuration());
					}
				});
	}
	/**
	 * Overload that passes only the current selection, the duplicate map and the output list to
	 * ImageJNAUtil, with no candidate list. The five-argument version further down is the one used
	 * by the search paths.
	 */
	private Map<Long, List<FeedItemImageVO>> findUnqiueImages(
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList,
			ReportComponent reportComponent) {
		return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap,
				jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER,
				reportComponent);
	}
	/**
	 * Deletes the local files behind every recorded image whose local path is not empty. Missing
	 * files are skipped, and the result of each delete is not checked.
	 */
	private void removeTmpImageFile(Map<Long, TaskImageVO> tmpTaskImageVOMap,
			Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap) {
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
	 * Adds each candidate image to the cleanup map by image id, creating the map if null. A null
	 * list adds nothing, and repeated ids overwrite.
	 */
	private Map<Long, FeedItemImageVO> logTmpFeedItemImage(
			Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap,
			List<FeedItemImageVO> list) {
		if (tmpFeedItemImageVoMap == null) {
			tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		}
		if (list != null) {
			for (FeedItemImageVO feedItemImageVO : list) {
				tmpFeedItemImageVoMap.put(feedItemImageVO.getFeedItemImageId(),
						feedItemImageVO);
			}
		}
		return tmpFeedItemImageVoMap;
	}

	/**
	 * Same as logTmpFeedItemImage but for old task images, keyed by task image id.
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
	/**
	 * Loads all images for the given candidates in one query, with the feed item ids written into
	 * the SQL text, and groups them by feed item id. Returns null for no candidates. Items without
	 * images have no key, so callers get null from get().
	 */
	private Map<Long, List<FeedItemImageVO>> findCandidateImages(
			final ReportComponent reportComponent,
			final List<FeedItemVOv2> candidateArticles) throws DBException {
		if (candidateArticles == null || candidateArticles.size() == 0) {
			return null;
		}
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < candidateArticles.size(); i++) {
			FeedItemVOv2 element = candidateArticles.get(i);
			ids.append(element.getFeedItemId());
			if (i != candidateArticles.size() - 1) {
				ids.append(",");
			}
		}
		Object results = QH2.executeQuery(
				SQLHelper.findCandidateImages(ids, 0),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
					}

					@SuppressWarnings("unchecked")
					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						Map<Long, List<FeedItemImageVO>> results = new HashMap<Long, List<FeedItemImageVO>>();
						FeedItemImageVO element = null;
						while (rs.next()) {
							element = new FeedItemImageVO();
							int columnIndex = 1;
							element.setFeedItemImageId(rs
									.getLong(columnIndex++));
							element.setFeedItemId(rs.getLong(columnIndex++));
							element.setImageUrl(rs.getString(columnIndex++));
							element.setImageWidth(rs.getInt(columnIndex++));
							element.setImageHeight(rs.getInt(columnIndex++));
							element.setAspectRatio(rs.getFloat(columnIndex++));
							element.setImageSize(rs.getLong(columnIndex++));
							element.setImageType(rs.getString(columnIndex++));
							element.setImageData(rs.getBytes(columnIndex++));
							element.setCreateDatetime(rs
									.getTimestamp(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
							log
									.info(":::[autopopulate][ForBestSelection-findCandidateImages]feeditemId->"
											+ element.getFeedItemId()
											+ ", feedItemImageId->"
											+ element.getFeedItemImageId());
							// Row order is kept within each item's list, which matters because the
							// image filters take images in list order.
							if (!results
									.containsKey(element.getFeedItemId())
									|| results.get(element.getFeedItemId()) == null) {
								results.put(element.getFeedItemId(),
										new ArrayList<FeedItemImageVO>());
							}
							results.get(element.getFeedItemId()).add(element);
						}
						return results;
					}
				});
		return (Map<Long, List<FeedItemImageVO>>) results;
	}
	
	/**
	 * Runs the backtracking search, then writes the result onto the rules. It returns false if any
	 * rule key has no entry or a null entry in finalSelectionArticleMap, or if a rule's selected
	 * images yield fewer page-semantics images than the sum of its three minimums.
	 */
	public boolean findBestSelection(Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap, ReportComponent reportComponent) {
		boolean isFoundMatchedArticles = true;
		Long articleRuleIndex = (long) 0;
		int candidateArticleIndexOfHigh = -1;
		int candidateArticleIndexOfLow = 0;
		Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();
		Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();
		// Resets this thread's try count, so an earlier search on the same thread does not shorten
		// this one.
		selectionTries.set(new int[1]);
		findProperArticle(articleRuleIndex, candidateArticleIndexOfLow,
				candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
				candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent);
		
		// First pass: logs each pick and records its id, title and image URLs. For an image with
		// an empty URL the local path is used instead.
		List<Long> usedFeedItemIdList = new ArrayList<Long>();
		Map<Long, Article> sidebarArticleMap = new HashMap<Long, Article>();
		Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator();
		Article articleRule = null;
		FeedItemVOv2 feedItem = null;
		while(ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			articleRule = ruleMap.get(ruleMapKey);
			if(!finalSelectionArticleMap.containsKey(ruleMapKey)){
				continue;
			}
			feedItem = finalSelectionArticleMap.get(ruleMapKey);
			if(feedItem == null) {
				log.info("[BestSelection-findProperArticle]finalSelection: articleRuleIndex->"
						+ ruleMapKey
						+ ", proper article not found.");
				continue;
			}
			articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
			articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
			List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
			if(selectedImages != null && selectedImages.size() > 0) {		
				Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
				String[] usedImageUrls = new String[selectedImages.size()];
				int i = 0;
				for(FeedItemImageVO image : selectedImages) {
					usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath() : image.getImageUrl();
					selectedImageMap.put(usedImageUrls[i], image);
					i++;
				}
				articleRule.setUsedImageUrls(usedImageUrls);
			}
			log.info("[BestSelection-findProperArticle]finalSelection: articleRuleIndex->"
				+ ruleMapKey
				+ ", feeditemId->" + articleRule.getUsedFeedItemId()
				+ ", images->"
				+ (articleRule.getUsedImageUrls() != null && articleRule.getUsedImageUrls().length > 0 ? articleRule.getUsedImageUrls()[0] : "")
				+ ", title->"
				+ articleRule.getUsedArticleTitle());
		}
		// Second pass: fills every field the rest of the job reads (counts, dates, page semantics,
		// psm) and classifies images. It also decides the return value.
		ruleMapKeyIterator = ruleMap.keySet().iterator();
		while(ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (feedItem != null) {
						articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
						articleRule.setUsedArticleCharCount(feedItem.getCharCount().intValue());
						articleRule.setUsedArticleWordCount(feedItem.getWordCount().intValue());
						articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
						articleRule.setPublishDateStr(DateHelper.toString(feedItem.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));		
						articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData()));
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
				 isFoundMatchedArticles = false;
			 }
			 if(feedItem != null && finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) {
					 	int articleRuleMaxRequiredFigCount = articleRule
							.getMaxRequiredFig() != null ? articleRule
							.getMaxRequiredFig()	: 0;
					int articleRuleMaxOptionalFigCount = articleRule
							.getMaxOptionalFig() != null ? articleRule
							.getMaxOptionalFig() : 0;
					int articleRuleMaxInlineFigCount = articleRule
							.getMaxInlineFig() != null ? articleRule
							.getMaxInlineFig() : 0;
					int articleRuleMinRequiredFigCount = articleRule
							.getMinRequiredFig() != null ? articleRule
							.getMinRequiredFig() : 0;
					int articleRuleMinOptionalFigCount = articleRule
							.getMinOptionalFig() != null ? articleRule
							.getMinOptionalFig() : 0;
					int articleRuleMinInlineFigCount = articleRule
							.getMinInlineFig() != null ? articleRule
							.getMinInlineFig() : 0;
					int requiredFigCount = 0;
					int optionalFigCount = 0;
					int inlineFigCount = 0;
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());			 
					if(selectedImages != null && selectedImages.size() > 0) {		
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for(FeedItemImageVO image : selectedImages) {
							// Overwrites the first pass's URLs with raw image URLs. These are the
							// keys matched against each ImageInfo src just below.
							usedImageUrls[i] = image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i++;
						}
						articleRule.setUsedImageUrls(usedImageUrls);
						List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
						for(ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
							if(selectedImageMap.containsKey(imageInfo.getSrc())) {
								FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
								// While required slots remain, an image below the float ratio is
								// dropped rather than tried as optional or inline.
								if (articleRuleMinRequiredFigCount > 0
										&& articleRuleMaxRequiredFigCount > requiredFigCount) {
									if (imageInfo.getRatio() >= articleRule
											.getFloatFigWHRatioValue()) {
										imageInfo
												.setImageType(1);
										imageInfo
												.setFloatingImageType("required");
										selectedImageInfoList
												.add(imageInfo);
										requiredFigCount++;
									}
								} else if (articleRuleMinOptionalFigCount > 0
										&& articleRuleMaxOptionalFigCount > optionalFigCount) {
									imageInfo
											.setImageType(1);
									imageInfo
											.setFloatingImageType("optional");
									selectedImageInfoList
											.add(imageInfo);
									optionalFigCount++;
								} else if (articleRuleMinInlineFigCount > 0
										&& articleRuleMaxInlineFigCount > inlineFigCount) {
									imageInfo
											.setImageType(2);
									imageInfo
											.setFloatingImageType("");
									selectedImageInfoList
											.add(imageInfo);
									inlineFigCount++;
								}										
							}
						}
						articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
						log.info("articleRule-index -> " + articleRule.getId() + ", image count->" + selectedImageInfoList.size());
						// Example: minimums 1 required, 1 optional and 0 inline need at least 2
						// tagged images. One image fails the match even though the search accepted
						// it by aspect ratio.
						if (selectedImageInfoList.size() < (articleRuleMinRequiredFigCount
								+ articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount)) {
								isFoundMatchedArticles = false;
						}
					}
			 } else if (articleRule.getPageSemanticsInfo() != null) {
				 articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
			 }
			} else {
				isFoundMatchedArticles = false;
			}
		}
		return isFoundMatchedArticles;
	}
	/**
	 * Clears this task's similarity log and image-check log rows from a previous run. A failure in
	 * either delete is printed and ignored, so selection still goes ahead.
	 */
	private void deleteLastTimeLog(final Long taskId) {
		if(log.isDebugEnabled()) {
			log.debug(":::[deleteLastTimeLog] fired...");
		}
		try {
			Integer deleteResult = QH2.executeUpdate(
				SQLHelper.deleteLastTimeLog(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setLong(1, taskId);
					}
			});
		}catch(DBException e) {
			e.printStackTrace();
		}
		try {
			Integer deleteResult = QH2.executeUpdate(
				SQLHelper.deleteLastTimeImageCheckLog(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setLong(1, taskId);
					}
			});
		}catch(DBException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Backtracking search that gives each rule key, in order 0, 1, 2 and so on, one candidate
	 * article. candidateArticleIndexOfLow is the candidate being tried for this rule.
	 * candidateArticleIndexOfHigh is the index chosen for the previous rule, kept so a backtrack
	 * can resume that rule at the next candidate. Every attempt, accepted or rejected, is a nested
	 * call, so stack depth grows with the number of candidates tried, not with the number of
	 * rules, up to MAX_SELECTION_TRIES.
	 */
	private void findProperArticle(
			Long articleRuleIndex,
			int candidateArticleIndexOfLow, int candidateArticleIndexOfHigh,
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent) {
		// Stops this path when the thread's budget is spent. Rules not yet chosen stay empty, and
		// findBestSelection reports failure.
		if (++selectionTries.get()[0] > MAX_SELECTION_TRIES) {
			return;
		}
		// A rule index past the last key, a rule with no candidates, or an exhausted candidate
		// index ends this path. The search does not back up from here, so later rules stay
		// unfilled.
		if(articleRuleIndex >= ruleMap.size() || candidateArticleMap.get(articleRuleIndex) == null
				|| candidateArticleMap.get(articleRuleIndex).size() == 0
				|| candidateArticleIndexOfLow >= candidateArticleMap.get(articleRuleIndex).size()){
			log.info("[BestSelection-findProperArticle]articleRuleIndex->"
					+ articleRuleIndex
					+ " not found proper article");
			return;
		}
		// Clears this rule's earlier pick and its images before trying a new candidate. The
		// candidate is then not compared with the article it replaces, and a stale image list does
		// not block its own images.
		if(finalSelectionArticleMap.get(articleRuleIndex) != null) {
			FeedItemVOv2 oldSelectionArticle = finalSelectionArticleMap.get(articleRuleIndex);
			if(oldSelectionArticle != null) {
				if(finalSelectionImageMap.containsKey(oldSelectionArticle.getFeedItemId())) {
					finalSelectionImageMap.put(oldSelectionArticle.getFeedItemId(), null);
				}
				finalSelectionArticleMap.put(articleRuleIndex, null);
			}			
		}		
		Article articleRule = ruleMap.get(articleRuleIndex);
		List<FeedItemVOv2> candidateArticles = candidateArticleMap.get(articleRuleIndex);		
		FeedItemVOv2 candidateArticle = candidateArticles.get(candidateArticleIndexOfLow);
		TextSimilarityLogVO logVo = new TextSimilarityLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		// Compares the candidate with every article currently chosen for other rules, by id, by
		// headline and by text similarity.
		boolean isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, logVo);
		// A failure to write the log is printed and ignored, so the search goes on.
		try {
			insertTextSimilarityLogToDB(logVo);
		}catch(DBException e) {
			e.printStackTrace();
		}
		log.info("[BestSelection-findProperArticle]articleRuleIndex->"
				+ articleRuleIndex
				+ ", currentLevelArticleIndex->"
				+ candidateArticleIndexOfLow
				+ ", parentArticleIndex->"
				+ candidateArticleIndexOfHigh
				+ "candidateArticleFeedItemId->"
				+ candidateArticle.getFeedItemId()
				+ ", title->"
				+ candidateArticle.getFeedItemHeadline());
		// A duplicate moves on to the next candidate for this rule, or backtracks if none is left.
		if(isDuplicateArticle){
			moveToNext(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh,
					ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, 
					candidateArticles, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent);
		}else {
			// For rules that need figures, the candidate's images are first filtered against
			// images already chosen for other rules.
			if(articleRule.getTotalMinFigCount() > 0) {
				List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
				Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>(); 
				boolean isNeedChkDupImage = true;
				if (null == reportComponent.getSubResourceId() || (
				  reportComponent.getSubResourceId().longValue() != 1055L 
				  && reportComponent.getSubResourceId().longValue() != 1053L 
				  && reportComponent.getSubResourceId().longValue() != 1070L 
				  && reportComponent.getSubResourceId().longValue() != 1071L
				)) {
					isNeedChkDupImage = false;
				}
				// Images in candidateImageMap have already been filtered against old task images
				// by the caller, so this step only removes repeats within the current selection.
				if (mustChkImag || isNeedChkDupImage) 
				{
					findUnqiueImages(
						finalSelectionImageMap,
						candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()), jnaDuplicateImageMap,
						uniqueImageList, reportComponent);
				}
				else 
				{
				    // for quick process, take the first candidate image only
				 	List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId());
				 	if (null != candiateImageLst && candiateImageLst.size() > 0) {
					  uniqueImageList.add(candiateImageLst.get(0));
				 	}
				}	
				
				int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig() : 0;
				int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig() : 0;
				int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig() : 0;
				int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig() : 0;
				int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig() : 0;
				int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig() : 0;
				int floatingFigCount = 0;
				int requiredFigCount = 0;
				int optionalFigCount = 0;
				int inlineFigCount = 0;
				boolean isNotFoundEnoughImages = false;
				List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
				List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
				//filter the images to check the images fulfil the requirement as float image
				for(FeedItemImageVO imageVo : uniqueImageList) {
					if(articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount) {
						if(imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
							imageVo.setPdmImageType(1);
							imageVo.setPdmImageOption("");
							selectedImages.add(imageVo);
							floatingFigCount++;
						}							
					} else{ 
						// for inline images
						if(articleRuleMaxInlineFigCount > inlineFigCount) {
							imageVo.setPdmImageType(2);
							imageVo.setPdmImageOption("");
							selectedImages.add(imageVo);
							inlineFigCount++;
						}else {
							nonUsedImages.add(imageVo);
						}						
					}
				}//end of filtering images
				// Floating images must cover min required + min optional, and inline images must
				// cover the inline minimum. Example: minReq 1 and minOpt 1 with only one image at
				// or above the float ratio rejects the candidate.
				if(articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount > floatingFigCount) {	
					isNotFoundEnoughImages = true;
				}
				if(articleRuleMinInlineFigCount > inlineFigCount) {	
					isNotFoundEnoughImages = true;
				}
				if (isNotFoundEnoughImages) {
					log.info("[BestSelection-findProperArticle]articleRuleIndex->"
							+ articleRuleIndex
							+ ", currentLevelArticleIndex->"
							+ candidateArticleIndexOfLow
							+ ",  not found ENOUGH unique images->imageCount->"
							+ uniqueImageList.size()
							+ ", title->"
							+ candidateArticle.getFeedItemHeadline());
					moveToNext(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh,
							ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, 
							candidateArticles, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent);
				} else {
					log.info("[BestSelection-findProperArticle]articleRuleIndex->"
							+ articleRuleIndex
							+ ", currentLevelArticleIndex->"
							+ candidateArticleIndexOfLow
							+ ",  found unique images->"
							+ selectedImages.get(0)
							+ ", title->"
							+ candidateArticle.getFeedItemHeadline());
					// Records the pick, and stores its candidate index so moveToNext can later
					// resume this rule from the next candidate.
					finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
					finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
					nonUsedValidFeedItemImagesMap.put(candidateArticle.getFeedItemId(), nonUsedImages);
					articleRuleSelectedIndexMap.put(articleRuleIndex, candidateArticleIndexOfLow);
					// Moves to the next rule starting from its first candidate, passing this
					// rule's index as the parent index for a later backtrack.
					findProperArticle(
						articleRuleIndex + 1, 0, candidateArticleIndexOfLow,
						ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, 
						candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent);
				}
			}else { //the rule is not associated with images
				// Rules without figure minimums accept any candidate whose text does not repeat,
				// and no images are stored for them.
				finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
				articleRuleSelectedIndexMap.put(articleRuleIndex, candidateArticleIndexOfLow);
				// The last rule is filled, so the search is complete. Returning unwinds every
				// nested call, because none of them does anything after its recursive call.
				if(articleRuleIndex + 1 >= ruleMap.size()){
					return;
				}
				findProperArticle(
						articleRuleIndex + 1, 0, candidateArticleIndexOfLow,
						ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, 
						candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent);
			}
		}
	}
	/**
	 * Tries the next candidate for this rule. When none are left, it clears this rule and resumes
	 * the previous rule at candidateArticleIndexOfHigh + 1. Example: rule 0 picked candidate 2 and
	 * rule 1 has run out, so moveToNext(0, 2, -1) tries rule 0's candidate 3.
	 */
	private void moveToNext(Long articleRuleIndex,
			int candidateArticleIndexOfLow, int candidateArticleIndexOfHigh,
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			List<FeedItemVOv2> candidateArticles,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent) {
		// There is still a candidate after the current one for this rule.
		if(candidateArticleIndexOfLow + 1 <= candidateArticles.size() - 1) {
			findProperArticle(
					articleRuleIndex, candidateArticleIndexOfLow + 1, candidateArticleIndexOfHigh,
					ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, 
					candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent);
		}else if(articleRuleIndex - 1 >= 0) {
			// The previous rule's own parent index is the choice made two rules back, read from
			// articleRuleSelectedIndexMap. Rule 1 backtracking to rule 0 has no parent, so -1 is
			// passed. This rule's pick is cleared first. If high + 1 is past the previous rule's
			// last candidate, moveToNext backs up again.
			int veryHighLevelIndex = -1;
			if(articleRuleIndex - 2 >= 0) {
				veryHighLevelIndex = articleRuleSelectedIndexMap.get(articleRuleIndex - 2);
			}
			FeedItemVOv2 currentFeedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
			if(currentFeedItemVo != null) {
				finalSelectionImageMap.put(currentFeedItemVo.getFeedItemId(), null);
			}
			finalSelectionArticleMap.put(articleRuleIndex, null);
			moveToNext(
					articleRuleIndex - 1, candidateArticleIndexOfHigh, veryHighLevelIndex,
					ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, 
					candidateImageMap, candidateArticleMap.get(articleRuleIndex - 1),
					articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent);
		}else { // we can not find proper article for current article rule
			FeedItemVOv2 feedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
			if(feedItemVo != null) {
				finalSelectionImageMap.put(feedItemVo.getFeedItemId(), null);
			}
			finalSelectionArticleMap.put(articleRuleIndex, null); //remove the selected article
		}
	}
	/**
	 * Filters the candidate's images against every image list in the current selection through
	 * ImageJNAUtil. Unique ones go into uniqueImageList, and repeats are recorded in
	 * jnaDuplicateImageMap.
	 */
	private void findUnqiueImages(
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			List<FeedItemImageVO> candidateImageList,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap,
				candidateImageList, jnaDuplicateImageMap, uniqueImageList,
				IMAGE_FOLDER, reportComponent);
	}
	/**
	 * Checks a candidate against the articles chosen so far. An empty selection means no
	 * duplicate.
	 */
	private boolean isDuplicateArticle(Map<Long, FeedItemVOv2> finalSelection, FeedItemVOv2 candidateArticle, TextSimilarityLogVO logVo) {
		boolean isDuplicate = false;
		if(finalSelection == null || finalSelection.size() <= 0) {
			return isDuplicate;
		}
		String[] fileContents = new String[finalSelection.size() + 1];
		fileContents[0] = candidateArticle.getTextNode();
		int i = 1;
		FeedItemVOv2 existArticle = null;
		Iterator<Long> keyIt = finalSelection.keySet().iterator();
		StringBuffer feedItemIdStr = new StringBuffer();
		feedItemIdStr.append(candidateArticle.getFeedItemId()).append(",");
		while(keyIt.hasNext()) {
			existArticle = finalSelection.get(keyIt.next());
			if(existArticle != null) {
				// The same feed item id, or the same headline after trimming (ignoring case),
				// counts as a duplicate at once, with no similarity call and no score to log.
				if(existArticle.getFeedItemId().longValue() == candidateArticle.getFeedItemId().longValue()
						|| existArticle.getFeedItemHeadline().trim().equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim())) {
					isDuplicate = true;
					break;
				}
				feedItemIdStr.append(existArticle.getFeedItemId()).append(",");
				fileContents[i++] = existArticle.getTextNode();
			}
		}
		if(isDuplicate) {
			return isDuplicate;
		}
		textLog.info("Calc Similarity -> feeditemId list ->" + candidateArticle.getFeedItemId() + "," + feedItemIdStr.toString());
		logVo.setFeedItemIdList(feedItemIdStr.substring(0, feedItemIdStr.length() - 1));
		logVo.setStartTime(System.currentTimeMillis());
		// fileContents[0] is the candidate and the other slots hold the chosen articles' text.
		// TextSimilarityUtil compares them with the threshold for same-day articles.
		isDuplicate = TextSimilarityUtil.isDuplicate(fileContents,
				TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES, logVo);
		return isDuplicate;
	}
	private void checkDuplicateImagesWithTaskImages(
			List<TaskImageVO> oldTaskImages,
			List<FeedItemImageVO> feedItemImageVOList,
			Map<FeedItemImageVO, TaskImageVO> duplicateImageMap,
			List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
		ImageJNAUtil.checkDuplicateImages(oldTaskImages, feedItemImageVOList, duplicateImageMap,
				uniqueImageList, IMAGE_FOLDER,reportComponent);		
	}
 	/**
 	 * Returns the old task article that the candidate repeats, or null. Results are cached in
 	 * duplicateWithOldTaskArticles by feed item id, so a cached answer is returned without a new
 	 * similarity run.
 	 */
 	private TaskArticleVO isDuplicateArticle(List<TaskArticleVO> oldTaskArticles, FeedItemVOv2 element, TextSimilarityLogVO logVo, Map<Long, Integer> duplicateWithOldTaskArticles) {
		// A cached id skips the similarity work and turns DB logging off for this check. An index
		// of -1 falls through and returns null.
		if(duplicateWithOldTaskArticles != null && duplicateWithOldTaskArticles.containsKey(element.getFeedItemId())) {
			Integer index = duplicateWithOldTaskArticles.get(element.getFeedItemId());
			logVo.setNeedLog(false); //do not need log into DB
			if(index != null && index != -1) {
				return oldTaskArticles.get(index);
			}			
		}else {
			if(oldTaskArticles != null && oldTaskArticles.size() > 0) {
				Iterator<TaskArticleVO> articleIt = oldTaskArticles.iterator();
				String[] fileContents = new String[oldTaskArticles.size() + 1];
				fileContents[0] = element.getTextNode();
				int i = 1;
				StringBuffer taskArticleIdStr = new StringBuffer();
				taskArticleIdStr.append(element.getFeedItemId()).append(",");
				while(articleIt.hasNext()) {
					TaskArticleVO existArticle = articleIt.next();
					// A headline match returns right away, and it is not cached, so the same
					// candidate is checked again if it is offered for another rule.
					if (existArticle.getTitle().trim().equalsIgnoreCase(element.getFeedItemHeadline().trim())) {
						return existArticle;
					}else { //not exist in the fitler list
						taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");
						fileContents[i++] = existArticle.getContentStr();
					}
				}	
				logVo.setFeedItemIdList(taskArticleIdStr.substring(0, taskArticleIdStr.length() - 1));
				textLog.info("Calc Similarity -> feeditemId list ->" + element.getFeedItemId() + "," + taskArticleIdStr.toString());
				logVo.setStartTime(System.currentTimeMillis());	
				// The index refers to fileContents, where slot 0 is the candidate. Example: a
				// result of 3 means oldTaskArticles.get(2). A result of 0 or below means no match.
				int duplicateIndex = TextSimilarityUtil.findDuplicateIndex(fileContents,
						TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES, logVo);
				if(duplicateIndex > 0) {
					duplicateWithOldTaskArticles.put(element.getFeedItemId(), duplicateIndex - 1);
					return oldTaskArticles.get(duplicateIndex - 1);
				}								 				
			}
			// Caches "no duplicate", including when there are no old task articles at all.
			duplicateWithOldTaskArticles.put(element.getFeedItemId(), -1); //means no duplicate
		}	
		return null;
	}
	/**
	 * Loads candidates for one rule: items from the given feeds in the date range whose character
	 * count fits the rule's bounds. The select columns are read in the same order as in
	 * findAllCandidateArticles.
	 */
	private List<FeedItemVOv2> findCandidateArticles(
			final ReportComponent reportComponent,
			final Article targetArticle, final String feedInfoIds,
			final MiscOptions miscOptions) throws DBException {
		Object resultList = QH2
		.executeQuery(
				SQLHelper.findCandidateArticles(feedInfoIds,
						targetArticle, false, 0),
				new ProxoolPoolHelper.QueryCallbackFunc() {
				 @Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;
						stmt.setString(++i, reportComponent.getStartDateStr());
						stmt.setString(++i, reportComponent.getEndDateStr());
						// Binding order: start date, end date, minimum char count, then the upper
						// bound.
						stmt.setInt(++i, targetArticle.getMinCharCount());
						// A rule whose article can be trimmed uses 10000000 as the upper bound, so
						// long items are not excluded by length.
						if (targetArticle.isNeedTrim()) {
							stmt
									.setInt(
											++i,
											10000000);
						} else {
							stmt.setInt(++i, targetArticle.getMaxCharCount());
						}
					}
					@SuppressWarnings("unchecked")
					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
						FeedItemVOv2 element = null;
						while (rs.next()) {
							element = new FeedItemVOv2();
							int columnIndex = 1;
							element.setFeedItemId(rs.getLong(columnIndex++));
							element.setFeedItemData(rs
									.getBytes(columnIndex++));
							element.setFeedItemHeadline(rs
									.getString(columnIndex++));
							element.setPublishDatetime(rs
									.getTimestamp(columnIndex++));
							element.setFeedItemUrl(rs
									.getString(columnIndex++));
							FeedInfo feedInfo = new FeedInfo();
							feedInfo.setFeedId(rs.getLong(columnIndex++));
							element.setFeedInfo(feedInfo);
							element.setCharCount(rs.getLong(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
							element.setWordCount(rs.getLong(columnIndex++));
							element.setTextNodeData(rs
									.getBytes(columnIndex++));
							log
									.info(":::[autopopulate][ForBestSelection-findCandidateArticles]find a candidate article(FeedItemId->"
											+ element.getFeedItemId());
							resultList.add(element);
						}
						return resultList;
					}
				});
		return (List<FeedItemVOv2>)resultList;
	}
	/**
	 * Loads the stored images of the related tasks, with their ids written into the SQL text, so
	 * no parameters are bound. Returns null for an empty id list.
	 */
	private List<TaskImageVO> findRelevantTaskImages(final StringBuilder relevantTaskIds) throws DBException {
		if(StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}
		Object resultList = QH2.executeQuery(SQLHelper.findRelevantTaskImages(relevantTaskIds),				
			new ProxoolPoolHelper.QueryCallbackFunc() {				
		 @Override
		 public void setParameters(PreparedStatement stmt) throws SQLException {}
		
		 @SuppressWarnings("unchecked")
		 @Override
		 public Object processResultSet(ResultSet rs) throws SQLException {
			 List<TaskImageVO> resultList = new ArrayList<TaskImageVO>();
			 TaskImageVO element = null;
			 while(rs.next()) {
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
				 log.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->" + element.getTaskId() 
						 + ", feeditemId->" + element.getFeedItemId());
				 resultList.add(element);
			 }
			 return resultList;
		 }		
	 });
	 return (List<TaskImageVO>) resultList;
	}
	/**
	 * Loads the stored articles of the related tasks, with their ids written into the SQL text.
	 * Returns null for an empty id list, which the duplicate checks treat as nothing to compare.
	 */
	private List<TaskArticleVO> findRelevantTaskArticles(final StringBuilder relevantTaskIds) throws DBException {
		if(StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}
		Object resultList = QH2.executeQuery(SQLHelper.findRelevantTaskArticles(relevantTaskIds),				
			new ProxoolPoolHelper.QueryCallbackFunc() {				
		 @Override
		 public void setParameters(PreparedStatement stmt) throws SQLException {}
		
		 @SuppressWarnings("unchecked")
		 @Override
		 public Object processResultSet(ResultSet rs) throws SQLException {
			 List<TaskArticleVO> resultList = new ArrayList<TaskArticleVO>();
			 TaskArticleVO element = null;
			 while(rs.next()) {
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
				 log.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->" + element.getTaskId() 
						 + ", feeditemId->" + element.getFeedItemId());
				 resultList.add(element);
			 }
			 return resultList;
		 }		
	 });
	 return (List<TaskArticleVO>) resultList;
	}
	/**
	 * Finds earlier tasks for the same client and sub-resource between the look-back start and
	 * this task's create time. The current task id is bound as well.
	 */
	private List<TaskInfo> findRelevantTasks(final ReportComponent reportComponent) throws DBException {
		Object taskList = QH2
		.executeQuery(SQLHelper
				.findRelevantTasks(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
				  @Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;
						stmt.setString(++i, reportComponent.getClientId());
						stmt.setLong(++i, reportComponent.getTaskId());
						// Binding order must match SQLHelper.findRelevantTasks: client id, task
						// id, sub-resource id, look-back start, create time.
						stmt.setLong(++i, reportComponent.getSubResourceId());
						stmt.setString(++i, reportComponent.getRelevantTaskStartDateTime());
						stmt.setString(++i, DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss"));
					}
					
					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<TaskInfo> taskList = new ArrayList<TaskInfo>();
						TaskInfo task = null;
						while (rs.next()) {
							int columnIndex = 1;
							task = new TaskInfo();
							task.setTaskId(rs.getLong(columnIndex));
							columnIndex++;
							task.setResourceId(rs.getString(columnIndex++));
							task.setSubResourceId(rs.getString(columnIndex++));
							task.setCreateDatetime(rs.getTimestamp(columnIndex++));
							log
									.info(":::[autopopulate][ForBestSelection-findRelevantTasks]taskId->"
											+ task.getTaskId());
							taskList.add(task);
						}
						return taskList;
					}
				});
		return (List<TaskInfo>) taskList;
	}	
}
