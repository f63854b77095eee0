/*
 * Selects the articles and images for one report task and returns them in a ReportComponent.
 * findReadyGenericReportComponentsForBestSelection gathers settings and source feeds, loads the
 * articles and images of recent and same-day group tasks for duplicate checks, and queries
 * candidates for each template rule. It then hands them to findBestSelection, which runs a
 * depth-first search through findProperArticle and moveToNext and afterwards expands a
 * PDM-selected sidebar into one rule per chosen article. These methods share ruleMap and the
 * selection and candidate maps, keyed by rule index from 0 or by "ruleIndex-feedItemId", and
 * change them in place. A strict pass runs first, then a pass that allows group duplicates, and
 * once the generation timeout has passed a loose-rule pass; every stage writes step and calc log
 * rows through DataHelper2.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.bean.options.TextFilterOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.FigSource;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ReadContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedSubTask;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedTask;
import com.hp.hpl.ccs.jobserver.layout.pdm.ArticleOrderByCharCountComparable;
import com.hp.hpl.ccs.jobserver.layout.pdm.ArticleOrderByClosestCharCountComparable;
import com.hp.hpl.ccs.jobserver.layout.pdm.FeedItemOrderByCharCountComparable;
import com.hp.hpl.ccs.jobserver.layout.pdm.PdmContentXmlUtil;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.model.TaskInfo;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

/**
 * Database work runs through QH2 with SQL text built by SQLHelper, while the comparison of
 * candidate articles with each other and with earlier task articles is passed on to FeedItemDAOv7
 * by the two static methods at the bottom of the class.
 */
