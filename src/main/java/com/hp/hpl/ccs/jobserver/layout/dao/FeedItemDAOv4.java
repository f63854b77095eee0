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
 * Chooses feed items and images for the article rules of a report task. Articles and images used
 * by related earlier tasks are excluded, as are repeats within the same report.
 */
public class FeedItemDAOv4 extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv4.class);
	private static Log textLog = LogFactory.getLog("acw.text");
	/**
	 * Resolved once when the class loads: a "duplicate" folder under the configured images.basedir
	 * (default "tmp"). Every image duplicate check works in this folder.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir","tmp"), "duplicate") ;

	/**
	 * While true, the shortcut branches that just take the first candidate image never run, and
	 * duplicate image checks run for every sub-resource.
	 */
	private static boolean mustChkImag = true;
	// Each try of findProperArticle nests about two more calls, so one search on a thread stops
	// after this many tries, well within the thread's stack, and ends as a failed selection.
	private static final int MAX_SELECTION_TRIES = 500;
	private static final ThreadLocal<int[]> selectionTries = new ThreadLocal<int[]>();



	/**
	 * Builds the report component for a task by choosing one feed item per article rule of the
	 * template. It avoids articles and images already used by related earlier tasks, and avoids
	 * repeats among its own choices. Before the deadline (task creation time plus the configured
	 * timeout in hours, default 2), it returns null whenever a required feed is incomplete or no
	 * full best selection exists. After the deadline, it falls back to a greedy fill from all
	 * candidates and always returns the component.
	 */
	public ReportComponent findReadyGenericReportComponentsForBestSelection(
			UnprocessedTask unprocessedTask) throws DBException {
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
		reportComponent.setDataSelectOptions(unprocessedTask
				.getDataSelectOptions());
		reportComponent.setGenerateOptions(unprocessedTask.getGenerateOptions());

		log.info(":::[autopopulate][ForBestSelection] taskId->"
				+ unprocessedTask.getTaskId() + ", clientId->"
				+ unprocessedTask.getClientId());

		String startDateStr = DateHelper.toString(unprocessedTask
				.getDataSelectOptions().getStartDatetime(), "yyyy-MM-dd HH:mm:ss");
		String endDateStr = DateHelper.toString(unprocessedTask
				.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");
		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);

		log.info(":::[autopopulate][ForBestSelection]" + "taskId->"
				+ unprocessedTask.getTaskId() + ", startDateStr->"
				+ startDateStr + ", endDateStr->" + endDateStr);

		StringBuilder feedInfoIdsb = new StringBuilder();
		String feedInfoIds = "";
		if (unprocessedTask.getSubTasks() != null
				&& unprocessedTask.getSubTasks().size() > 0) {
			for (Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks()
					.iterator(); subTaskIt.hasNext();) {
				UnprocessedSubTask subTask = subTaskIt.next();
				// Subtasks of feed types 2, 3, 4 and 31 add no feed id and are never checked for
				// completeness.
				switch (subTask.getFeedType()) {
				case 2:
				case 3:
				case 4:
				case 31:
					break;
				default:
					log.info(":::[autopopulate][ForBestSelection] subTask->"
							+ subTask.getSubTaskId() + ", isRequireComplete->"
							+ subTask.isRequireComplete());
					if (subTask.isRequireComplete()) {
						Timestamp now = new Timestamp(System.currentTimeMillis());
						// The deadline is the creation time plus timeout × 3600000 ms. For
						// example, a task created at 10:00 with the default of 2 reaches its
						// deadline at 12:00. Completeness is checked only before the deadline.
						// After it, an incomplete feed is used as it is.
						if (!now.after(new Timestamp(unprocessedTask.getCreateDatetime().getTime()
								+ (3600000l * ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2l))))) {
							if (!checkFeedItemComplete(subTask.getFeedId(),
									reportComponent.getStartDateStr(), reportComponent.getEndDateStr())) {
								log.info(":::[autopopulate][ForBestSelection]the subTask is not complete now. (FeedId->"
										+ subTask.getFeedId() + ")");
								// Returns null instead of a selection built from a feed that is
								// still incomplete.
								return null;
							}
						}
						log.info(":::[autopopulate][ForBestSelection]findAllValidRssItems for feedId->" + subTask.getFeedId());
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					} else {
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					}
					break;
				}
			}
		}
		// Drops the trailing comma, so "12,15," becomes "12,15". The string stays empty when no
		// subtask adds a feed id.
		if (feedInfoIdsb.length() > 0) {
			feedInfoIds = feedInfoIdsb.substring(0, feedInfoIdsb.length() - 1);
		}

		// for continuous
		long continousTimeSet = 0;
		if (reportComponent.getDataSelectOptions()!=null) {
			continousTimeSet = reportComponent.getDataSelectOptions().getTimeSet();			
		}

		// timeSet is a number of days, cast to int. The window for related tasks starts at
		// midnight timeSet days before the creation day. For example, a task created at 15:30 with
		// timeSet 3 looks back to 00:00 three days earlier.
		Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(), Calendar.DAY_OF_YEAR, -(int)continousTimeSet);
		backDT = DateHelper.dayStart(backDT);
		reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));

		List<TaskInfo> taskList = findRelevantTasks(reportComponent);
		List<TaskArticleVO> oldTaskArticles = null;
		List<TaskImageVO> oldTaskImages = null;
		StringBuilder relevantTaskIds = new StringBuilder();
		// With no related tasks, oldTaskArticles and oldTaskImages stay null, and the later checks
		// have no earlier articles or images to compare against.
		if (taskList != null && taskList.size() > 0) {
			for (int i = 0; i < taskList.size(); i++) {
				relevantTaskIds.append(taskList.get(i).getTaskId());
				if (i != taskList.size() - 1) {
					relevantTaskIds.append(",");
				}
			}

			oldTaskArticles = findRelevantTaskArticles(relevantTaskIds);
			oldTaskImages = findRelevantTaskImages(relevantTaskIds);
		} 

		ContentRules systemRule = ReadContentRules.loadSystemRules(reportComponent
				.getGenerateOptions().getTemplateName(), reportComponent
				.getGenerateOptions().getPageRanges());
		
		log.info("[autopopulate][ForBestSelection]TaskId->"
				+ reportComponent.getTaskId() + ", templateName->"
				+ reportComponent.getGenerateOptions().getTemplateName()
				+ "rule->"
				+ JsonHelper.toJsonString(systemRule,ContentRules.class,new String[]{"pageSemanticsInfo"})
				);

		// deal with system main article first.
		// deal with system side bar article
		int selectedArticleCount = 0;

		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();

		systemRule.setManualTaskId(unprocessedTask.getTaskId());

		List<String> errorMessages = new ArrayList<String>();

		// Rule keys run 0..n-1 with no gaps: main articles first, then sidebar articles in sidebar
		// order. findProperArticle steps through them by index + 1 and stops at ruleMap.size(), so
		// the keys must stay contiguous and match the keys of candidateArticleMap.
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		// Keys have the form "ruleIndex-feedItemId", for example "2-5012". The same feed item can
		// therefore hold a different image list under each rule that lists it.
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();

		Long articleIndex = 0l;

		List<FeedItemVOv2> articleList = null;
		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;
		Map<Long, String> imageErrorDesc = new HashMap<Long, String>();
		Map<FeedItemImageVO, Set<TaskImageVO>> duplicateImagesMap = new HashMap<FeedItemImageVO, Set<TaskImageVO>>();

		// log image info for remove temp files. 
		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();

		// text similarity status of each candidate article
		Map<Long, FeedItemVOv2> candidateArticleStatusMap =  new HashMap<Long, FeedItemVOv2>();

		// Clears this task's earlier similarity and image-check log rows so that a new run starts
		// from an empty log.
		deleteLastTimeLog(reportComponent.getTaskId());

		for (Article mainTargetArticle : mainArticleList) {
			ruleMap.put(articleIndex, mainTargetArticle);
			pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", mainTargetArticle.getId()));
			log.info(":::[autopopulate][ForBestSelection]TaskId->"
					+ reportComponent.getTaskId() + ", articleType->"
					+ "Main Article" + ", articleId->"
					+ mainTargetArticle.getId());
			candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle,feedInfoIds, new MiscOptions());
			candidateArticleMap.put(articleIndex, candidateArticles);
			// Images are fetched only for rules that allow at least one figure.
			if (mainTargetArticle.getTotalMaxFigCount() > 0) {
				candidateImageListMap = findCandidateImages(reportComponent, candidateArticles);
				if (candidateImageListMap != null && candidateImageListMap.size() > 0) {					
					for (Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator(); imageKeyIt.hasNext();) {
						Long feedItemIdKey= imageKeyIt.next();
						candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
					}
				}
			}
			articleIndex++;
		}

		if (systemRule.getSidebars() != null) {
			for (Sidebar sidebar : systemRule.getSidebars().getSidebar()) {
				for (Article sidebarTargetArticle : sidebar
						.getArticle()) {
					ruleMap.put(articleIndex, sidebarTargetArticle);
					pdmArticleDesc.put(articleIndex, 
							String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()));
					log.info(":::[autopopulate][ForBestSelection]TaskId->"
							+ reportComponent.getTaskId()
							+ ", articleType->" + "Sidebar Article"
							+ ", sidebar->" + sidebar.getName()
							+ ", articleId->"
							+ sidebarTargetArticle.getId());
					candidateArticles = findCandidateArticles(
							reportComponent, sidebarTargetArticle,
							feedInfoIds, new MiscOptions());
					candidateArticleMap.put(articleIndex,
							candidateArticles);
					if (sidebarTargetArticle.getTotalMaxFigCount() > 0) {
						candidateImageListMap = findCandidateImages(
								reportComponent, candidateArticles);
						if (candidateImageListMap != null
								&& candidateImageListMap.size() > 0) {
							for (Iterator<Long> imageKeyIt = candidateImageListMap
									.keySet().iterator(); imageKeyIt
									.hasNext();) {
								Long feedItemIdKey = imageKeyIt
										.next();
								candidateImageMap.put(articleIndex
										+ "-" + feedItemIdKey,
										candidateImageListMap
												.get(feedItemIdKey));
							}
						}
					}
					articleIndex++;
				}
			}
		}


		// Each distinct feed item enters candidateArticleStatusMap once, even when several rules
		// list it. The first occurrence found is the one kept, and the text similarity check
		// against earlier tasks sets its flag.
		if (candidateArticleMap != null && candidateArticleMap.size() > 0) {
			for (Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator(); candidateArticleKeyIt.hasNext();) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				articleList = candidateArticleMap.get(candidateArticleKey);

				for (FeedItemVOv2 element : articleList) {
					if(!candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
						candidateArticleStatusMap.put(element.getFeedItemId(), element);
					}
				}
			}

			// pdm text similarity check
			TextSimilarityLogVO logVo = new TextSimilarityLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			// Sets the duplicate flag on the items inside candidateArticleStatusMap. The log row
			// is written only when the check produced a score.
			isDuplicateWithOldTaskArticles(candidateArticleStatusMap, oldTaskArticles, logVo);

			insertTextSimilarityLogToDB(logVo);

			// Caches the result of the comparison with earlier task images per feed item, so an
			// item listed under several rules is compared only once.
			Map<Long, List<FeedItemImageVO>> feedItemImageMap = new HashMap<Long, List<FeedItemImageVO>>();

			for (Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator(); candidateArticleKeyIt
					.hasNext();) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				articleList = candidateArticleMap.get(candidateArticleKey);
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				for (FeedItemVOv2 element : articleList) {
					if (!element.isDuplicateWithOldTaskArticles()) {
						uniqueList.add(element);
						Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
						List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
						boolean isNeedChkDupImage = true;
						if ( null == unprocessedTask.getSubResourceId() || 
								(! (unprocessedTask.getSubResourceId() == 1055 || unprocessedTask.getSubResourceId() == 1053 || 
								unprocessedTask.getSubResourceId() == 1070 || unprocessedTask.getSubResourceId() == 1071) ) ) {
							isNeedChkDupImage = false;
						}
						if (! mustChkImag && ! isNeedChkDupImage) {
							List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(candidateArticleKey + "-"+ element.getFeedItemId());
							if( null != candiateImageLst && candiateImageLst.size() > 0 ) {
								uniqueImageList.add( candiateImageLst.get(0));
							}
						} else  {

							if (feedItemImageMap.containsKey(element.getFeedItemId())) {
								uniqueImageList = feedItemImageMap.get(element.getFeedItemId());
							} else {
								checkDuplicateImagesWithTaskImages(oldTaskImages,
										candidateImageMap.get(candidateArticleKey + "-"+ element.getFeedItemId()), jnaDuplicateImageMap, 
										uniqueImageList, reportComponent);

								feedItemImageMap.put(element.getFeedItemId(), uniqueImageList);
							}
						}

						// Records every image touched, keyed by id, so its local file can be
						// deleted after the search.
						tmpTaskImageVOMap = logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);
						tmpFeedItemImageVoMap = logTmpFeedItemImage(tmpFeedItemImageVoMap, candidateImageMap.get(candidateArticleKey + "-"+ element.getFeedItemId()));

						if (jnaDuplicateImageMap.size() > 0) {
							for (FeedItemImageVO feeditemImageVO : jnaDuplicateImageMap.keySet()) { 
								if(duplicateImagesMap.containsKey(feeditemImageVO)) {
									if(duplicateImagesMap.get(feeditemImageVO) == null) {
										duplicateImagesMap.put(feeditemImageVO, new HashSet<TaskImageVO>());
									}
									duplicateImagesMap.get(feeditemImageVO).add(jnaDuplicateImageMap.get(feeditemImageVO));
								}
							}
						}

						if (ruleMap.get(candidateArticleKey).getTotalMinFigCount() > uniqueImageList.size()) {
							imageErrorDesc.put(element.getFeedItemId(), 
									String.format("FeedItem - %d has not enough images for %s", 
											element.getFeedItemId(), pdmArticleDesc.get(candidateArticleKey)));
						} else {
							// An item's candidate images are replaced by its unique images only
							// when at least one remains. An empty result leaves the earlier list
							// in place.
							if (uniqueImageList.size() > 0) {
								candidateImageMap.put(candidateArticleKey + "-"+ element.getFeedItemId(), new ArrayList<FeedItemImageVO>());
								for (FeedItemImageVO uniqueImage : uniqueImageList) {
									candidateImageMap.get(candidateArticleKey + "-"+ element.getFeedItemId()).add(uniqueImage);
								}
							}
							uniqueList.add(element);
						}
					}
				}
				candidateArticleMap.put(candidateArticleKey, uniqueList);
			}

		}

		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();

		boolean isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap ,
		candidateArticleMap, candidateImageMap,reportComponent);

		// The temporary files are deleted only after findBestSelection, because that search still
		// compares images.
		removeTmpImageFile(tmpTaskImageVOMap, tmpFeedItemImageVoMap);

		reportComponent.setSystemRules(systemRule);

		if (errorMessages.size() > 0) {
			reportComponent.getMessages().addAll(errorMessages);
		}

		if (reportComponent.getPageSemanticsMetas() == null) {
			reportComponent.setPageSemanticsMetas(new ArrayList<PageSemanticsMeta>());
		}


		for (Iterator<Long> ruleMapKeyIt = ruleMap.keySet()
				.iterator(); ruleMapKeyIt.hasNext();) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (articleRule.getPsm() != null) {
				reportComponent.getPageSemanticsMetas().add(
						articleRule.getPsm());
				reportComponent
				.getSelectedFeedItemIds()
				.add(articleRule.getUsedFeedItemId());
				reportComponent
				.getCandidateFeedItemMap()
				.put(articleRule.getUsedFeedItemId(),
						finalSelectionArticleMap.get(ruleMapKey));
			}
		}

		log.info(":::[autopopulate][ForBestSelection]taskId->"
				+ unprocessedTask.getTaskId() + ", errorMessages.size - "
				+ errorMessages.size()  + ", isFoundMatchedArticles - " + isFoundMatchedArticles);

		// for best selection
		if (errorMessages.size() == 0 && isFoundMatchedArticles) {
			log.info(":::[autopopulate][ForBestSelection]return a valid reportComponent for taskId->"
					+ unprocessedTask.getTaskId());
			reportComponent.setFoundValidArticlesForPdf(true);
			return reportComponent;
		} 
		// for general selection
		// 1. Check time out
		else {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Past the deadline, the best-selection results are dropped and the rules are filled
			// again greedily from every candidate, reusing the flags already set in
			// candidateArticleStatusMap.
			if (now.after(new Timestamp(unprocessedTask.getCreateDatetime()
					.getTime()
					+ (3600000l
							* ConfigProperties.getInstance().getLong(
									"pdm.service.report.generation.timeout", 2l))))) {
				finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
				finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
				for (Article oldArticleRule : ruleMap.values()) {
					oldArticleRule.setPsm(null);
				}
				ruleMap = new HashMap<Long, Article>();
				boolean isFoundOne = populateArticlesWithAllCandidates(ruleMap, finalSelectionArticleMap,
						finalSelectionImageMap ,
						reportComponent, feedInfoIds, systemRule, oldTaskArticles, oldTaskImages,
						candidateArticleStatusMap);
				reportComponent.getPageSemanticsMetas().clear();
				reportComponent.getSelectedFeedItemIds().clear();
				reportComponent.getCandidateFeedItemMap().clear();

				for (Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator(); ruleMapKeyIt
						.hasNext();) {
					Long ruleMapKey = ruleMapKeyIt.next();
					Article articleRule = ruleMap.get(ruleMapKey);
					if (articleRule.getPsm() != null) {
						reportComponent.getPageSemanticsMetas().add(
								articleRule.getPsm());
						reportComponent.getSelectedFeedItemIds().add(
								articleRule.getUsedFeedItemId());
						reportComponent
						.getCandidateFeedItemMap()
						.put(articleRule.getUsedFeedItemId(),
								finalSelectionArticleMap
								.get(ruleMapKey));
					}
				}
				if (isFoundOne) {
					reportComponent.setFoundValidArticlesForPdf(true);
					log.info(":::[autopopulate][ForBestSelection]taskId->"
							+ unprocessedTask.getTaskId()
							+ ", find a general result, not a good one");
				} else {
					reportComponent.setFoundValidArticlesForPdf(false);
					log.info(":::[autopopulate][ForBestSelection]taskId->"
							+ unprocessedTask.getTaskId()
							+ ", no new valid articles for it.");
				}

				return reportComponent;
			} else {
				log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->"
						+ unprocessedTask.getTaskId());
				return null;
			}

		}
	}

	/**
	 * Greedy fallback. Candidates are taken in query order, and each accepted one fills the next
	 * rule in ruleMap. There is no backtracking, and a lack of images never rejects an article.
	 * Returns true when at least one rule received an article.
	 */
	private boolean populateArticlesWithAllCandidates(
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap ,
			ReportComponent reportComponent, String feedInfoIds,
			ContentRules systemRule,
			List<TaskArticleVO> oldTaskArticles,
			List<TaskImageVO> oldTaskImages,
			Map<Long, FeedItemVOv2> candidateArticleStatusMap) throws DBException {

		// 1. findAllCandidate Articles
		// 2. findImage for each article
		// 3. if not duplicate with PDM, duplicate with old tasks
		// 4. populate in order.

		boolean isFound = false;

		List<FeedItemVOv2> candidateArticles = findAllCandidateArticles(reportComponent, feedInfoIds);
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = findCandidateImages(reportComponent,  candidateArticles);
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		Long articleIndex = 0l;

		for (Article mainTargetArticle : mainArticleList) {
			ruleMap.put(articleIndex, mainTargetArticle);
			articleIndex++;
		}

		if (systemRule.getSidebars() != null 
				&& systemRule.getSidebars().getSidebar() != null
				&& systemRule.getSidebars().getSidebar().size() > 0) {

			// Sidebar rules are interleaved by position: the first article of every sidebar, then
			// the second of every sidebar, and so on. For example, sidebar A with 2 articles and
			// sidebar B with 1 gives A0, B0, A1. The loop ends once index reaches the last
			// position of the longest sidebar.
			boolean isNeedStop = false;
			int maxIndex = Integer.MIN_VALUE;
			int index = 0;
			while(! isNeedStop) {
				for (int i = 0; i < systemRule.getSidebars().getSidebar().size(); i ++ ) {
					if ( systemRule.getSidebars().getSidebar().get(i).getArticle() != null &&
							systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0 &&
							index < systemRule.getSidebars().getSidebar().get(i).getArticle().size()
							) {
						ruleMap.put(articleIndex, systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
						articleIndex++;					
						log.info(":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]TaskId->"
								+ reportComponent.getTaskId()
								+ ", articleType->" + "Sidebar Article"
								+ ", sidebar->" + systemRule.getSidebars().getSidebar().get(i).getName());

						if ( maxIndex <  systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1) {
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

		// maptoRules
		if (candidateArticles != null && candidateArticles.size() > 0 && ruleMap.size() > 0) {

			// Rule indices advance only when a candidate is accepted, and the loop ends once every
			// rule has an article.
			int maxArticleRuleIndex = ruleMap.size() - 1;
			Long articleRuleIndex = 0l;
			for (int i = 0; i < candidateArticles.size(); i++) {
				FeedItemVOv2 candidateArticle = candidateArticles.get(i);
				if (articleRuleIndex > maxArticleRuleIndex) {
					break;
				}
				Article articleRule = ruleMap.get(articleRuleIndex);

				TextSimilarityLogVO logVo = new TextSimilarityLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");

				TaskArticleVO duplicateTaskArticle = null;
				boolean isDuplicateWithOldArticles = false;

				// A candidate already flagged during the first pass is skipped. A candidate the
				// first pass never saw goes through the list overload instead.
				if (candidateArticleStatusMap.containsKey(candidateArticle.getFeedItemId())) {
					if ( candidateArticleStatusMap.get(candidateArticle.getFeedItemId()).isDuplicateWithOldTaskArticles()){
						continue;
					}
				} else {
					isDuplicateWithOldArticles = isDuplicateArticle(oldTaskArticles, candidateArticle, logVo, candidateArticleStatusMap);
					insertTextSimilarityLogToDB(logVo);
				}
				if (! isDuplicateWithOldArticles) {

					// check proper articles with PDM
					logVo = new TextSimilarityLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId() + "");

					// Compares the candidate with the articles already accepted in this pass.
					boolean isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, logVo);
					insertTextSimilarityLogToDB(logVo);

					log.info("[BestSelection-findProperArticle][populateArticlesWithAllCandidates]articleRuleIndex->"
							+ articleRuleIndex + "candidateArticleFeedItemId->"
							+ candidateArticle.getFeedItemId() + ", title->"
							+ candidateArticle.getFeedItemHeadline());

					if (! isDuplicateArticle) {
						articleRule.setUsedFeedItemId(candidateArticle.getFeedItemId());
						articleRule.setUsedArticleCharCount(candidateArticle.getCharCount().intValue());
						articleRule.setUsedArticleWordCount(candidateArticle.getWordCount().intValue());
						articleRule.setUsedArticleTitle(candidateArticle.getFeedItemHeadline());
						articleRule.setPublishDateStr(DateHelper.toString(
								candidateArticle.getPublishDatetime(),
								"yyyy-MM-dd HH:mm:ss"));

						articleRule.setPageSemanticsInfo(
								PagesemanticsUtil.getHtmlElementsFromPageSemantics(candidateArticle.getFeedItemData()));

						articleRule.getPageSemanticsInfo().setContent(candidateArticle.getTextNodeData());
						articleRule.getPageSemanticsInfo().setPageSemantics(candidateArticle.getFeedItemData());
						articleRule.setFound(true);

						PageSemanticsMeta psm = new PageSemanticsMeta(
								candidateArticle.getFeedItemId(),
								candidateArticle.getFeedItemData());
						psm.setCharCount(candidateArticle.getCharCount());
						psm.setMiscOptions(new MiscOptions());
						psm.setTitle(candidateArticle.getFeedItemHeadline());
						psm.setItemDate(candidateArticle.getPublishDatetime());
						psm.setUrl(candidateArticle.getFeedItemUrl());
						psm.setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle
								.getFeedInfo().getFeedId() : 0);
						psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
						psm.setWordCount(candidateArticle.getWordCount());

						articleRule.setPsm(psm);


						// min fig count is greater than zero, need to find images
						if (articleRule.getTotalMinFigCount() > 0) {

							Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
							List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();

							boolean isNeedChkDupImage = true;
							if ( null == reportComponent.getSubResourceId() || 
									(! (reportComponent.getSubResourceId() == 1055 || reportComponent.getSubResourceId() == 1053 || 
									reportComponent.getSubResourceId() == 1070 || reportComponent.getSubResourceId() == 1071) ) ) {
								isNeedChkDupImage = false;
							}							
							if (! mustChkImag && ! isNeedChkDupImage) {
								List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
								if( null != candiateImageLst && candiateImageLst.size() > 0 ) {
									uniqueImageList.add( candiateImageLst.get(0));
								}
							} else  {

								// check image related
								checkDuplicateImagesWithTaskImages(oldTaskImages,
										candidateImageListMap.get(candidateArticle.getFeedItemId()),
										jnaDuplicateImageMap,
										uniqueImageList,
										reportComponent);

							}

							Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
							tmpTaskImageVOMap = logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);


							Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
							tmpFeedItemImageVoMap = logTmpFeedItemImage(tmpFeedItemImageVoMap, candidateImageListMap.get(candidateArticle.getFeedItemId()));

							// The candidate's image list is always replaced, even by an empty
							// list, before the second check against images already chosen in this
							// pass.
							candidateImageListMap.put(candidateArticle.getFeedItemId(), new ArrayList<FeedItemImageVO>());
							if (uniqueImageList.size() > 0) {
								for (FeedItemImageVO uniqueImage : uniqueImageList) {
									candidateImageListMap.get(candidateArticle.getFeedItemId()).add(uniqueImage);
								}
							}


							// 1. find duplicated between article images.. and vo.usedimages
							// 2. find duplicated among  vo.usedimages
							uniqueImageList = new ArrayList<FeedItemImageVO>();
							Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem = new HashMap<FeedItemImageVO, FeedItemImageVO>();

							isNeedChkDupImage = true;
							if ( null == reportComponent.getSubResourceId() || 
									(! (reportComponent.getSubResourceId() == 1055 || reportComponent.getSubResourceId() == 1053 
									|| reportComponent.getSubResourceId() == 1070  || reportComponent.getSubResourceId() == 1071) ) ) {
								isNeedChkDupImage = false;
							}	
							if (! mustChkImag && ! isNeedChkDupImage) {
								List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
								if ( null != candiateImageLst && candiateImageLst.size() > 0 ) {
									uniqueImageList.add( candiateImageLst.get(0));
								}
							} else {
								findUnqiueImages(finalSelectionImageMap,
										candidateImageListMap.get(candidateArticle.getFeedItemId()),
										jnaDuplicateImageMapFeedItem,
										uniqueImageList,
										reportComponent);

							}


							// update articleRule
							// max image count check
							int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig()!=null ? articleRule.getMaxRequiredFig() : 0;
							int articleRuleMaxOptionalFigCount =  articleRule.getMaxOptionalFig()!=null ? articleRule.getMaxOptionalFig() : 0;
							int articleRuleMaxInlineFigCount =  articleRule.getMaxInlineFig()!=null ? articleRule.getMaxInlineFig() : 0;
							int articleRuleMinRequiredFigCount =  articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig() : 0;
							int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig() : 0;
							int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig() : 0;
							int floatingFigCount = 0; // includes required and optional
							int requiredFigCount = 0;
							int optionalFigCount = 0;
							int inlineFigCount = 0;
							boolean isNotFoundEnoughImages = false;
							List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
							List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
							for (FeedItemImageVO imageVo : uniqueImageList) {
								// first try to use float image first
								if (articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount ) {
									if(imageVo.getAspectRatio() != null && 
											imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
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

							// update feed item
							finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
							// Images are stored by feed item id so that later candidates in this
							// pass are compared against them.
							finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
							// update articlerule
							if (selectedImages != null && selectedImages.size() > 0) {
								Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
								String[] usedImageUrls = new String[selectedImages.size()];
								int ii = 0;
								for (FeedItemImageVO image : selectedImages) {
									usedImageUrls[ii] = image.getImageUrl();
									selectedImageMap.put(usedImageUrls[ii], image);
									ii++;
								}
								articleRule.setUsedImageUrls(usedImageUrls);
								List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
								// Only page-semantics images whose src matches a selected image
								// URL are kept. A required slot also needs the ratio test. An
								// image that fails it is dropped and not moved to the optional
								// slot.
								for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
									if (selectedImageMap.containsKey(imageInfo.getSrc())) {
										FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
										if (articleRuleMinRequiredFigCount > 0 && articleRuleMaxRequiredFigCount > requiredFigCount) {
											if(imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
												imageInfo.setImageType(1);
												imageInfo.setFloatingImageType("required");
												selectedImageInfoList.add(imageInfo);
												requiredFigCount++;
											}
										} else if (articleRuleMinOptionalFigCount > 0 &&
												 articleRuleMaxOptionalFigCount > optionalFigCount){
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("optional");
											selectedImageInfoList.add(imageInfo);
											optionalFigCount++;
										} else if (articleRuleMinInlineFigCount > 0 &&
												articleRuleMaxInlineFigCount > inlineFigCount) {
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
							finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
							articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());

						}
						// go to next article rule
						articleRuleIndex ++;
					}
				} 
			}
		}

		for (Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator(); ruleMapKeyIt
				.hasNext();) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (articleRule.getPsm() != null) {
				isFound = true;
				reportComponent.getPageSemanticsMetas().add(
						articleRule.getPsm());
				reportComponent.getSelectedFeedItemIds().add(
						articleRule.getUsedFeedItemId());
				reportComponent
				.getCandidateFeedItemMap()
				.put(articleRule.getUsedFeedItemId(),
						finalSelectionArticleMap
						.get(ruleMapKey));
			}
		}
		return isFound;
	}

	/**
	 * Find valid articles - those articles which published in given time
	 * period.
	 * 
	 * @param reportComponent
	 *            - provides the start and end dates of the period
	 * @param feedInfoIds
	 *            - comma separated ids of the feeds to search
	 * @return - list of candidate feed items
	 * @throws DBException
	 *             - DAO layer internal error.
	 */
	private List<FeedItemVOv2> findAllCandidateArticles(
			final ReportComponent reportComponent, String feedInfoIds)
					throws DBException {
		// Binds only the date range, with no char-count limits. Column reads must follow the SQL
		// column order.
		Object resultList = QH2.executeQuery(
				SQLHelper.findAllCandidateArticles(feedInfoIds),
				new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;

						stmt.setString(++i, reportComponent.getStartDateStr());
						stmt.setString(++i, reportComponent.getEndDateStr());
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
						FeedItemVOv2 element = null;
						while (rs.next()) {
							element = new FeedItemVOv2();
							int columnIndex = 1;

							element.setFeedItemId(rs.getLong(columnIndex++));
							element.setFeedItemData(rs.getBytes(columnIndex++));
							element.setFeedItemHeadline(rs.getString(columnIndex++));
							element.setPublishDatetime(rs
									.getTimestamp(columnIndex++));
							element.setFeedItemUrl(rs.getString(columnIndex++));
							FeedInfo f = new FeedInfo();
							f.setFeedId(rs.getLong(columnIndex++));
							element.setFeedInfo(f);
							element.setCharCount(rs.getLong(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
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
	 * Writes a similarity log row only when a score exists and logging is enabled for the row.
	 * Duration is the current time minus the start time set by the caller.
	 */
	private void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo)
			throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[insertTextSimilarityLogToDB] fired...");
		}
		if (logVo == null || logVo.getScore() == null
				|| logVo.getScore().length == 0 || !logVo.isNeedLog()) {
			return;
		}
		logVo.setEndTime(System.currentTimeMillis());
		logVo.setDuration(logVo.getEndTime() - logVo.getStartTime());
		@SuppressWarnings("unused")
		int number = (Integer) QH2.executeUpdate(
				SQLHelper.insertTextSimilarLog(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					@Override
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
		return;
	}

	private Map<Long, List<FeedItemImageVO>> findUnqiueImages(
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList,
			ReportComponent reportComponent) {
		return ImageJNAUtil.checkDuplicateImages (
				finalSelectionImageMap,			
				jnaDuplicateImageMap,
				uniqueImageList,
				IMAGE_FOLDER, 
				reportComponent);
	}

	/**
	 * Deletes each recorded local file. Entries with an empty path are skipped, and a failed
	 * delete is ignored.
	 */
	private void removeTmpImageFile(Map<Long, TaskImageVO> tmpTaskImageVOMap, Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap) {
		if (tmpTaskImageVOMap != null && tmpTaskImageVOMap.size() > 0) {
			for (TaskImageVO taskImage : tmpTaskImageVOMap.values()) {
				if (! StringHelper.isEmpty(taskImage.getImageLocalPath())){
					File tmpFile = new File(taskImage.getImageLocalPath());
					if ( tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}

		if (tmpFeedItemImageVoMap != null && tmpFeedItemImageVoMap.size() > 0) {
			for (FeedItemImageVO feedItemImage : tmpFeedItemImageVoMap.values()) {
				if (! StringHelper.isEmpty(feedItemImage.getImageLocalPath())) {
					File tmpFile = new File(feedItemImage.getImageLocalPath());
					if ( tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Keyed by image id, so an image seen under several rules is recorded once. A null list is
	 * ignored. When the map argument is null a new map is created, so callers must keep the return
	 * value.
	 */
	private Map<Long, FeedItemImageVO> logTmpFeedItemImage(Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap, List<FeedItemImageVO> list) {
		if (tmpFeedItemImageVoMap == null) {
			tmpFeedItemImageVoMap =new  HashMap<Long, FeedItemImageVO>();
		}
		if (list != null) {
			for (FeedItemImageVO feedItemImageVO : list) {
				tmpFeedItemImageVoMap.put(feedItemImageVO.getFeedItemImageId(), feedItemImageVO);
			}
		}
		return tmpFeedItemImageVoMap;
	}

	/**
	 * Keyed by task image id. Earlier task images are recorded again on every call, but the key
	 * keeps one entry each.
	 */
	private Map<Long, TaskImageVO> logTmpTaskImage(Map<Long, TaskImageVO> tmpTaskImageVOMap, List<TaskImageVO> oldTaskImages) {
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
	 * Find all valid images from DB.
	 * @param reportComponent
	 * @param candidateArticles
	 * @return images grouped by feed item id, or null when there are no candidate articles
	 * @throws DBException
	 */
	private Map<Long, List<FeedItemImageVO>> findCandidateImages(
			final ReportComponent reportComponent, List<FeedItemVOv2> candidateArticles
			) throws DBException {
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
				SQLHelper.findCandidateImages(ids,0),
				new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {

					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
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

							log.info(":::[autopopulate][ForBestSelection-findCandidateImages]feeditemId->"
									+ element.getFeedItemId()
									+ ", feedItemImageId->"
									+ element.getFeedItemImageId());

							if (!results.containsKey(element.getFeedItemId())
									|| results.get(element.getFeedItemId()) == null) {
								results.put(element.getFeedItemId(),
										new ArrayList<FeedItemImageVO>());
							}
							results.get(element.getFeedItemId()).add(element);
						}
						return results;
					}
				});
		return (Map<Long,List<FeedItemImageVO>>)results;
	}

	/**
	 * Runs the backtracking search starting at rule 0, where -1 means no parent choice. Then it
	 * copies each selection into its Article. Returns false when any rule has no article, or has
	 * fewer matched page-semantics images than the sum of its three minimums.
	 */
	public boolean findBestSelection(
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap ,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap, 
			ReportComponent reportComponent
			) {
		boolean isFoundMatchedArticles = true;

		Long articleRuleIndex = 0l;

		int candidateArticleIndexOfHigh = -1;
		int candidateArticleIndexOfLow = 0;

		// Map<articlIndex, IndexOfCandidates>
		Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();

		//Map<articlIndex, Unused candidateImages>
		Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();

		selectionTries.set(new int[1]);
		findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, 
				ruleMap, finalSelectionArticleMap,	finalSelectionImageMap , 
				candidateArticleMap, candidateImageMap,
				articleRuleSelectedIndexMap,
				nonUsedValidFeedItemImagesMap, reportComponent );

		List<String> errorMessages = new ArrayList<String>();
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();

		FeedItemVOv2 feedItem = null;
		List<FeedItemImageVO> selectedImages = null;

		for (Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator(); ruleMapKeyIterator
				.hasNext();) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			// A rule missing from finalSelectionArticleMap was never reached by the search. A null
			// value means it was reached but then cleared.
			if(finalSelectionArticleMap.containsKey(ruleMapKey)) {
				feedItem = finalSelectionArticleMap.get(ruleMapKey);

				if (feedItem != null) {

					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());

					selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (selectedImages != null && selectedImages.size() > 0) {
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							// Falls back to the local path when an image has no URL, so every slot
							// in usedImageUrls has a key.
							usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath() : image.getImageUrl(); 
							selectedImageMap.put(usedImageUrls[i], image);
							i++;
						}
						articleRule.setUsedImageUrls(usedImageUrls);
					}

					log.info("[BestSelection-findProperArticle]finalSelection: "
							+ "articleRuleIndex->" + ruleMapKey
							+ ", feeditemId->"
							+ articleRule.getUsedFeedItemId() 
							+ ", images->" 
							+ (articleRule.getUsedImageUrls() != null && articleRule.getUsedImageUrls().length > 0 ? articleRule.getUsedImageUrls()[0]: "")
							+ ", title->" + articleRule.getUsedArticleTitle()
					);
				} else {
					log.info("[BestSelection-findProperArticle]finalSelection: "
							+ "articleRuleIndex->" + ruleMapKey
							+ ", proper article not found.");
				}
			}
		}



		for (Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator(); ruleMapKeyIt.hasNext();) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);

			if(finalSelectionArticleMap.containsKey(ruleMapKey)) {
				feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (feedItem != null) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleCharCount(feedItem.getCharCount().intValue());
					articleRule.setUsedArticleWordCount(feedItem.getWordCount().intValue());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					articleRule.setPublishDateStr(DateHelper.toString(
							feedItem.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					articleRule
					.setPageSemanticsInfo(PagesemanticsUtil
							.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(feedItem.getTextNodeData());
					articleRule.getPageSemanticsInfo().setPageSemantics(feedItem.getFeedItemData());
					articleRule.setFound(true);
					PageSemanticsMeta psm = new PageSemanticsMeta(
							feedItem.getFeedItemId(), feedItem.getFeedItemData());
					psm.setCharCount(feedItem.getCharCount());
					psm.setMiscOptions(new MiscOptions());
					psm.setTitle(feedItem.getFeedItemHeadline());
					psm.setItemDate(feedItem.getPublishDatetime());
					psm.setUrl(feedItem.getFeedItemUrl());
					psm.setFeedId(feedItem.getFeedInfo() != null ? feedItem
							.getFeedInfo().getFeedId() : 0);
					psm.setLastUpdateDateTime(feedItem.getLastUpdateDatetime());
					psm.setWordCount(feedItem.getWordCount());
					articleRule.setPsm(psm);
				} else {
					isFoundMatchedArticles = false;
				}

				if (feedItem != null && finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) {

					// max image count check
					int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig()!=null ? articleRule.getMaxRequiredFig() : 0;
					int articleRuleMaxOptionalFigCount =  articleRule.getMaxOptionalFig()!=null ? articleRule.getMaxOptionalFig() : 0;
					int articleRuleMaxInlineFigCount =  articleRule.getMaxInlineFig()!=null ? articleRule.getMaxInlineFig() : 0;
					int articleRuleMinRequiredFigCount =  articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig() : 0;
					int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig() : 0;
					int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig() : 0;
					int requiredFigCount = 0;
					int optionalFigCount = 0;
					int inlineFigCount = 0;
					selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (selectedImages != null && selectedImages.size() > 0) {
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i++;
						}
						articleRule.setUsedImageUrls(usedImageUrls);
						List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
						for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
							if (selectedImageMap.containsKey(imageInfo.getSrc())) {
								FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
								if (articleRuleMinRequiredFigCount > 0 && articleRuleMaxRequiredFigCount > requiredFigCount) {
									if(imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
										imageInfo.setImageType(1);
										imageInfo.setFloatingImageType("required");
										selectedImageInfoList.add(imageInfo);
										requiredFigCount++;
									}
								} else if (articleRuleMinOptionalFigCount > 0 &&
										articleRuleMaxOptionalFigCount > optionalFigCount){
									imageInfo.setImageType(1);
									imageInfo.setFloatingImageType("optional");
									selectedImageInfoList.add(imageInfo);
									optionalFigCount++;
								} else if (articleRuleMinInlineFigCount > 0 &&
										articleRuleMaxInlineFigCount > inlineFigCount) {
									imageInfo.setImageType(2);
									imageInfo.setFloatingImageType("");
									selectedImageInfoList.add(imageInfo);
									inlineFigCount++;
								}
							}
						}
						articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
						log.info("articleRule-index -> " +articleRule.getId() + ", image count->" + selectedImageInfoList.size());
						// For example, a rule with minimums of 1 required, 0 optional and 1 inline
						// needs at least 2 matched images.
						if (selectedImageInfoList.size() < articleRuleMinRequiredFigCount +
								articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount) {
							isFoundMatchedArticles = false;
						}
					}
				} else {
					if(articleRule.getPageSemanticsInfo() != null){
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
	 * The two deletes are independent. A failure in either is printed and ignored, so it does not
	 * block the other delete or the selection.
	 */
	private void deleteLastTimeLog(final Long taskId) {
		if (log.isDebugEnabled()) {
			log.debug(":::[deleteLastTimeLog] fired...");
		}
		try {
			QH2.executeUpdate(SQLHelper.deleteLastTimeLog(),
					new ProxoolPoolHelper.UpdateCallbackFunc() {

						@Override
						public void setParameters(PreparedStatement stmt) throws SQLException {
							stmt.setLong(1, taskId);

						}
					});
		} catch (DBException e) {
			e.printStackTrace();
		}

		try {
			QH2.executeUpdate(SQLHelper.deleteLastTimeImageCheckLog(),
					new ProxoolPoolHelper.UpdateCallbackFunc() {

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
	 * 1. Find proper article for current rule with current position, 
	 * 		choose image by considering current level images and finalSection images
	 *      choose alternative image if there is no images to select, find different articles with the same rules.
	 * 2. Record the position in finalSelectionArticles and finalSelectionImages.
	 * 3. Keep finding articles for next rule.
	 * 4. fail check, check 1 first, go back to next position, 
	 */
	private void findProperArticle(
			Long articleRuleIndex,
			int candidateArticleIndexOfLow,
			int candidateArticleIndexOfHigh,
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent
			) {
		if (++selectionTries.get()[0] > MAX_SELECTION_TRIES) {
			return;
		}
		// get current constraint
		if (articleRuleIndex >= ruleMap.size() ||
				candidateArticleMap.get(articleRuleIndex) == null ||
				candidateArticleMap.get(articleRuleIndex).size() == 0||
				candidateArticleIndexOfLow >= candidateArticleMap.get(articleRuleIndex).size()) {
			log.info("[BestSelection-findProperArticle]articleRuleIndex->"
					+ articleRuleIndex 
					+ " not found proper article");
			return;
		}

		// Clears this rule's earlier choice before a new attempt. Otherwise the rule's own
		// previous article would count as a duplicate, and its images would count as already
		// taken. Entries are set to null rather than removed, and the duplicate checks skip null
		// values.
		if (finalSelectionArticleMap.get(articleRuleIndex) != null) {
			FeedItemVOv2 oldSelectionArticle = finalSelectionArticleMap.get(articleRuleIndex);
			if(oldSelectionArticle != null) {
				if (finalSelectionImageMap.containsKey(oldSelectionArticle.getFeedItemId())) {
					finalSelectionImageMap.put(oldSelectionArticle.getFeedItemId(), null);
				}
				finalSelectionArticleMap.put(articleRuleIndex, null);
			}
		}

		Article articleRule = ruleMap.get(articleRuleIndex);

		List<FeedItemVOv2> candidateArticles = candidateArticleMap
				.get(articleRuleIndex);

		FeedItemVOv2 candidateArticle = candidateArticles
				.get(candidateArticleIndexOfLow);

		// check articles similarity
		TextSimilarityLogVO logVo = new TextSimilarityLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");

		// check with articles in finalSelection 
		boolean isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, logVo);

		// A failed log insert is printed and does not stop the search.
		try {
			insertTextSimilarityLogToDB(logVo);
		} catch (DBException e) {
			e.printStackTrace();
		}

		log.info("[BestSelection-findProperArticle]articleRuleIndex->"
				+ articleRuleIndex 
				+ ", currentLevelArticleIndex->"
				+ candidateArticleIndexOfLow
				+ ", parentArticleIndex->"
				+ candidateArticleIndexOfHigh
				+ "candidateArticleFeedItemId->"
				+ candidateArticle.getFeedItemId() + ", title->"
				+ candidateArticle.getFeedItemHeadline());

		if (!isDuplicateArticle) {

			if (articleRule.getTotalMinFigCount() > 0) {

				List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
				Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
				boolean isNeedChkDupImage = true;
				if ( null == reportComponent.getSubResourceId() || 
						(! (reportComponent.getSubResourceId() == 1055 || reportComponent.getSubResourceId() == 1053 
						|| reportComponent.getSubResourceId() == 1070 || reportComponent.getSubResourceId() == 1071) ) ) {
					isNeedChkDupImage = false;
				}					
				if (! mustChkImag && ! isNeedChkDupImage) {
					List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(articleRuleIndex + "-"+ candidateArticle.getFeedItemId());
					if ( null != candiateImageLst && candiateImageLst.size() > 0 ) {
						uniqueImageList.add( candiateImageLst.get(0));
					}
				} else {
					findUnqiueImages(finalSelectionImageMap,
							candidateImageMap.get(articleRuleIndex + "-"+ candidateArticle.getFeedItemId()),
							jnaDuplicateImageMap,
							uniqueImageList, 
							reportComponent);
				}

				// update articleRule
				// max image count check
				int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig()!=null ? articleRule.getMaxRequiredFig() : 0;
				int articleRuleMaxOptionalFigCount =  articleRule.getMaxOptionalFig()!=null ? articleRule.getMaxOptionalFig() : 0;
				int articleRuleMaxInlineFigCount =  articleRule.getMaxInlineFig()!=null ? articleRule.getMaxInlineFig() : 0;
				int articleRuleMinRequiredFigCount =  articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig() : 0;
				int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig() : 0;
				int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig() : 0;
				int floatingFigCount = 0; // includes required and optional
				int requiredFigCount = 0;
				int optionalFigCount = 0;
				int inlineFigCount = 0;
				boolean isNotFoundEnoughImages = false;
				List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
				List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
				// Floating slots are filled first, and an image takes one only if its aspect ratio
				// is at least the rule's float ratio. While floating slots remain, an image with a
				// lower ratio is skipped and is not offered to the inline slots. After the
				// floating slots are full, later images go inline whatever their ratio. Images
				// left over after that are kept as unused. For example, with max required 1, max
				// optional 1 and max inline 1, five wide images become 2 floating, 1 inline and 2
				// unused.
				for (FeedItemImageVO imageVo : uniqueImageList) {
					// first try to use float image first
					if (articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount ) {
						if(imageVo.getAspectRatio() != null && 
								imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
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

				// check whether satisfying the rule
				if (articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount > floatingFigCount ) {
					isNotFoundEnoughImages = true;
				}

				if (articleRuleMinInlineFigCount > inlineFigCount) {
					isNotFoundEnoughImages = true;
				}
				// if not qualified, move to the next candidate
				if (isNotFoundEnoughImages) {
					log.info("[BestSelection-findProperArticle]articleRuleIndex->"
							+ articleRuleIndex 
							+ ", currentLevelArticleIndex->"
							+ candidateArticleIndexOfLow
							+ ", " + " not found ENOUGH unique images->imageCount->" 
							+ uniqueImageList.size() + ", title->"
							+ candidateArticle.getFeedItemHeadline());
					moveToNext(articleRuleIndex, candidateArticleIndexOfLow,
							candidateArticleIndexOfHigh, ruleMap,  finalSelectionArticleMap,	finalSelectionImageMap , candidateArticleMap, candidateImageMap,
							candidateArticles, articleRuleSelectedIndexMap,
							nonUsedValidFeedItemImagesMap, reportComponent);
				} else {

					log.info("[BestSelection-findProperArticle]articleRuleIndex->"
							+ articleRuleIndex 
							+ ", currentLevelArticleIndex->"
							+ candidateArticleIndexOfLow
							+ ", " + " found unique images->" + selectedImages.get(0)
							+ ", title->"
							+ candidateArticle.getFeedItemHeadline());

					// update feed item
					finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
					finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
					nonUsedValidFeedItemImagesMap.put(candidateArticle.getFeedItemId(), nonUsedImages);
					// update the index of candidateArticle selected for each article Rule
					articleRuleSelectedIndexMap.put(
							articleRuleIndex,
							candidateArticleIndexOfLow);

					// The next rule always starts from its first candidate. This rule's chosen
					// position is passed down so a later backtrack can resume here one position
					// further on.
					findProperArticle(articleRuleIndex + 1, 
							0,
							candidateArticleIndexOfLow, 
							ruleMap, 
							finalSelectionArticleMap,
							finalSelectionImageMap,
							candidateArticleMap,
							candidateImageMap, 
							articleRuleSelectedIndexMap,
							nonUsedValidFeedItemImagesMap,
							reportComponent);
				} 
			} else {
				// update feed item
				finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
				// update the index of candidateArticle selected for each article Rule
				articleRuleSelectedIndexMap.put(
						articleRuleIndex,
						candidateArticleIndexOfLow);

				// Rules without figures stop the descent here at the last rule. Rules with figures
				// reach the same stop through the size check at the top of the next call.
				if(articleRuleIndex + 1 >= ruleMap.size()) {
					return;
				}

				findProperArticle(articleRuleIndex + 1, 
						0,
						candidateArticleIndexOfLow, 
						ruleMap,
						finalSelectionArticleMap,
						finalSelectionImageMap,
						candidateArticleMap,
						candidateImageMap, 
						articleRuleSelectedIndexMap,
						nonUsedValidFeedItemImagesMap,
						reportComponent);
			}
		} else {
			moveToNext(articleRuleIndex, candidateArticleIndexOfLow,
					candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
					candidateArticleMap, candidateImageMap,candidateArticles,
					articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap,
					reportComponent);
		}
	}

	/**
	 * Called when the current candidate is rejected. It first tries the next candidate for the
	 * same rule. When the list is used up, it backtracks to the previous rule at the position
	 * after that rule's current choice, and passes the choice of the rule two levels up as the new
	 * parent index. For example, if rule 2 runs out and rule 1 had chosen candidate 3, rule 1 is
	 * retried from candidate 4. When rule 0 itself runs out, its selection is cleared and the
	 * search ends with no result for it.
	 */
	private void moveToNext(Long articleRuleIndex, int candidateArticleIndexOfLow,
			int candidateArticleIndexOfHigh,
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			List<FeedItemVOv2> candidateArticles,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent) {
		if (candidateArticleIndexOfLow + 1 <= candidateArticles
				.size() - 1) {
			findProperArticle(articleRuleIndex,
					candidateArticleIndexOfLow + 1,
					candidateArticleIndexOfHigh, 
					ruleMap,
					finalSelectionArticleMap, 	
					finalSelectionImageMap , 
					candidateArticleMap, 
					candidateImageMap,
					articleRuleSelectedIndexMap,
					nonUsedValidFeedItemImagesMap, reportComponent);
		} else {
			if (articleRuleIndex - 1 >= 0) {
				int veryHighLevelIndex = -1;
				// The rule two levels up was filled before this rule was reached, so its entry in
				// articleRuleSelectedIndexMap exists when it is unboxed here.
				if (articleRuleIndex - 2 >= 0) {
					veryHighLevelIndex = articleRuleSelectedIndexMap
							.get(articleRuleIndex - 2);
				}

				FeedItemVOv2 currentFeedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
				if (currentFeedItemVo != null) {
					finalSelectionImageMap.put(currentFeedItemVo.getFeedItemId(), null);
				}
				finalSelectionArticleMap.put(articleRuleIndex, null);
				moveToNext(articleRuleIndex - 1,
						candidateArticleIndexOfHigh,
						veryHighLevelIndex, 
						ruleMap,
						finalSelectionArticleMap, 
						finalSelectionImageMap, 
						candidateArticleMap,
						candidateImageMap,
						candidateArticleMap.get(articleRuleIndex - 1),
						articleRuleSelectedIndexMap,
						nonUsedValidFeedItemImagesMap,
						reportComponent);
			} else {
				FeedItemVOv2 feedItemVo = 	finalSelectionArticleMap.get(articleRuleIndex);
				if ( feedItemVo != null) {
					finalSelectionImageMap.put(feedItemVo.getFeedItemId(), null);
				}					
				finalSelectionArticleMap.put(articleRuleIndex, null);
			}
		}
	}

	/**
	 * Compares the candidate's images with every image already chosen in finalSelectionImageMap.
	 * The survivors go into uniqueImageList, and the matches go into jnaDuplicateImageMap.
	 */
	private void findUnqiueImages(
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			List<FeedItemImageVO> candidateImageList,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList,
			ReportComponent reportComponent) {
		ImageJNAUtil.checkDuplicateImages (
				finalSelectionImageMap,
				candidateImageList,
				jnaDuplicateImageMap,
				uniqueImageList,
				IMAGE_FOLDER, 
				reportComponent);
	}

	/**
	 * check is duplicate with articles in finalSelection.
	 * @param finalSelection
	 * @param candidateArticle
	 * @param logVo
	 * @return
	 */
	private boolean isDuplicateArticle(Map<Long, FeedItemVOv2> finalSelection,
			FeedItemVOv2 candidateArticle, TextSimilarityLogVO logVo) {
		boolean isDuplicate = false;
		if (finalSelection == null || finalSelection.size() <= 0) {
			return isDuplicate;
		}

		String[] fileContents = new String[finalSelection.size() + 1];
		fileContents[0] = candidateArticle.getTextNode();
		int i = 1;
		StringBuffer feedItemIdStr = new StringBuffer();
		feedItemIdStr.append(candidateArticle.getFeedItemId()).append(",");
		FeedItemVOv2 existArticle;
		for (Iterator<Long> keyIt = finalSelection.keySet().iterator(); keyIt
				.hasNext();) {
			existArticle = finalSelection.get(keyIt.next());
			if (existArticle != null) {
				if (existArticle.getFeedItemId().longValue() == candidateArticle
						.getFeedItemId().longValue()
						|| existArticle.getFeedItemHeadline().trim()
						.equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim())) {
					isDuplicate = true;
					break;
				} else {
					feedItemIdStr.append(existArticle.getFeedItemId()).append(
							",");
					fileContents[i++] = existArticle.getTextNode();
				}
			}
		}
		if (isDuplicate) {
			return isDuplicate;
		}

		textLog.info("Calc Similarity -> feeditemId list ->"
				+ candidateArticle.getFeedItemId() + ","
				+ feedItemIdStr.toString());
		// Removes the trailing comma. The start time is set here so that
		// insertTextSimilarityLogToDB can compute the duration.
		logVo.setFeedItemIdList(feedItemIdStr.substring(0,
				feedItemIdStr.length() - 1));
		logVo.setStartTime(System.currentTimeMillis());
		isDuplicate = TextSimilarityUtil.isDuplicate(fileContents,
				TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES, logVo);
		return isDuplicate;
	}

	/**
	 * Compares a feed item's images with images used by earlier related tasks, using IMAGE_FOLDER
	 * as the working folder.
	 */
	private void checkDuplicateImagesWithTaskImages(
			List<TaskImageVO> oldTaskImages,
			List<FeedItemImageVO> feedItemImageVOList,
			Map<FeedItemImageVO, TaskImageVO> duplicateImageMap,
			List<FeedItemImageVO> uniqueImageList,
			ReportComponent reportComponent) {
		ImageJNAUtil.checkDuplicateImages(oldTaskImages,
				feedItemImageVOList, duplicateImageMap, uniqueImageList,
				IMAGE_FOLDER, reportComponent);
	}

	/**
	 * Treats any item already present in candidateArticleStatusMap as a duplicate and turns
	 * logging off for it, so no similarity row is written.
	 */
	private boolean isDuplicateArticle(List<TaskArticleVO> oldTaskArticles,
			FeedItemVOv2 element, TextSimilarityLogVO logVo, Map<Long, FeedItemVOv2> candidateArticleStatusMap) {
		boolean isDuplicateArticle = false;

		if (candidateArticleStatusMap != null && candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(element.getFeedItemId());
			isDuplicateArticle = true;
			logVo.setNeedLog(false);
		}
		return isDuplicateArticle;
	}

	/**
	 * Find valid articles - those articles which published in given time
	 * period.
	 * 
	 * @param reportComponent
	 *            - provides the start and end dates of the period
	 * @param targetArticle
	 *            - article rule giving the char count limits
	 * @param feedInfoIds
	 *            - comma separated ids of the feeds to search
	 * @return - list of candidate feed items
	 * @throws DBException
	 *             - DAO layer internal error.
	 */
	private List<FeedItemVOv2> findCandidateArticles(
			final ReportComponent reportComponent, final Article targetArticle, String feedInfoIds, MiscOptions miscOptions)
					throws DBException {
		Object resultList = QH2.executeQuery(
				SQLHelper.findCandidateArticles(feedInfoIds, targetArticle, false, 0),
				new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;

						stmt.setString(++i, reportComponent.getStartDateStr());
						stmt.setString(++i, reportComponent.getEndDateStr());
						stmt.setInt(++i, targetArticle.getMinCharCount());

						if (targetArticle.isNeedTrim()) {
							stmt.setInt(++i, 10000000);	
						} else {
							stmt.setInt(++i, targetArticle.getMaxCharCount());
						}
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
						FeedItemVOv2 element = null;
						while (rs.next()) {
							element = new FeedItemVOv2();
							int columnIndex = 1;

							element.setFeedItemId(rs.getLong(columnIndex++));
							element.setFeedItemData(rs.getBytes(columnIndex++));
							element.setFeedItemHeadline(rs.getString(columnIndex++));
							element.setPublishDatetime(rs
									.getTimestamp(columnIndex++));
							element.setFeedItemUrl(rs.getString(columnIndex++));
							FeedInfo f = new FeedInfo();
							f.setFeedId(rs.getLong(columnIndex++));
							element.setFeedInfo(f);
							element.setCharCount(rs.getLong(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
							element.setWordCount(rs.getLong(columnIndex++));
							element.setTextNodeData(rs.getBytes(columnIndex++));
							log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]find a candidate article(FeedItemId->"
									+ element.getFeedItemId());
							resultList.add(element);
						}
						return resultList;
					}
				});
		return (List<FeedItemVOv2>) resultList;
	}



	/**
	 * Task ids are part of the SQL text. An empty id list returns null without querying.
	 */
	private List<TaskImageVO> findRelevantTaskImages(StringBuilder relevantTaskIds) throws DBException{
		if (StringHelper.isEmpty(relevantTaskIds.toString())){
			return null;
		}
		Object resultList = QH2.executeQuery(
				SQLHelper.findRelevantTaskImages(relevantTaskIds),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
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
							log.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->"
									+ element.getTaskId()
									+ ", feeditemId->"
									+ element.getFeedItemId());
							resultList.add(element);
						}
						return resultList;
					}
				});
		return (List<TaskImageVO>)resultList;

	}



	/**
	 * Task ids are part of the SQL text. An empty id list returns null without querying.
	 */
	private List<TaskArticleVO> findRelevantTaskArticles(StringBuilder relevantTaskIds) throws DBException{

		if (StringHelper.isEmpty(relevantTaskIds.toString())){
			return null;
		}
		Object resultList = QH2.executeQuery(
				SQLHelper.findRelevantTaskArticles(relevantTaskIds),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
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
							log.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->"
									+ element.getTaskId()
									+ ", feeditemId->"
									+ element.getFeedItemId());
							resultList.add(element);
						}
						return resultList;
					}
				});
		return (List<TaskArticleVO>)resultList;
	}


	/**
	 * Binds, in order: client id, task id, sub-resource id, window start, and task creation time.
	 */
	private List<TaskInfo> findRelevantTasks(final ReportComponent reportComponent)
			throws DBException {
		Object taskList = QH2.executeQuery(
				SQLHelper.findRelevantTasks(), new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// client id, task id, sub resource id, time range
						int i = 0;

						stmt.setString(++i, reportComponent.getClientId());

						stmt.setLong(++i, reportComponent.getTaskId());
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

							task.setTaskId(rs.getLong(columnIndex++));
							task.setResourceId(rs.getString(columnIndex++));
							task.setSubResourceId(rs.getString(columnIndex++));
							task.setCreateDatetime(rs.getTimestamp(columnIndex++));
							log.info(":::[autopopulate][ForBestSelection-findRelevantTasks]taskId->"
									+ task.getTaskId());
							taskList.add(task);
						}
						return taskList;
					}
				});
		return (List<TaskInfo>)taskList;
	}

	/**
	 * Lays out the texts of earlier task articles first and the candidate texts after them.
	 * newCandidateArticlesStartIndex marks the boundary. For example, 2 old articles and 3
	 * candidates give a 5-slot array with candidates in slots 2–4 and a start index of 2. Does
	 * nothing when either collection is null or empty, so every candidate stays unflagged.
	 */
	public static void isDuplicateWithOldTaskArticles(final Map<Long, FeedItemVOv2> candidateArticleStatusMap, List<TaskArticleVO> oldTaskArticles, final TextSimilarityLogVO logVo){
		if (candidateArticleStatusMap!=null && candidateArticleStatusMap.size() > 0 && oldTaskArticles != null && oldTaskArticles.size() > 0) {									
			Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator(); 
			List<FeedItemVOv2> candidateArticleStatusList =  new ArrayList<FeedItemVOv2>();
			Map<String, String> oldTaskTitles = new HashMap<String, String>();
			String[] fileContents = new String[oldTaskArticles.size()+ candidateArticleStatusMap.size()];
			int i = 0;
			StringBuffer taskArticleIdStr = new StringBuffer();
			for (Iterator<TaskArticleVO> articleIt = oldTaskArticles.iterator(); articleIt.hasNext();) {
				TaskArticleVO existArticle = articleIt.next();
				oldTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());
				taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");
				fileContents[i] = existArticle.getContentStr();
				// Keeps i inside the array, so the final write does not push it past the last
				// slot.
				if (i+1 < fileContents.length){
					i++;
				}
			}

			int newCandidateArticlesStartIndex = i;

			while (candidateArticleStatusMapKeyIt.hasNext()) {
				Long feedItemId = candidateArticleStatusMapKeyIt.next();
				FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);
				// An exact trimmed title match with an earlier task article flags the candidate
				// without a similarity score. This match is case-sensitive, unlike the headline
				// test in isDuplicateArticle.
				if (oldTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())) {
					feedItem.setDuplicateWithOldTaskArticles(true);
				}
				candidateArticleStatusList.add(feedItem);
				taskArticleIdStr.append(feedItemId).append(",");
				fileContents[i] = feedItem.getTextNode();
				if (i+1 < fileContents.length){
					i++;
				}
			}
			logVo.setFeedItemIdList(taskArticleIdStr.substring(0,taskArticleIdStr.length()-1));
			textLog.info("Calc Similarity -> feeditemId list ->"+ taskArticleIdStr.toString());
			logVo.setStartTime(System.currentTimeMillis());

			List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithOldTaskArticles(
					fileContents, 
					TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES, logVo, newCandidateArticlesStartIndex);

			// Results are matched by position to candidateArticleStatusList, which follows the
			// map's iteration order. A flag already set by a title match is never cleared.
			if (statusList != null && statusList.size() > 0){
				for (int m=0; m < statusList.size(); m++){
					if (! candidateArticleStatusList.get(m).isDuplicateWithOldTaskArticles()) {
						candidateArticleStatusList.get(m).setDuplicateWithOldTaskArticles(statusList.get(m));
					}
				}
			}
		}
	}
}