public class FeedItemDAOv8  extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv8.class);
	private static Log textLog = LogFactory.getLog("acw.text");
	
	/**
	 * Working folder handed to every ImageJNAUtil duplicate-image check in this class. It is the
	 * "duplicate" subfolder of the images.basedir setting, or of "tmp" when that setting is
	 * absent, and it is fixed once when the class loads.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(
			ConfigProperties.getInstance().getString("images.basedir",
					"tmp"), "duplicate");
	
	/**
	 * Forces the duplicate-image check. Each image path tests mustChkImag together with the sub
	 * resource test, as in "mustChkImag || isNeedChkDupImage", so while this is true the sub
	 * resource test decides nothing and the checking branch runs in findProperArticle,
	 * findBestSelection and the populate method.
	 */
	private static boolean mustChkImag = true;
	// Each try of findProperArticle nests about two more calls, so one search on a thread stops
	// after this many tries, well within the thread's stack, and ends as a failed selection.
	private static final int MAX_SELECTION_TRIES = 500;
	/**
	 * Per-thread one-element counter of findProperArticle tries. findBestSelection stores a fresh
	 * int[1] before each top-level search and findProperArticle raises it on entry, so calling
	 * findProperArticle on a thread where nothing was set throws NullPointerException. Keeping it
	 * per thread lets jobs on different threads search at the same time without sharing one count.
	 */
	private static final ThreadLocal<int[]> selectionTries = new ThreadLocal<int[]>();
	public static final String GROUP_ARTICLE = "GROUP_ARTICLE";
	public static final String BACK_DAYS_ARTICLE = "BACK_DAYS_ARTICLE";
	/**
	 * When false, generateZipUrl returns an empty string at once, so step records carry no zip
	 * link and no text files are written or uploaded. As a mutable static, changing it affects
	 * every later call in the process.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;
	
	/**
	 * Default for the jobserver.closeCharCount.maxRate setting; it is used when that setting is
	 * absent or does not parse as a double.
	 */
	public static Double MAX_CLOSE_CHAR_COUNT_RATE = 0.25;

	public static final boolean IS_LOOSE_RULE_TEST = false;
	/**
	 * Compile-time true, so every block guarded by it runs. stepVo is only created inside these
	 * blocks, so any code that reads or fills stepVo has to stay under the same guard or it would
	 * meet a null or a stale record.
	 */
	public static final boolean IS_RECORD_SELECTION_PROCESS = true;
	
	/**
	 * Builds the report component for a task: collects its settings, records each step of the
	 * article selection, finds candidate articles and images and picks the final selection,
	 * falling back to the loose rule once the generation timeout has passed.
	 * Returns null while the sources are incomplete or no valid selection is found yet.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ReportComponent findReadyGenericReportComponentsForBestSelection(UnprocessedTask unprocessedTask)
		throws DBException {
		if (log.isDebugEnabled())
			log.debug(":::[autopopulate][ForBestSelection] fired...");
		
		// The component is filled field by field from the task. The thresholds, back-day count and
		// group exceed number copied below feed checkDuplicateArticle and findProperArticle later,
		// and the data-select options supply the date range that the candidate queries bind.
		ReportComponent reportComponent = new ReportComponent();
		
		reportComponent.setTaskId(unprocessedTask.getTaskId());
		reportComponent.setCreateDatetime(unprocessedTask.getCreateDatetime());		
		reportComponent.setSubResourceId(unprocessedTask.getSubResourceId());
		reportComponent.setResourceId(unprocessedTask.getResourceId());
		reportComponent.setTaskNo(unprocessedTask.getTaskNo());
		reportComponent.setClientId(unprocessedTask.getClientId());
		reportComponent.setDataSelectOptions(unprocessedTask.getDataSelectOptions()); // for get startdate and enddate to find
		
		reportComponent.setGenerateOptions(unprocessedTask.getGenerateOptions()); // for template related settings
		reportComponent.setRelevantSubresourceId(unprocessedTask.getRelevantSubresourceId()); // for related task finding
		reportComponent.setOldArticlesThreshold(unprocessedTask.getOldArticlesThreshold());
		reportComponent.setTodayThreshold(unprocessedTask.getTodayThreshold());
		reportComponent.setGroupThreshold(unprocessedTask.getGroupThreshold());
		reportComponent.setCompareBackdays(unprocessedTask.getCompareBackdays());
		reportComponent.setGroupAllowExceedNum(unprocessedTask.getGroupAllowExceedNum());
		reportComponent.setTitleExclusionKeywords(unprocessedTask.getTitleExclusionKeywords());
		
		// An empty clipping flag takes the configured default, itself "true" when the setting is
		// unset. Afterwards only a case-insensitive "true" turns clipping on, so values such as
		// "yes" or "1" switch it off.
		if(StringHelper.isEmpty(reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag())){
			reportComponent.getGenerateOptions().setPdmOptionContentClippingFlag(ConfigProperties.getInstance().getString("jobserver.pdm.pdmOption.contentClippingFlag.defaultValue", "true"));
		}
		if(reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag().equalsIgnoreCase("true")){
			reportComponent.setPdmOptionContentClippingFlag(true);
		}else{
			reportComponent.setPdmOptionContentClippingFlag(false);
		}
		
		// Unlike the clipping flag, these two options get no default, so the generate options must
		// carry non-null strings here or the equalsIgnoreCase call throws; any value other than
		// "true", ignoring case, leaves the feature off.
		if(reportComponent.getGenerateOptions().getUseTextSimilarityCalc().equalsIgnoreCase("true")){
			reportComponent.setUseTextSimilarityCalc(true);
		}else{
			reportComponent.setUseTextSimilarityCalc(false);
		}
		
		if(reportComponent.getGenerateOptions().getCheckSameArticleTitle().equalsIgnoreCase("true")){
			reportComponent.setCheckSameArticleTitle(true);
		}else{
			reportComponent.setCheckSameArticleTitle(false);
		}
		
		// The rate is read as text with 0.25 as default and then parsed: a value such as "0.3"
		// gives 0.3, while a malformed one like "abc" is swallowed and leaves 0.25. In this class
		// it is read only for the selection trace, as the upper char-count bound middleCharCount
		// times (1 + rate), for example 800 times 1.25 = 1000.0.
		String maxCloseCharCountRateStr = ConfigProperties.getInstance().getString("jobserver.closeCharCount.maxRate", MAX_CLOSE_CHAR_COUNT_RATE + "");
		double maxCloseCharCountRate = MAX_CLOSE_CHAR_COUNT_RATE;
		try {
			maxCloseCharCountRate = Double.parseDouble(maxCloseCharCountRateStr);
		}catch(Exception e) {}
		reportComponent.setMaxCloseCharCountRate(maxCloseCharCountRate);
		
		// Auto-trim needs three switches together: this setting, the clipping flag above and the
		// rule's own needTrim. Only then is trimContentInJobserver set on a rule, which lifts the
		// maximum char count of the range query in findCandidateArticles.
		boolean isAllowAutotrimPropertyInJobserver = ConfigProperties.getInstance().getBoolean("jobserver.pdm.isAllowAutotrimPropertyInJobserver", true);
		reportComponent.setAllowAutotrimPropertyInJobserver(isAllowAutotrimPropertyInJobserver);
		
		log.info(":::[autopopulate][ForBestSelection] taskId->" + unprocessedTask.getTaskId()
				+ ", clientId->" + unprocessedTask.getClientId());
		
		// 每次重算，删除上次的选文过程log
		deleteLastTimeArticleSelectionLog(reportComponent.getTaskId());
		
		// 确定起始时间
		String startDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getStartDatetime(), "yyyy-MM-dd HH:mm:ss");
		// These formatted strings are bound as parameters by the figure-source and relevant-task
		// queries and printed in the logs; findCandidateArticles and the fake sidebar query bind
		// the raw Timestamps instead.
		String endDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");
		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);
		
		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId()
				+ ", startDateStr->" + startDateStr + ", endDateStr->" + endDateStr);
		
		///////////////////////////////////////////////////////////////
		// 计算配图源
		int figSourceColoration = FeedItemImage.COLORATION_ALL;
		// Figure sources come from the generate options; the subtask loop below writes the
		// matching subtask's feed id into each entry it recognises, and the figure-source image
		// pick later reads only the first entry.
		List<FigSource> figSourceList = PdmContentXmlUtil.getFigSourceList(reportComponent.getGenerateOptions());
		reportComponent.setFigSourceList(figSourceList);
		// Both builders collect feed ids each followed by a comma, e.g. "12,15,"; the last comma
		// is cut off after the loop. A subtask goes to exactly one of the two lists, figure source
		// or content, depending on whether it matched a figure source.
		StringBuilder figSourceFeedIdsb = new StringBuilder();
		String figSourceFeedIds = "";
		StringBuilder contentSourceFeedInfoIdsb = new StringBuilder();
		String contentFeedInfoIds = "";
		
		// Text filter options are stored for every subtask, including feed types skipped by the
		// switch below; when two subtasks share a feed id, the later one overwrites the earlier
		// entry.
		Map<Long, TextFilterOptions> textFilterMap = new HashMap<Long, TextFilterOptions>();
		if (unprocessedTask.getSubTasks() != null
				&& unprocessedTask.getSubTasks().size() > 0) {
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator();

			while (subTaskIt.hasNext()) {
				UnprocessedSubTask subTask = subTaskIt.next();

				textFilterMap.put(subTask.getFeedId(), subTask.getTextFilterOptions());
				
				// Feed types 2, 3, 4 and 31 leave the switch at once, so they join neither id list
				// and are never checked for completeness; every other type goes through the
				// figure-source match and the completeness wait.
				switch (subTask.getFeedType()) {
				// 这些类型不参与取文
				case 2:
				case 3:
				case 4:
				case 31:
					break;
				default:
					boolean isFigSource = false;
					// 判断是否为配图源，并记录其feedId
					if(figSourceList != null)
						for(int i = 0; i < figSourceList.size(); i++) {
							// A subtask counts as a figure source when the entry's URL and source
							// type are both set, the URL equals the subtask's feed URL and the
							// numeric type matches. The first matching entry wins, a non-numeric
							// source type makes Integer.parseInt throw out of this method, and the
							// coloration of the last matching subtask is the one the figure-source
							// image query uses.
							if(!StringHelper.isEmpty(figSourceList.get(i).getFigSourceUrl())
								&& !StringHelper.isEmpty(figSourceList.get(i).getSourceType())
								&& subTask.getFeedUrl().equals(figSourceList.get(i).getFigSourceUrl())
								&& subTask.getFeedType().intValue() == Integer.parseInt(figSourceList.get(i).getSourceType())) {
								reportComponent.getFigSourceList().get(i).setFeedId(subTask.getFeedId());
								isFigSource = true;
								figSourceColoration = reportComponent.getFigSourceList().get(i).getFigColoration();
								break;
							}
						}
					
					log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId()+ ", subTask->" + subTask.getSubTaskId()
							+ ", isRequireComplete->" + subTask.isRequireComplete());
					
					// The wait limit is the task creation time plus 3600000 ms times
					// pdm.service.report.generation.timeout, default 2, so a task created at 10:00
					// stops waiting at 12:00. Before that, one incomplete required feed makes the
					// whole method return null; after it, the feed is used as it is and the empty
					// branch simply falls through.
					if(subTask.isRequireComplete()) { // 需依赖进度——判断进度依赖
						// 超时则不再等待进度
						if(new Timestamp(System.currentTimeMillis()).after(new Timestamp(unprocessedTask.getCreateDatetime().getTime() + 3600000 
										* ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L)))) {
						
						}else if(!(checkFeedItemComplete(subTask.getFeedId(), reportComponent.getStartDateStr(), reportComponent.getEndDateStr()))) {
							log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId() + ", the subTask is not complete now. (FeedId->" + subTask.getFeedId() + ")");
							return null;
						}
						
						log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId() + ", findAllValidRssItems for feedId->" + subTask.getFeedId());
						
						// find relevant articles from feed in this report
						if(isFigSource) {
							figSourceFeedIdsb.append(subTask.getFeedId()).append(",");
						}else{
							contentSourceFeedInfoIdsb.append(subTask.getFeedId()).append(",");
						}
					}else{
						// find relevant articles from feed in this report
                        if(isFigSource) {
                            // The optional-feed branch sorts the id exactly as the required branch
                            // does; the only difference between the two is the completeness wait.
                            figSourceFeedIdsb.append(subTask.getFeedId()).append(",");
						}else{
							contentSourceFeedInfoIdsb.append(subTask.getFeedId()).append(",");
						}
					}
					break;
				}
			}
		}

		// Below, dropping the last character removes the trailing comma, so "12,15," becomes
		// "12,15"; with no content feeds the id string stays empty and the candidate queries
		// receive an empty feed list.
		reportComponent.setTextFilterMap(textFilterMap);
		// 正文源
		if (contentSourceFeedInfoIdsb.length() > 0)
			contentFeedInfoIds = contentSourceFeedInfoIdsb.substring(0,
					contentSourceFeedInfoIdsb.length() - 1);

		// 配图源
		if (figSourceFeedIdsb.length() > 0)
			figSourceFeedIds = figSourceFeedIdsb.substring(0,
					figSourceFeedIdsb.length() - 1);

		///////////////////////////////////////////////////////////////
		// 计算相关任务开始
		long continousTimeSet = 0L;
		// Only a non-negative compareBackdays is used; a null or negative value leaves 0, which
		// limits the back-day search to the creation day itself.
		if (reportComponent.getDataSelectOptions() != null
				&& reportComponent.getCompareBackdays() != null
				&& reportComponent.getCompareBackdays() >= 0) {
			continousTimeSet = reportComponent.getCompareBackdays(); // 连贯时长，以天为单位
		}

		// 相关任务起始时间点：任务创建时间往前 compareBackdays 天的零点
		Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(),  Calendar.DAY_OF_YEAR, (int)-continousTimeSet);
		backDT = DateHelper.dayStart(backDT);
		reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));

		// to write log for analysis article selection process
		ArticleSelectionStepVO stepVo = null;
		
		// Each recorded step reuses the stepVo variable: a new record gets its start time before
		// the work and its end time and duration after it, so each record spans exactly the query
		// it wraps. This first record only summarises the settings.
		if (IS_RECORD_SELECTION_PROCESS) {
			stepVo = new ArticleSelectionStepVO();
			
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId() + "");
			stepVo.setCreateDatetime(DateHelper.now());
			
			// The settings summary is encoded in ConfigProperties.charset; if that encoding is
			// unknown the exception is only printed and the step is still inserted without
			// comments.
			try {
				StringBuilder comments = new StringBuilder("Start to find proper articles.\n");
				comments.append("StartDate: ").append(reportComponent.getStartDateStr()).append("\n");
				comments.append("EndDate: ").append(reportComponent.getEndDateStr()).append("\n");
				comments.append("SubId: ").append(reportComponent.getSubResourceId()).append("\n");
				comments.append("OldArticlesThreshold: ").append(reportComponent.getOldArticlesThreshold()).append("\n");
				comments.append("TodayThreshold: ").append(reportComponent.getTodayThreshold()).append("\n");
				comments.append("GroupThreshold: ").append(reportComponent.getGroupThreshold()).append("\n");
				comments.append("CompareBackdays: ").append(reportComponent.getCompareBackdays()).append("\n");
				comments.append("RelevantTaskStartDateTime: ").append(reportComponent.getRelevantTaskStartDateTime()).append("\n");
				comments.append("RelevantSubId: ").append(reportComponent.getRelevantSubresourceId()).append("\n");
				comments.append("GroupAllowExceedNum: ").append(reportComponent.getGroupAllowExceedNum()).append("\n");
				comments.append("TitleExclusionKeywords: ").append(reportComponent.getTitleExclusionKeywords()).append("\n");
				comments.append("PdmOptionContentClippingFlag: ").append(reportComponent.isPdmOptionContentClippingFlag()).append("\n");
				comments.append("isAllowAutotrimPropertyInJobserver: ").append(reportComponent.isAllowAutotrimPropertyInJobserver()).append("\n");
				comments.append("isUseTextSimilarityCalc: ").append(reportComponent.isUseTextSimilarityCalc()).append("\n");
        comments.append("isCheckSameArticleTitle: ").append(reportComponent.isCheckSameArticleTitle()).append("\n");
				comments.append("contentFeedInfoIds: ").append(contentFeedInfoIds).append("\n");
				comments.append("figSourceFeedIds: ").append(figSourceFeedIds).append("\n");
				stepVo.setStepComments(comments.toString().getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Step records are inserted one by one as they finish, so a run that returns early
			// still leaves the steps done so far in the log.
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
		}

		/////////////////////////////////////////////////////////
		// 过去N天任务
		if (IS_RECORD_SELECTION_PROCESS) {
			stepVo = new ArticleSelectionStepVO();
			stepVo.setStartTime(System.currentTimeMillis());
		}

		// Finds this client's other tasks of the same sub resource created between the back-day
		// start and this task's creation time; their articles and images form the old-task set for
		// the duplicate checks.
		List<TaskInfo> taskList = findRelevantTasks(reportComponent);
		
		if (IS_RECORD_SELECTION_PROCESS) {
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId() + "");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
			
			try {
				stepVo.setArticleFilter(("The old tasks in back " + reportComponent.getCompareBackdays() + " days.").getBytes(ConfigProperties.charset));
				stepVo.setParameters(("SubId: " + reportComponent.getSubResourceId() + "\nTask createdTime: [" + reportComponent.getRelevantTaskStartDateTime() + " , " 
								+ DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss") + "]").getBytes(ConfigProperties.charset));
				StringBuilder relevantTaskIdstmp = new StringBuilder(getIds(taskList));
				stepVo.setStepComments(("find the old tasks in back " + reportComponent.getCompareBackdays() 
										+ " days.\nTask Ids: " + (StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none." : relevantTaskIdstmp.toString())).getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
		}

		// 查找相关任务（任务组）
		if (IS_RECORD_SELECTION_PROCESS) {
			stepVo = new ArticleSelectionStepVO();
			stepVo.setStartTime(System.currentTimeMillis());
		}

		// 相关任务（任务组）
		List<TaskInfo> relevantTaskListForToday = findRelevantTasksForToday(reportComponent);
		
		// The group lookup just run returns null when no relevant sub resource id is configured;
		// otherwise it lists same-day tasks of those sub resources, whose articles form the group
		// set.
		if (IS_RECORD_SELECTION_PROCESS) {
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId() + "");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
			
			try {
				stepVo.setArticleFilter(("The relevant(group) tasks whose subIds are " + (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId()) ? "none" : reportComponent.getRelevantSubresourceId())).getBytes(ConfigProperties.charset));
				StringBuilder relevantTaskIdstmp = new StringBuilder(getIds(relevantTaskListForToday));
				// Adding zero days yields a Timestamp on the creation day, from which the day's
				// start and end are printed; findRelevantTasksForToday computes the same bounds
				// for its own query.
				Timestamp today =  DateHelper.add(reportComponent.getCreateDatetime(), Calendar.DAY_OF_YEAR, 0);
				stepVo.setParameters(("subId: " + reportComponent.getSubResourceId() + ", \nTask createdTime: start from " 
										+ DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss") + " to " + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss")+"\n"
										+ "Relevant subResource Ids: " + (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId()) ? "none" : reportComponent.getRelevantSubresourceId()) + "\n"
										+ "Relevant Task Ids: " + (StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none." : relevantTaskIdstmp.toString())).getBytes(ConfigProperties.charset));
				stepVo.setStepComments(("find the relevant tasks in the same group. \nRelevant Task Ids: " + (StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none." : relevantTaskIdstmp.toString())).getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
		}

		// 查找相关文章与图片（过去N天）
		List<TaskArticleVO> oldTaskArticles = null; // 过去N天任务的文章
		List<TaskImageVO> oldTaskImages = null;    // 过去N天任务的图片

		// 任务组的文章与图片
		List<TaskArticleVO> relevantSubResourceTaskArticles = null;
		List<TaskImageVO> relevantSubResourceTaskImages = null;
		
		// for logging info during article selecting
		ReportCalcLogVO logVo = null;
		// Both id builders stay empty when no task was found, which makes the later log text say
		// "Not found" and leaves the article and image lists null for the duplicate checks.
		StringBuilder relevantTaskIds = new StringBuilder();
		StringBuilder relevantSubResourceTaskIds = new StringBuilder();

		if (taskList != null && taskList.size() > 0) {
			relevantTaskIds = new StringBuilder(getIds(taskList));
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}

			// getIds joins the task ids without repeats and that text is embedded in the article
			// and image queries; findRelevantTaskArticles returns null for an empty id string.
			oldTaskArticles = findRelevantTaskArticles(relevantTaskIds);
			
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo.setTaskId(reportComponent.getTaskId());
				stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
				stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
				stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId() + "");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
				
				try {
					stepVo.setArticleFilter(("The old tasks' articles whose task Ids are " + relevantTaskIds).getBytes(ConfigProperties.charset));
					stepVo.setParameters(("taskIds: " + (StringHelper.isEmpty(relevantTaskIds.toString()) ? "none" : relevantTaskIds.toString())).getBytes(ConfigProperties.charset));
					stepVo.setArticleOut(getIds(oldTaskArticles).getBytes(ConfigProperties.charset));
					stepVo.setStepComments(("find the old tasks' articles.").getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				DataHelper2.insertArticleSelectionStepToDB(stepVo);
				
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}

			// Old task images are kept for the image checks of the strict and group passes and for
			// the figure-source pick after them; the loose pass and its figure-source pick receive
			// null instead.
			oldTaskImages = findRelevantTaskImages(relevantTaskIds);
			
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo.setTaskId(reportComponent.getTaskId());
				stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
				stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
				stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId() + "");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
				
				try {
					stepVo.setArticleFilter(("The old tasks' images whose task Ids are " + relevantTaskIds).getBytes(ConfigProperties.charset));
					stepVo.setParameters(("TaskIds: " + relevantTaskIds).getBytes(ConfigProperties.charset));
					stepVo.setArticleOut(getIds(oldTaskImages).getBytes(ConfigProperties.charset));
					stepVo.setStepComments(("find the old tasks' articles' images.").getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				DataHelper2.insertArticleSelectionStepToDB(stepVo);
			}
		}
		
		// This summary row is written whether or not old tasks were found, so every run that gets
		// this far leaves one back-day entry in the calc log.
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		try {
			logVo.setStepComments(
					("End to search relevant tasks' articles and images. " 
					 + (StringHelper.isEmpty(relevantTaskIds.toString()) ? "- Not found. " : "- The relevant task ids are " + relevantTaskIds) 
					 + ". The amount of relevat tasks' articles are " + (oldTaskArticles != null ? oldTaskArticles.size(): 0) + ".").
					 getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		// The group branch mirrors the back-day branch: ids of today's relevant tasks, their
		// articles, then their images, each wrapped in its own step record.
		if (relevantTaskListForToday != null && relevantTaskListForToday.size() > 0) {
			relevantSubResourceTaskIds = new StringBuilder(getIds(relevantTaskListForToday));
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}

			relevantSubResourceTaskArticles = findRelevantTaskArticles(relevantSubResourceTaskIds);
			
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo.setTaskId(reportComponent.getTaskId());
				stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
				stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
				stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId() + "");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
				
				try {
					stepVo.setArticleFilter(("The relevant(group) tasks' articles whose task Ids are " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
					stepVo.setParameters(("taskIds: " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
					stepVo.setArticleOut(getIds(relevantSubResourceTaskArticles).getBytes(ConfigProperties.charset));
					stepVo.setStepComments(("find the relevant(group) tasks' articles.").getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				DataHelper2.insertArticleSelectionStepToDB(stepVo);
				
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}

			relevantSubResourceTaskImages = findRelevantTaskImages(relevantSubResourceTaskIds);
			
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo.setTaskId(reportComponent.getTaskId());
				stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
				stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
				stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId() + "");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
				
				try {
					stepVo.setArticleFilter(("The relevant(group) tasks' images whose task Ids are " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
					stepVo.setParameters(("TaskIds: " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
					stepVo.setArticleOut(getIds(relevantSubResourceTaskImages).getBytes(ConfigProperties.charset));
					stepVo.setStepComments(("find the relevant(group) tasks' images.").getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				DataHelper2.insertArticleSelectionStepToDB(stepVo);
			}
		}
		
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		try {
			logVo.setStepComments((
					"End to search relevant(group) tasks' articles and images. " 
					+ (StringHelper.isEmpty(relevantSubResourceTaskIds.toString()) ? "- Not found. " : "- The relevant group task ids are " + relevantSubResourceTaskIds + ".\n") 
					+ " The amount of relevat group tasks' articles are " + (relevantSubResourceTaskArticles != null ? relevantSubResourceTaskArticles.size() : 0) + ".\n"
					+ ((relevantSubResourceTaskArticles != null && relevantSubResourceTaskArticles.size() > 0) ? (" They are " + getIds(relevantSubResourceTaskArticles) + ".\n") : "")).getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		
		//读取模版规则
		ContentRules systemRule = ReadContentRules.loadSystemRules(
				reportComponent.getGenerateOptions().getTemplateName(),
				reportComponent.getGenerateOptions().getPageRanges());
		
		log.info("[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", templateName->" + reportComponent.getGenerateOptions().getTemplateName() 
				+ "rule->" + JsonHelper.toJsonString(systemRule, ContentRules.class, new String[]{"pageSemanticsInfo"}) );
		
		// The template rules are loaded by template name and page ranges and kept on the
		// component; the loops below put the rule objects themselves into ruleMap, and the
		// selection later writes used feed items, images and metas onto them.
		reportComponent.setSystemRules(systemRule);
		// Main articles are taken in template order, which fixes their rule keys as 0, 1, 2 and so
		// on before any sidebar rule is numbered.
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		systemRule.setManualTaskId(unprocessedTask.getTaskId());
		
		// Messages collected here are copied to the component near the end, and a non-empty list
		// blocks the success return even when a selection was found.
		List<String> errorMessages = new ArrayList<String>();
		
		// All rule-indexed maps share one numbering: main articles first, then for each sidebar
		// either one fake PDM rule or one rule per sidebar article. With two main articles and an
		// ordinary sidebar of three articles, keys run from 0 to 4.
		Map<Long, Article> ruleMap = new HashMap<Long, Article>(); // 规则内存对象
		// The raw map keeps the lists as queried. candidateArticleMap is later replaced per key by
		// lists without old or group duplicates, while the loose rule goes back to the raw lists.
		Map<Long, List<FeedItemVOv2>> rawCandidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>(); // 原始候选文章集合
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>(); // 候选文章集合
		// Image lists are keyed by rule index and feed item id joined with a dash, e.g. "2-9001"
		// for feed item 9001 under rule 2, because the same article can get different image
		// filters under different rules.
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>(); // 备选图集合
		// Figure-source images are all kept under the id of the first figure source, however many
		// figure sources matched.
		Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap = new HashMap<String, List<FeedItemImageVO>>(); // 配图源备选图集合
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>(); // 文章描述
		
		Long articleIndex = 0l;
		
		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;		
		
		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		// Holds one status object per feed item id, taken from the first rule that listed it.
		// checkDuplicateArticle sets the old and group duplicate flags on these objects, and every
		// later filter reads the flags through this map.
		Map<Long, FeedItemVOv2> candidateArticleStatusMap = new HashMap<Long, FeedItemVOv2>();
		// Caches, per feed item id, the images that survived the old-task image check, so a
		// candidate revisited while backtracking is not checked again.
		Map<Long, List<FeedItemImageVO>> feedItemImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		// Filled by checkDuplicateArticle; it stays null when no candidates were found, and the
		// list-based isDuplicate then reports no duplicate at all.
		Map<String, Boolean> similarityMap = null;
		
		// 对当前取得的所有文章进行排重检查
		List<FeedItemVOv2> allRawCandidates = null;
		
		// for logging info during article selecting
		deleteLastTimeLog(reportComponent.getTaskId());
		// Old calc and image-check logs of this task were deleted just above, so the logs describe
		// only this run. This trace text is passed through every selection method, each appending
		// to it, and is written as one row at each exit of this method.
		StringBuilder selectionProcessDesc = new StringBuilder();
		selectionProcessDesc.append("==================\n")
			.append("Checking Duplicate articles with old / relevant task articles\n")
			.append("==================\n");
		
		// 配图
		if (!StringHelper.isEmpty(figSourceFeedIds)) {
			// This branch runs only when at least one subtask matched a figure source, which also
			// means figSourceList has a first entry for the get(0) calls below.
			log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", figSource->" + figSourceFeedIds 
					 + ", coloration(1-color,-1-bw,0-all)->" + figSourceColoration);
			
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}

			// Articles of the figure-source feeds are read within the formatted date range; this
			// query applies no exclusion keywords.
			candidateArticles = findCandidateArticlesForFigSource(reportComponent, figSourceFeedIds);
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId()+"");
			StringBuilder ids = new StringBuilder();
			if(candidateArticles != null){
				for(int i=0;i<candidateArticles.size();i++){
					ids.append(candidateArticles.get(i).getFeedItemId());
					if(i != candidateArticles.size()-1) ids.append(",");
				}
			}
			try {
				logVo.setStepComments(("figSource #" 
										+ figSourceList.get(0).getId()+", the candidate articles' feeditem id are "
										+ ids + ".").getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			
			// Figure-source images use the last matched coloration and a null rule, so no minimum
			// image size applies to them.
			candidateImageListMap = findCandidateImages(reportComponent, candidateArticles,
					figSourceColoration, null);

			// 将候选图以配图源ID进行存储
			if (candidateImageListMap != null && candidateImageListMap.size() > 0) {
				// Images of every candidate feed item are merged into one list under the first
				// figure source's id, so the later pick can take an image from any of these
				// articles.
				Iterator<Long> imageKeyIt = candidateImageListMap.keySet()
						.iterator();

				while (imageKeyIt.hasNext()) {
					Long feedItemIdKey = imageKeyIt.next();

					if(figSourceCandidateImageMap.containsKey(reportComponent.getFigSourceList().get(0).getId())) {
						figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId()).addAll(candidateImageListMap.get(feedItemIdKey));
					}else{
						figSourceCandidateImageMap.put(reportComponent.getFigSourceList().get(0).getId(),
	                            candidateImageListMap.get(feedItemIdKey));
					}
				}
			}
			
			try {
				// Counts are appended by decoding the stored bytes, adding text and encoding
				// again; the same pattern is used for each image count further down.
				logVo.setStepComments((new String(logVo.getStepComments(), ConfigProperties.charset) + "The candidate images' amount is "
						+ (candidateImageListMap != null ? candidateImageListMap.size() : 0)).getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);
			
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo.setTaskId(reportComponent.getTaskId());
				stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
				stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
				stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId() + "");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
				
				try {
					stepVo.setArticleFilter((
							"The figSource images whose feedids are " + figSourceFeedIds
							+ "\nArticle time range between " + reportComponent.getStartDateStr() + " and " + reportComponent.getEndDateStr()).getBytes(ConfigProperties.charset));
					stepVo.setParameters((
							"feedids: " + figSourceFeedIds 
							+ "\nArticle time range between: " + reportComponent.getStartDateStr() + " and " + reportComponent.getEndDateStr() + "\n" 
							+ "Coloration(0-all, 1-color, -1-black white): " + figSourceColoration).getBytes(ConfigProperties.charset));
					
					// The step output lists the ids of the merged figure-source images, without
					// repeats.
					stepVo.setArticleOut(getIds(figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId())).getBytes(ConfigProperties.charset));
					stepVo.setStepComments(("find the figSource images.").getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				DataHelper2.insertArticleSelectionStepToDB(stepVo);
			} // 配图完成
		}

		// 查找文章开始
		if (mainArticleList != null) {
			for (Article mainTargetArticle : mainArticleList) {
				// Trimming is switched on only when the clipping flag, the autotrim setting and
				// the rule's needTrim are all true; it then makes the range query accept any
				// length above the rule's minimum.
				if(reportComponent.isPdmOptionContentClippingFlag() &&
						reportComponent.isAllowAutotrimPropertyInJobserver() &&
						mainTargetArticle.isNeedTrim()){
					mainTargetArticle.setTrimContentInJobserver(true);
				}
				
				// Main rules are stored under the running index, and a readable description goes
				// into pdmArticleDesc under the same key.
				ruleMap.put(articleIndex, mainTargetArticle);
				pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", 
						mainTargetArticle.getId()));
				
				if(IS_RECORD_SELECTION_PROCESS) {
					stepVo = new ArticleSelectionStepVO();
					stepVo.setStartTime(System.currentTimeMillis());
				}

				log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Main Article, articleId->" + mainTargetArticle.getId());
				
				// findCandidateArticles returns a list in every case, possibly empty, which the
				// size call in the calc log below relies on.
				candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle, 
						contentFeedInfoIds, new MiscOptions()); // 查找MainArticle生命周期开始
				
				// The same list object goes into both maps; candidateArticleMap entries are
				// replaced later, so the raw map keeps the unfiltered query result for the loose
				// pass.
				candidateArticleMap.put(articleIndex, candidateArticles);
				rawCandidateArticleMap.put(articleIndex, candidateArticles);
				
				if(IS_RECORD_SELECTION_PROCESS) {
					stepVo.setTaskId(reportComponent.getTaskId());
					stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
					stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
					stepVo.setClientId(reportComponent.getClientId());
					stepVo.setResourceId(reportComponent.getResourceId() + "");
					stepVo.setCreateDatetime(DateHelper.now());
					stepVo.setEndTime(System.currentTimeMillis());
					stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
					
					try {
						stepVo.setArticleFilter(("Template Rule (isUseCharCountClose - " + mainTargetArticle.getUseCloseCharCount() + ")").getBytes(ConfigProperties.charset));
						// The logged order-by text is assembled from the rule's close-char-count
						// flag and middle char count, e.g. "ABS(CHAR_COUNT - 800) ASC,
						// PUBLISH_DATETIME DESC" for a middle count of 800.
						stepVo.setParameters(("Select MainArticle #" + mainTargetArticle.getId() + ",\n" 
								  + "FeedIds: " + contentFeedInfoIds + ",\n" 
								  + "Article time range: [" + reportComponent.getStartDateStr() + ", " + reportComponent.getEndDateStr() + "]\n"
								  + "isRequireImage: " + mainTargetArticle.isNeedImage() + ",\n"
								  + "Image: [" + mainTargetArticle.getTotalMinFigCount() + ", " + mainTargetArticle.getTotalMaxFigCount() + "],\n"
								  + "NeedTrim: " + mainTargetArticle.isTrimContentInJobserver() + ", (autoTrim: " + mainTargetArticle.isNeedTrim() 
								  		+ ", PdmOptionContentClippingFlag: " + reportComponent.isPdmOptionContentClippingFlag()+ ", isAllowAutotrimPropertyInJobserver: " + reportComponent.isAllowAutotrimPropertyInJobserver() + ")\n"
								  + "Order by: " + (!StringHelper.isEmpty(mainTargetArticle.getUseCloseCharCount()) && mainTargetArticle.getUseCloseCharCount().equalsIgnoreCase("true") ? ("ABS(CHAR_COUNT - " + mainTargetArticle.getMiddleCharCount() + ") ASC, ") : "") + "PUBLISH_DATETIME DESC").getBytes(ConfigProperties.charset));
						stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
						// generateZipUrl returns an empty string while IS_NEED_GENERATE_ZIPFILE is
						// false, so the step carries no link.
						stepVo.setZipUrl(generateZipUrl(candidateArticles));
						stepVo.setStepComments(("find the mainArticle #"+ mainTargetArticle.getId() 
												+ "'s candidates. The total number is " + (candidateArticles != null ? candidateArticles.size() : 0)).getBytes(ConfigProperties.charset));
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
					DataHelper2.insertArticleSelectionStepToDB(stepVo);
				} //查找MainArticle生命周期结束
				
				// for logging info during article selecting
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId()+"");
				// getIds skips repeats, so the logged ids can be fewer than the size printed next
				// to them.
				StringBuilder ids = new StringBuilder(getIds(candidateArticles));
				try {
					logVo.setStepComments(("MainArticle #"+ mainTargetArticle.getId()
											+ ", the candidate articles' total number is "+ candidateArticles.size()
											+ ", and their feeditem id are " + ids + ".")
										 .getBytes(ConfigProperties.charset));
				}catch(UnsupportedEncodingException e1){
					e1.printStackTrace();
				}
				
				// Images are searched only for rules that allow at least one figure; other rules
				// get no entries in candidateImageMap, which findBestSelection reads as "no pic".
				if (mainTargetArticle.getTotalMaxFigCount() > 0) {
					Integer articleImageColoration = FeedItemImage.COLORATION_ALL;
					
					// The rule's coloration text must be an integer; a missing or non-numeric
					// value keeps COLORATION_ALL.
					if(!StringHelper.isEmpty(mainTargetArticle.getImageColoration())) {
						try{
							articleImageColoration = Integer.parseInt(mainTargetArticle.getImageColoration());
						}catch(Exception e){}
					}
					
					candidateImageListMap = findCandidateImages(reportComponent, candidateArticles,
							articleImageColoration, mainTargetArticle);
					
					// 将候选图以articleIndex-feedItemId进行存储
					if(candidateImageListMap != null && candidateImageListMap.size() > 0) {
						// Keys look like "0-4711", rule 0 and feed item 4711; findBestSelection
						// and findProperArticle rebuild the same strings to look images up.
						Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
						
						while(imageKeyIt.hasNext()) {
							Long feedItemIdKey = imageKeyIt.next();
							
							candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
						}
					}
					
					// for logging info during image selecting
					try {
						logVo.setStepComments((new String(logVo.getStepComments(),ConfigProperties.charset) 
						+ "The candidate images' amount is " + (candidateImageListMap != null? candidateImageListMap.size(): 0))
						.getBytes(ConfigProperties.charset));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				// for logging info for this time's calc
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
				
				// The index advances once per rule, keeping keys dense from 0, which the later
				// loops over 0 to size minus one depend on.
				articleIndex++;
			}
		}
		
		// 查找文章开始
		if (systemRule.getSidebars() != null) {						
			for (Sidebar sidebar : systemRule.getSidebars().getSidebar()) {
				// A sidebar with select_article_by_pdm "true" becomes one fake rule standing for
				// several articles. Its max_article_count defaults to 25 when it is missing or not
				// a number, since Integer.parseInt of null also throws NumberFormatException.
				if(!StringHelper.isEmpty(sidebar.getSelect_article_by_pdm()) && sidebar.getSelect_article_by_pdm().equalsIgnoreCase("true")) {//构建一个临时的article，用于支持findCandidateArticle的调用
					int maxSideBarArticleCount = 25;
					try{
						maxSideBarArticleCount = Integer.parseInt(sidebar.getMax_article_count());
					}catch(NumberFormatException e){}
					
					// The fake rule's id is the rule index plus one, while its ruleMap key is the
					// index itself; no description is stored for it in pdmArticleDesc.
					Article fakeSidebarArticle = initialFakeSidebarArticle(articleIndex.intValue()+1, sidebar, maxSideBarArticleCount);
					ruleMap.put(articleIndex, fakeSidebarArticle);
					
					if(IS_RECORD_SELECTION_PROCESS) {
						stepVo = new ArticleSelectionStepVO();
						stepVo.setStartTime(System.currentTimeMillis());
					}

					log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Fake Sidebar Article, sidebar->" + sidebar.getName() + ", articleId->" + (articleIndex+1));
					// The fake sidebar uses its own query without a char-count range, passing
					// twice its max article count to SQLHelper.
					candidateArticles = findCandidateArticlesForFakeSideBarArticles(reportComponent, fakeSidebarArticle, 
							contentFeedInfoIds, new MiscOptions());
					
					// Fake sidebar candidates are stored under the fake rule's key exactly like
					// any other rule's, so the duplicate filter below treats them the same.
					candidateArticleMap.put(articleIndex, candidateArticles);
					rawCandidateArticleMap.put(articleIndex, candidateArticles);

					if(IS_RECORD_SELECTION_PROCESS) {
						stepVo.setTaskId(reportComponent.getTaskId());
						stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
						stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
						stepVo.setClientId(reportComponent.getClientId());
						stepVo.setResourceId(reportComponent.getResourceId() + "");
						stepVo.setCreateDatetime(DateHelper.now());
						stepVo.setEndTime(System.currentTimeMillis());
						stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
						
						try {
							stepVo.setArticleFilter(("Fake Template Rule(Candidate Articles to be selected by PDM)").getBytes(ConfigProperties.charset));
							stepVo.setParameters(("Select " + String.format("Sidebar \"%s\"", sidebar.getName()) + ",\n" 
									  + "FeedIds: " + contentFeedInfoIds + ",\n" 
									  + "Article time range: [" + reportComponent.getStartDateStr() + "," + reportComponent.getEndDateStr() + "]\n" 
									  + ")" 
									  + "\nOrder by: NODE_FLAG DESC, CHAR_COUNT DESC,  PUBLISH_DATETIME DESC " ).getBytes(ConfigProperties.charset));
							stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
							stepVo.setZipUrl(generateZipUrl(candidateArticles));
							stepVo.setStepComments(("find " + String.format("Sidebar \"%s\"", sidebar.getName()) +"'s candidates are "+ (candidateArticles != null ? candidateArticles.size() : 0)).getBytes(ConfigProperties.charset));
						}catch(UnsupportedEncodingException e){
							e.printStackTrace();
						}
						
						DataHelper2.insertArticleSelectionStepToDB(stepVo);
					}

					// for logging info during article selecting
					logVo = new ReportCalcLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId()+"");
					StringBuilder ids = new StringBuilder(getIds(candidateArticles));
					try {
						logVo.setStepComments(((String.format("Sidebar \"%s\"", sidebar.getName()))
												+ ", the candidate articles' total number is "+ candidateArticles.size()
												+ ", and their feeditem ids are " + ids + ".")
											 .getBytes(ConfigProperties.charset));
					}catch(UnsupportedEncodingException e1){
						e1.printStackTrace();
					}
					
					//查找配图
					candidateImageListMap = findCandidateImages(reportComponent, candidateArticles, 0, null);
							
					// 将候选图以articleIndex-feedItemId进行制造存储
					if(candidateImageListMap != null && candidateImageListMap.size() > 0) {
						// Sidebar candidates were searched for images with coloration 0 and no
						// rule, so no size minimum applied; findBestSelection later keeps only the
						// first image above 100 by 100 pixels per article.
						Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
						
						while(imageKeyIt.hasNext()) {
							Long feedItemIdKey = imageKeyIt.next();
							
							candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
						}
					}
					// for logging info during image selecting
					try {
						logVo.setStepComments((new String(logVo.getStepComments(),ConfigProperties.charset) 
						+ "The candidate images' amount is "+ (candidateImageListMap != null ? candidateImageListMap.size() : 0)).getBytes(ConfigProperties.charset));
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}

					// for logging info for this time's calc
					logVo.setCreateDatetime(DateHelper.now());
					DataHelper2.insertReportCalcLogToDB(logVo);
					
					articleIndex++;
				}else{
					// Ordinary sidebars get one rule per listed article, handled exactly like a
					// main article: the same trim switch, query, image search and key numbering.
					for(Article sidebarTargetArticle : sidebar.getArticle()){
						if(reportComponent.isPdmOptionContentClippingFlag() &&
								reportComponent.isAllowAutotrimPropertyInJobserver() &&
								sidebarTargetArticle.isNeedTrim()){
							sidebarTargetArticle.setTrimContentInJobserver(true);
						}
						
						// The description names the sidebar and the article id, e.g. Sidebar
						// "News", Article #2.
						ruleMap.put(articleIndex, sidebarTargetArticle);
						pdmArticleDesc.put(articleIndex, String.format("Sidebar \"%s\", Article #%d", 
								sidebar.getName(),
								sidebarTargetArticle.getId()));
						
						if(IS_RECORD_SELECTION_PROCESS) {
							stepVo = new ArticleSelectionStepVO();
							stepVo.setStartTime(System.currentTimeMillis());
						}

						log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Sidebar Article, sidebar->" + sidebar.getName() + ", articleId->" + sidebarTargetArticle.getId());
						candidateArticles = findCandidateArticles(reportComponent, sidebarTargetArticle, contentFeedInfoIds, new MiscOptions());
						
						candidateArticleMap.put(articleIndex, candidateArticles);
						rawCandidateArticleMap.put(articleIndex, candidateArticles);

						if(IS_RECORD_SELECTION_PROCESS) {
							stepVo.setTaskId(reportComponent.getTaskId());
							stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
							stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
							stepVo.setClientId(reportComponent.getClientId());
							stepVo.setResourceId(reportComponent.getResourceId() + "");
							stepVo.setCreateDatetime(DateHelper.now());
							stepVo.setEndTime(System.currentTimeMillis());
							stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
							
							try {
								stepVo.setArticleFilter(("Template Rule (isUseCharCountClose - " + sidebarTargetArticle.getUseCloseCharCount() + ")").getBytes(ConfigProperties.charset));
								stepVo.setParameters(("Select " + (String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId())) + ",\n" 
										  + "FeedIds: " + contentFeedInfoIds + ",\n" 
										  + "Article time range: [" + reportComponent.getStartDateStr() + "," + reportComponent.getEndDateStr() + "]\n" 
										  + "isRequireImage: " + sidebarTargetArticle.isNeedImage() + ",\n"
										  + "Image: [" + sidebarTargetArticle.getTotalMinFigCount() + ", " + sidebarTargetArticle.getTotalMaxFigCount() + "],\n"
										  + "NeedTrim: " + sidebarTargetArticle.isTrimContentInJobserver() + ", (autoTrim: " + sidebarTargetArticle.isNeedTrim() 
										  	+ ", PdmOptionContentClippingFlag: " + reportComponent.isPdmOptionContentClippingFlag()+ ", isAllowAutotrimPropertyInJobserver: " + reportComponent.isAllowAutotrimPropertyInJobserver() + ")\n"
										  + "isCheckSameArticleTitle: " + reportComponent.isCheckSameArticleTitle() + "\n"
										  + "Order by: " + (!StringHelper.isEmpty(sidebarTargetArticle.getUseCloseCharCount()) && sidebarTargetArticle.getUseCloseCharCount().equalsIgnoreCase("true") ? ("ABS(CHAR_COUNT - " + sidebarTargetArticle.getMiddleCharCount() + ") ASC, ") : "") + "PUBLISH_DATETIME DESC").getBytes(ConfigProperties.charset));
								stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
								stepVo.setZipUrl(generateZipUrl(candidateArticles));
								stepVo.setStepComments(("find " + (String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId())) +"'s candidates are "+ (candidateArticles != null ? candidateArticles.size() : 0)).getBytes(ConfigProperties.charset));
							}catch(UnsupportedEncodingException e){
								e.printStackTrace();
							}
							
							DataHelper2.insertArticleSelectionStepToDB(stepVo);
						}

						// for logging info during article selecting
						logVo = new ReportCalcLogVO();
						logVo.setTaskId(reportComponent.getTaskId());
						logVo.setClientId(reportComponent.getClientId());
						logVo.setResourceId(reportComponent.getResourceId()+"");
						StringBuilder ids = new StringBuilder(getIds(candidateArticles));
						try {
							logVo.setStepComments(((String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()))
													+ ", the candidate articles' total number is "+ candidateArticles.size()
													+ ", and their feeditem ids are " + ids + ".")
												 .getBytes(ConfigProperties.charset));
						}catch(UnsupportedEncodingException e1){
							e1.printStackTrace();
						}
						
						// 查找配图
						if (sidebarTargetArticle.getTotalMaxFigCount() > 0) {
							Integer articleImageColoration = FeedItemImage.COLORATION_ALL;
							
							if(!StringHelper.isEmpty(sidebarTargetArticle.getImageColoration())) {
								try{
									articleImageColoration = Integer.parseInt(sidebarTargetArticle.getImageColoration());
								}catch(Exception e){}
							}
							
							candidateImageListMap = findCandidateImages(reportComponent, candidateArticles,
									articleImageColoration, sidebarTargetArticle);
							
							// 将候选图以articleIndex-feedItemId进行制造存储
							if(candidateImageListMap != null && candidateImageListMap.size() > 0) {
								Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
								
								while(imageKeyIt.hasNext()) {
									Long feedItemIdKey = imageKeyIt.next();
									
									candidateImageMap.put(articleIndex + "-" + feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
								}
							}
							// for logging image info during article selecting
							try {
								logVo.setStepComments((new String(logVo.getStepComments(),ConfigProperties.charset) 
								+ "The candidate images' amount is "+ (candidateImageListMap != null ? candidateImageListMap.size() : 0)).getBytes(ConfigProperties.charset));
							}catch(UnsupportedEncodingException e){
								e.printStackTrace();
							}
						}
						
						// for logging info for this time's calc
						logVo.setCreateDatetime(DateHelper.now());
						DataHelper2.insertReportCalcLogToDB(logVo);
						
						articleIndex++;
					}
				}
			}
		}
		// 查找文章结束
		
		///////////////////////////////////////////////////////////////////
		if (rawCandidateArticleMap != null && rawCandidateArticleMap.size() > 0) {
			// First pass: merge the raw lists of all rules into the status map, so each feed item
			// is checked for duplicates once however many rules list it.
			Iterator<Long> rawCandidateArticleKeyIt = rawCandidateArticleMap.keySet().iterator();

			// 这里是规划所有原始候选文章，主要用来判断是否重复
			while (rawCandidateArticleKeyIt.hasNext()) {
				Long rawCandidateArticleKey = rawCandidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = rawCandidateArticleMap
						.get(rawCandidateArticleKey);

				for(FeedItemVOv2 element : feedItemVOList) {
					if(!candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
						candidateArticleStatusMap.put(element.getFeedItemId(), element);
					}
				}
			}
			
			// allRawCandidates holds each distinct feed item once, in HashMap order.
			// checkDuplicateArticle then compares every one of them with the old-task and
			// group-task articles using the configured thresholds, marks the flags on the status
			// objects and returns the pairwise similarity map used by isDuplicate.
			allRawCandidates = new ArrayList<FeedItemVOv2>(candidateArticleStatusMap.values());
			
			// 检查候选文章与历史文章、TASK组文章重复
			similarityMap = checkDuplicateArticle(oldTaskArticles, relevantSubResourceTaskArticles, allRawCandidates, 
					reportComponent.isUseTextSimilarityCalc(), reportComponent.isCheckSameArticleTitle(),
					reportComponent.getOldArticlesThreshold(), 
					reportComponent.getTodayThreshold(), 
					reportComponent.getGroupThreshold(), 
					reportComponent, 
					reportComponent.getGroupAllowExceedNum());
			
			// 这里是正式生成候选文章集合（以原始候选结果为基础来源），然后以是否与历史文章和TASK组文章中的文章重复来作状态标示
			rawCandidateArticleKeyIt = rawCandidateArticleMap.keySet().iterator();
			
			// Second pass: each rule's list is rebuilt from its raw list, keeping query order and
			// dropping any article whose status object is flagged as a duplicate of old or group
			// task articles.
			while (rawCandidateArticleKeyIt.hasNext()) {
				Long rawCandidateArticleKey = rawCandidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = rawCandidateArticleMap
						.get(rawCandidateArticleKey);
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();

				if (feedItemVOList != null) {
					for (FeedItemVOv2 element : feedItemVOList) {
						// Flags are read from the shared status object, so a feed item listed
						// under several rules is judged the same way in each of them.
						FeedItemVOv2 elementWithStatus = candidateArticleStatusMap.get(element.getFeedItemId());
						
						if(elementWithStatus != null) {
							// A flagged article is only traced and left out; an article with no
							// status entry is left out as well.
							if (elementWithStatus.isDuplicateWithOldTaskArticles() || elementWithStatus.isDuplicateWithRelevantSubresourceTaskArticles()) {
								if (elementWithStatus.isDuplicateWithOldTaskArticles()) {
									selectionProcessDesc.append("Article[")
										.append(elementWithStatus.getFeedItemId())
										.append("]")
										.append(" is duplicate with old task article[")
										.append(elementWithStatus.getDuplicateOldTaskArticle().getFeedItemId())
										.append("].\n");
								}
								if (elementWithStatus.isDuplicateWithRelevantSubresourceTaskArticles()) {
									selectionProcessDesc.append("Article[")
										.append(elementWithStatus.getFeedItemId())
										.append("]")
										.append(" is duplicate with relevant task article[")
										.append(elementWithStatus.getDuplicateRelevantTaskArticle().getFeedItemId())
										.append("].\n");
								}
								// 被重复文章，不作为候选文章添加，直接丢弃
							}else{
								// 未被重复文章，作为候选文章处理
								uniqueList.add(element);
							}
						}
					}
				}
				
				// The filtered list replaces the entry in candidateArticleMap only; the raw map
				// stays untouched for the group pass and the loose pass.
				candidateArticleMap.put(rawCandidateArticleKey, uniqueList);
				
				// for logging info during article selecting
				StringBuilder ids = new StringBuilder();
				for(int i=0;i<uniqueList.size();i++){
					ids.append(uniqueList.get(i).getFeedItemId());
					if(i != uniqueList.size()-1) ids.append(",");
				}

				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId()+"");
				try {
					// Rule keys start at 0, so the log shows them one higher: key 0 appears as
					// "Article #1".
					logVo.setStepComments((
							"Article #" +  (rawCandidateArticleKey + 1) + ". Best Selection->Actual candidate articles - " + ids.toString())
							.getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
			}
		}
		
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>(); // 最终选用的文章
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>(); // 最终选用的图片
		
		boolean isAllowDuplicate = false;
		boolean isFoundMatchedArticles = false;

		// The strict pass follows: duplicates of old and group articles were already filtered out,
		// isAllowDuplicate is false, and the search also rejects candidates similar to articles
		// chosen for other rules.
		selectionProcessDesc.append("=======================================\n");
		selectionProcessDesc.append("=======\tNormal Selection\n");
		selectionProcessDesc.append("=======================================\n\n");
		
		// 无重复选取最佳文章
		isFoundMatchedArticles = findBestSelection(
				ruleMap, finalSelectionArticleMap,
				finalSelectionImageMap, candidateArticleMap, 
				candidateImageMap, reportComponent, oldTaskImages, 
				feedItemImageMap, isAllowDuplicate, systemRule, similarityMap, 
				candidateArticleStatusMap, false, selectionProcessDesc);
		
		// When the strict pass fails and the component allows group duplicates, lists are rebuilt
		// keeping group duplicates and dropping only old-task duplicates, and findProperArticle
		// then lets group duplicates through up to groupAllowExceedNum.
		if(!isFoundMatchedArticles) {
			// 重复选取最佳文章（仅对任务文章组有效）
			if (reportComponent.isAllowGroupDuplicate()
					&& rawCandidateArticleMap != null && rawCandidateArticleMap.size() > 0) {
				// 仅排除与历史文章重复的候选文章
				Iterator<Long> rawCandidateArticleKeyIt = rawCandidateArticleMap.keySet().iterator();

				rawCandidateArticleKeyIt = rawCandidateArticleMap.keySet().iterator();
				
				while (rawCandidateArticleKeyIt.hasNext()) {
					Long rawCandidateArticleKey = rawCandidateArticleKeyIt.next();
					List<FeedItemVOv2> feedItemVOList = rawCandidateArticleMap
							.get(rawCandidateArticleKey);
					List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();

					if (feedItemVOList != null) {
						for (FeedItemVOv2 element : feedItemVOList) {
							FeedItemVOv2 elementWithStatus = candidateArticleStatusMap.get(element.getFeedItemId());
							
							if(elementWithStatus != null) {
								// Here group duplicates stay in; only articles marked as
								// duplicates of old task articles are left out.
								if (elementWithStatus.isDuplicateWithOldTaskArticles()) {
									// 被重复文章，不作为候选文章添加，直接丢弃
								}else{
									// 未被重复文章，作为候选文章处理
									uniqueList.add(element);
								}
							}
						}
					}
					
					candidateArticleMap.put(rawCandidateArticleKey, uniqueList);
					
					// for logging info during article selecting
					StringBuilder ids = new StringBuilder();
					for(int i=0;i<uniqueList.size();i++){
						ids.append(uniqueList.get(i).getFeedItemId());
						if(i != uniqueList.size()-1) ids.append(",");
					}

					logVo = new ReportCalcLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId()+"");
					try {
						logVo.setStepComments((
								"Article #" +  (rawCandidateArticleKey + 1) + ". Allow Duplicate with group tasks->Actual candidate articles - " + ids.toString())
								.getBytes(ConfigProperties.charset));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					logVo.setCreateDatetime(DateHelper.now());
					DataHelper2.insertReportCalcLogToDB(logVo);
				}
				
				// The selection maps are cleared so the second search starts from nothing; the
				// failed first pass already put back any rules it dropped.
				isAllowDuplicate = true;
				finalSelectionArticleMap.clear();
				finalSelectionImageMap.clear();
				
				selectionProcessDesc.append("=======================================\n");
				selectionProcessDesc.append("=======\tAllow Duplication Selection\n");
				selectionProcessDesc.append("=======================================\n\n");
				
				// 允许重复选取最佳文章
				isFoundMatchedArticles = findBestSelection(
						ruleMap, finalSelectionArticleMap,
						finalSelectionImageMap, candidateArticleMap,
						candidateImageMap, reportComponent, oldTaskImages, 
						feedItemImageMap, isAllowDuplicate, systemRule, similarityMap, 
						candidateArticleStatusMap, false, selectionProcessDesc);
			}
		}
		
		// 找到合适配图，这里若有配图源，默认使用配图源的图片
		if(isFoundMatchedArticles) {
			// A figure-source image is picked only after a successful selection, and only when
			// figure sources were configured.
			if(reportComponent.getFigSourceList() != null && reportComponent.getFigSourceList().size() > 0) {
				// 配图源图片
				findProperFigSourceImages(reportComponent, oldTaskImages, figSourceCandidateImageMap, finalSelectionImageMap);
			}
		}
		
		// 删除废弃图片
		removeTmpImageFile(tmpTaskImageVOMap, tmpFeedItemImageVoMap);
		
		// Messages are moved onto the component before the success test, so they are kept
		// whichever way this method exits.
		if (errorMessages.size() > 0) {
			reportComponent.getMessages().addAll(errorMessages);
		}
		
		// The list is created on demand because the metas of the chosen articles are appended to
		// it just below.
		if(reportComponent.getPageSemanticsMetas() == null) {
			reportComponent.setPageSemanticsMetas(new ArrayList<>());
		}
		
		// 收集选中文章的 PageSemanticsMeta
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		// Each rule that got a page semantics meta adds it, its feed item id and its candidate
		// article to the component; the keys of ruleMap and finalSelectionArticleMap match, so the
		// article found by key is the one the rule used.
		while(ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			
			// Metas are collected only after a successful search; a failed search adds nothing
			// here, leaving the list to the loose pass.
			if(isFoundMatchedArticles && articleRule.getPsm() != null) {
				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
				reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				reportComponent.getCandidateFeedItemMap().put(
						articleRule.getUsedFeedItemId(),
						finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		
		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() 
				+ ", errorMessages.size - " + errorMessages.size()
				+ ", isFoundMatchedArticles - " + isFoundMatchedArticles);
		// 判断定向与主版版面是否均被找到内容，如找到则返回
		if (errorMessages.size() == 0 && isFoundMatchedArticles) { // 全部版面均被找到
			// Success needs an empty message list and a complete match; the whole trace is then
			// logged once and the component returned.
			log.info(":::[autopopulate][ForBestSelection]return a valid reportComponent for taskId->" + unprocessedTask.getTaskId());
			
			reportComponent.setFoundValidArticlesForPdf(true);
			
			// for logging this time's calc
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId()+"");
			logVo.setStepCommentsStr("ARTICLE SELECTION PROCESS \n\n" + selectionProcessDesc.toString());
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);
			
			return reportComponent; // 直接返回预算结果
		}
		
		// 如超过系统规定时间则采用宽松法则查找文章
		if(new Timestamp(System.currentTimeMillis()).after(
				new Timestamp(unprocessedTask.getCreateDatetime().getTime() + 3600000 
						* ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L)))) {
			// 定向与主版版面均需重新查找
			finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>(); // 最终选用的文章
			// Reached only past the same deadline used for the feed wait; before it the method
			// falls through to the null return at the end. Fresh selection maps are used here so
			// nothing from the failed passes carries over.
			finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>(); // 最终选用的图片

			if(IS_RECORD_SELECTION_PROCESS) {
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}
			// 使用宽松法则查找文章
			for (Article rule : ruleMap.values()) {
				// Clearing psm on every rule ensures that only rules filled by the loose pass are
				// collected further down.
				rule.setPsm(null);
			}
			// executeLooseRule searches the unfiltered raw lists without old task images and with
			// duplicates allowed, so among selected articles only the same id or the same title
			// rejects a candidate.
			boolean isFoundOne = executeLooseRule(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, reportComponent, 
					systemRule, candidateArticleStatusMap, similarityMap, rawCandidateArticleMap, candidateImageMap,
					feedItemImageMap, selectionProcessDesc);
			
			if(IS_RECORD_SELECTION_PROCESS) {
				stepVo.setTaskId(reportComponent.getTaskId());
				stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
				stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " 
										+ reportComponent.getGenerateOptions().getTemplateName() + ")");
				stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId() + "");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
				
				try {
					stepVo.setArticleFilter(("Loose Rule").getBytes(ConfigProperties.charset));
					stepVo.setParameters(("FeedInfoIds: " + contentFeedInfoIds + "\nTime Range: [" + reportComponent.getStartDateStr() + " , "
							+ reportComponent.getEndDateStr() + "]\nOrder by: CHAR_COUNT DESC").getBytes(ConfigProperties.charset));
					stepVo.setArticleOut(getIds(reportComponent.getSelectedFeedItemIds()).getBytes(ConfigProperties.charset));
					// candidateArticles here is whatever list the candidate loop assigned last;
					// with zip generation off the link is empty anyway.
					stepVo.setZipUrl(generateZipUrl(candidateArticles));
					stepVo.setStepComments(("use loose rule to populate the articles").getBytes(ConfigProperties.charset));
					
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				
				DataHelper2.insertArticleSelectionStepToDB(stepVo);
			}

			// 找到合适配图，这里若有配图源，默认使用配图源的图片
			if(reportComponent.getFigSourceList() != null && reportComponent.getFigSourceList().size() > 0) {
				// 配图源图片
				findProperFigSourceImages(reportComponent, null, figSourceCandidateImageMap, finalSelectionImageMap);
			}
			
			// 开始填充内容
			ruleMapKeyIt = ruleMap.keySet().iterator();
			// Rules the loose pass left without a meta are skipped; every other rule adds its
			// meta, feed item id and article to the component.
			while(ruleMapKeyIt.hasNext()) {
				Long ruleMapKey = ruleMapKeyIt.next();
				Article articleRule = ruleMap.get(ruleMapKey);
				
				if(articleRule.getPsm() != null) {
					reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
					reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
					reportComponent.getCandidateFeedItemMap().put(
							articleRule.getUsedFeedItemId(),
							finalSelectionArticleMap.get(ruleMapKey));
				}
			}
			
			log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() + ", use loose rule to find a selection.");
			// Past the deadline the component is returned even when nothing was found, marked with
			// foundValidArticlesForPdf false, unlike the null return before the deadline.
			if(isFoundOne) {
				reportComponent.setFoundValidArticlesForPdf(true);
				log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() + ", find a general result, not a good one");
			}else{
				reportComponent.setFoundValidArticlesForPdf(false);
				log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() + ", no new valid articles for it.");
			}
			// for logging this time's calc
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId()+"");
			logVo.setStepCommentsStr("ARTICLE SELECTION PROCESS \n\n" + selectionProcessDesc.toString());
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);
			
			return reportComponent;
		}
		
		// for logging this time's calc
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		try {
			// Priority 0 is labelled auto; any other value is labelled manual.
			logVo.setStepComments(("No valid articles found now. " + (reportComponent.getPriority() == 0 ? "--auto" : "--manual")).getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->" + unprocessedTask.getTaskId());
		
		// for logging this time's calc
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
		logVo.setStepCommentsStr("ARTICLE SELECTION PROCESS \n\n" + selectionProcessDesc.toString());
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		return null; // 找不到合适文章，则返回空值
	}

	/**
	 * Builds the prototype rule for a PDM sidebar. The figure range string is "0 " plus the max
	 * count, e.g. "0 25", and the sidebar's image_type decides whether it is stored as required,
	 * optional or inline figures; an empty type means inline, and an unknown non-empty type sets
	 * none of them.
	 */
	private Article initialFakeSidebarArticle(int articleIndex, 
			Sidebar sidebar, 
			int maxSideBarArticleCount){
		Article fakeSidebarArticle = new Article();
		fakeSidebarArticle.setSelectByPDM(true);
		fakeSidebarArticle.setType("sidebar");
		fakeSidebarArticle.setId(articleIndex);
		fakeSidebarArticle.setMaxArticleCount(maxSideBarArticleCount);
		
		// Minimum 0 and maximum equal to the article count, so each sidebar article may take an
		// image but none is forced to.
		String figNumber = "0 "+maxSideBarArticleCount;
		if(!StringHelper.isEmpty(sidebar.getImage_type())){
			if(sidebar.getImage_type().equalsIgnoreCase("required_fig")){
				fakeSidebarArticle.setRequired_fig(figNumber);
			}else if(sidebar.getImage_type().equalsIgnoreCase("optional_fig")){
				fakeSidebarArticle.setOptional_fig(figNumber);
			}else if(sidebar.getImage_type().equalsIgnoreCase("inline_fig")){
				fakeSidebarArticle.setInline_fig(figNumber);
			}
		}else{
			fakeSidebarArticle.setInline_fig(figNumber);
		}

		return fakeSidebarArticle;
	}

	/**
	 * Marks the trace and runs findBestSelection in loose mode on the raw candidate lists, with no
	 * old task images and duplicates allowed; its boolean result is returned unchanged.
	 */
	private boolean executeLooseRule(Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			ReportComponent reportComponent,
			ContentRules systemRule,
			Map<Long, FeedItemVOv2> candidateArticleStatusMap,
			Map<String, Boolean> similarityMap, 
			Map<Long, List<FeedItemVOv2>> rawCandidateArticleMap, 
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			Map<Long, List<FeedItemImageVO>> feedItemImageMap, 
			StringBuilder selectionProcessDesc) throws DBException {

		boolean isLooseRule =true;
		selectionProcessDesc.append("=======================================\n");
		selectionProcessDesc.append("=======\tLoose Rule Selection\n");
		selectionProcessDesc.append("=======================================\n\n");
		return findBestSelection(ruleMap, 
				finalSelectionArticleMap, 
				finalSelectionImageMap, 
				rawCandidateArticleMap,
				candidateImageMap,
				reportComponent, 
				null, 
				feedItemImageMap,
				true, systemRule, 
				similarityMap,
				candidateArticleStatusMap, 
				isLooseRule,
				selectionProcessDesc);

	}

	/**
	 * Chooses the articles of a PDM sidebar from its candidates. Each candidate is compared with
	 * the main selections and with sidebar articles accepted before it, and accepted ones join
	 * that comparison list. Candidates come in HashMap order of their feed item ids, so the caller
	 * sorts the result; one step record is written at the end.
	 */
	public static List<FeedItemVOv2> findNonDuplicatesForSidebar(Map<Long, FeedItemVOv2> candidateArticleStatusMapForSidebarArticles,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			ReportComponent reportComponent, 
			Map<String, Boolean> similarityMap, 
			Map<Long, FeedItemVOv2> candidateArticleStatusMapForAll,
			boolean isLooseRule,
			StringBuilder selectionProcessDesc) throws DBException {

		selectionProcessDesc.append("\nSelect non-Duplicates for Sidebar\n\n")
		.append("The amount of candidate articles for Sidebar ")
		.append(candidateArticleStatusMapForSidebarArticles != null? candidateArticleStatusMapForSidebarArticles.size():0)
		.append("\n");

		selectionProcessDesc.append("The candidate articles for Sidebar are ");

		List<FeedItemVOv2> selectedSidebarArticleList = new ArrayList<FeedItemVOv2>();

		// With no candidates the trace says None and an empty list is returned, without a step
		// record.
		if(candidateArticleStatusMapForSidebarArticles==null||
				candidateArticleStatusMapForSidebarArticles.size()<=0){
			selectionProcessDesc.append("None\n");
			return selectedSidebarArticleList;
		}
		selectionProcessDesc.append(getIds(new ArrayList<FeedItemVOv2>(candidateArticleStatusMapForSidebarArticles.values())))
		.append("\n");
		
		
		//for recording step info
		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setStartTime(System.currentTimeMillis());	

		Iterator<Long> candidateArticleStatusMapKeyItForSidebar =candidateArticleStatusMapForSidebarArticles.keySet().iterator();
		StringBuffer taskArticleIdStr = new StringBuffer();
		Long key;
		FeedItemVOv2 existArticle;

		//将主文章中已经选择出来的文章放在List列表中
		Iterator<Long> selectedArticleIt = finalSelectionArticleMap.keySet().iterator();
		List<FeedItemVOv2> selectedArticles = null;
		// The comparison list starts as a copy of the main selections and grows with every
		// accepted sidebar article, so two near-identical sidebar candidates are not both chosen.
		if(finalSelectionArticleMap == null|| finalSelectionArticleMap.isEmpty()){
			selectedArticles = new ArrayList<FeedItemVOv2>();
		}else{
			selectedArticles = new ArrayList<FeedItemVOv2>(finalSelectionArticleMap.values());
		}

		StringBuilder selectionids = new StringBuilder();
		for(int i=0;i<selectedArticles.size();i++){
			selectionids.append(selectedArticles.get(i).getFeedItemId());
			if(i!=selectedArticles.size()-1){
				selectionids.append(",");
			}
		}
		selectionProcessDesc.append("Selected Main/Sidebar Articles->").append(selectionids).append("\n");
		while(selectedArticleIt.hasNext()){
			key = selectedArticleIt.next();
			existArticle = finalSelectionArticleMap.get(key);
			taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");
		}

		// Counts group duplicates accepted in this call; it starts at 0 on each call and is
		// compared with groupAllowExceedNum, separately from the component's running exceed count.
		int duplicateCount = 0; 
		Long feedItemId;
		FeedItemVOv2 feedItem;
		FeedItemVOv2 vo;
		while(candidateArticleStatusMapKeyItForSidebar.hasNext()){
			feedItemId = candidateArticleStatusMapKeyItForSidebar.next();
			feedItem = 	candidateArticleStatusMapForSidebarArticles.get(feedItemId);		

			//将此文章与每个选中的文章进行比较，发生重复，不选。
			if(!isLooseRule){
				// In strict mode the full check, including similarity scores, is stored on the
				// candidate, and a positive result rejects it at once.
				boolean isDuplicateWithOtherCandidates = isDuplicate(similarityMap, feedItem, selectedArticles);
				feedItem.setDuplicateWithOtherCandidates(isDuplicateWithOtherCandidates);
			}

			selectionProcessDesc.append("Sidebar candidate->").append(feedItem.getFeedItemId());

			if(!isLooseRule && feedItem.isDuplicateWithOtherCandidates()){
				selectionProcessDesc.append(" is DUPLICATE with selected articles.\n");
				continue;
			}else{
				// The status object carries the old and group duplicate flags; a candidate missing
				// from the status map is neither selected nor traced any further.
				vo = candidateArticleStatusMapForAll.get(feedItem.getFeedItemId());
				if(vo!=null){
					boolean isDuplicate = false;
					boolean isValidDuplicate = false;
					if(!isLooseRule && vo.isDuplicateWithOldTaskArticles())
						isDuplicate = true;
					if(!isLooseRule && vo.isDuplicateWithRelevantSubresourceTaskArticles())
						isDuplicate = true; 

					// The id and title check applies in both modes. Otherwise a group duplicate is
					// let through while the allowance lasts: with groupAllowExceedNum 1 the first
					// such candidate is accepted and counted, and the second is rejected because 1
					// > 1 fails and its group flag already marked it.
					if(isDuplicate(similarityMap, feedItem, selectedArticles, true)){
						isDuplicate = true;
					}else if(!isLooseRule&&reportComponent.isAllowGroupDuplicate()&& 
							reportComponent.getGroupAllowExceedNum()>duplicateCount&&
							vo.isDuplicateWithRelevantSubresourceTaskArticles()){
						duplicateCount++;
						isDuplicate = true;
						isValidDuplicate = true;
					}

					// A candidate is dropped when it counts as a duplicate that the group
					// allowance did not let through.
					if(isDuplicate && !isValidDuplicate){
						selectionProcessDesc.append(" is Duplicate with old/relevant/selected articles.\n");
						continue;
					}


					//将候选文章与已选文章进行比较，发生重复，不选
					if(!isLooseRule&&isDuplicate(similarityMap, vo,
							selectedArticles)){
						// In strict mode a final similarity test with the status object against
						// the current comparison list can still skip the candidate, without a
						// trace line.
						continue;	
					}

					selectedSidebarArticleList.add(feedItem);
					taskArticleIdStr.append(feedItemId).append(",");
					selectedArticles.add(feedItem);
					selectionProcessDesc.append(" is selected.\n");
				}
			}
		}
		

		selectionids = new StringBuilder();

		for(int i=0;i<selectedArticles.size();i++){
			selectionids.append(selectedArticles.get(i).getFeedItemId());
			if(i!=selectedArticles.size()-1){
				selectionids.append(",");
			}
		}

		selectionProcessDesc.append("\nFinal Selected Main/Sidebar Articles->").append(selectionids).append("\n");
		//record the STEP OF CONTENT SELECTION
		List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>(candidateArticleStatusMapForSidebarArticles.values()) ;
		List<FeedItemVOv2> articleOut = selectedSidebarArticleList;
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle()+
					" (templateName: "+reportComponent.getGenerateOptions().getTemplateName()+")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId((reportComponent.getResourceId()) + "");
		stepVo.setCreateDatetime(DateHelper.now());

		stepVo.setEndTime(System.currentTimeMillis());
		stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());

		// The step's filter label names the comparison used: topic or term similarity when text
		// similarity is on, a same-title check otherwise, and a fixed loose-rule label in loose
		// mode.
		String algorithm = "";

		if(reportComponent.isUseTextSimilarityCalc()){
			if(TextSimilarityUtil.IS_USE_TOPIC){
				algorithm = "Topic Similarity";
			}else{
				algorithm = "Term Similarity";
			}
		}else{
			algorithm = "Check SameTitle";
		}
		algorithm += "(within edition) for Sidebar articles";
		
		if(isLooseRule)
			algorithm = "Loose Rule(only check the same title with each other)";
		try {
			stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));

			stepVo.setParameters(("isUseTextSimilarityCalc: "+reportComponent.isUseTextSimilarityCalc()+"\n"+
					"Threshold: "+(reportComponent.getTodayThreshold()!=null?reportComponent.getTodayThreshold():"")+"\n"+
					"isCheckSameArticleTitle: "+reportComponent.isCheckSameArticleTitle()+"\n").getBytes(ConfigProperties.charset));
			stepVo.setArticleIn(getIds(articleIn).getBytes(ConfigProperties.charset));
			stepVo.setArticleOut(getIds(articleOut).getBytes(ConfigProperties.charset));
			stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		//end of inserting the step record

		return selectedSidebarArticleList;
	}

	/**
	 * Packs candidate texts into a zip and uploads it for the step record. Each text goes to
	 * <feedItemId>.txt under the base dir, the files are zipped, the zip is uploaded through
	 * CloudUtil, and the local files are removed afterwards. Returns "" when disabled, for an
	 * empty list, or when zipping or uploading fails.
	 */
	private static String generateZipUrl(List<FeedItemVOv2> candidateArticles){
		if(!IS_NEED_GENERATE_ZIPFILE)
			return "";
		String zipUrl = "";
		if(candidateArticles!=null&&candidateArticles.size()>0){
			String[] fileContents = new String[candidateArticles.size()];
			String[] filePaths = new String[candidateArticles.size()];
			List<String> filesList = new ArrayList<String>();
			// The zip name carries a random UUID, so concurrent runs write different zip files.
			String zipFilePath =  FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");
			
			for(int i=0;i<candidateArticles.size();i++){	
				fileContents[i] = candidateArticles.get(i).getTextNode();
				filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), candidateArticles.get(i).getFeedItemId()+".txt");
				if(IS_NEED_GENERATE_ZIPFILE)
					ConverterHelper.writeFile(fileContents[i], filePaths[i]);
				// A repeated feed item id produces the same path, which enters the zip list only
				// once.
				if(!filesList.contains(filePaths[i])){
					filesList.add(filePaths[i]);
				}	
			}
			boolean isZipFileReady = false;
			isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, null);
			if(isZipFileReady){	
				int expiredMilliseconds = -1702967296;
				try {
					zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Text files and the zip are removed whether or not the upload worked.
			for(int i=0;i<filePaths.length;i++){
				File file = new File(filePaths[i]);
				if (file.exists()) {
					file.delete();
				}
			}
			File file = new File(zipFilePath);
			if (file.exists()) {
				file.delete();	
			}	
		}
		return zipUrl;

	}

	/**
	 * Joins the ids of known element types with commas, without repeats and in first-seen order;
	 * elements of other types or with null ids are skipped. Three TaskInfo with ids 5, 7, 5 give
	 * "5,7", and a null or empty list gives "".
	 */
	private static String getIds(List list){
		StringBuilder ids = new StringBuilder();
		HashMap<Long,Long> idMap = new HashMap<Long,Long>();
		if(list!=null&&list.size()>0){
			Long id = null;
			for(int i=0;i<list.size();i++){
				id = null;
				if(list.get(i) instanceof TaskImageVO){
					id = ((TaskImageVO)list.get(i)).getTaskImageId();
				}else if(list.get(i) instanceof TaskArticleVO){
					id = ((TaskArticleVO)list.get(i)).getTaskArticleId();
				}else if(list.get(i) instanceof FeedItemImageVO){
					id = ((FeedItemImageVO)list.get(i)).getFeedItemImageId();
				}else if(list.get(i) instanceof TaskInfo){
					id = ((TaskInfo)list.get(i)).getTaskId();
				}else if(list.get(i) instanceof FeedItemVOv2){
					id = ((FeedItemVOv2)list.get(i)).getFeedItemId();
				}else if(list.get(i) instanceof Long){
					id = (Long)list.get(i);
				}

				if(id!=null&&!idMap.containsKey(id)){
					idMap.put(id, id);
					ids.append(id).append(",");
				}
			}
		}

		// Only the trailing comma is removed, so "5,7," becomes "5,7".
		if(ids.toString().endsWith(",")){
			return ids.substring(0, ids.length()-1);
		}

		return ids.toString();
	}

	/**
	 * Full check: same id or title, then similarity scores for each selected article.
	 */
	private static boolean isDuplicate(Map<String, Boolean> similarityMap, FeedItemVOv2 vo,
			List<FeedItemVOv2> selectedArticles){
		return isDuplicate(similarityMap, vo, selectedArticles, false);
	}

	/**
	 * Checks a candidate against a list of selected articles. It returns false outright when the
	 * map, the candidate or the list is missing or empty, even for identical titles. Otherwise the
	 * same feed item id, or titles equal after trimming and ignoring case such as " Rain Today "
	 * and "rain today", mark a duplicate; unless onlyCheckSameTitleForTodayEditon is set, the
	 * similarity map is then consulted pair by pair through FeedItemDAOv7.
	 */
	private static boolean isDuplicate(Map<String, Boolean> similarityMap, FeedItemVOv2 vo,
			List<FeedItemVOv2> selectedArticles, boolean onlyCheckSameTitleForTodayEditon) {
		//将此候选文章与已选文章进行比较，发生重复，不选
		FeedItemVOv2 selectedArticle;
		boolean isDuplicate = false;
		if(similarityMap!=null&&
				vo!=null&&
				selectedArticles!=null&&
				selectedArticles.size()>0){
			for(int i=0;i<selectedArticles.size();i++){
				selectedArticle = selectedArticles.get(i);
				if(selectedArticle.getFeedItemId().longValue() == vo.getFeedItemId().longValue() || 
						selectedArticle.getFeedItemHeadline().toLowerCase().trim().
						equalsIgnoreCase(vo.getFeedItemHeadline().toLowerCase().trim())){ 
					isDuplicate = true;
					break;
				}
				if(!onlyCheckSameTitleForTodayEditon){
					isDuplicate = isDuplicate(similarityMap, vo, selectedArticle);
					if(isDuplicate)
						break;
				}
			}
		}	
		return isDuplicate;
	}

	/**
	 * Best selection in this version fills the main article rules first. It then expands a
	 * PDM-selected sidebar prototype into one rule per chosen sidebar article.
	 */
	// Builds the candidate lists for the main articles, runs the proper-article search,
	// selects the non-duplicate sidebar articles and their images, and fills in the article rules.
	public boolean findBestSelection(Map<Long, Article> ruleMap, 
									 Map<Long, FeedItemVOv2> finalSelectionArticleMap, 
									 Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, 
									 Map<Long, List<FeedItemVOv2>> candidateArticleMap,
									 Map<String, List<FeedItemImageVO>> candidateImageMap, 
									 ReportComponent reportComponent,
									 List<TaskImageVO> oldTaskImages,
									 Map<Long, List<FeedItemImageVO>> feedItemImageMap,
									 boolean isAllowDuplicate,
									 ContentRules systemRule,
									 Map<String, Boolean> similarityMap,
									 Map<Long, FeedItemVOv2> candidateArticleStatusMap,
									 boolean isLooseRule,
									 StringBuilder selectionProcessDesc) throws DBException {
		
		// Starts as true and is cleared by the final checks when a rule lacks an article or enough
		// matched images.
		boolean isFoundMatchedArticles = true;
		
		Long articleRuleIndex = 0L;
		// The search starts at candidate 0 of rule 0 with -1 as parent index, which marks the root
		// level.
		int candidateArticleIndexOfHigh = -1;
		int candidateArticleIndexOfLow = 0;
		// Records which candidate index each rule took; moveToNext reads it to restore the
		// grandparent level when backtracking up two levels.
		Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();
		
		selectionProcessDesc.append("TaskId->").append(reportComponent.getTaskId()).append("\n").append("pdmOptionClippingFlag->" + reportComponent.isPdmOptionContentClippingFlag() + "\n\n");
	
		// Collects valid images that did not fit a rule's figure caps, per feed item.
		Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		// get the fake sidebar, which must be the last article rule
		Article fakeSidebarArticle = null;
		Long fakeSidebarArticleIndex = -1L;
		List<FeedItemVOv2> candidatesForSidebar = null;
		// Only the rule with the highest key can be the PDM sidebar prototype. If that rule is not
		// PDM-selected there is no prototype, and a PDM sidebar in any other position is searched
		// like an ordinary rule.
		if (ruleMap != null && ruleMap.size() > 0) {
			
			// The last key is size minus one because keys are dense from 0.
			fakeSidebarArticleIndex = new Long((long) (ruleMap.size() - 1));
			fakeSidebarArticle = ruleMap.get(fakeSidebarArticleIndex);
			
			log.info("===================== fakeSidebarArticleIndex =====step 1=======" + fakeSidebarArticleIndex + ", taskId->" + reportComponent.getTaskId());
			
			if (fakeSidebarArticle != null) {
				if (fakeSidebarArticle.isSelectByPDM()) {
					// The prototype and its candidates leave both maps during the main search and
					// are put back once it ends.
					ruleMap.remove(fakeSidebarArticleIndex);
					
					candidatesForSidebar = candidateArticleMap.get(fakeSidebarArticleIndex);
					candidateArticleMap.remove(fakeSidebarArticleIndex);
				} else {
					fakeSidebarArticle = null;
				}
			}
		}
		
		/////////////////////////////////////////////////////////////////////////
		
		Map<Long, List<FeedItemVOv2>> newCandidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		
		// Step 1 builds the search lists. With the template-level close-char-count option each
		// list is first sorted by closeness to the target length. In both branches, candidates
		// that have images under this rule and a char-count rate inside the rule's range are
		// placed at the front as image-required copies, followed by the whole list: [A(pic), B,
		// C(pic)] becomes [A*, C*, A, B, C], where * must be taken with an image.
		if (ruleMap != null && ruleMap.size() > 0) {
			
			// Step 1 : process the candidate articles
			if (!StringHelper.isEmpty(reportComponent.getSystemRules().getMainArticles().getUseCloseCharCount()) && reportComponent.getSystemRules().getMainArticles().getUseCloseCharCount().equalsIgnoreCase("true")) {
				// Sort by closest char count; candidates with a qualifying image come first as image-required copies, followed by all candidates
				
				for (int i = 0; i < ruleMap.size(); i++) {
					Long articleIndex = new Long((long) i);
					
					if (candidateArticleMap.containsKey(articleIndex)) {
						List<FeedItemVOv2> rawCandidateArticles = candidateArticleMap.get(articleIndex);
						List<FeedItemVOv2> newCandidateArticles = new ArrayList<FeedItemVOv2>();
						
						// Sorting happens in place, so the list stored in candidateArticleMap is
						// reordered too.
						Collections.sort(rawCandidateArticles, new ArticleOrderByClosestCharCountComparable());
						
						// Image-required copies are built only for rules that allow figures; other
						// rules search their plain list.
						if (ruleMap.get(articleIndex).getTotalMaxFigCount().intValue() > 0) {
							
							for (int j = 0; j < rawCandidateArticles.size(); j++) {
								if (rawCandidateArticles.get(j) == null) {
									continue;
								}
								
								boolean isValidCandidateWithImage = false;
								// The image key joins rule index and feed item id, matching how
								// the caller stored the candidate images.
								String imageMapKey = articleIndex + "-" + rawCandidateArticles.get(j).getFeedItemId();
								if ((candidateImageMap.containsKey(imageMapKey)) &&
								    (candidateImageMap.get(imageMapKey) != null && candidateImageMap.get(imageMapKey).size() > 0)) {
									
									// check the char count range
									if (rawCandidateArticles.get(j).getCloseCharCountRate() != null) {
										// A candidate without a rate does not qualify. With the
										// rule's max unset, a set min must be reached and an unset
										// min lets any rate pass; with both set the rate must lie
										// inside, so [0.1, 0.25] accepts 0.2 but not 0.3.
										if (ruleMap.get(articleIndex).getMaxCloseCharCountRate() == null) {
											// example [null, 0.25] or [0.25, null]
											if (ruleMap.get(articleIndex).getMinCloseCharCountRate() != null && 
												rawCandidateArticles.get(j).getCloseCharCountRate() >= ruleMap.get(articleIndex).getMinCloseCharCountRate()) { // [0.25, null] 
												isValidCandidateWithImage = true;
											} else if (ruleMap.get(articleIndex).getMinCloseCharCountRate() == null) { // [null, 0.25]
												isValidCandidateWithImage = true;
											}
										} else { // example [0.25, 0.25]
											if ((rawCandidateArticles.get(j).getCloseCharCountRate() >= ruleMap.get(articleIndex).getMinCloseCharCountRate()) && 
											    (rawCandidateArticles.get(j).getCloseCharCountRate() <= ruleMap.get(articleIndex).getMaxCloseCharCountRate())) {
												isValidCandidateWithImage = true;
											}
										}
									}
								} 
								
								if (isValidCandidateWithImage) {
									FeedItemVOv2 candidateWithRequireImage = new FeedItemVOv2();
		    						// The copy is shallow and only it gets the image-required
		    						// flag; the original stays further down the list, so the
		    						// article can still be chosen later without an image.
		    						BeanUtils.copyProperties(rawCandidateArticles.get(j), candidateWithRequireImage);
		    						candidateWithRequireImage.setImageRequired(true);
		    						newCandidateArticles.add(candidateWithRequireImage);
								}
							}
						}
						
						// The originals follow the copies in their own order, so every candidate
						// stays available without an image after its image-required copy.
						newCandidateArticles.addAll(rawCandidateArticles);
						newCandidateArticleMap.put(articleIndex, newCandidateArticles);
						
						// Add selection process description
						selectionProcessDesc.append("articleIndex->" + articleIndex).append(", ").append("targetCharCount->").append(ruleMap.get(articleIndex).getMiddleCharCount()).append(", ").append("autoTrim->").append(ruleMap.get(articleIndex).isTrimContentInJobserver()).append(", ");
						if (!ruleMap.get(articleIndex).isTrimContentInJobserver()) {
							// For rules without auto-trim the trace prints the rule's rate and the
							// upper char bound, middleCharCount times (1 + the component's max
							// rate), e.g. 800 times 1.25 = 1000.0.
							selectionProcessDesc.append("closetCharCount rate->[").append(ruleMap.get(articleIndex).getCloseCharCountRate()).append("]").append(",").append(ruleMap.get(articleIndex).getMiddleCharCount().intValue() * (1.0 + reportComponent.getMaxCloseCharCountRate().doubleValue())).append("]\n");
						}
						
						// Each trace entry reads id(charCount[closeCharCount, rate]), with ", pic"
						// added when the rule has images for that article.
						if (newCandidateArticles != null && newCandidateArticles.size() > 0 ) {
							selectionProcessDesc.append(newCandidateArticles.size()).append(" candidate articles found.\n").append("The new sequence->");
							for (int m = 0; m < newCandidateArticles.size(); m++) {
								selectionProcessDesc.append(newCandidateArticles.get(m).getFeedItemId()).append("(").append(newCandidateArticles.get(m).getCharCount()).append("[").append(newCandidateArticles.get(m).getCloseCharCount()).append(", ").append(newCandidateArticles.get(m).getCloseCharCountRate()).append("]");
								
								String imageMapKey = articleIndex + "-" + newCandidateArticles.get(m).getFeedItemId();
								if (candidateImageMap.containsKey(imageMapKey) && (candidateImageMap.get(imageMapKey) != null && candidateImageMap.get(imageMapKey).size() > 0)) {
									selectionProcessDesc.append(", pic");
								}
								selectionProcessDesc.append(")");
								if (m != (newCandidateArticles.size() -1)) {
									selectionProcessDesc.append(",");
								}
							}
							selectionProcessDesc.append("\n\n");
						} else {
							selectionProcessDesc.append(" no candidate articles found\n\n");
						}
					} else {
						selectionProcessDesc.append("articleIndex->" + articleIndex).append(", ").append("no candidate articles found\n\n");
					}
				}
				
			} else {
				// Without the template option the lists keep query order, and a rule that trims
				// content in the job server accepts any char count for its image-required copies.
				for (int i = 0; i < ruleMap.size(); i++) {
					Long articleIndex = new Long((long) i);
					if (candidateArticleMap.containsKey(articleIndex)) {
						List<FeedItemVOv2> rawCandidateArticles = candidateArticleMap.get(articleIndex);
						List<FeedItemVOv2> newCandidateArticles = new ArrayList<FeedItemVOv2>();
						
						if (ruleMap.get(articleIndex).getTotalMaxFigCount().intValue() > 0) {
							
							for (int j = 0; j < rawCandidateArticles.size(); j++) {
								if (rawCandidateArticles.get(j) == null) {
									continue;
								}
								
								boolean isValidCandidateWithImage = false;
								String imageMapKey = articleIndex + "-" + rawCandidateArticles.get(j).getFeedItemId();
								if ((candidateImageMap.containsKey(imageMapKey)) &&
								    (candidateImageMap.get(imageMapKey) != null && candidateImageMap.get(imageMapKey).size() > 0)) {
									
									// Trimming makes the length fit later, so the rate range is
									// not checked for these copies.
									if (ruleMap.get(articleIndex).isTrimContentInJobserver()) { // ignore char count range
										isValidCandidateWithImage = true;
									} else {
										// check the char count range
										if (rawCandidateArticles.get(j).getCloseCharCountRate() != null) {
											if (ruleMap.get(articleIndex).getMaxCloseCharCountRate() == null) {
												// example [null, 0.25] or [0.25, null]
												if (ruleMap.get(articleIndex).getMinCloseCharCountRate() != null && 
													rawCandidateArticles.get(j).getCloseCharCountRate() >= ruleMap.get(articleIndex).getMinCloseCharCountRate()) { // [0.25, null] 
													isValidCandidateWithImage = true;
												} else if (ruleMap.get(articleIndex).getMinCloseCharCountRate() == null) { // [null, 0.25]
													isValidCandidateWithImage = true;
												}
											} else { // example [0.25, 0.25]
												if ((rawCandidateArticles.get(j).getCloseCharCountRate() >= ruleMap.get(articleIndex).getMinCloseCharCountRate()) && 
												    (rawCandidateArticles.get(j).getCloseCharCountRate() <= ruleMap.get(articleIndex).getMaxCloseCharCountRate())) {
													isValidCandidateWithImage = true;
												}
											}
										}
									}
								} 
								
								if (isValidCandidateWithImage) {
									FeedItemVOv2 candidateWithRequireImage = new FeedItemVOv2();
		    						BeanUtils.copyProperties(rawCandidateArticles.get(j), candidateWithRequireImage);
		    						candidateWithRequireImage.setImageRequired(true);
		    						newCandidateArticles.add(candidateWithRequireImage);
								}
							}
						}
						
						newCandidateArticles.addAll(rawCandidateArticles);
						newCandidateArticleMap.put(articleIndex, newCandidateArticles);
						
						// Add selection process description
						selectionProcessDesc.append("articleIndex->" + articleIndex).append(", ").append("targetCharCount->").append(ruleMap.get(articleIndex).getMiddleCharCount()).append(", ").append("autoTrim->").append(ruleMap.get(articleIndex).isTrimContentInJobserver()).append(", ");
						if (!ruleMap.get(articleIndex).isTrimContentInJobserver()) {
							selectionProcessDesc.append("closetCharCount rate->[").append(ruleMap.get(articleIndex).getCloseCharCountRate()).append("]").append(",").append(ruleMap.get(articleIndex).getMiddleCharCount().intValue() * (1.0 + reportComponent.getMaxCloseCharCountRate().doubleValue())).append("]\n");
						}
						
						if (newCandidateArticles != null && newCandidateArticles.size() > 0 ) {
							selectionProcessDesc.append(newCandidateArticles.size()).append(" candidate articles found.\n").append("The new sequence->");
							for (int m = 0; m < newCandidateArticles.size(); m++) {
								selectionProcessDesc.append(newCandidateArticles.get(m).getFeedItemId()).append("(").append(newCandidateArticles.get(m).getCharCount()).append("[").append(newCandidateArticles.get(m).getCloseCharCount()).append(", ").append(newCandidateArticles.get(m).getCloseCharCountRate()).append("]");
								
								String imageMapKey = articleIndex + "-" + newCandidateArticles.get(m).getFeedItemId();
								if (candidateImageMap.containsKey(imageMapKey) && (candidateImageMap.get(imageMapKey) != null && candidateImageMap.get(imageMapKey).size() > 0)) {
									selectionProcessDesc.append(", pic");
								}
								selectionProcessDesc.append(")");
								if (m != (newCandidateArticles.size() -1)) {
									selectionProcessDesc.append(",");
								}
							}
							selectionProcessDesc.append("\n\n");
						} else {
							selectionProcessDesc.append(" no candidate articles found\n\n");
						}
					} else {
						selectionProcessDesc.append("articleIndex->" + articleIndex).append(", ").append("no candidate articles found\n\n");
					}
				}
			}
		} else {
			selectionProcessDesc.append("No valid candidate articles found\n\n");
		}
		
		/////////////////////////////////////////////////////////////////////////////
		
		// Step 2 : article selection
		selectionProcessDesc.append("============================================================\n");
		
		// The try counter is reset before each top-level search, so every search, including each
		// retry below, gets the full budget.
		selectionTries.set(new int[1]);
		// The search starts at rule 0, candidate 0, with -1 as parent; it fills
		// finalSelectionArticleMap and finalSelectionImageMap in place.
		findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh,
				          ruleMap, finalSelectionArticleMap, finalSelectionImageMap, 
				          newCandidateArticleMap, candidateImageMap, 
				          articleRuleSelectedIndexMap, 
				          nonUsedValidFeedItemImagesMap, reportComponent, 
				          oldTaskImages, feedItemImageMap, isAllowDuplicate, 
				          similarityMap, candidateArticleStatusMap, isLooseRule,
				          selectionProcessDesc);
		
		// 3. step 3: check the status
		boolean isNotSelected = false;
		// Success needs as many selections as rules, with each key from 0 up holding a non-null
		// article; a search that ran out of candidates or tries leaves a gap.
		if (ruleMap.size() == finalSelectionArticleMap.size()) {
			for (int i = 0; i < ruleMap.size(); i++) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(new Long((long) i));
				if (feedItem == null) {
					isNotSelected = true;
					break;
				}
			}
		} else {
			isNotSelected = true;
		}
		
		selectionProcessDesc.append("\n").append("Main Article Selection ").append((isNotSelected ? "fails" : "succeeds")).append("\n").append("=============================").append("\n\n");
	    // Each retry removes the highest-numbered rule and runs the search again. Dropping stops
	    // at a rule marked needPopulate or when no rules remain, and the result then stays a
	    // failure. Whenever this pass returns false, the removed rules are put back into the
	    // caller's ruleMap.
	    Map<Long, Article> droppedRules = new HashMap<Long, Article>();
	    if (isNotSelected) {
	    	// drop the last rule set
	        while (isNotSelected) {
	        	
	        	if (ruleMap == null || ruleMap.size() <= 0) {
					break;
				}
	        	
	        	// For example, with rules 0 to 4 and no selection for rule 4, rule 4 is removed
	        	// and the search runs again over rules 0 to 3; if rule 3 is marked needPopulate,
	        	// the loop stops there and the pass fails.
	        	Long lastArticleIndex = new Long((long)(ruleMap.size() - 1));
	        	
	        	if (ruleMap.get(lastArticleIndex).isNeedPopulate()) {
	        		break;
	        	}
	        	
	        	droppedRules.put(lastArticleIndex, ruleMap.remove(lastArticleIndex));
		        
	        	selectionProcessDesc.append("============================================================\n");
	        	
		        selectionTries.set(new int[1]);
		        // The maps are not cleared between retries; findProperArticle removes the earlier
		        // entry of each index it revisits before choosing again.
		        findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh,
			        			  ruleMap, finalSelectionArticleMap, finalSelectionImageMap, 
					              newCandidateArticleMap, candidateImageMap, 
					              articleRuleSelectedIndexMap, 
					              nonUsedValidFeedItemImagesMap, reportComponent, 
					              oldTaskImages, feedItemImageMap, isAllowDuplicate, 
					              similarityMap, candidateArticleStatusMap, isLooseRule,
					              selectionProcessDesc);
		        
		        isNotSelected = false;
		        if (ruleMap.size() == finalSelectionArticleMap.size()) {
		    		for (int i = 0; i < ruleMap.size(); i++) {
		    			FeedItemVOv2 feedItem = finalSelectionArticleMap.get(new Long((long) i));
		    			if (feedItem == null) {
		    				isNotSelected = true;
		    				break;
		    			}
		    		}
		    	} else {
		    		isNotSelected = true;
		    	}

		    	selectionProcessDesc.append("\n").append("Main Article Selection ").append((isNotSelected ? "fails" : "succeeds")).append("\n").append("=============================").append("\n\n");
	        }
	        if (isNotSelected) {
	        	ruleMap.putAll(droppedRules);
	        }
	    }
	    
	    // Log Selection Process Desc
	    
	    ReportCalcLogVO logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		
		// The log lists whatever was selected, even after a failed search.
		List<FeedItemVOv2> selectionList = new ArrayList<FeedItemVOv2>(finalSelectionArticleMap.values());
		StringBuilder selectionids = new StringBuilder();
		for (int i = 0; i < selectionList.size(); i++) {
			selectionids.append(selectionList.get(i).getFeedItemId());
			
			if (i != (selectionList.size() -1)) {
				selectionids.append(",");
			}
		}
		
		try {
			logVo.setStepComments(((isLooseRule ? "Loose Rule, " : "") + "Select the non-duplicates for main articles. The feeditem ids are " + (StringHelper.isEmpty(selectionids.toString()) ? "none" : selectionids.toString()) + ". " 
			+ "isUseTextSimilarityCalc: " + reportComponent.isUseTextSimilarityCalc() + "\n"
			+ "Threshold: " + (reportComponent.getTodayThreshold() != null ? reportComponent.getTodayThreshold() : "") + "\n"
			+ "isCheckSameArticleTitle: " + reportComponent.isCheckSameArticleTitle() + "\n"
			+ selectionProcessDesc.toString()
			+ "").getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
	    
	    // ------------------------------------ Start - Add the sidebar --------------------------------------
	    
	    if (fakeSidebarArticle != null ) {
	    	// The prototype and its candidate list go back in before the sidebar expansion; in a
	    	// failed strict pass this keeps ruleMap complete for the next pass.
	    	ruleMap.put(fakeSidebarArticleIndex, fakeSidebarArticle);
	    	candidateArticleMap.put(fakeSidebarArticleIndex, candidatesForSidebar);
	    }
	    // Under the loose rule the sidebar is filled even if the main article selection failed
	    if ((isLooseRule || !isNotSelected) && fakeSidebarArticle != null) {
	    
	    	// 1. re-add the prototype : added if sidebar rule is available
	    	ruleMap.put(new Long(fakeSidebarArticleIndex), fakeSidebarArticle);
	    	
	    	log.info("===================== fakeSidebarArticleIndex ======step 2=======" + fakeSidebarArticleIndex + ", taskId->" + reportComponent.getTaskId());
	    	
	    	List<FeedItemVOv2> candidateSidebarArticles = candidateArticleMap.get(fakeSidebarArticleIndex);
	    	// Sidebar candidates are deduplicated by feed item id before the duplicate filtering.
	    	Map<Long, FeedItemVOv2> candidateArticleStatusMapForSidebarArticles = new HashMap<Long, FeedItemVOv2>();
	    	if (candidateSidebarArticles != null && candidateSidebarArticles.size() > 0) {
	    		for (FeedItemVOv2 element : candidateSidebarArticles) {
	    			if (!candidateArticleStatusMapForSidebarArticles.containsKey(element.getFeedItemId())) {
	    				candidateArticleStatusMapForSidebarArticles.put(element.getFeedItemId(), element);
	    			}
	    		}
	    		
	    		// 2. keep the sidebar candidates that are not duplicates
	    		List<FeedItemVOv2> selectedSidebarArticleList = findNonDuplicatesForSidebar(candidateArticleStatusMapForSidebarArticles, 
		    		        														 		finalSelectionArticleMap, finalSelectionImageMap, 
		    		        														 		candidateImageMap, reportComponent, 
		    		        														 		similarityMap, candidateArticleStatusMap, isLooseRule,
		    		        														 		selectionProcessDesc);
		    	
	    		// The order set here decides which accepted articles fill the sidebar when more
	    		// are accepted than its max count allows, because the expansion below takes them
	    		// from the front.
	    		Collections.sort(selectedSidebarArticleList, new FeedItemOrderByCharCountComparable());
	    		
	    		logVo = new ReportCalcLogVO();
	    		logVo.setTaskId(reportComponent.getTaskId());
	    		logVo.setClientId(reportComponent.getClientId());
	    		logVo.setResourceId(reportComponent.getResourceId() + "");
	    		
	    		StringBuilder ids = new StringBuilder();
	    		
	    		if (selectedSidebarArticleList != null && selectedSidebarArticleList.size() > 0) {
	    			for (int i = 0; i < selectedSidebarArticleList.size(); i++) {
	    				ids.append(selectedSidebarArticleList.get(i).getFeedItemId());
	    				if (i != (selectedSidebarArticleList.size() -1)) {
	    					ids.append(",");
	    				}
	    			}
	    		}
	    		
	    		try {
		    			logVo.setStepComments(((isLooseRule ? "Loose Rule, " : "") + "Select the non-duplicates for sidebar candidate articles. The feeditem ids are " + (StringHelper.isEmpty(ids.toString()) ? "none" : ids.toString()) + ". "
		    			+ "isUseTextSimilarityCalc: " + reportComponent.isUseTextSimilarityCalc() + "\n"
						+ "Threshold: " + (reportComponent.getTodayThreshold() != null ? reportComponent.getTodayThreshold() : "") + "\n"
						+ "isCheckSameArticleTitle: " + reportComponent.isCheckSameArticleTitle() + "\n"
		    			+ "").getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
	    		
		    	// 3. add all selected sidebar articles to candidateArticleMap
				candidateArticleMap.put(new Long(ruleMap.size()), selectedSidebarArticleList);
			 	
	    		// 4. log: the actual candidate articles for sidebar
			 	logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				
				try {
					logVo.setStepComments(((isLooseRule ? "Loose Rule, " : "") + "Sidebar Articles" + ". Best Selection->Actual candidate articles - " + ids.toString()).getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
		    	
	    	// 5. get the candidate images of the sidebar articles
	    	
	    	List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>(); 
	    	// These two maps and the list are filled by the sidebar image check and read only for
	    	// the trace and the unique image map.
	    	Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateSelectedImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
	    	Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
	    	
	    	// get the first qualified images for each sidebar article
			List<FeedItemImageVO> sidebarCanidateImages = new ArrayList<FeedItemImageVO>();
			
			// Each sidebar article contributes at most its first image larger than 100 pixels in
			// both height and width; smaller images are passed over.
			for (int i = 0; i < selectedSidebarArticleList.size(); i++) {

				List<FeedItemImageVO> candidateImagesForEachSidebarArticle = candidateImageMap.get(fakeSidebarArticleIndex + "-" + selectedSidebarArticleList.get(i).getFeedItemId());
				if (candidateImagesForEachSidebarArticle != null && candidateImagesForEachSidebarArticle.size() > 0) {
					
					for (int j = 0; j < candidateImagesForEachSidebarArticle.size(); j++) {
						// only images larger than 100 x 100 qualify
						if (candidateImagesForEachSidebarArticle.get(j).getImageHeight().intValue() > 100L && candidateImagesForEachSidebarArticle.get(j).getImageWidth().intValue() > 100L) {
							
							sidebarCanidateImages.add(candidateImagesForEachSidebarArticle.get(j));
							
							// keep only the first qualified image of each article
							break;
							
						}
				    }
				}
			}
			
			// 1. describe the candidate images
			StringBuilder sidebarCandidateImageIds = getFeedItemImageInfo(sidebarCanidateImages);
			selectionProcessDesc.append("SidebarCandidateImage Count->").append(sidebarCanidateImages.size()).append(", ").append("They are ").append(sidebarCandidateImageIds.toString()).append("\n\n");
			
			// duplicate images are checked only for these sub resources
			boolean isNeedChkDupImage = true;
			// The duplicate image check is marked as needed only for sub resource ids 1055, 1053,
			// 1070 and 1071, and a null id counts as not needed; mustChkImag can still force the
			// check.
			if (null == reportComponent.getSubResourceId() || reportComponent.getSubResourceId().longValue() != 1055L && reportComponent.getSubResourceId().longValue() != 1053L && reportComponent.getSubResourceId().longValue() != 1070L && reportComponent.getSubResourceId().longValue() != 1071L) {
				isNeedChkDupImage = false;
			}
			
			//--------------------------------------------------------------------------------------------------------------------------------------------------------------

			if (mustChkImag || isNeedChkDupImage) {

				// 2. Find the unique images( compare with old task and selected main article)
				checkDuplicateImagesForFakeSidebar(oldTaskImages, finalSelectionImageMap, sidebarCanidateImages, jnaDuplicateTaskImageMap, jnaDuplicateSelectedImageMap, uniqueImageList, reportComponent);
				
				// The check just run compared the sidebar images with the old task images and with
				// the images already chosen for main articles; unique ones went into
				// uniqueImageList and duplicates into the two maps shown in the trace.
				selectionProcessDesc.append("Image Checking(sidebar images) via MAP with oldTaskImage and selected main articles' images, ").
				append("oldTaskImagesCount->").append(oldTaskImages != null && oldTaskImages.size() > 0 ? oldTaskImages.size() : 0).
				append(", finalSelectionImageCount->").append(!finalSelectionImageMap.isEmpty() ? finalSelectionImageMap.size() : 0).
				append(", sidebarCanidateImagesCount->").append(sidebarCanidateImages != null && sidebarCanidateImages.size() > 0 ? sidebarCanidateImages.size() : 0).
				append(", jnaDuplicateImageMapCount->").append(jnaDuplicateTaskImageMap != null ? jnaDuplicateTaskImageMap.size() : 0).append(", ").
				append("uniqueImageListCount->").append(uniqueImageList != null ? uniqueImageList.size() : 0).append(".\n");
			
				if (sidebarCanidateImages != null && sidebarCanidateImages.size() > 0) {
					
					// PRINT ALL RELEVANT INFO
					selectionProcessDesc.append("The old/relevant task images->").append((oldTaskImages != null && oldTaskImages.size() > 0 ? "\n" : "")).append(getTaskImageInfo(oldTaskImages)).append("\n\n").
						append("Current Selection Images->").append(getFeedItemImageInfo(finalSelectionImageMap)).append("\n\n").
						append("Candidate Images(sidebar)->").append(getFeedItemImageInfo(sidebarCanidateImages)).append("\n\n").
						append("Duplicate Images with old/relevant task images(sidebar article)->").append(getDuplicateImageInfo(jnaDuplicateTaskImageMap)).append("\n\n").
						append("Duplicate Images with selected images(sidebar article)->").append(getDuplicateImageInfoWithSelectedImages(jnaDuplicateSelectedImageMap)).append("\n\n").
						append("Found Unique Images(sidebar)->").append(getFeedItemImageInfo(uniqueImageList)).append("\n\n");
				} else {
					selectionProcessDesc.append("\n\n");
				}
				
				selectionProcessDesc.append("After Comparing Image with MAP\n");
			} else {
				// Without checking, every first-qualifying sidebar image counts as unique.
				uniqueImageList = sidebarCanidateImages;
				selectionProcessDesc.append("Not Image Checking(Use the current images), ").append("uniqueImageListCount->").append(uniqueImageList != null ? uniqueImageList.size() : 0).append("\n");
			}
			
			StringBuilder uniqueSidebarImageIds = getFeedItemImageInfo(uniqueImageList);
			selectionProcessDesc.append("Selected Sidebar Images Count->").append(uniqueImageList.size()).append(", ").append("They are ").append(uniqueSidebarImageIds.toString()).append("\n\n");
			
				// 3. make the unique images map
				Map<Long, FeedItemImageVO> uniqueSidebarImagesMap = new HashMap<Long, FeedItemImageVO>();
				// Keyed by feed item id; with one image per sidebar article each key holds one
				// image.
				if (uniqueImageList != null && uniqueImageList.size() > 0) {
					for (int i = 0; i < uniqueImageList.size(); i++) {
						uniqueSidebarImagesMap.put(uniqueImageList.get(i).getFeedItemId(), uniqueImageList.get(i));
					}
				}

		   	// candidate article to selected article
			// use the max sidebar count
		   	Long ruleIndex = new Long(fakeSidebarArticleIndex);
		   	
	    	log.info("===================== fakeSidebarArticleIndex ====step 3=========" + fakeSidebarArticleIndex + ", taskId->" + reportComponent.getTaskId());
			
		   	// Expansion starts at the prototype's own key, so the first clone replaces the
		   	// prototype: with the prototype at key 5, three accepted articles and max 25, keys 5,
		   	// 6 and 7 hold clones. The loop stops at the accepted count or the max count,
		   	// whichever is smaller.
		   	for (int m = 0; m < selectedSidebarArticleList.size() && m < fakeSidebarArticle.getMaxArticleCount(); m++) {
				
				// clone the prototype then put it to ruleMap
				Article newArticleRule = copyFakeSidebarArticle(ruleIndex, fakeSidebarArticle);
				// Each clone records its own feed item id, which the final passes below read.
				newArticleRule.setUsedFeedItemId(selectedSidebarArticleList.get(m).getFeedItemId());
				
				// The selection map is keyed by rule key while the image map is keyed by feed item
				// id; the final passes depend on that split.
				finalSelectionArticleMap.put(ruleIndex, selectedSidebarArticleList.get(m));
				
				// An article without a unique image keeps no image, and its clone gets no image
				// URLs.
				if (uniqueSidebarImagesMap.containsKey(selectedSidebarArticleList.get(m).getFeedItemId())) {
					
					newArticleRule.setUsedImageUrls(new String[] {uniqueSidebarImagesMap.get(selectedSidebarArticleList.get(m).getFeedItemId()).getImageUrl()});
					
					List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
					selectedImages.add(uniqueSidebarImagesMap.get(selectedSidebarArticleList.get(m).getFeedItemId()));
					
					// add image to finalSelectionImageMap
					finalSelectionImageMap.put(selectedSidebarArticleList.get(m).getFeedItemId(), selectedImages);
				}
				
				// add the new article to ruleMap
				ruleMap.put(ruleIndex, newArticleRule);
				
				ruleIndex = ruleIndex + 1;
			}
	    }
	    }
	    // ------------------------------------ End - Add the sidebar --------------------------------------
	    
		// final : set the final main article
		
		Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator();
		// First pass over the rules: record the chosen feed item and its image locations, using
		// the local path where an image has no URL.
		while (ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (feedItem != null) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (selectedImages != null && selectedImages.size() > 0) {
						
						// use the local path where the image has no url
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath() : image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i += 1;
						}
						
						articleRule.setUsedImageUrls(usedImageUrls);
					}
					
	    	        log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", finalSelection: " + "articleRuleIndex->" + ruleMapKey + ", feeditemId->" + articleRule.getUsedFeedItemId() + ", images->" + (articleRule.getUsedImageUrls() != null && articleRule.getUsedImageUrls().length > 0 ? articleRule.getUsedImageUrls()[0] : "") + ", title->" + articleRule.getUsedArticleTitle());
				} else {
					log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", finalSelection: " + "articleRuleIndex->" + ruleMapKey + ", proper article not found.");
				}
			}
		}
		
		// Collects main articles with matched images when the template wants an image on its
		// largest or smallest article.
		List<Article> selectedMainArticles = new ArrayList<Article>();   // For checking if the largest or smallest article image is required
		
		ruleMapKeyIterator = ruleMap.keySet().iterator();
		// Second pass: load page semantics for each selected article and build its meta and image
		// list; a rule without a non-null selection clears the success flag.
		while (ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (feedItem != null) {

					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					// Char and word counts are unboxed here, so the candidate query has to supply
					// both.
					articleRule.setUsedArticleCharCount(feedItem.getCharCount().intValue());
					articleRule.setUsedArticleWordCount(feedItem.getWordCount().intValue());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					articleRule.setPublishDateStr(DateHelper.toString(feedItem.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					articleRule.setPublishDatetime(feedItem.getPublishDatetime());
					// Page semantics are parsed from the feed item's stored data, and its text and
					// raw semantics are attached to the result.
					articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(feedItem.getTextNodeData());
					
					// set the page semantics
					articleRule.getPageSemanticsInfo().setPageSemantics(feedItem.getFeedItemData());
					articleRule.setFound(true);
					// ------------------------------------- PRODUCT CANDIDATE ARTICLES META ---------------------------------------------
					PageSemanticsMeta psm = new PageSemanticsMeta(feedItem.getFeedItemId(), feedItem.getFeedItemData());
				
					// The meta carries the feed item's counts, title, dates and url; a missing
					// FeedInfo gives feed id 0.
					psm.setCharCount(feedItem.getCharCount());
					psm.setMiscOptions(new MiscOptions());
					psm.setTitle(feedItem.getFeedItemHeadline());
					psm.setItemDate(feedItem.getPublishDatetime());
					psm.setUrl(feedItem.getFeedItemUrl());
					psm.setFeedId(feedItem.getFeedInfo() != null ? feedItem.getFeedInfo().getFeedId() : 0L);
					psm.setLastUpdateDateTime(feedItem.getLastUpdateDatetime());
					psm.setWordCount(feedItem.getWordCount());
							
					articleRule.setPsm(psm);
					// -------------------------------------------------------------------------------------------------
				} else {
					isFoundMatchedArticles = false;
				}
				
				// Images count only when they appear in the parsed page semantics with a src equal
				// to a selected image URL.
				if (feedItem != null && finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) { 
					// Missing figure limits count as 0.
					int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
					int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
					int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0;
					
					int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0;
					int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0;
					int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0;
					
					int requiredFigCount = 0;
					int optionalFigCount = 0;
					int inlineFigCount = 0;
					
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (selectedImages != null && selectedImages.size() > 0) {
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i += 1;
						}
						
						articleRule.setUsedImageUrls(usedImageUrls);
						
						List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
						
						for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
							if (selectedImageMap.containsKey(imageInfo.getSrc())) {
								// For PDM-built rules the image kind follows the first figure
								// string that is set and not "0 0": required, then optional, then
								// inline. A clone with inline "0 25" marks every matched image as
								// inline type 2.
								if (articleRule.isSelectByPDM()) {
									if (!StringHelper.isEmpty(articleRule.getRequired_fig()) && !articleRule.getRequired_fig().equalsIgnoreCase("0 0")) {
										imageInfo.setImageType(1); // Floating Image
										imageInfo.setFloatingImageType("required");
										requiredFigCount += 1;
									} else if (!StringHelper.isEmpty(articleRule.getOptional_fig()) && !articleRule.getOptional_fig().equalsIgnoreCase("0 0")) {
										imageInfo.setImageType(1); // Floating Image
										imageInfo.setFloatingImageType("optional");
										optionalFigCount += 1;
									} else if (!StringHelper.isEmpty(articleRule.getInline_fig()) && !articleRule.getInline_fig().equalsIgnoreCase("0 0")) {
										imageInfo.setImageType(2); // Inline Image
										inlineFigCount += 1;
									}
									selectedImageInfoList.add(imageInfo);
								} else {
									// For other rules required slots are filled first, and only by
									// images whose ratio reaches the rule's float ratio; while a
									// required slot is open, a narrower image is skipped rather
									// than used as optional. With one required and one optional
									// slot and float ratio 1.2, ratios 0.5, 1.5 and 0.8 give skip,
									// required, optional.
									if (articleRuleMaxRequiredFigCount > requiredFigCount) { 
										if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
											imageInfo.setImageType(1); // Floating Image
											imageInfo.setFloatingImageType("required");
											selectedImageInfoList.add(imageInfo);
											requiredFigCount += 1;
										}
									} else if (articleRuleMaxOptionalFigCount > optionalFigCount) {
										imageInfo.setImageType(1); // Floating Image
										imageInfo.setFloatingImageType("optional");
										selectedImageInfoList.add(imageInfo);
										optionalFigCount += 1;
									} else if (articleRuleMaxInlineFigCount > inlineFigCount) { 
										imageInfo.setImageType(2); // Inline Image
										imageInfo.setFloatingImageType("");
										selectedImageInfoList.add(imageInfo);
										inlineFigCount += 1;
									}
								}
							}
						}
						
						// The page semantics image list is replaced by the matched images only;
						// unmatched images of the article are dropped from it.
						articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
					
						if (selectedImageInfoList != null && selectedImageInfoList.size() > 0) {
							// Main articles with images are kept aside when the template wants an
							// image on the largest or the smallest article.
							if ("main".equals(articleRule.getType())) {
								if ((!StringHelper.isEmpty(systemRule.getMainArticles().getImageRequiredForLargestArticle()) &&  systemRule.getMainArticles().getImageRequiredForLargestArticle().trim().equalsIgnoreCase("true")) || (!StringHelper.isEmpty(systemRule.getMainArticles().getImageRequiredForSmallestArticle()) && systemRule.getMainArticles().getImageRequiredForSmallestArticle().trim().equalsIgnoreCase("true"))) {
									selectedMainArticles.add(articleRule);
								}	
							}
						}

						// Images info log
						log.info("taskId->" + reportComponent.getTaskId() + ", articleRule-index -> " + articleRule.getId() + ", image count->" + selectedImageInfoList.size());
						
						// The rule fails when fewer images matched than the sum of its minimums:
						// minimums of 1 required and 1 inline with only one matched image fail.
						if (selectedImageInfoList.size() < articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount) { 
							isFoundMatchedArticles = false;
						}
					}
				} else {
					
					// A selected article without chosen images gets an empty image list.
					if (articleRule.getPageSemanticsInfo() != null) {
						articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
					}
				}
				
			} else {
				isFoundMatchedArticles = false;
			}
		}
		
		// Check image: if largest article image is required?
		if (selectedMainArticles != null && selectedMainArticles.size() > 0) {
			// The code treats the last element as the largest and the first as the smallest, so
			// this comparator has to order by char count ascending.
			Collections.sort(selectedMainArticles, new ArticleOrderByCharCountComparable());
			
			if (!StringHelper.isEmpty(systemRule.getMainArticles().getImageRequiredForLargestArticle()) && systemRule.getMainArticles().getImageRequiredForLargestArticle().trim().equalsIgnoreCase("true")) {
				// Mark the floating images of the largest article as required
				List<ImageInfo> imageList = selectedMainArticles.get(selectedMainArticles.size() - 1).getPageSemanticsInfo().getImageList();
				
				if (imageList != null && imageList.size() > 0) {
					for (ImageInfo imageInfo : imageList) {
						// Only floating images, type 1, are marked required; inline images keep
						// their kind.
						if (imageInfo.getImageType() == 1) {
							imageInfo.setFloatingImageType("required");
						}	
					}
				}
			}
			
			if (!StringHelper.isEmpty(systemRule.getMainArticles().getImageRequiredForSmallestArticle()) && systemRule.getMainArticles().getImageRequiredForSmallestArticle().trim().equalsIgnoreCase("true")) {
				// Mark the floating images of the smallest article as required
				List<ImageInfo> imageList = selectedMainArticles.get(0).getPageSemanticsInfo().getImageList();
				
				if (imageList != null && imageList.size() > 0) {
					for (ImageInfo imageInfo : imageList) {
						if (imageInfo.getImageType() == 1) {
							imageInfo.setFloatingImageType("required");
						}	
					}
				}
			}
		}
		
		// After success the prototype's clones become the article list of the first sidebar in the
		// template.
		if (isFoundMatchedArticles && fakeSidebarArticle != null) {
			
			List<Article> fakeSidebarArticles = new ArrayList<Article>();
			Long ruleIndex = new Long(fakeSidebarArticleIndex);
			// Clones occupy keys from the prototype's key to the end of ruleMap, which this loop
			// walks.
			while (ruleIndex < ruleMap.size()) {
				fakeSidebarArticles.add(ruleMap.get(ruleIndex));
				ruleIndex = ruleIndex + 1;
			}
			
			systemRule.getSidebars().getSidebar().get(0).setArticle(fakeSidebarArticles);
		}
		
		// Dropped rules come back on any failure, so the caller's next pass sees every rule again.
		if (!isFoundMatchedArticles) {
			ruleMap.putAll(droppedRules);
		}
		return isFoundMatchedArticles;
	}

    /**
     * Copy the template fake sidebar article and setting the index id
     * @param ruleIndex
     * @return
     */
    private Article copyFakeSidebarArticle(Long ruleIndex, Article templateFakeSidebarArticle){
        // Only selection mode, type, label, max count and the three figure strings carry over;
        // used feed items, images and meta start empty and are set by the caller.
        Article newArticleRule = new Article();
        newArticleRule.setSelectByPDM(templateFakeSidebarArticle.isSelectByPDM());
        newArticleRule.setType(templateFakeSidebarArticle.getType());
        newArticleRule.setArticleTypeLabel(templateFakeSidebarArticle.getArticleTypeLabel());
        newArticleRule.setMaxArticleCount(templateFakeSidebarArticle.getMaxArticleCount());
        newArticleRule.setRequired_fig(templateFakeSidebarArticle.getRequired_fig());
        newArticleRule.setOptional_fig(templateFakeSidebarArticle.getOptional_fig());
        newArticleRule.setInline_fig(templateFakeSidebarArticle.getInline_fig());
        newArticleRule.setId(ruleIndex.intValue());
        return newArticleRule;
    }

    /**
     * Get the information of image associated with a candidate feed item
     * @param finalSelectionImageMap
     * @return
     */
    private Object getFeedItemImageInfo(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap){
        // Flattens every image list of the map and describes them as the list overload does; an
        // empty or null map gives "None.".
        StringBuilder sidebarCandidateImageIds = new StringBuilder();
        if(finalSelectionImageMap != null && finalSelectionImageMap.size() > 0){
            List<FeedItemImageVO> imageAllList = new ArrayList<FeedItemImageVO>();  
            for(Iterator<Long> keyIt = finalSelectionImageMap.keySet().iterator();keyIt.hasNext();){
                List<FeedItemImageVO> imageList = finalSelectionImageMap.get(keyIt.next());
                if(imageList != null && imageList.size() > 0){
                    imageAllList.addAll(imageList);
                }
            }
            return getFeedItemImageInfo(imageAllList);  
        }else{
            sidebarCandidateImageIds.append("None.\n");
        }
        return sidebarCandidateImageIds;
    }

    /**
     * Get the information of images to be checked for duplication
     * @param sidebarCanidateImages  the list of images to be checked
     * @return
     */
    private StringBuilder getFeedItemImageInfo(List<FeedItemImageVO> sidebarCanidateImages){
        // One line per image with feed item id, image id and URL; an empty or null list gives
        // "None.".
        StringBuilder sidebarCandidateImageIds = new StringBuilder();
        if(sidebarCanidateImages != null && sidebarCanidateImages.size() > 0){
            for(int i=0;i<sidebarCanidateImages.size();i++){
                sidebarCandidateImageIds.append("FeedItemId->").append(sidebarCanidateImages.get(i).getFeedItemId())
                                        .append(", FeedItemImageId->").append(sidebarCanidateImages.get(i).getFeedItemImageId())
                                        .append(", ").append(sidebarCanidateImages.get(i).getImageUrl());
                sidebarCandidateImageIds.append("\n");
            }
        }else{
            sidebarCandidateImageIds.append("None.\n");
        }
        return sidebarCandidateImageIds;
    }

    /**
     * Get the information of images in task_image table to be checked for duplication
     * @param taskImages  task_image records to be checked
     * @return
     */
    private StringBuilder getTaskImageInfo(List<TaskImageVO> taskImages ){
        // One line per task image with its own id, task id, feed item id and URL; an empty or null
        // list gives "None.".
        StringBuilder taskImageInfos = new StringBuilder();
        if(taskImages != null && taskImages.size() > 0){
            for(int i=0;i<taskImages.size();i++){
                taskImageInfos.append("TaskImageId->").append(taskImages.get(i).getTaskImageId())
                              .append(", TaskId->").append(taskImages.get(i).getTaskId())
                              .append(", FeedItemId->").append(taskImages.get(i).getFeedItemId())
                              .append(", ").append(taskImages.get(i).getImageUrl());
                taskImageInfos.append("\n");
            }
        }else{
            taskImageInfos.append("None.\n");
        }
        return taskImageInfos;
    }

    /**
     * Check the duplications for the image list of fake sidebar article
     * @param oldTaskImages
     * @param finalSelectionImageMap
     * @param sidebarCanidateImages
     * @param jnaDuplicateTaskImageMap
     * @param jnaDuplicateSelectedImageMap
     * @param uniqueImageList
     * @param reportComponent
     */
    private void checkDuplicateImagesForFakeSidebar(List<TaskImageVO> oldTaskImages, 
            Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
            List<FeedItemImageVO> sidebarCanidateImages, 
            Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap, 
            Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateSelectedImageMap, 
            List<FeedItemImageVO> uniqueImageList, 
            ReportComponent reportComponent){
    	// Delegates to ImageJNAUtil with the shared image folder; results arrive only through the
    	// map and list arguments, which the caller passes in freshly created.
    	ImageJNAUtil.checkDuplicateImagesForFakeSidebar(oldTaskImages, finalSelectionImageMap, sidebarCanidateImages,jnaDuplicateTaskImageMap,jnaDuplicateSelectedImageMap,uniqueImageList,IMAGE_FOLDER,reportComponent);
    }

    /**
     * Check the duplications for a list of images and a list of images in task_image table
     * @param oldTaskImages
     * @param feedItemImageVOList
     * @param duplicateImageMap
     * @param uniqueImageList
     * @param reportComponent
     */
    private void checkDuplicateImagesWithTaskImages(List<TaskImageVO> oldTaskImages, List<FeedItemImageVO> feedItemImageVOList,
            Map<FeedItemImageVO, TaskImageVO> duplicateImageMap, List<FeedItemImageVO> uniqueImageList,ReportComponent reportComponent){
        // Same delegation for a candidate list against task images; unique images land in
        // uniqueImageList and matches in duplicateImageMap.
        ImageJNAUtil.checkDuplicateImages(oldTaskImages,feedItemImageVOList,duplicateImageMap,uniqueImageList,IMAGE_FOLDER,reportComponent);
    }

    /**
     * Delete the last run's log of article selections for the same task at the same datetime 
     * @param taskId
     */
    private void deleteLastTimeArticleSelectionLog(final Long taskId){
        // Deletes the previous selection-step rows of the task, binding only its id; a database
        // error is printed and the run continues.
        try {
            QH2.executeUpdate(SQLHelper.deleteArticleSelectionLog(), new ProxoolPoolHelper.UpdateCallbackFunc(){
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);    // task id     
                }});
        } catch (DBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the last run's logs for the same task at the same datetime  
     * @param taskId 
     */
    private void deleteLastTimeLog(final Long taskId){
        // Runs two separate deletes, calc log and image-check log, each bound to the task id; a
        // failure in the first does not stop the second.
        if (log.isDebugEnabled()) {
            log.debug(":::[deleteLastTimeLog] fired...");
        }
        // delete last time's log
        try {
            QH2.executeUpdate(SQLHelper.deleteLastTimeLog(), new ProxoolPoolHelper.UpdateCallbackFunc(){
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);    // task id     
                }});
        } catch (DBException e) {
            e.printStackTrace();
        }
        try {
            QH2.executeUpdate(SQLHelper.deleteLastTimeImageCheckLog(), new ProxoolPoolHelper.UpdateCallbackFunc(){
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);    // task id     
                }});
        } catch (DBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Find out all the candidate feed items for the loosen rule based on the feed sources and master report periods.
     * @param reportComponent
     * @param feedInfoIds the primary keys from feed_info tables
     * @return
     * @throws DBException
     */
    private List<FeedItemVOv2> findAllCandidateArticles(final ReportComponent reportComponent,String feedInfoIds) throws DBException{

        // Reads every article of the given feeds in the report's date range, with no char-count or
        // exclusion filtering; within this class only the deprecated populate method calls it.
        String sqlStr = SQLHelper.findAllCandidateArticles(feedInfoIds);
        Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
            public Object processResultSet(ResultSet rs) throws SQLException {
                List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
                FeedItemVOv2 element = null;
                while (rs.next()) {
                    element = new FeedItemVOv2();
                    // Columns are read in a fixed order that must match the SELECT built by
                    // SQLHelper: id, data, headline, publish time, url, feed id, char count, last
                    // update, word count, text node.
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
                    log.info(":::[autopopulate][ForBestSelection-findAllCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article For loosen rule (FeedItemId->" + element.getFeedItemId());
                    resultList.add(element);
                }
                return resultList;
            }
            
            public void setParameters(PreparedStatement stmt) throws SQLException {	
                int i = 0;
                stmt.setString(++i, reportComponent.getStartDateStr());
                stmt.setString(++i, reportComponent.getEndDateStr());
            }
        });

        return (List<FeedItemVOv2>)resultList;
    }

    /**
     * Queries candidate articles for one rule in the task's feeds and date range, filtered by
     * exclusion keywords. The rule's useCloseCharCount chooses between ordering by closeness to
     * the middle char count and a plain min-max char range.
     */
    private List<FeedItemVOv2> findCandidateArticles(final ReportComponent reportComponent, final Article targetArticle, String feedInfoIds, MiscOptions miscOptions) throws DBException {
        List<FeedItemVOv2> finalResultList = new ArrayList<FeedItemVOv2>();
        // With this flag false the image-first query block below is skipped, and the result comes
        // from the second query alone.
        boolean isNeedImagePerferrable = false;   
        String sqlStr = null;        
        if (isNeedImagePerferrable && targetArticle.getTotalMaxFigCount() > 0) {
            // If "need image prefer" is set as true and one or more images required by the rule,
            //   first, considering the ones with both images and close char counts. 
            sqlStr = SQLHelper.findCandidateArticlesWithImages(feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());    	
            Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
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
                        
                        //Filter with title exclusion keyword/phase
                        PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(element.getFeedItemData());
                        if(reportComponent.isAllowedContent(element.getFeedItemHeadline()) && reportComponent.isAllowedContent(psInfo.getAuthor()) &&
                                reportComponent.isAllowedContent(element.getTextNode())){
                            log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->" + element.getFeedItemId());
                            resultList.add(element);
                        }else{
                            log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->" + element.getFeedItemId()+", title[author]content->" + element.getFeedItemHeadline()+"["+psInfo.getAuthor()+"], invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
                        }
                        if (!StringHelper.isEmpty(targetArticle.getUseCloseCharCount()) && targetArticle.getUseCloseCharCount().equalsIgnoreCase("true")) {
                            element.setCloseCharCount(rs.getInt(columnIndex++));
                        }
                        element.setCategory(rs.getString(columnIndex++));
                    }
                    return resultList;
                }
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    int i = 0;
                    stmt.setString(++i, reportComponent.getStartDateStr());
                    stmt.setString(++i, reportComponent.getEndDateStr());
                }
            });
            if (((List<FeedItemVOv2>)resultList).size() > 0) {
                finalResultList.addAll((List<FeedItemVOv2>)resultList);
            }
        }
        
        //if the auto candidate auto selection based on the close char count
        if(!StringHelper.isEmpty(targetArticle.getUseCloseCharCount()) && targetArticle.getUseCloseCharCount().equalsIgnoreCase("true")){
        	sqlStr = SQLHelper.findCandidateArticlesWithCharCountClose(feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());
        }else{
        	sqlStr = SQLHelper.findCandidateArticles(feedInfoIds, targetArticle,false,0);
        }
        
        Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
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
                    // The two extra columns are read only in close-char-count mode with a non-zero
                    // middle count; category follows them, so the read order must track the SQL.
                    if(!StringHelper.isEmpty(targetArticle.getUseCloseCharCount()) && targetArticle.getUseCloseCharCount().equalsIgnoreCase("true") && targetArticle.getMiddleCharCount() != null && targetArticle.getMiddleCharCount() != 0){
	                    element.setCloseCharCount(rs.getInt(columnIndex++));
	                    element.setCloseCharCountRate(rs.getDouble(columnIndex++));
                    }
                    element.setCategory(rs.getString(columnIndex++));
                    
                    //Filter with title exclusion keyword/phase
                    PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(element.getFeedItemData());
                    // Title, author from page semantics and text must all pass the component's
                    // exclusion keywords; rejected rows are logged and dropped.
                    if(reportComponent.isAllowedContent(element.getFeedItemHeadline()) && reportComponent.isAllowedContent(psInfo.getAuthor()) &&
                            reportComponent.isAllowedContent(element.getTextNode())){
                        log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->" + element.getFeedItemId());
                        resultList.add(element);
                    }else{
                        log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->" + element.getFeedItemId()+", title->" + element.getFeedItemHeadline()+", invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
                    }
                    
                }
                return resultList;
            }
            public void setParameters(PreparedStatement stmt) throws SQLException {
                int i = 0;
                // These bind Timestamp.toString() text, which includes fractional seconds, not the
                // formatted start and end strings.
                stmt.setString(++i, reportComponent.getDataSelectOptions().getStartDatetime() + "");
                stmt.setString(++i, reportComponent.getDataSelectOptions().getEndDatetime() + "");
                // Range parameters exist only outside close mode. A trimming rule's max becomes
                // 10000000, so a rule with range 500 to 1200 accepts anything from 500 characters
                // up.
                if(StringHelper.isEmpty(targetArticle.getUseCloseCharCount()) || !targetArticle.getUseCloseCharCount().equalsIgnoreCase("true")){
	                stmt.setInt(++i, targetArticle.getMinCharCount());
	                if(targetArticle.isTrimContentInJobserver()){
	                    stmt.setInt(++i, 10000000);
	                }else{
	                    stmt.setInt(++i, targetArticle.getMaxCharCount());
	                }
                }
            }
        });
        if (((List<FeedItemVOv2>)resultList).size() > 0) {
            finalResultList.addAll((List<FeedItemVOv2>)resultList);
        }
        return finalResultList;
    }

    /**
     * Reads articles of the figure-source feeds within the formatted date range; unlike the
     * content queries it applies no exclusion filter.
     */
    private List<FeedItemVOv2> findCandidateArticlesForFigSource(final ReportComponent reportComponent, String figSourceFeedIds) throws DBException{
        String sqlStr = SQLHelper.findCandidateArticlesForFigSource(figSourceFeedIds);
        Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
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
                    log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFigSource]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->" + element.getFeedItemId());
                    resultList.add(element);
                }
                return resultList;
            }
            public void setParameters(PreparedStatement stmt) throws SQLException {
                int i = 0;
                stmt.setString(++i, reportComponent.getStartDateStr());
                stmt.setString(++i, reportComponent.getEndDateStr());
            }
        });
        return (List<FeedItemVOv2>)resultList;
    }

    /**
     * Find the images of the candidate articles, filtered by the rule's minimum image size and by caption and credit
     * @param reportComponent
     * @param candidateArticles
     * @param figSourceColoration
     * @param articleRule
     * @return images grouped by feed item id, or null when there are no candidate articles
     * @throws DBException
     */
    private Map<Long, List<FeedItemImageVO>> findCandidateImages(final ReportComponent reportComponent, final List<FeedItemVOv2> candidateArticles, final int figSourceColoration, final Article articleRule) throws DBException {
        // Returns null, not an empty map, when there are no candidates; callers check for null
        // before reading.
        if (candidateArticles == null || candidateArticles.size() == 0) {
            return null;
        }
        // Feed item ids are joined, e.g. "11,12,13", and embedded in the query text.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < candidateArticles.size(); i++) {
            FeedItemVOv2 element = candidateArticles.get(i);
            ids.append(element.getFeedItemId());
            if (i != candidateArticles.size() - 1) {
                ids.append(",");
            }
        }
        Object results = QH2.executeQuery(SQLHelper.findCandidateImages(ids, figSourceColoration), new ProxoolPoolHelper.QueryCallbackFunc() {
            public Object processResultSet(ResultSet rs) throws SQLException {
                Map<Long, List<FeedItemImageVO>> results = new HashMap<Long, List<FeedItemImageVO>>();
                FeedItemImageVO element = null;
                while (rs.next()) {
                    element = new FeedItemImageVO();
                    int columnIndex = 1;
                    // Columns are read in SELECT order from image id to caption; the credit used
                    // by the filter below is not read from the row.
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
                    element.setColoration(rs.getInt(columnIndex++));
                    element.setImageCaption(rs.getString(columnIndex++));
                    log.info(":::[autopopulate][ForBestSelection-findCandidateImages]taskId->"+reportComponent.getTaskId()+", feeditemId->" + element.getFeedItemId() + ", feedItemImageId->" + element.getFeedItemImageId());
                    
                    //Filter image size: width and height
                    boolean isValidImageSize = false;
                    // With no rule, or both minimums empty, every size passes. Otherwise an
                    // unparsable minimum counts as 0: height "200" and width "" require only a
                    // height of at least 200.
                    if(articleRule == null || (StringHelper.isEmpty(articleRule.getImageMinHeight()) && StringHelper.isEmpty(articleRule.getImageMinWidth()))){
                        isValidImageSize = true;
                    }else{
                        int imageMinWidth = 0;
                        int imageMinHeight = 0;
                        try{
                            imageMinHeight = Integer.parseInt(articleRule.getImageMinHeight());
                        }catch(Exception e){}
                        try{
                            imageMinWidth = Integer.parseInt(articleRule.getImageMinWidth());
                        }catch(Exception e){}
                        if(element.getImageHeight().intValue() >= imageMinHeight && element.getImageWidth().intValue() >= imageMinWidth){
                            isValidImageSize = true;
                        }
                    }
                    
                    //Filter by image caption and image credit
                    boolean isValidImageCaptionAndCredit = false;
                    // Caption and credit must both pass the exclusion keywords for the image to be
                    // kept.
                    if(reportComponent.isAllowedContent(element.getImageCaption()) && reportComponent.isAllowedContent(element.getImageCredit())){
                        isValidImageCaptionAndCredit = true;
                    }
                    
                    if(isValidImageSize && isValidImageCaptionAndCredit){
                        // Images are grouped per feed item in result order.
                        if (!results.containsKey(element.getFeedItemId()) || results.get(element.getFeedItemId()) == null) {
                            results.put(element.getFeedItemId(), new ArrayList<FeedItemImageVO>());
                        }
                        results.get(element.getFeedItemId()).add(element);
                    }
                }
                return results;
            }
            public void setParameters(PreparedStatement stmt) throws SQLException {
                // Coloration 0 binds no parameter, so the SQL built for 0 can have no placeholder,
                // and for other values its first placeholder takes the coloration.
                if (figSourceColoration != 0) {
                    stmt.setInt(1, figSourceColoration);
                }
            }
        });
        return (Map<Long, List<FeedItemImageVO>>)results;
    }

	/**
	 * Chooses one article per rule index by depth-first search. An accepted candidate recurses to the
	 * next index, and a rejected one is passed to moveToNext with the same state.
	 *
	 * Fills finalSelectionArticleMap and finalSelectionImageMap in place and appends a readable
	 * trace to selectionProcessDesc. ReportComponent's group exceed count is raised for each
	 * accepted duplicate.
	 */
	private void findProperArticle(Long articleRuleIndex, 
			int currentLevelArticleIndex, 
			int parentArticleIndex, 
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent, 
			List<TaskImageVO> oldTaskImages, 
			Map<Long, List<FeedItemImageVO>> feedItemImageMap, 
			boolean isAllowDuplicate, 
			Map<String, Boolean> similarityMap, 
			Map<Long,FeedItemVOv2> candidateArticleStatusMap, 
			boolean isLooseRule,
			StringBuilder selectionProcessDesc) throws DBException {
		// Each call spends one try; past MAX_SELECTION_TRIES the search returns with whatever is
		// selected, and the caller reads any gap as failure.
		if (++selectionTries.get()[0] > MAX_SELECTION_TRIES) {
			return;
		}
		
		selectionProcessDesc.append("==============================\n");
		// An index past the last rule ends the search; reached from an acceptance at the last
		// rule, it means every rule has a pick.
		if (articleRuleIndex >= ruleMap.size()) {
			selectionProcessDesc.append("articleRuleIndex->").append(articleRuleIndex).append(", ").append("it is greater than the max index. ").append("Selection is over.");
			log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + " doesn't exist. The selection is over.");
	        return;
	    }
	    // No candidate left for this rule ends the whole search without backtracking, and the rule
	    // stays unselected.
	    if ((candidateArticleMap.get(articleRuleIndex) == null) || (candidateArticleMap.get(articleRuleIndex).size() == 0) || (currentLevelArticleIndex >= candidateArticleMap.get(articleRuleIndex).size())) {
	    	selectionProcessDesc.append("articleRuleIndex->").append(articleRuleIndex).append(", ").append("not found any proper articles. ").append("Selection is over.");
	    	log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + " not found proper article");
	        return;
	    }
	    // A rule revisited during backtracking first drops its earlier article and that article's
	    // images, so stale picks are not compared against.
	    if (finalSelectionArticleMap.get(articleRuleIndex) != null) {
            FeedItemVOv2 oldSelectionArticle = finalSelectionArticleMap.get(articleRuleIndex);
	        if (oldSelectionArticle != null) {
                if (finalSelectionImageMap.containsKey(oldSelectionArticle.getFeedItemId())) {
                    finalSelectionImageMap.remove(oldSelectionArticle.getFeedItemId());
                }
                finalSelectionArticleMap.remove(articleRuleIndex);
	        }
        }
	    // The bounds check above guarantees the candidate index is inside the list.
	    Article articleRule = ruleMap.get(articleRuleIndex);
	    List<FeedItemVOv2> candidateArticles = candidateArticleMap.get(articleRuleIndex);
	    FeedItemVOv2 candidateArticle = candidateArticles.get(currentLevelArticleIndex);
	    // Duplicate flags come from the shared status object, because image-required copies are
	    // separate objects with the same id.
	    FeedItemVOv2 candidateArticleWithStatus = candidateArticleStatusMap.get(candidateArticle.getFeedItemId());
	    
	    boolean isDuplicateArticle = false;
	    boolean isValidDuplicateArticle = false;
	    
	    if (finalSelectionArticleMap != null && finalSelectionArticleMap.size() > 0) {
	    	List<FeedItemVOv2> selectionList = new ArrayList<FeedItemVOv2>(finalSelectionArticleMap.values());
	    	StringBuilder selectionids = new StringBuilder();
	    	for (int i=0; i<selectionList.size(); i++) {
	    		if (selectionList.get(i) != null) {
	    			selectionids.append(selectionList.get(i).getFeedItemId());
		    		if (i != selectionList.size()-1) {
		    			selectionids.append(",");
		    		}
	    		}
	    	}
	    	// Loose mode rejects only the same id or the same title; strict mode also uses
	    	// similarity scores.
	    	if (isLooseRule) {
	    		if (isDuplicate(similarityMap, candidateArticleWithStatus, selectionList, true)) {
	    			isDuplicateArticle = true;
	    		}
	    	} else {
	    		isDuplicateArticle = isDuplicate(similarityMap, candidateArticleWithStatus, selectionList);
	    		// In the group pass, a candidate matching no selection by id or title but marked
	    		// as a group duplicate is let through while the exceed count has room; it is then
	    		// accepted even if it resembles a selected article by score.
	    		if (!isDuplicate(similarityMap, candidateArticleWithStatus, selectionList, true) && isAllowDuplicate) {
	    			if (candidateArticleWithStatus.isDuplicateWithRelevantSubresourceTaskArticles()) {
	    				// A duplicate of an article relevant to the current sub resource is accepted
	    				// while the actual group exceed count stays within the allowed number.
	    				if (reportComponent.isAllowGroupDuplicate()) {
	    					// With an allowance of 2 and 1 already used, 1 + 1 <= 2 lets it
	    					// through; with 2 used it is refused.
	    					if (reportComponent.getActualGroupExceedNum() + 1 <= reportComponent.getGroupAllowExceedNum()) {
	    						isValidDuplicateArticle = true;
	    					}
	    				}
	    			}
    			}
	    	}
	    	selectionProcessDesc.append("articleRuleIndex->").append(articleRuleIndex).append(", ").append("isLooseRule->").append(isLooseRule).append(", ")
	    		.append("selectedArticleIds->").append(selectionids.toString()).append(", ")
	    		.append("candidateArticleId->").append(candidateArticleWithStatus.getFeedItemId()).append(", ")
	    		.append("isDuplicateArticle->").append(isDuplicateArticle).append(", ")
	    		.append("isValidDuplicateArticle->").append(isValidDuplicateArticle).append("\n");
	    } else {
	    	// With nothing selected yet no comparison is possible, so only the group allowance is
	    	// evaluated, which matters for the count raised on acceptance.
	    	if (isAllowDuplicate) {
    			if (candidateArticleWithStatus.isDuplicateWithRelevantSubresourceTaskArticles()) {
    				// A duplicate of an article relevant to the current sub resource is accepted
    				// while the actual group exceed count stays within the allowed number.
    				if (reportComponent.isAllowGroupDuplicate()) {
    					if (reportComponent.getActualGroupExceedNum() + 1 <= reportComponent.getGroupAllowExceedNum()) {
    						isValidDuplicateArticle = true;
    					}
    				}
    			}
			}
	    	selectionProcessDesc.append("articleRuleIndex->").append(articleRuleIndex).append(", ").append("isLooseRule->").append(isLooseRule).append(", ")
	    		.append("selectedArticleIds->").append("none").append(", ")
	    		.append("candidateArticleId->").append(candidateArticleWithStatus.getFeedItemId()).append(", ")
	    		.append("isDuplicateArticle->").append(isDuplicateArticle).append(", ")
	    		.append("isValidDuplicateArticle->").append(isValidDuplicateArticle).append("\n");
	    }

	    log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", parentArticleIndex->" + parentArticleIndex + ", candidateArticleFeedItemId->" + candidateArticle.getFeedItemId() + ", title->" + candidateArticle.getFeedItemHeadline());
	    
	    // Image checking text is gathered apart and appended to the trace once the image decision
	    // is made.
	    StringBuilder imageCheckingProcess = new StringBuilder();
	    
	    // A duplicate that the allowance did not cover moves on to the next candidate.
	    if ((isDuplicateArticle == true) && (isValidDuplicateArticle == false)) {
	    	moveToNext(articleRuleIndex, currentLevelArticleIndex, parentArticleIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, candidateArticles, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);
	        return;
	    }
		// Rules with figures go through the image checks; rules without figures accept the
		// candidate at once further down.
		if (articleRule.getTotalMaxFigCount() > 0) {
			List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
			boolean isNeedChkDupImage = true;
			
			// Sub resource ids 1055, 1053, 1070 and 1071 mark the check as needed; mustChkImag can
			// force it for the others.
			if (null != reportComponent.getSubResourceId() && (1055 == reportComponent.getSubResourceId() || 1053 == reportComponent.getSubResourceId() ||
			        1070 == reportComponent.getSubResourceId() || 1071 == reportComponent.getSubResourceId())) {
			    // only these sub resources need the duplicate image check
			    isNeedChkDupImage = true;
			} else {
			    isNeedChkDupImage = false;
			}
			
			// Without checks, the candidate's first image under this rule is taken as the only
			// unique image.
			if (!mustChkImag && !isNeedChkDupImage) {
			    List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId());
			    if (null != candiateImageLst && 0 < candiateImageLst.size()) {
			        uniqueImageList.add(candiateImageLst.get(0));
			    }
			    imageCheckingProcess.append("Not Image Checking, ").append("uniqueImageListCount->").append((uniqueImageList != null ? uniqueImageList.size() : 0)).append("\n");
			    imageCheckingProcess.append("Found Unique Images(main article)->").append(this.getFeedItemImageInfo(uniqueImageList)).append("\n");
			} else {
			    // get the new candidate article image first.
                if (feedItemImageMap.containsKey(candidateArticle.getFeedItemId())) {
                	// A cached result from an earlier visit is reused; otherwise the images are
                	// checked against old task images.
                	uniqueImageList = feedItemImageMap.get(candidateArticle.getFeedItemId());
                	imageCheckingProcess.append("Not Image Checking(Use the current images), ").append("uniqueImageListCount->").append((uniqueImageList != null ? uniqueImageList.size() : 0));
        		}  else {
        		    // get the images that are not duplicated with the old task images.
                    this.checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()), jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);
                    // The cache is filled even when the candidate has no images, so an empty
                    // result is reused as well.
                    feedItemImageMap.put(candidateArticle.getFeedItemId(), uniqueImageList);
                    imageCheckingProcess.append("Image Checking via MAP with oldTaskImage/relevantTaskImage, ")
                    	.append("old/Relevant TaskImagesCount->").append((oldTaskImages != null && oldTaskImages.size() > 0) ? oldTaskImages.size() : 0).append(", ")
                    	.append("candidateImageCount->").append((candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()) != null) ? (candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()).size()) : (0)).append(", ")
                    	.append("jnaDuplicateTaskImageMapCount->").append((jnaDuplicateTaskImageMap != null) ? jnaDuplicateTaskImageMap.size() : 0).append(",")
                    	.append(" uniqueImageListCount->").append((uniqueImageList != null ? uniqueImageList.size() : 0));
        			if ((candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()) != null) && (candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()).size() > 0)) {
        				imageCheckingProcess.append(".\nThe old/relevant task images->")
        					.append((oldTaskImages != null && oldTaskImages.size() > 0) ? "\n" : "").append(getTaskImageInfo(oldTaskImages)).append("\n")
        					.append("\nCurrent Selection Images->").append(getFeedItemImageInfo(finalSelectionImageMap)).append("\n")
        					.append("\nCandidate Images(main article)->").append(getFeedItemImageInfo(candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()))).append("\n")
        					.append("\nDuplicate Images with old/relevant task images(main article)->").append(getDuplicateImageInfo(jnaDuplicateTaskImageMap)).append("\n")
        					.append("\nFound Unique Images(main article)->").append(getFeedItemImageInfo(uniqueImageList)).append("\n\n");
        			} else {
        				imageCheckingProcess.append("\n").append("\n");
        			}
                }
		
                // compare the candidate images with the images already selected.
                jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
                // The old-task-unique images are now compared with every image already selected
                // for other rules, giving the final unique list.
                uniqueImageList = new ArrayList<FeedItemImageVO>();
                this.findUnqiueImages(finalSelectionImageMap, feedItemImageMap.get(candidateArticle.getFeedItemId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
                imageCheckingProcess.append("Image Checking via MAP with current selected images, ")
                	.append("finalSelectionImageCount->").append((!finalSelectionImageMap.isEmpty()) ? (finalSelectionImageMap.size()) : (0)).append(", ")
                	.append("candidateImageCount->").append(((feedItemImageMap.get(candidateArticle.getFeedItemId()) != null) ? (feedItemImageMap.get(candidateArticle.getFeedItemId()).size()) : (0))).append(", ")
                	.append("jnaDuplicateImageMapCount->").append((jnaDuplicateImageMap != null) ? (jnaDuplicateImageMap.size()) : (0)).append(",")
                	.append(" uniqueImageListCount->").append((uniqueImageList != null ? uniqueImageList.size() : 0));
                if ((feedItemImageMap.get(candidateArticle.getFeedItemId()) != null) &&
                        (feedItemImageMap.get(candidateArticle.getFeedItemId()).size() > 0)) {
                	imageCheckingProcess.append(", Current Selection Images->").append(this.getFeedItemImageInfo(finalSelectionImageMap)).append("\n")
                		.append("\nCandidate Images(main article)->").append(getFeedItemImageInfo(feedItemImageMap.get(candidateArticle.getFeedItemId()))).append("\n")
                		.append("\nDuplicate Images with selected images(main article)->").append(getDuplicateImageInfoWithSelectedImages(jnaDuplicateImageMap)).append("\n")
                		.append("\nFound Unique Images(main article)->").append(getFeedItemImageInfo(uniqueImageList)).append("\n\n");
        		} else {
        			imageCheckingProcess.append("\n").append("\n");
                }
			}
			
			boolean isImageCaptionRequired = false;			
			if (!StringHelper.isEmpty(articleRule.getImageCaptionRequired()) && (articleRule.getImageCaptionRequired().equalsIgnoreCase("true"))) {
				isImageCaptionRequired = true;
				imageCheckingProcess.append("The selected image should contain image caption.\n");
			}
			
			log.info("[BestSelection-findProperArticle]==================after findUnqiueImages=====================");
			log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", " 
					+ "feeditemId->" + candidateArticleWithStatus.getFeedItemId() + ", " + " found unique images->" + ((uniqueImageList != null && uniqueImageList.size() > 0) ? uniqueImageList.get(0) : "none"));

			// should be considered different type image
			int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() == null ? 0 : articleRule.getMaxRequiredFig();
			int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() == null ? 0 : articleRule.getMaxOptionalFig();
			int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() == null ? 0 : articleRule.getMaxInlineFig();		
			int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() == null ? 0 : articleRule.getMinRequiredFig();
			int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() == null ? 0 : articleRule.getMinOptionalFig();
			int articleRuleMinInlineFigCount = articleRule.getMinInlineFig()  == null ? 0 : articleRule.getMinInlineFig();

			int floatingFigCount = 0;
			int inlineFigCount = 0;			
			boolean isNotFoundEnoughImages = false;
			List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
			List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
			// Floating slots are filled first, only with images whose aspect ratio reaches the
			// rule's float ratio; while floating slots remain, narrower images are skipped and do
			// not fall through to inline. With one floating and one inline slot and float ratio
			// 1.0, ratios 0.8, 1.3 and 0.9 give skip, floating, inline.
			for (FeedItemImageVO imageVo : uniqueImageList) {
				if ((articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount) > floatingFigCount) {
					if ((imageVo.getAspectRatio() != null) && (imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue())) {
						// floating image
						imageVo.setPdmImageType(1);
				        imageVo.setPdmImageOption("");
				        selectedImages.add(imageVo);				        
						floatingFigCount++;
					}
				} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
					// inline image
					imageVo.setPdmImageType(2);
			        imageVo.setPdmImageOption("");
			        selectedImages.add(imageVo);
					inlineFigCount++;
				} else {
					nonUsedImages.add(imageVo);
				}
			}
	        
			// Too few when floating images fall short of the required plus optional minimums, or
			// inline images fall short of the inline minimum.
			if (((articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount) > floatingFigCount)
					|| (articleRuleMinInlineFigCount > inlineFigCount)) {
				isNotFoundEnoughImages = true;
			}	   
				
			// The loose rule ignores the minimums, but an image-required copy still needs one
			// image because that check runs afterwards.
			if (isLooseRule) {
				isNotFoundEnoughImages = false;
			}

	        // compare with attribute of feedItemImageUse.isImageRequired. if true, the article and the image are selected together,
	        // that's to say the image is mandatory for the article.
	        if (candidateArticle.isImageRequired() && ((floatingFigCount+inlineFigCount) == 0)) {
	    		isNotFoundEnoughImages = true;
	    		selectionProcessDesc.append("The candidate article and image should be selected together but the valid image is not enough. \n");
	        }

			selectionProcessDesc.append(imageCheckingProcess.toString());
			selectionProcessDesc.append("Selection Image for ").append(candidateArticleWithStatus.getFeedItemId())
	        	.append(", Unqiue Image List size->").append(uniqueImageList.size())
	        	.append(", SELECTED IMAGE COUNT->").append(floatingFigCount+inlineFigCount).append(", ");

	        if (isNotFoundEnoughImages) {
	        	selectionProcessDesc.append("isNotFoundEnoughImages->").append(isNotFoundEnoughImages).append(", move to next candidate\n");
	        	log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", feeditemId->" + candidateArticleWithStatus.getFeedItemId() + ", "
	        			+ " not found ENOUGH unique images->imageCount->" + uniqueImageList.size() + ", title->" + candidateArticle.getFeedItemHeadline());
				moveToNext(articleRuleIndex, currentLevelArticleIndex, parentArticleIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, candidateArticles, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);
	        } else {
	        	selectionProcessDesc.append("isNotFoundEnoughImages->").append(isNotFoundEnoughImages).append(isNotFoundEnoughImages ? "image not enough" : ", image enough\n");
	        	log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", feeditemId->" + candidateArticleWithStatus.getFeedItemId() + ", "
	        			+ " found unique images->" + ((selectedImages != null && selectedImages.size() > 0) ? selectedImages.get(0) : "none") + ", title->" + candidateArticle.getFeedItemHeadline());
		        
	            // Acceptance records the article, its images under the feed item id and the chosen
	            // index, then descends to the next rule with this index as parent.
	            finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
	            if (selectedImages != null && selectedImages.size() > 0) {
	            	finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);            	
	            }
	            if (nonUsedImages != null && nonUsedImages.size() > 0) {
	            	nonUsedValidFeedItemImagesMap.put(candidateArticle.getFeedItemId(), nonUsedImages);
	            }
	            
	            // The chosen index lets moveToNext restore this level later.
	            articleRuleSelectedIndexMap.put(articleRuleIndex, currentLevelArticleIndex);
	            
	            // count the accepted duplicate against the allowed group exceed number.
	            if (isValidDuplicateArticle) {
	            	// An accepted group duplicate raises the component's running count, which
	            	// later candidates are measured against.
	            	reportComponent.setActualGroupExceedNum(reportComponent.getActualGroupExceedNum() + 1);
	            }
	            
	            findProperArticle(articleRuleIndex + 1, 0, currentLevelArticleIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
	            		candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, 
	            		reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);

	        }	        
		} else {
			// Rules without figures accept the candidate directly, and the recursion stops at the
			// last rule.
			finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
	        articleRuleSelectedIndexMap.put(articleRuleIndex, currentLevelArticleIndex);
	        if (articleRuleIndex + 1 >= ruleMap.size()) {
	        	return;
	        }

	        findProperArticle(articleRuleIndex + 1, 0, currentLevelArticleIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, 
			            nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);			
		}

	    return;
	}

    /**
     * Describes each candidate image with the selected image it matched; an empty map gives
     * "None.".
     */
    private Object getDuplicateImageInfoWithSelectedImages(Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap) {
        StringBuilder duplicateInfo = new StringBuilder();
        if (jnaDuplicateImageMap != null && jnaDuplicateImageMap.size() > 0) {
            Iterator<FeedItemImageVO> feedItemImageVOIt = jnaDuplicateImageMap.keySet().iterator();
            while (feedItemImageVOIt.hasNext()) {
            	FeedItemImageVO feedItemImageVO = feedItemImageVOIt.next();
            	FeedItemImageVO candidateFeedItemImageVO = jnaDuplicateImageMap.get(feedItemImageVO);
                duplicateInfo.append("Candidate Image[")
                	.append("FeedItemImageId->").append(feedItemImageVO.getFeedItemImageId())
                	.append(", FeedItemId->").append(feedItemImageVO.getFeedItemId())
                	.append(", URL->").append(feedItemImageVO.getImageUrl()).append("]")
                	.append(" is Duplicate with ")
            		.append("Selected Image[")
                	.append("FeedItemImageId->").append(candidateFeedItemImageVO.getFeedItemImageId())
                	.append(", FeedItemId->").append(candidateFeedItemImageVO.getFeedItemId())
                	.append(", URL->").append(candidateFeedItemImageVO.getImageUrl()).append("]\n");
            }
        } else {
        	duplicateInfo.append("None.\n");
        }
        return duplicateInfo.toString();
    }

	/**
	 * Describes each candidate image with the old task image it matched, naming that image's task;
	 * an empty map gives "None.".
	 */
	private String getDuplicateImageInfo(Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap) 
	{
		StringBuilder duplicateInfo = new StringBuilder();
		
		if (jnaDuplicateTaskImageMap != null && jnaDuplicateTaskImageMap.size() > 0) 
		{
			FeedItemImageVO feedItemImageVO = null;
			TaskImageVO taskImageVO = null;
			Iterator<FeedItemImageVO> feedItemImageVOIt = jnaDuplicateTaskImageMap.keySet().iterator();
			while (feedItemImageVOIt.hasNext()) 
			{
				feedItemImageVO = feedItemImageVOIt.next();
				taskImageVO = jnaDuplicateTaskImageMap.get(feedItemImageVO);
				
				duplicateInfo.append("Candidate Image[")
				.append("FeedItemImageId->").append(feedItemImageVO.getFeedItemImageId())
				.append(", FeedItemId->").append(feedItemImageVO.getFeedItemId())
				.append(", URL->").append(feedItemImageVO.getImageUrl())
				.append("] is Duplicate with ")
				.append("Task Image[")
				.append("TaskImageId->").append(taskImageVO.getTaskImageId())
				.append(", TaskId->").append(taskImageVO.getTaskId())
				.append(", URL->").append(taskImageVO.getImageUrl())
				.append("]\n");
			}
		}
		else
		{
			duplicateInfo.append("None.\n");
		}
		
		return duplicateInfo.toString();
	}

	/**
	 * Chooses the figure-source image. All figure candidates are merged, checked against the given
	 * task images, and the unique list is stored back under the first figure source's id. Its
	 * first image becomes the figure source image, and its URL is written into each extra-map
	 * entry of type "fig" that has a figure source URL and the same id.
	 */
	private void findProperFigSourceImages(ReportComponent reportComponent, List<TaskImageVO> oldTaskImages, Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap)
	{
		boolean isFoundFigSource = false;
		// With this flag true, the unique list from the task-image check is used without comparing
		// it to the selected article images.
		boolean isSkipFigSourceImageDuplicateChecking = true;
		
		List<FeedItemImageVO> figSourceCandidateImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageMap != null && figSourceCandidateImageMap.keySet() != null && !figSourceCandidateImageMap.keySet().isEmpty())
		{
			Iterator<String> keyIt = figSourceCandidateImageMap.keySet().iterator();
			while (keyIt.hasNext())
			{
				// Lists from all keys are concatenated in key order.
				figSourceCandidateImageList.addAll(figSourceCandidateImageMap.get(keyIt.next()));
			}
		}
		
		List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageList.size() > 0)
		{
			// 1. check figure candidate image is not duplicate with relevant Task images
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
			checkDuplicateImagesWithTaskImages(oldTaskImages, figSourceCandidateImageList, jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);
			figSourceCandidateImageMap.put(reportComponent.getFigSourceList().get(0).getId(), uniqueImageList);
			
			// 2. if not duplicate with Task images
			// 3. check figure candidate image is not duplicate with other figure candidate images of current task
			jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			uniqueImageList = new ArrayList<FeedItemImageVO>();
			if (isSkipFigSourceImageDuplicateChecking)
			{
				uniqueImageList = figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId());
			}
			else
			{
				findUnqiueImages(finalSelectionImageMap, figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
			}
			
			if (uniqueImageList != null && uniqueImageList.size() > 0)
			{
				// The first unique image is used.
				reportComponent.getFigSourceList().get(0).setImage(uniqueImageList.get(0));
				
				// WRITE TO generateOptions
				if (reportComponent.getGenerateOptions() != null && reportComponent.getGenerateOptions().getExtraMap() != null)
				{
					Map<String, Special> extraMap = reportComponent.getGenerateOptions().getExtraMap();
					Iterator<String> extraKey = extraMap.keySet().iterator();
					String mappingKey = null, rawKey = null;
					Special mappingValue = null;
					while (extraKey.hasNext())
					{
						mappingKey = extraKey.next();
						// Each extra entry is converted to a Special before its type and id are
						// compared; a matching entry is stored back with the image URL as its src.
						rawKey = PdmContentXmlUtil.findRawKey(mappingKey);
						mappingValue = PdmContentXmlUtil.convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
						if (!StringHelper.isEmpty(mappingKey))
						{
							log.info("=========================================================");
							log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ",mappingKey->" + mappingKey + ", figSourceUrl->" + mappingValue.getFigSourceUrl());
							log.info("=========================================================");
						
							if (mappingValue.getType().equalsIgnoreCase("fig") 
									&& !StringHelper.isEmpty(mappingValue.getFigSourceUrl()) 
									&& mappingValue.getId().equalsIgnoreCase(reportComponent.getFigSourceList().get(0).getId()))
							{
								// WRITE LATEST FIGSOURCE TO EXTRA MAP FOR LATER USE
								mappingValue.setSrc(reportComponent.getFigSourceList().get(0).getImage().getImageUrl());
								extraMap.put(mappingKey, mappingValue);

								isFoundFigSource = true;
								
								log.info("=========================================================");
								log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ", ====REALLY=== find FigSourceImage[" + mappingKey + "]=" + reportComponent.getFigSourceList().get(0).getImage().getImageUrl());
								log.info("=========================================================");
							}
						}
					}
				}
			}
		}
		
		// A miss is only logged; the extra map keeps its earlier values.
		if (!isFoundFigSource)
		{
			log.info("=========================================================");
			log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ", not find FigSourceImage[" + reportComponent.getFigSourceList().get(0).getId() + "]");
			log.info("[findProperFigSourceImages]figSourceCandidateImageList.size->" + figSourceCandidateImageList.size() + ", uniqueImageList.size->" + uniqueImageList.size());
			log.info("=========================================================");
		}
	}

	private List<TaskArticleVO> findRelevantTaskArticles(final StringBuilder relevantTaskIds)
	throws DBException
	{
		// Task ids are embedded in the SQL text, so no parameters are bound; an empty id list
		// returns null without a query.
		if (StringHelper.isEmpty(relevantTaskIds.toString()))
		{
			return null;
		}
		
		Object resultList =
				QH2.executeQuery(SQLHelper.findRelevantTaskArticles(relevantTaskIds),
                                                       new ProxoolPoolHelper.QueryCallbackFunc()
                                      {
		      @Override
		      public Object processResultSet (ResultSet rs)
		      throws SQLException
		      {
			     List<TaskArticleVO> resultList = new ArrayList<TaskArticleVO>();
			     TaskArticleVO element = null;
			     while (rs.next())
			     {
				    int columnIndex = 1;
				    element = new TaskArticleVO();
				    // Columns are read in the order task article id, task id, page semantics url,
				    // content, page semantics, title, create time, last update, feed item id; the
				    // SELECT must keep that order.
				    element.setTaskArticleId(rs.getLong(columnIndex++));
				    element.setTaskId(rs.getLong(columnIndex++));
				    element.setPagesemanticsUrl(rs.getString(columnIndex++));
				    element.setContent(rs.getBytes(columnIndex++));
				    element.setPagesemantics(rs.getBytes(columnIndex++));
				    element.setTitle (rs.getString(columnIndex++));
				    element.setCreateDatetime(rs.getTimestamp(columnIndex++));
				    element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
				    element.setFeedItemId(rs.getLong(columnIndex++));
				    log.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->" + element.getTaskId() + ", feeditemId->" + element.getFeedItemId());
				    resultList.add(element);
			     }
			     return resultList;
		      }		
		
		      @Override
		      public void setParameters (PreparedStatement stmt)
		      throws SQLException
		      {
		      }
	       });
		
		return (List<TaskArticleVO>) resultList;
	}

	private List<TaskImageVO> findRelevantTaskImages(final StringBuilder relevantTaskIds)
	throws DBException
	{
		// Same pattern as the article lookup: ids in the SQL text, null for an empty list.
		if (StringHelper.isEmpty(relevantTaskIds.toString()))
		{
			return null;
		}
		
		Object resultList =
				QH2.executeQuery(SQLHelper.findRelevantTaskImages(relevantTaskIds),
                                                       new ProxoolPoolHelper.QueryCallbackFunc()
                                      {
		      @Override
		      public Object processResultSet (ResultSet rs)
		      throws SQLException
		      {
			     List<TaskImageVO> resultList = new ArrayList<TaskImageVO>();
			     TaskImageVO element = null;
			     while (rs.next())
			     {
				    int columnIndex = 1;
				    element = new TaskImageVO();
				    // Columns are read from task image id to last update, with the width-height
				    // ratio as a float.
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
				    log.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->" + element.getTaskId() + ", feeditemId->" + element.getFeedItemId());
				    resultList.add(element);
			     }
			     return resultList;
		      }		
		
		      @Override
		      public void setParameters (PreparedStatement stmt)
		      throws SQLException
		      {
		      }
	       });
		
		return (List<TaskImageVO>) resultList;
	}

	/**
	 * Finds earlier tasks with the same client and sub resource, excluding this task, created from
	 * the back-day start up to this task's creation time.
	 */
	private List<TaskInfo> findRelevantTasks (final ReportComponent reportComponent) throws DBException 
	{
		Object taskList = QH2.executeQuery(
				SQLHelper.findRelevantTasks(), 
				new ProxoolPoolHelper.QueryCallbackFunc() 
				{
					
					public void setParameters(PreparedStatement stmt) throws SQLException 
					{
						// Bind order: client id, own task id, sub resource id, start string,
						// creation time string; it must match the placeholders of
						// SQLHelper.findRelevantTasks.
						int i = 0;
						stmt.setString(++i, reportComponent.getClientId());
						stmt.setLong(++i, reportComponent.getTaskId());
						stmt.setLong(++i, reportComponent.getSubResourceId());
						stmt.setString(++i, reportComponent.getRelevantTaskStartDateTime());
						stmt.setString(++i, DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss"));
					}

					public Object processResultSet(ResultSet rs) throws SQLException 
					{
						List<TaskInfo> taskList = new ArrayList<TaskInfo>();
						TaskInfo task = null;
						while (rs.next()) 
						{
							int columnIndex = 1;
							task = new TaskInfo();
							task.setTaskId(rs.getLong(columnIndex++));
							task.setResourceId(rs.getString(columnIndex++));
							task.setSubResourceId(rs.getString(columnIndex++));
							task.setCreateDatetime(rs.getTimestamp(columnIndex++));

							log.info(":::[autopopulate][ForBestSelection-findRelevantTasks]reportComponent.taskId->" + reportComponent.getTaskId() + ", relevantTaskId->" + task.getTaskId());

							taskList.add(task);
						}
						return taskList;
					}
				});
		return (List<TaskInfo>) taskList;
	}

	/**
	 * Finds tasks of the relevant sub resources created on the same day as this one, excluding
	 * this task; null when no relevant sub resource is configured.
	 */
	private List<TaskInfo> findRelevantTasksForToday (final ReportComponent reportComponent)
	throws DBException
	{
		if (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId()))
		{
			return null;
		}
		
		Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasksForToday(reportComponent.getRelevantSubresourceId()), new ProxoolPoolHelper.QueryCallbackFunc()
		{
			@Override
			public void setParameters (PreparedStatement stmt)
			throws SQLException
			{
				int i = 0;
				stmt.setString(++i, reportComponent.getClientId());
				stmt.setLong(++i, reportComponent.getTaskId());
				// 6 is Calendar.DAY_OF_YEAR, so this adds zero days as the log step does, and the
				// bounds are that day's start and end.
				Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), 6, 0);
				
				stmt.setString(++i, DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss"));
				stmt.setString(++i, DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
				log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + reportComponent.getTaskId() + ", dayStart->" + DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss") + ", dayEnd->" + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
			}

			@Override
			public Object processResultSet (ResultSet rs) throws SQLException
			{
				List<TaskInfo> taskList = new ArrayList<TaskInfo>();
				TaskInfo task = null;
				
				while (rs.next ())
				{
					int columnIndex = 1;
					task = new TaskInfo();
					task.setTaskId(rs.getLong(columnIndex++));
					task.setResourceId(rs.getString(columnIndex++));
					task.setSubResourceId(rs.getString(columnIndex++));
					task.setCreateDatetime(rs.getTimestamp(columnIndex++));
					
					log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + task.getTaskId());
					
					taskList.add(task);
				}
				
				return taskList;
			}
		});
		
		return (List<TaskInfo>) taskList;
	}

	/**
	 * Compares candidate images with every image in the selection map and fills the duplicate map
	 * and unique list passed in.
	 */
	private void findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, List<FeedItemImageVO> candidateImageList, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent)
	{
		ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, candidateImageList, jnaDuplicateImageMap, uniqueImageList, FeedItemDAOv8.IMAGE_FOLDER, reportComponent);
		return ;
	}

	private Map<Long, List<FeedItemImageVO>> findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent)
	{
		// Variant without a candidate list, returning the map ImageJNAUtil builds.
		return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
	}

	/**
	 * Writes one text-similarity log row. Nothing is written for a null entry, an empty feed item
	 * id list or needLog false; otherwise end time, duration and creation time are set first.
	 */
	public static void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo) throws DBException {

		if (log.isDebugEnabled()) {
			log.debug(":::[insertTextSimilarityLogToDB] fired...");
		}

		if (logVo==null ||
				StringHelper.isEmpty(logVo.getFeedItemIdList()) ||
				!logVo.isNeedLog() ){
			return ;
		}
		logVo.setEndTime(System.currentTimeMillis());
		logVo.setDuration(logVo.getEndTime()-logVo.getStartTime());
		logVo.setCreateDatetime(DateHelper.now());

		QH2.executeUpdate(SQLHelper.insertTextSimilarLog(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt) throws SQLException {
						int index = 0;
						// Seven parameters are bound in the order of the insert SQL: task, client,
						// resource, ids, score, creation time, duration.
						stmt.setLong(++index, logVo.getTaskId());
						stmt.setString(++index, logVo.getClientId());
						stmt.setString(++index, logVo.getResourceId());
						stmt.setString(++index, logVo.getFeedItemIdList());
						stmt.setBytes(++index, logVo.getScore());
						stmt.setTimestamp(++index, logVo.getCreateDatetime());
						stmt.setLong(++index, logVo.getDuration());
					}
				}
		);
	}

	/**
	 * Indexes images by image id into the given map, creating one when null; a later image with
	 * the same id replaces the earlier.
	 */
	private Map<Long, FeedItemImageVO> logTmpFeedItemImage (Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap, List<FeedItemImageVO> list)
	{
		if (tmpFeedItemImageVoMap == null)
		{
			tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		}
		if (list != null)
		{
			for (FeedItemImageVO feedItemImageVO : list)
			{
				tmpFeedItemImageVoMap.put(feedItemImageVO.getFeedItemImageId(), feedItemImageVO);
			}
		}
		return tmpFeedItemImageVoMap;
	}

	/**
	 * Indexes task images by task image id into the given map, creating one when null.
	 */
	private Map<Long, TaskImageVO> logTmpTaskImage (Map<Long, TaskImageVO> tmpTaskImageVOMap, List<TaskImageVO> oldTaskImages)
	{
		if (tmpTaskImageVOMap == null)
		{
			tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		}
		if (oldTaskImages != null)
		{
			for (TaskImageVO taskImageVO : oldTaskImages)
			{
				tmpTaskImageVOMap.put(taskImageVO.getTaskImageId(), taskImageVO);
			}
		}
		return tmpTaskImageVOMap;
	}

	/**
	 * Tries the next candidate article at the current rule level; when none is left,
	 * backtracks to the parent rule level, or drops the root selection if there is no parent.
	 */
	private void moveToNext (Long articleRuleIndex, int candidateArticleIndexOfLow, int candidateArticleIndexOfHigh, Map<Long, Article> ruleMap,
							 Map<Long, FeedItemVOv2> finalSelectionArticleMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<Long, List<FeedItemVOv2>> candidateArticleMap,
							 Map<String, List<FeedItemImageVO>> candidateImageMap, List<FeedItemVOv2> candidateArticles, Map<Long, Integer> articleRuleSelectedIndexMap, Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
							 ReportComponent reportComponent, List<TaskImageVO> oldTaskImages, Map<Long, List<FeedItemImageVO>> feedItemImageMap, boolean isAllowDuplicate, Map<String, Boolean> similarityMap, 
							 Map<Long, FeedItemVOv2> candidateArticleStatusMap, boolean isLooseRule, StringBuilder selectionProcessDesc) 
	throws DBException
	{
		// A next candidate exists when index + 1 is still inside the list: with 3 candidates,
		// index 1 moves to 2, while index 2 goes up a level.
		if (candidateArticleIndexOfLow + 1 <= candidateArticles.size() - 1)
		{
			findProperArticle(articleRuleIndex, candidateArticleIndexOfLow + 1, candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
							  candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);
		}
		else
		{
			// Backtracking: the parent resumes at its chosen index plus one, which this call
			// received as candidateArticleIndexOfHigh. The grandparent's chosen index, read from
			// articleRuleSelectedIndexMap, becomes the parent's own parent index, or -1 when the
			// parent is rule 0.
			if (articleRuleIndex - 1L >= 0L)
			{
				int veryHighLevelIndex = -1;
				
				if (articleRuleIndex - 2L >= 0L)
				{
					veryHighLevelIndex = articleRuleSelectedIndexMap.get(articleRuleIndex - 2L);
				}
				
				selectionProcessDesc.append("The last choice for articleRuleIndex ").append(articleRuleIndex).append(", need to try parent level\n");
				findProperArticle(articleRuleIndex - 1L, candidateArticleIndexOfHigh + 1, veryHighLevelIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
						candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);
			}
			else
			{
				// At the root nothing is left to try: rule 0's selection and its images are
				// removed and the search ends in failure.
				selectionProcessDesc.append("The last choice for root(articleRuleIndex ").append(articleRuleIndex).append("), no candidates to try.");
				// no suitable article found
				FeedItemVOv2 feedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
				if (feedItemVo != null)
				{
					finalSelectionImageMap.remove(feedItemVo.getFeedItemId());
				}
				finalSelectionArticleMap.remove(articleRuleIndex);
			}
		}
	}

	/***
	 * Builds rule slots from a system rule and fills them with candidate feed items and their images
	 * for one report component.
	 *
	 * Populate ruleMap with all candidate articles, Create PageSemantics
	 * 
	 ***/
	@Deprecated
	private boolean populateArticlesWithAllCandidates(final Map<Long, Article> ruleMap, final Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			final Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, final ReportComponent reportComponent, final String feedInfoIds,
			final ContentRules systemRule, final List<TaskArticleVO> oldTaskArticles, final List<TaskImageVO> oldTaskImages,
			final Map<Long, FeedItemVOv2> candidateArticleStatusMap, final Map<String, Boolean> similarityMap) throws DBException {

		boolean isFound = false;
		// The same log object writes the start row here and the end row at the bottom.
		ReportCalcLogVO rlogVo = new ReportCalcLogVO();
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() + "");
		try {
			rlogVo.setStepComments(("Start to populate articles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"))
					.getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} // 定义step的内容
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);

		// All articles of the feeds in the date range, in query order, with every image and no
		// size or coloration filter.
		List<FeedItemVOv2> candidateArticles = this.findAllCandidateArticles(reportComponent, feedInfoIds);

		Map<Long, List<FeedItemImageVO>> candidateImageListMap = this.findCandidateImages(reportComponent, candidateArticles, 0, null);

		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		Long articleIndex = 0L;
		if (mainArticleList != null) {
			for (Article mainTargetArticle : mainArticleList) {
				ruleMap.put(articleIndex++, mainTargetArticle);
			}
		}

		// Key of the first fake sidebar rule, -1 while none has been placed.
		long fakeSidebarArticleIndex = -1;
		if (systemRule.getSidebars() != null && systemRule.getSidebars().getSidebar() != null && systemRule.getSidebars().getSidebar().size() > 0) {
			// maxIndex tracks the largest last-article index among ordinary sidebars, MIN_VALUE
			// until one has articles.
			boolean isNeedStop = false;
			int maxIndex = Integer.MIN_VALUE;
			int index = 0;
			// Each pass takes the index-th article of every sidebar, so sidebars interleave. For
			// example, A with 2 articles and B with 3 gives A0, B0, A1, B1, B2. The passes end
			// once index reaches the largest last article index, or when the PDM slot cap is hit,
			// or after the first pass when no sidebar has articles and none is PDM-selected.
			while (!isNeedStop) {
				for (int i = 0; i < systemRule.getSidebars().getSidebar().size(); i++) {
					if (!StringHelper.isEmpty(systemRule.getSidebars().getSidebar().get(i).getSelect_article_by_pdm())
							&& systemRule.getSidebars().getSidebar().get(i).getSelect_article_by_pdm().equalsIgnoreCase("true")) {
						if (fakeSidebarArticleIndex == -1) {
							fakeSidebarArticleIndex = articleIndex;
						}
						int maxSideBarArticleCount = 25;
						try {
							maxSideBarArticleCount = Integer.parseInt(systemRule.getSidebars().getSidebar().get(i).getMax_article_count());
						} catch (NumberFormatException e) {
						}
						Article fakeSidebarArticle = this.initialFakeSidebarArticle(articleIndex.intValue() + 1, systemRule.getSidebars().getSidebar()
								.get(i), maxSideBarArticleCount);
						ruleMap.put(articleIndex, fakeSidebarArticle);
						// Fakes are added at successive keys until the count from the first fake
						// exceeds the max: with max 2, fakes land at F, F+1 and F+2, and the third
						// put stops the passes without moving the index.
						if ((articleIndex - fakeSidebarArticleIndex + 1) <= maxSideBarArticleCount) {
							articleIndex++;
						} else {
							isNeedStop = true;
						}
					} else {
						if (systemRule.getSidebars().getSidebar().get(i).getArticle() != null
								&& systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0
								&& index < systemRule.getSidebars().getSidebar().get(i).getArticle().size()) {
							ruleMap.put(articleIndex++, systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
							log.info(":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]TaskId->" + reportComponent.getTaskId()
									+ ", articleType->Sidebar Article, sidebar->" + systemRule.getSidebars().getSidebar().get(i).getName());

							if (maxIndex < systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1) {
								maxIndex = systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1;
							}
						}
					}
				}
				if (maxIndex == index || (maxIndex == Integer.MIN_VALUE && fakeSidebarArticleIndex == -1)) {
					isNeedStop = true;
				}
				index++;
			}

		}

		if (candidateArticles != null && candidateArticles.size() > 0) {
			if (ruleMap.size() > 0) {

				Long articleRuleIndex = 0L;
				// Greedy fill: candidates in query order fill rules from key 0 upward; a rejected
				// candidate does not move the rule index, and the walk ends when every rule is
				// filled or candidates run out.
				for (int i = 0; i < candidateArticles.size(); i++) {
					FeedItemVOv2 candidateArticle = candidateArticles.get(i);
					if (articleRuleIndex > ruleMap.size() - 1) {
						break;
					}
					Article articleRule = ruleMap.get(articleRuleIndex);
					boolean isValidArticle = false;
					if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() && reportComponent.isAllowGroupDuplicate()
							&& reportComponent.getActualGroupExceedNum() + 1 <= reportComponent.getGroupAllowExceedNum()) {
						isValidArticle = true;
					} else if (!candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles()) {
						isValidArticle = true;
					}

					boolean isDuplicateWithOldArticles = false;
					// Only old-task duplicates are read from the status map; group duplicates do
					// not block here.
					if (candidateArticleStatusMap.containsKey(candidateArticle.getFeedItemId())) {
						isDuplicateWithOldArticles = candidateArticleStatusMap.get(candidateArticle.getFeedItemId()).isDuplicateWithOldTaskArticles();
					}

					if (!isDuplicateWithOldArticles) {

						boolean isDuplicateArticle = false;
						if (finalSelectionArticleMap != null && finalSelectionArticleMap.size() > 0) {
							// Selected articles are compared by id and title only.
							isDuplicateArticle = this.isDuplicate(similarityMap, candidateArticle, new ArrayList(finalSelectionArticleMap.values()), true);
						}

						if (!isDuplicateArticle) {

							log.info("[BestSelection-findProperArticle][populateArticlesWithAllCandidates]taskId->" + reportComponent.getTaskId()
									+ ", articleRuleIndex->" + articleRuleIndex + "candidateArticleFeedItemId->" + candidateArticle.getFeedItemId()
									+ ", title->" + candidateArticle.getFeedItemHeadline());
							if (!isDuplicateArticle) {
								articleRule.setUsedFeedItemId(candidateArticle.getFeedItemId());
								articleRule.setUsedArticleCharCount(candidateArticle.getCharCount().intValue());
								articleRule.setUsedArticleWordCount(candidateArticle.getWordCount().intValue());
								articleRule.setUsedArticleTitle(candidateArticle.getFeedItemHeadline());
								articleRule.setPublishDateStr(DateHelper.toString(candidateArticle.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
								articleRule.setPublishDatetime(candidateArticle.getPublishDatetime());

								articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics(candidateArticle.getFeedItemData()));
								articleRule.getPageSemanticsInfo().setContent(candidateArticle.getTextNodeData());
								articleRule.getPageSemanticsInfo().setPageSemantics(candidateArticle.getFeedItemData());

								articleRule.setFound(true);

								PageSemanticsMeta psm = new PageSemanticsMeta(candidateArticle.getFeedItemId(), candidateArticle.getFeedItemData());
								psm.setCharCount(candidateArticle.getCharCount());
								psm.setMiscOptions(new MiscOptions());
								psm.setTitle(candidateArticle.getFeedItemHeadline());
								psm.setItemDate(candidateArticle.getPublishDatetime());
								psm.setUrl(candidateArticle.getFeedItemUrl());
								psm.setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle.getFeedInfo().getFeedId() : 0L);
								psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
								psm.setWordCount(candidateArticle.getWordCount());
								articleRule.setPsm(psm);

								// Images are handled only for rules with a positive minimum figure
								// count; other rules take the article with an empty image list.
								if (articleRule.getTotalMinFigCount() > 0) {
									Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
									List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();

									boolean isNeedChkDupImage = true;
									if (null == reportComponent.getSubResourceId()
											|| (reportComponent.getSubResourceId() != 1055L
													&& reportComponent.getSubResourceId() != 1053L
													&& reportComponent.getSubResourceId() != 1070L && reportComponent
														.getSubResourceId() != 1071L)) {
										isNeedChkDupImage = false;
									}

									if (mustChkImag || isNeedChkDupImage) {
										this.checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageListMap.get(candidateArticle.getFeedItemId()),
												jnaDuplicateImageMap, uniqueImageList, reportComponent);
									} else {
										List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
										if (null != candiateImageLst && candiateImageLst.size() > 0) {
											uniqueImageList.add(candiateImageLst.get(0));
										}
									}
									Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
									tmpTaskImageVOMap = this.logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);
									Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
									tmpFeedItemImageVoMap = this.logTmpFeedItemImage(tmpFeedItemImageVoMap, candidateImageListMap.get(candidateArticle
											.getFeedItemId()));
									// The candidate's image list is replaced by the images unique
									// against old task images, which then go through the check
									// against selected images.
									candidateImageListMap.put(candidateArticle.getFeedItemId(), new ArrayList<FeedItemImageVO>());
									if (uniqueImageList.size() > 0) {
										for (FeedItemImageVO uniqueImage : uniqueImageList) {
											candidateImageListMap.get(candidateArticle.getFeedItemId()).add(uniqueImage);
										}
									}

									uniqueImageList = new ArrayList<FeedItemImageVO>();
									Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem = new HashMap<FeedItemImageVO, FeedItemImageVO>();

									isNeedChkDupImage = true;
									if (null == reportComponent.getSubResourceId()
											|| (reportComponent.getSubResourceId() != 1055L
													&& reportComponent.getSubResourceId() != 1053L
													&& reportComponent.getSubResourceId() != 1070L && reportComponent
														.getSubResourceId() != 1071L)) {
										isNeedChkDupImage = false;
									}
									if (mustChkImag || isNeedChkDupImage) {
										this.findUnqiueImages(finalSelectionImageMap, candidateImageListMap.get(candidateArticle.getFeedItemId()),
												jnaDuplicateImageMapFeedItem, uniqueImageList, reportComponent);
									} else {
										List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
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
									List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
									List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();

									// 1: floating, 2: inline
									for (FeedItemImageVO imageVo : uniqueImageList) {
										// Same floating-then-inline classification as in
										// findProperArticle.
										if ((articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount) > floatingFigCount) {
											if (imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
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
									// Selected images are stored even when empty, under the feed
									// item id.
									finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);

									if (selectedImages != null && selectedImages.size() > 0) {
										Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();

										String[] usedImageUrls = new String[selectedImages.size()];

										int urlIndex = 0;
										for (FeedItemImageVO image : selectedImages) {
											usedImageUrls[urlIndex] = image.getImageUrl();
											selectedImageMap.put(usedImageUrls[urlIndex], image);
											urlIndex++;
										}
										articleRule.setUsedImageUrls(usedImageUrls);

										List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
										for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
											if (selectedImageMap.containsKey(imageInfo.getSrc())) {
												// Only kinds with a positive minimum receive images:
												// with minimum required 0, optional 1 and inline 0,
												// every matched image up to the optional cap becomes
												// optional.
												if (articleRuleMinRequiredFigCount > 0 && articleRuleMaxRequiredFigCount > requiredFigCount) {
													if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
														imageInfo.setImageType(1);
														imageInfo.setFloatingImageType("required");
														selectedImageInfoList.add(imageInfo);
														requiredFigCount++;
													}
												} else if (articleRuleMinOptionalFigCount > 0 && articleRuleMaxOptionalFigCount > optionalFigCount) {
													imageInfo.setImageType(1);
													imageInfo.setFloatingImageType("optional");
													selectedImageInfoList.add(imageInfo);
													optionalFigCount++;
												} else if (articleRuleMinInlineFigCount > 0 && articleRuleMaxInlineFigCount > inlineFigCount) {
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
									// Rules without minimum figures take the article with an empty
									// image list; this relies on the page semantics set above.
									finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
									articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
								}
								articleRuleIndex++;
							}
						}
					}
				}
				// Rules left unfilled are removed from the end: with six rules and four filled,
				// keys 4 and 5 go.
				if (articleRuleIndex <= ruleMap.size() - 1) {
					for (long k = articleRuleIndex, maxCount = ruleMap.size(); k < maxCount; k++) {
						ruleMap.remove(k);
					}
				}

			}
		}

		// A trailing PDM fake without a meta is dropped, then the remaining rules from the first
		// fake key onward replace the first sidebar's article list.
		if (ruleMap.size() > 0) {
			Article fakeArticle = ruleMap.get(new Long((ruleMap.size() - 1)));
			if (fakeArticle.isSelectByPDM() && fakeArticle.getPsm() == null) {
				ruleMap.remove(new Long((ruleMap.size() - 1)));
			}
			if (fakeSidebarArticleIndex != -1) {
				List<Article> fakeSidebarArticles = new ArrayList<Article>();
				for (Long i = new Long(fakeSidebarArticleIndex); i < ruleMap.size(); i++) {
					fakeSidebarArticles.add(ruleMap.get(i));
				}
				systemRule.getSidebars().getSidebar().get(0).setArticle(fakeSidebarArticles);
			}
		}
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while (ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			// Rules with a meta are collected as in the main method; a feed item id already
			// present is not added twice.
			if (articleRule.getPsm() != null) {
				isFound = true;
				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
				if (!reportComponent.getSelectedFeedItemIds().contains(articleRule.getUsedFeedItemId())) {
					reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				}
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() + "");
		try {
			rlogVo.setStepComments(("End to populate articles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"))
					.getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} // 定义step的内容
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);

		return isFound;

	}

	/**
	 * remove temp image file
	 * 
	 * @param tmpTaskImageVOMap
	 * @param tmpFeedItemImageVoMap
	 */
	private void removeTmpImageFile(Map<Long, TaskImageVO> tmpTaskImageVOMap, Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap) {
		// Deletes the local file of each recorded image that has a local path and whose file
		// exists; images without a path are skipped.
		File tmpFile = null;
		if (tmpTaskImageVOMap != null && tmpTaskImageVOMap.size() > 0) {
			for (TaskImageVO taskImage : tmpTaskImageVOMap.values()) {
				if (!StringHelper.isEmpty(taskImage.getImageLocalPath())) {
					tmpFile = new File(taskImage.getImageLocalPath());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}

		if (tmpFeedItemImageVoMap != null && tmpFeedItemImageVoMap.size() > 0) {
			for (FeedItemImageVO feedItemImage : tmpFeedItemImageVoMap.values()) {
				if (!StringHelper.isEmpty(feedItemImage.getImageLocalPath())) {
					tmpFile = new File(feedItemImage.getImageLocalPath());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}
	}

    /**
     * Queries candidates for a PDM sidebar: the sidebar flag and twice the max article count, e.g.
     * 50 for 25, go to SQLHelper.findCandidateArticles. Rows pass the same exclusion-keyword
     * filter as the main query, and the dates bind as Timestamp text.
     */
    private List<FeedItemVOv2> findCandidateArticlesForFakeSideBarArticles(
        final ReportComponent reportComponent, Article fakeSidebarArticle, String contentFeedInfoIds,
        final MiscOptions miscOptions
    ) throws DBException{
        Object resultList = QH2.executeQuery(
            SQLHelper.findCandidateArticles(contentFeedInfoIds, fakeSidebarArticle, true, fakeSidebarArticle.getMaxArticleCount()*2),
            new ProxoolPoolHelper.QueryCallbackFunc() {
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
                    element.setCategory(rs.getString(columnIndex++));

                    PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(element.getFeedItemData());
                    if (reportComponent.isAllowedContent(element.getFeedItemHeadline())
                        && reportComponent.isAllowedContent(psInfo.getAuthor())
                        && reportComponent.isAllowedContent(element.getTextNode())) {
                        log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFakeSideBarArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->"+element.getFeedItemId());
                        resultList.add(element);
                    } else {
                        log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFakeSideBarArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->"+element.getFeedItemId()+", title->"+element.getFeedItemHeadline()+", invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
                    }
                }
                return resultList;
            }
            public void setParameters(PreparedStatement stmt) throws SQLException {
                int i = 0;
                stmt.setString(++i, reportComponent.getDataSelectOptions().getStartDatetime() + "");
                stmt.setString(++i, reportComponent.getDataSelectOptions().getEndDatetime() + "");
            }
        });
        return (List<FeedItemVOv2>)resultList;
    }

    /**
     * Static entry point of the pipeline for old and group duplicate checks; the comparison and
     * flagging are done entirely by FeedItemDAOv7.
     */
    public static Map<String, Boolean> checkDuplicateArticle(List<TaskArticleVO> oldTaskArticles,
    List<TaskArticleVO> relevantSubResourceTaskArticles, List<FeedItemVOv2> candidateArticles, boolean isUseTextSimilarityCalc,
    boolean isCheckSameTitle, Double oldArticlesThreshold, Double todayThreshold, Double groupThreshold,
    ReportComponent reportComponent, Integer groupAllowExceedNum) {
      return FeedItemDAOv7.checkDuplicateArticle(oldTaskArticles, relevantSubResourceTaskArticles, candidateArticles,
        isUseTextSimilarityCalc,
        isCheckSameTitle,   oldArticlesThreshold,   todayThreshold,
       groupThreshold,  reportComponent,  groupAllowExceedNum);
    }

    /**
     * Pairwise similarity lookup, also delegated to FeedItemDAOv7; the list-based isDuplicate
     * calls it for each selected article.
     */
    public static boolean isDuplicate(Map<String, Boolean> similarityMap, FeedItemVOv2 candidateA,
    FeedItemVOv2 candidateB){
      return FeedItemDAOv7.isDuplicate(similarityMap, candidateA, candidateB);
    }

}
