/*
 * Selects the articles and images that fill a report template's article rules, using feed items
 * stored in the database. findReadyGenericReportComponentsForBestSelection collects the content
 * and figure-source feed ids, loads old and same-day group tasks with their articles and images,
 * queries candidates for each rule, marks text duplicates, and calls findBestSelection. That
 * search fills the rules by backtracking through findProperArticle and moveToNext over shared
 * selection maps. A failed search is retried once with group duplicates allowed. After the
 * generation timeout, populateArticlesWithAllCandidates fills the rules greedily instead. Each
 * stage writes step and calculation log rows through DataHelper2.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no instance fields. Every working map is a local of the main method and is passed down as
 * a parameter. IMAGE_FOLDER, mustChkImag and IS_NEED_GENERATE_ZIPFILE are static, so all instances
 * share them, while the try counter is held per thread.
 */
public class FeedItemDAOv6 extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv6.class);
	/**
	 * Separate logger that receives the feed item id list sent to each text-similarity
	 * calculation, kept apart from the class log.
	 */
	private static Log textLog = LogFactory.getLog("acw.text");
	/**
	 * Working folder handed to every ImageJNAUtil duplicate-image check in this class. It is the
	 * duplicate subfolder of the images.basedir setting, which defaults to tmp, and it is resolved
	 * once when the class loads.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"), "duplicate");
	/**
	 * Read together with the sub-resource id wherever images are chosen. The duplicate-image
	 * checks are skipped, and a candidate's first image is taken, only when this is false and the
	 * sub-resource id is outside the listed set. While it is true, every image choice goes through
	 * the checks.
	 */
	private static boolean mustChkImag = true;
	// Each try of findProperArticle nests about two more calls, so one search on a thread stops
	// after this many tries, well within the thread's stack, and ends as a failed selection.
	private static final int MAX_SELECTION_TRIES = 500;
	/**
	 * Holds one counter per thread in a one-element array, so the deeply nested findProperArticle
	 * and moveToNext calls can share and bump it without passing it along. findBestSelection
	 * installs a new array before each search, so the group-duplicate retry starts with a full
	 * budget.
	 */
	private static final ThreadLocal<int[]> selectionTries = new ThreadLocal<int[]>();
	/**
	 * Prefix of articleTitleMap values for titles taken from same-day group tasks. In the
	 * group-duplicate retry, a candidate whose title maps to a value containing this prefix is
	 * kept.
	 */
	public static final String GROUP_ARTICLE = "GROUP_ARTICLE";
	/**
	 * Prefix of articleTitleMap values for titles taken from tasks inside the compare-back window.
	 * A title carrying it excludes the candidate in both filter passes.
	 */
	public static final String BACK_DAYS_ARTICLE = "BACK_DAYS_ARTICLE";
	/**
	 * When true, the similarity methods and generateZipUrl write article texts to files, zip them
	 * and upload the zip. When false, no text files are written and every zip URL recorded in the
	 * step logs is the empty string.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;
	

	/**
	 * Returns null in two cases: a required feed is still incomplete before the deadline, or no
	 * matching set is found before the deadline. Otherwise it returns the component with its
	 * page-semantics metas, selected feed item ids and candidate map filled, and
	 * foundValidArticlesForPdf set. The deadline is the task's creation time plus
	 * pdm.service.report.generation.timeout hours, which defaults to 2.
	 */
	public ReportComponent findReadyGenericReportComponentsForBestSelection(UnprocessedTask unprocessedTask)
			throws DBException {
		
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
		reportComponent.setRelevantSubresourceId(unprocessedTask.getRelevantSubresourceId());
		reportComponent.setOldArticlesThreshold(unprocessedTask.getOldArticlesThreshold());
		reportComponent.setTodayThreshold(unprocessedTask.getTodayThreshold());
		reportComponent.setGroupThreshold(unprocessedTask.getGroupThreshold());
		reportComponent.setCompareBackdays(unprocessedTask.getCompareBackdays());
		reportComponent.setGroupAllowExceedNum(unprocessedTask.getGroupAllowExceedNum());
		reportComponent.setTitleExclusionKeywords(unprocessedTask.getTitleExclusionKeywords());
		// An empty clipping flag in the generate options is replaced by the configured default,
		// which itself defaults to true, so the comparison below works on a configured value.
		if (StringHelper.isEmpty(reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag()))
		{
	    	reportComponent.getGenerateOptions().setPdmOptionContentClippingFlag(ConfigProperties.getInstance().getString("jobserver.pdm.pdmOption.contentClippingFlag.defaultValue", "true"));
		}
		// Only the text true, in any letter case, turns clipping on. Any other value, such as yes
		// or 1, turns it off.
		if (reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag().equalsIgnoreCase("true"))
		{
			reportComponent.setPdmOptionContentClippingFlag(true);
		}
		else
		{
			reportComponent.setPdmOptionContentClippingFlag(false);
		}
		// Config switch that, together with the clipping flag and a rule's needTrim, decides the
		// NeedTrim value written into each candidate step's parameters. In this method it feeds
		// only those logs.
		boolean isAllowAutotrimPropertyInJobserver = ConfigProperties.getInstance().getBoolean("jobserver.pdm.isAllowAutotrimPropertyInJobserver", true);
		
		log.info(":::[autopopulate][ForBestSelection] taskId->" + unprocessedTask.getTaskId() + ", clientId->" + unprocessedTask.getClientId());

		// delete the last time job's result
		deleteLastTimeArticleSelectionLog(reportComponent.getTaskId());

		// start datetime & end datetime
		String startDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getStartDatetime(),
				"yyyy-MM-dd HH:mm:ss");
		String endDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getEndDatetime(),
				"yyyy-MM-dd HH:mm:ss");
		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);
		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() + ", startDateStr->" + startDateStr
				+ ", endDateStr->" + endDateStr);

		// Starts at COLORATION_ALL and is replaced by the coloration of a matching fig source. The
		// step log below reads 1 as colour, -1 as black and white and 0 as all.
		int figSourceColoration = FeedItemImage.COLORATION_ALL;
		// Fig sources come from the generate options. A sub-task whose feed URL and feed type
		// match one has its feed id written onto that fig source, and it is listed as a figure
		// feed rather than a content feed.
		List<FigSource> figSourceList = PdmContentXmlUtil.getFigSourceList(reportComponent.getGenerateOptions());
		reportComponent.setFigSourceList(figSourceList);

		StringBuilder figSourceFeedIdsb = new StringBuilder();
		String figSourceFeedIds = "";
		StringBuilder contentSourceFeedInfoIdsb = new StringBuilder();
		String contentFeedInfoIds = "";
		if (unprocessedTask.getSubTasks() != null && unprocessedTask.getSubTasks().size() > 0) {
			for (Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator(); subTaskIt
					.hasNext();) {
				UnprocessedSubTask subTask = subTaskIt.next();
				// these feed types are skipped
				switch (subTask.getFeedType()) {
				case 2:
				case 3:
				case 4:
				case 31:
					continue;
				}
				
				boolean isFigSource = false;
				if (figSourceList != null) {
					for (int i = 0; i < figSourceList.size(); i++) {
						// A match needs both fig-source fields non-empty, an equal feed URL, and a
						// feed type equal to the parsed source type. Integer.parseInt throws
						// NumberFormatException if the source type is not a number. Example: a fig
						// source with URL u and type 1 matches a sub-task with URL u and type 1,
						// but not one with type 5.
						if (!StringHelper.isEmpty(figSourceList.get(i).getFigSourceUrl())
								&& !StringHelper.isEmpty(figSourceList.get(i).getSourceType())
								&& subTask.getFeedUrl().equals(figSourceList.get(i).getFigSourceUrl())
								&& subTask.getFeedType().intValue() == Integer.parseInt(figSourceList.get(i)
										.getSourceType())) {
							reportComponent.getFigSourceList().get(i).setFeedId(subTask.getFeedId());
							isFigSource = true;
							// Each match overwrites the coloration. With several matched
							// sub-tasks, the last one in sub-task order decides the coloration
							// used for all figure images.
							figSourceColoration = reportComponent.getFigSourceList().get(i).getFigColoration();
							break;
						}
					}
				}
				
								
				// check whether it's completed or not
				log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId() + ", subTask->"
						+ subTask.getSubTaskId() + ", isRequireComplete->" + subTask.isRequireComplete());
				// Only sub-tasks flagged require-complete are checked. Example: timeout 2 and a
				// task created at hour 9 give a deadline at hour 11. At hour 10 an incomplete feed
				// makes the whole method return null. At hour 12 the check is skipped and the run
				// goes on with the items present.
				if (subTask.isRequireComplete()) {
					if (!new Timestamp(System.currentTimeMillis()).after(new Timestamp(	unprocessedTask.getCreateDatetime().getTime() + 3600
							* 1000 * ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L))) 
							&& !checkFeedItemComplete(subTask.getFeedId(), reportComponent.getStartDateStr(),
									reportComponent.getEndDateStr())) {
						log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId()
								+ ", the subTask is not complete now. (FeedId->" + subTask.getFeedId() + ")");
						// Returning here leaves this run with no step rows, since the task's old
						// rows were already deleted above.
						return null;
					}

					log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId()
							+ ", findAllValidRssItems for feedId->" + subTask.getFeedId());
				}

				// Each remaining sub-task goes into exactly one list, figure or content, and the
				// trailing comma is trimmed below.
				if (isFigSource) {
					figSourceFeedIdsb.append(subTask.getFeedId()).append(",");
				} else {
					contentSourceFeedInfoIdsb.append(subTask.getFeedId()).append(",");
				}
			}
		}

		// Drops the last comma. Example: content feeds 11 and 13 give 11,13, and fig feed 12 gives
		// 12. With no feeds of a kind, that string stays empty.
		if (contentSourceFeedInfoIdsb.length() > 0) {
			contentFeedInfoIds = contentSourceFeedInfoIdsb.substring(0, contentSourceFeedInfoIdsb.length() - 1);
		}
		if (figSourceFeedIdsb.length() > 0) {
			figSourceFeedIds = figSourceFeedIdsb.substring(0, figSourceFeedIdsb.length() - 1);
		}

		// relevant subresource task info start datetime
		long continousTimeSet = 0;
		// Back-days apply only when data-select options exist and compareBackdays is zero or more;
		// otherwise the offset stays 0.
		if (reportComponent.getDataSelectOptions() != null && reportComponent.getCompareBackdays() != null && reportComponent.getCompareBackdays() >= 0)
		{
			continousTimeSet =  reportComponent.getCompareBackdays().intValue();
		}
		
		// Moves the creation time back by continousTimeSet through DateHelper.add, then to the
		// start of that day; the step log describes this as back N days. With an offset of 0 the
		// window starts at the start of the creation day. It ends at the creation time, which
		// findRelevantTasks binds as the upper bound.
		Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(), 6, (int) (-continousTimeSet));
		backDT = DateHelper.dayStart(backDT);
		reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));
		
		ArticleSelectionStepVO stepVo = null;
		
		// ::::: start to log first step - initial info
		stepVo = new ArticleSelectionStepVO();

		
		// The first step row records every input of the run. Its comment text is encoded with
		// ConfigProperties.charset; on an encoding failure the trace is printed and the row is
		// still inserted, without comments.
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
		+ reportComponent.getGenerateOptions().getTemplateName() + ")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId() + "");
		stepVo.setCreateDatetime(DateHelper.now());
		try {
			StringBuilder comments = new StringBuilder("Start to find proper articles." + "\n");
			comments.append("StartDate: " + reportComponent.getStartDateStr() + "\n");
			comments.append("EndDate: " + reportComponent.getEndDateStr() + "\n");
			comments.append("SubId: " + reportComponent.getSubResourceId() + "\n");
			comments.append("OldArticlesThreshold: " + reportComponent.getOldArticlesThreshold() + "\n");
			comments.append("TodayThreshold: " + reportComponent.getTodayThreshold() + "\n");
			comments.append("GroupThreshold: " + reportComponent.getGroupThreshold() + "\n");
			comments.append("CompareBackdays: " + reportComponent.getCompareBackdays() + "\n");
			comments.append("RelevantTaskStartDateTime: " + reportComponent.getRelevantTaskStartDateTime() + "\n");
			comments.append("RelevantSubId: " + reportComponent.getRelevantSubresourceId() + "\n");
			comments.append("GroupAllowExceedNum: " + reportComponent.getGroupAllowExceedNum() + "\n");
			comments.append("TitleExclusionKeywords: " + reportComponent.getTitleExclusionKeywords() + "\n");
			comments.append("PdmOptionContentClippingFlag: " + reportComponent.isPdmOptionContentClippingFlag() + "\n");
			comments.append("isAllowAutotrimPropertyInJobserver: " + isAllowAutotrimPropertyInJobserver + "\n");
			comments.append("contentFeedInfoIds: " + contentFeedInfoIds + "\n");
			comments.append("figSourceFeedIds: " + figSourceFeedIds + "\n");
			
			stepVo.setStepComments(comments.toString().getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		
		
		stepVo = new ArticleSelectionStepVO();
		
		// The start and end times bracket only the query, so each step's duration measures the
		// lookup alone. The same pattern repeats for every step row below.
		stepVo.setStartTime(System.currentTimeMillis());
		// :::::find relevant old tasks list - begin
		List<TaskInfo> taskList = findRelevantTasks(reportComponent);
		
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
		+ reportComponent.getGenerateOptions().getTemplateName() + ")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId() + "");
		stepVo.setCreateDatetime(DateHelper.now());
		stepVo.setEndTime(System.currentTimeMillis());
		stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
		
		try {
			stepVo.setArticleFilter(("The old tasks in back " + reportComponent.getCompareBackdays() + " days.").getBytes(ConfigProperties.charset));
			stepVo.setParameters(("SubId: " + reportComponent.getSubResourceId() + "\nTask createdTime: [" +
					reportComponent.getRelevantTaskStartDateTime() + " , " + 
					DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss") + "]").getBytes(ConfigProperties.charset));
			// getIds turns the tasks into a comma list of distinct task ids, empty when there are
			// none, which the text then shows as none.
			StringBuilder relevantTaskIdstmp = new StringBuilder(getIds(taskList));
			stepVo.setStepComments(("find the old tasks in back " + reportComponent.getCompareBackdays() + " days.\nTask Ids: "
					+ (StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none.":relevantTaskIdstmp.toString())).getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		
		
		stepVo = new ArticleSelectionStepVO();
		
		// The group lookup runs only when a relevant sub-resource id is set. Otherwise
		// findRelevantTasksForToday returns null and this step records none.
		stepVo.setStartTime(System.currentTimeMillis());
		// :::::find relevant group tasks list for today - begin
		List<TaskInfo> relevantTaskListForToday = findRelevantTasksForToday(reportComponent);
		
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
		+ reportComponent.getGenerateOptions().getTemplateName() + ")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId() + "");
		stepVo.setCreateDatetime(DateHelper.now());
		stepVo.setEndTime(System.currentTimeMillis());
		stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
		
		try {
			stepVo.setArticleFilter(("The relevant(group) tasks whose subIds are " + (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId()) ? "none":reportComponent.getRelevantSubresourceId())).getBytes(ConfigProperties.charset));
			StringBuilder relevantTaskIdstmp = new StringBuilder(getIds(relevantTaskListForToday));
			// Shifting by 0 keeps the creation time. dayStart and dayEnd then give the bounds of
			// the creation day, the same bounds findRelevantTasksForToday binds into its query.
			Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), 6, 0);
			stepVo.setParameters(("subId: " + reportComponent.getSubResourceId() 
					+ ", \nTask createdTime: start from " + DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss") + " to " + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss") + "\n"
			        + "Relevant subResource Ids: " + (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId()) ? "none":reportComponent.getRelevantSubresourceId()) + "\n"
			        + "Relevant Task Ids: " + (StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none.":relevantTaskIdstmp.toString())).getBytes(ConfigProperties.charset));
			stepVo.setStepComments(("find the relevant tasks in the same group. \nRelevant Task Ids: "
					+ (StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none.":relevantTaskIdstmp.toString())).getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		

		// These stay null when no tasks are found. The batch similarity methods then return
		// without marking anything, and the image checks receive null task images.
		List<TaskArticleVO> oldTaskArticles = null;
		List<TaskImageVO> oldTaskImages = null;
		List<TaskArticleVO> relevantSubResourceTaskArticles = null;
		List<TaskImageVO> relevantSubResourceTaskImages = null;
		// Maps the lowercased, trimmed title of an old or group task article to its prefix plus
		// feed item id, for example BACK_DAYS_ARTICLE-4711. The candidate filters below use it to
		// drop repeated titles.
		Map<String, String> articleTitleMap = new HashMap<String, String>();
		
		ReportCalcLogVO logVo = null;
		
		// Left empty when no tasks are found, so the log rows report Not found.
		StringBuilder relevantTaskIds = new StringBuilder();
		StringBuilder relevantSubResourceTaskIds = new StringBuilder();
		if (taskList != null && taskList.size() > 0)
		{
			// The comma list of distinct task ids is embedded into the SQL that SQLHelper builds
			// for the article and image lookups.
			relevantTaskIds = new StringBuilder(getIds(taskList));
			
			
			
			
			stepVo = new ArticleSelectionStepVO();
			
			stepVo.setStartTime(System.currentTimeMillis());
			// :::::find relevant task articles - begin
			 oldTaskArticles =  findRelevantTaskArticles(relevantTaskIds);
			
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
				stepVo.setArticleFilter(("The old tasks' articles whose task Ids are " + relevantTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("taskIds: " + (StringHelper.isEmpty(relevantTaskIds.toString()) ? "none":relevantTaskIds.toString())).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(oldTaskArticles).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the old tasks' articles.".getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			
			
			
			stepVo = new ArticleSelectionStepVO();
			
			stepVo.setStartTime(System.currentTimeMillis());
			// :::::find relevant task images - begin
			 oldTaskImages =  findRelevantTaskImages(relevantTaskIds);
			
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
			+ reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId() + "");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
			
			try {
				stepVo.setArticleFilter(("The old tasks' images whose task Ids are " + relevantTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("TaskIds: " + relevantTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(oldTaskImages).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the old tasks' articles' images.".getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			
			
			if (oldTaskArticles != null)
			{
				for (int i = 0; i < oldTaskArticles.size(); i++)
				{
					// Titles are lowercased and trimmed before they are used as keys. Titles that
					// differ only in case or edge spaces therefore share one entry, and a later
					// feed item overwrites an earlier one.
					articleTitleMap.put(oldTaskArticles.get(i).getTitle().toLowerCase().trim(), BACK_DAYS_ARTICLE + "-" + oldTaskArticles.get(i).getFeedItemId());
				}
			}
		}

		
		// log the relevant task articles and images
		logVo = new ReportCalcLogVO();
		// Written whether or not old tasks were found; the count is 0 when the article list is
		// null.
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		logVo.setStepCommentsStr("End to search relevant tasks' articles and images. " + (StringHelper.isEmpty(relevantTaskIds.toString()) ? "- Not found. ":"- The relevant task ids are " + relevantTaskIds) + ". The amount of relevat tasks' articles are " + (oldTaskArticles != null ? oldTaskArticles.size():0) + ".");
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		
		// Group tasks are handled like old tasks, but their articles and images come from same-day
		// tasks of the relevant sub-resources.
		if (relevantTaskListForToday != null && relevantTaskListForToday.size() > 0)
		{
			relevantSubResourceTaskIds = new StringBuilder(getIds(relevantTaskListForToday));
			
			
			
			stepVo = new ArticleSelectionStepVO();
			
			stepVo.setStartTime(System.currentTimeMillis());
			// :::::find relevant subresource task articles - begin
			relevantSubResourceTaskArticles =  findRelevantTaskArticles(relevantSubResourceTaskIds);
			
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
				stepVo.setArticleFilter(("The relevant(group) tasks' articles whose task Ids are " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("taskIds: " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(relevantSubResourceTaskArticles).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the relevant(group) tasks' articles.".getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			
			
			stepVo = new ArticleSelectionStepVO();
			
			stepVo.setStartTime(System.currentTimeMillis());
			// :::::find relevant subresource task images - begin
			relevantSubResourceTaskImages =  findRelevantTaskImages(relevantSubResourceTaskIds);
			
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
			+ reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId() + "");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
			
			try {
				stepVo.setArticleFilter(("The relevant(group) tasks' images whose task Ids are " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("TaskIds: " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(relevantSubResourceTaskImages).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the relevant(group) tasks' images.".getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			
			// Old-task titles are put again before the group titles. When one title occurs in both
			// sets, the GROUP_ARTICLE value, put last, is the one kept.
			if (oldTaskArticles != null)
			{
				for (int i = 0; i < oldTaskArticles.size(); i++)
				{
					articleTitleMap.put(oldTaskArticles.get(i).getTitle().toLowerCase().trim(), BACK_DAYS_ARTICLE + "-" + oldTaskArticles.get(i).getFeedItemId());
				}
			}
			if (relevantSubResourceTaskArticles != null)
			{
				for (int i = 0; i < relevantSubResourceTaskArticles.size(); i++)
				{
					articleTitleMap.put(relevantSubResourceTaskArticles.get(i).getTitle().toLowerCase().trim(), GROUP_ARTICLE + "-" + relevantSubResourceTaskArticles.get(i).getFeedItemId());
				}
			}
		}
		
		// log the relevant task articles and images
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		logVo.setStepCommentsStr("End to search relevant subResource tasks' articles and images. " + (StringHelper.isEmpty(relevantSubResourceTaskIds.toString()) ? "- Not found. ":"- The relevant subResource task ids are " + relevantSubResourceTaskIds) + ". The amount of relevat subResource tasks' articles are " + (relevantSubResourceTaskArticles != null ? relevantSubResourceTaskArticles.size():0) + ".");
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		
		// Loads the template's rules for the page ranges. systemRule supplies the main article
		// rules and the sidebars whose article rules are filled below.
		ContentRules systemRule = ReadContentRules.loadSystemRules(reportComponent.getGenerateOptions().getTemplateName(), reportComponent.getGenerateOptions().getPageRanges());
		
		// The rule is logged as JSON without its pageSemanticsInfo field.
		log.info("[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", templateName->" + reportComponent.getGenerateOptions().getTemplateName() + "rule->" + JsonHelper.toJsonString(systemRule, ContentRules.class, new String[]{"pageSemanticsInfo"}));
		// start to populate/select articles
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		// Stores the task id on the rule set that is handed back through reportComponent at the
		// end.
		systemRule.setManualTaskId(unprocessedTask.getTaskId());

		List<String> errorMessages = new ArrayList<String>();
		// ruleMap and candidateArticleMap get the same Long key for each rule, taken from
		// articleIndex, in the order main articles then each sidebar's articles. findProperArticle
		// and findBestSelection rely on these keys running from 0 to size-1 with no gap.
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		// here key is articleIndex + "-" + feedItemId, value is the candidate images of that feed item
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		// the candidate figsource images, keyed by figSource id
		Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		// value is e.g. "MainArticle #1", "Sidebar "dd1", Article #1"
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();
		// Counts rules across main articles and sidebars. It also forms the first part of each
		// candidateImageMap key.
		Long articleIndex = 0L;

		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;

		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		// Holds one entry per feed item id across all rules, keeping the first object seen. The
		// batch duplicate checks set their flags on these objects, and the loose pass reads them
		// again.
		Map<Long, FeedItemVOv2> candidateArticleStatusMap = new HashMap<Long, FeedItemVOv2>();
		
		// Caches, per feed item id, the images left after the old-task-image check, so
		// findProperArticle runs that check only once per feed item. Both findBestSelection calls
		// share this cache.
		Map<Long, List<FeedItemImageVO>> feedItemImageMap = new HashMap<Long, List<FeedItemImageVO>>();

		
		// delete the last time job's result
		deleteLastTimeLog(reportComponent.getTaskId());
		
		// find the candidate images of the figsource

		if (!StringHelper.isEmpty(figSourceFeedIds)) {
			log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() 
					+ ", figSource->"
					+ figSourceFeedIds 
					+ ", coloration(1-color,-1-bw,0-all)->" + figSourceColoration);
			
			stepVo = new ArticleSelectionStepVO();
			
			// findCandidateArticlesForFigSource returns the figure feeds' items in the data
			// window. Their images are then queried with the fig source's coloration.
			stepVo.setStartTime(System.currentTimeMillis());
			// find candidate figuresource articles
			candidateArticles = findCandidateArticlesForFigSource(reportComponent, figSourceFeedIds);
			
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			// Builds the comma list by hand, e.g. 5,9,12, with no comma after the last id.
			StringBuilder ids = new StringBuilder();
			if (candidateArticles != null)
			{
				for (int i = 0; i < candidateArticles.size(); i++)
				{
					ids.append(candidateArticles.get(i).getFeedItemId());
					if (i != candidateArticles.size() - 1)
					{
						ids.append(",");
					}
				}
			}
			// All figure-source work here is filed under the first fig source in the list.
			logVo.setStepCommentsStr("figSource #" + figSourceList.get(0).getId() + ", the candidate articles' feeditem id are " + ids + "." );
			
			
			candidateImageListMap = findCandidateImages(reportComponent, candidateArticles,
					figSourceColoration);
			// Pools the images of every figure feed item into one list under the first fig
			// source's id. The first list is stored by reference, so later addAll calls grow that
			// same list object.
			if (candidateImageListMap != null && candidateImageListMap.size() > 0) {
				for (Iterator<Long> imageKeyIt = candidateImageListMap.keySet()
						.iterator(); imageKeyIt.hasNext();) {
					Long feedItemIdKey = imageKeyIt.next();
					if(figSourceCandidateImageMap.containsKey(reportComponent.getFigSourceList().get(0).getId())){
						figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId()).addAll(
								candidateImageListMap.get(feedItemIdKey));
					}
					else
					{
						figSourceCandidateImageMap.put(reportComponent.getFigSourceList()
								.get(0).getId(), candidateImageListMap
								.get(feedItemIdKey));
					}
				}
			}
			
			// candidateImageListMap.size() counts the feed items that have images, so the logged
			// amount is a count of articles with images.
			logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is " + (candidateImageListMap != null ? candidateImageListMap.size():0));
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);

			
			
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
			+ reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId() + "");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
			
			try {
				stepVo.setArticleFilter(("The figSource images whose feedids are " + figSourceFeedIds + "\n" +
						"Article time range between " + reportComponent.getStartDateStr() + " and " + reportComponent.getEndDateStr()).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("feedids: " + figSourceFeedIds + "\n" +
						"Article time range between: " + reportComponent.getStartDateStr() + " and " + reportComponent.getEndDateStr() + "\n" +
						"Coloration(0-all, 1-color, -1-black white): " + figSourceColoration).getBytes(ConfigProperties.charset));
				// getIds lists distinct FeedItemImageVO ids. A missing map entry gives the empty
				// string.
				stepVo.setArticleOut(getIds(figSourceCandidateImageMap.get(reportComponent.getFigSourceList()
						.get(0).getId())).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the figSource images.".getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			
		}
		
		// Read here only for the step text. findCandidateArticles reads the same property itself
		// to choose its query.
		boolean isUseCharCountClose = ConfigProperties.getInstance().getBoolean("jobserver.articleSelection.useCharCountClose", true);

		// find the mainArticle list and select candidate articles according to
		// the rule
		if (mainArticleList != null) {
			for (Article mainTargetArticle : mainArticleList) {

				ruleMap.put(articleIndex, mainTargetArticle);
				pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", mainTargetArticle.getId()));
				
				stepVo = new ArticleSelectionStepVO();
				
				stepVo.setStartTime(System.currentTimeMillis());
				log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Main Article, articleId->" + mainTargetArticle.getId());
				// Queries candidates for this rule over the content feeds only; figure feeds do
				// not supply article text here.
				candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle,
						contentFeedInfoIds, new MiscOptions());

				// findCandidateArticles returns its own list, which is empty when nothing matches,
				// so every rule key gets a non-null list.
				candidateArticleMap.put(articleIndex, candidateArticles);

				stepVo.setTaskId(reportComponent.getTaskId());
				stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
				stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
				+ reportComponent.getGenerateOptions().getTemplateName() + ")");
				stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId() + "");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
				
				// Trimming counts only when clipping is on, the config allows it and the rule asks
				// for it. Example: clipping true, config true and rule needTrim false give false.
				boolean isTrimContentInJobserver = false;
				if (reportComponent.isPdmOptionContentClippingFlag() && isAllowAutotrimPropertyInJobserver &&mainTargetArticle.isNeedTrim()){
					isTrimContentInJobserver = true;
				}
				try {
					stepVo.setArticleFilter((
							"Template Rule (isUseCharCountClose - " + isUseCharCountClose + ")").getBytes(ConfigProperties.charset));
					// The order-by text is only for the log. With char-count closeness on and a
					// middle char count of 800, it reads ABS(CHAR_COUNT - 800) ASC,
					// PUBLISH_DATETIME DESC.
					stepVo.setParameters(("Select MainArticle #" + mainTargetArticle.getId() + ",\n"
							+ "FeedIds: " + contentFeedInfoIds + ",\n"
							+ "Article time range: [" + reportComponent.getStartDateStr() + ", " + reportComponent.getEndDateStr() + "]\n"
							+ "isRequireImage: " + mainTargetArticle.isNeedImage() + ",\n"
							+ "Image: [" + mainTargetArticle.getTotalMinFigCount() + ", " + mainTargetArticle.getTotalMaxFigCount() + "],\n"
							+ "NeedTrim: " + isTrimContentInJobserver
							   + ", "				
							+ "(autoTrim: " + mainTargetArticle.isNeedTrim() + ", "
							+ "PdmOptionContentClippingFlag: " + reportComponent.isPdmOptionContentClippingFlag() + ", "
							+ "isAllowAutotrimPropertyInJobserver: " + isAllowAutotrimPropertyInJobserver + ")\n"
							   + "Order by: " 
							   + (isUseCharCountClose ? "ABS(CHAR_COUNT - " + mainTargetArticle.getMiddleCharCount() + ") ASC, ":"")
							   + "PUBLISH_DATETIME DESC"
							).getBytes(ConfigProperties.charset));
					stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
					// Empty unless IS_NEED_GENERATE_ZIPFILE is set.
					stepVo.setZipUrl(generateZipUrl(candidateArticles));
					stepVo.setStepComments(("find the mainArticle #" + mainTargetArticle.getId() + "'s candidates. The total number is " + (candidateArticles != null ? candidateArticles.size():0)).getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				DataHelper2.insertArticleSelectionStepToDB(stepVo);
				
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				StringBuilder ids = new StringBuilder(getIds(candidateArticles));
				logVo.setStepCommentsStr("MainArticle #" + mainTargetArticle.getId() + ", the candidate articles' feeditem id are " + ids + "." );
				
				
				// Images are fetched only for rules that allow figures, with coloration 0 for all.
				// Each feed item's list is stored under articleIndex-feedItemId, e.g. 2-8841, so
				// the same feed item can hold separate lists for different rules.
				if (mainTargetArticle.getTotalMaxFigCount() > 0) {
					candidateImageListMap = findCandidateImages(reportComponent,
							candidateArticles, 0);
					if (candidateImageListMap != null && candidateImageListMap.size() > 0) {

						for (Iterator<Long> imageKeyIt = candidateImageListMap
								.keySet().iterator(); imageKeyIt.hasNext();) {
							Long feedItemIdKey = imageKeyIt.next();

							candidateImageMap.put(articleIndex + "-" + feedItemIdKey,
									candidateImageListMap.get(feedItemIdKey));
						}
					}
					
					logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is " + (candidateImageListMap != null ? candidateImageListMap.size():0));
					
				}

				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
				// Advanced only after both maps hold this rule's entry, which keeps the keys
				// consecutive.
				articleIndex++;
			}
		}
		
		// find the sidebar list and select candidate articles according to the rule
		if (systemRule.getSidebars() != null) {
			for (Sidebar sidebar : systemRule.getSidebars().getSidebar()) {
				for (Article sidebarTargetArticle : sidebar.getArticle()) 
				{
					ruleMap.put(articleIndex, sidebarTargetArticle);
					pdmArticleDesc.put(articleIndex, String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()));
					
					stepVo = new ArticleSelectionStepVO();
					
					stepVo.setStartTime(System.currentTimeMillis());
					log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Sidebar Article, sidebar->" + sidebar.getName() + ", articleId->" + sidebarTargetArticle.getId());
					candidateArticles = findCandidateArticles(reportComponent, sidebarTargetArticle,
							contentFeedInfoIds, new MiscOptions());
					
					
					candidateArticleMap.put(articleIndex, candidateArticles);

					stepVo.setTaskId(reportComponent.getTaskId());
					stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
					stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
					+ reportComponent.getGenerateOptions().getTemplateName() + ")");
					stepVo.setClientId(reportComponent.getClientId());
					stepVo.setResourceId(reportComponent.getResourceId() + "");
					stepVo.setCreateDatetime(DateHelper.now());
					stepVo.setEndTime(System.currentTimeMillis());
					stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
					
					boolean isTrimContentInJobserver = false;
					if (reportComponent.isPdmOptionContentClippingFlag() && isAllowAutotrimPropertyInJobserver &&sidebarTargetArticle.isNeedTrim()){
						isTrimContentInJobserver = true;
					}
					try {
						stepVo.setArticleFilter((
								"Template Rule (isUseCharCountClose - " + isUseCharCountClose + ")").getBytes(ConfigProperties.charset));
						stepVo.setParameters(("Select " + String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()) + ",\n"
								+ "FeedIds: " + contentFeedInfoIds + ",\n"
								+ "Article time range: [" + reportComponent.getStartDateStr() + "," + reportComponent.getEndDateStr() + "]\n"
								+ "isRequireImage: " + sidebarTargetArticle.isNeedImage() + ",\n"
								+ "Image: [" + sidebarTargetArticle.getTotalMinFigCount() + ", " + sidebarTargetArticle.getTotalMaxFigCount() + "],\n"
								+ "NeedTrim: " + isTrimContentInJobserver
								   + ", "
								+ "(autoTrim: " + sidebarTargetArticle.isNeedTrim() + ", "
								+ "PdmOptionContentClippingFlag: " + reportComponent.isPdmOptionContentClippingFlag() + ", "
								+ "isAllowAutotrimPropertyInJobserver: " + isAllowAutotrimPropertyInJobserver + ")\n"
								   + "Order by: " 
								   + (isUseCharCountClose ? "ABS(CHAR_COUNT - " + sidebarTargetArticle.getMiddleCharCount() + ") ASC, ":"")
								   + "PUBLISH_DATETIME DESC"
								).getBytes(ConfigProperties.charset));
						stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
						stepVo.setZipUrl(generateZipUrl(candidateArticles));
						stepVo.setStepComments(("find " + String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()) + "'s candidates are " + (candidateArticles != null ? candidateArticles.size():0)).getBytes(ConfigProperties.charset));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					DataHelper2.insertArticleSelectionStepToDB(stepVo);
					
					
					logVo = new ReportCalcLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId() + "");
					StringBuilder ids = new StringBuilder(getIds(candidateArticles));
					logVo.setStepCommentsStr(String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()) + ", the candidate articles' feeditem id are " + ids + "." );
					
					
					if (sidebarTargetArticle.getTotalMaxFigCount() > 0) {
						candidateImageListMap = findCandidateImages(reportComponent,
								candidateArticles, 0);

						if (candidateImageListMap != null && candidateImageListMap.size() > 0) {

							for (Iterator<Long> imageKeyIt = candidateImageListMap
									.keySet().iterator(); imageKeyIt.hasNext();) {
								Long feedItemIdKey = imageKeyIt.next();

								candidateImageMap.put(articleIndex + "-"
										+ feedItemIdKey, candidateImageListMap
										.get(feedItemIdKey));
							}
						}
						logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is " + (candidateImageListMap != null ? candidateImageListMap.size():0));
					}
					logVo.setCreateDatetime(DateHelper.now());
					DataHelper2.insertReportCalcLogToDB(logVo);
					articleIndex++;
				}
			}
		}
		
		// The copy is shallow. Because the filter below replaces each value with a new list rather
		// than editing the old one, this map keeps the unfiltered lists for the group-duplicate
		// retry.
		Map<Long, List<FeedItemVOv2>> allCandidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>(candidateArticleMap);
		// drop the candidates that duplicate the old or group task articles
		if (candidateArticleMap != null && candidateArticleMap.size() > 0) {
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			while (candidateArticleKeyIt.hasNext()) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				for (FeedItemVOv2 element : feedItemVOList) {
					if (!candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
						candidateArticleStatusMap.put(element.getFeedItemId(), element);
					}
				}
			}
			
			TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(reportComponent.getTaskId());
			tlogVo.setClientId(reportComponent.getClientId());
			tlogVo.setResourceId(reportComponent.getResourceId() + "");
			// Marks candidates that are similar to an old-task article, or whose title equals one.
			// With no old articles it returns without marking anything.
			isDuplicateWithOldTaskArticles(candidateArticleStatusMap, oldTaskArticles, tlogVo, reportComponent);
			insertTextSimilarityLogToDB(tlogVo);
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			// Same threshold rule as the check uses: a configured value of zero or more, otherwise
			// the class default.
			double threshold = reportComponent.getOldArticlesThreshold() != null
					&& reportComponent.getOldArticlesThreshold().doubleValue() >= 0.0
					? reportComponent.getOldArticlesThreshold().doubleValue()
					: TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;
			logVo.setStepCommentsStr("Calc text similarity with old task articles. The feeditem ids are " + (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none":tlogVo.getFeedItemIdList()) + ". Threshold-" + threshold);
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);
			
			tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(reportComponent.getTaskId());
			tlogVo.setClientId(reportComponent.getClientId());
			tlogVo.setResourceId(reportComponent.getResourceId() + "");
			tlogVo.setReportComponent(reportComponent);
			// Marks candidates that are similar to, or titled like, articles of the same-day group
			// tasks.
			isDuplicateWithRelevantSubresourceTaskArticles(candidateArticleStatusMap, relevantSubResourceTaskArticles,
					tlogVo, reportComponent);
			insertTextSimilarityLogToDB(tlogVo);
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			threshold = reportComponent.getGroupThreshold() != null
					&& reportComponent.getGroupThreshold().doubleValue() >= 0.0
					? reportComponent.getGroupThreshold().doubleValue()
					: TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
			logVo.setStepCommentsStr("Calc text similarity with relevant subResource task articles. The feeditem ids are " + (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none":tlogVo.getFeedItemIdList()) + ". Threshold-" + threshold);
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);
			
			// Keeps a candidate only when neither duplicate flag is set and its lowercased
			// headline is not a key of articleTitleMap. An empty headline is looked up as the
			// empty string.
			candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			while (candidateArticleKeyIt.hasNext()) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				if (feedItemVOList != null) {
					for (FeedItemVOv2 element : feedItemVOList) {
						String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
						if (!element.isDuplicateWithOldTaskArticles()
								&& !element.isDuplicateWithRelevantSubresourceTaskArticles()
								&& !articleTitleMap.containsKey(title.toLowerCase())) {
							uniqueList.add(element);
						}
					}
				}
				candidateArticleMap.put(candidateArticleKey, uniqueList);
				
				StringBuilder ids = new StringBuilder();
				for (int i = 0; i < uniqueList.size(); i++)
				{
					ids.append(uniqueList.get(i).getFeedItemId());
					if (i != uniqueList.size() - 1)
					{
						ids.append(",");
					}
				}
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				// Keys start at 0, so key 0 is logged as Article #1.
				logVo.setStepCommentsStr("Article #" + (candidateArticleKey + 1) + ". Best Selection->Acutal candidate articles - " + ids.toString());
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
			}
		}
		
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		// The first search rejects every group duplicate.
		boolean isAllowDuplicate = false;
		// Fills finalSelectionArticleMap by rule key and finalSelectionImageMap by feed item id,
		// and reports whether every rule got an article with enough images.
		boolean isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
				candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap,
				isAllowDuplicate);
		
		// retry with the articles duplicated with the group tasks allowed
		if (!isFoundMatchedArticles && reportComponent.isAllowGroupDuplicate() && candidateArticleMap != null
				&& candidateArticleMap.size() > 0) {
			// The retry re-filters the unfiltered lists. Group-duplicate flags no longer exclude a
			// candidate, and a title found in articleTitleMap is kept only when its value carries
			// GROUP_ARTICLE. Example: GROUP_ARTICLE-77 keeps the candidate, while
			// BACK_DAYS_ARTICLE-12 drops it. Old-task duplicates stay excluded.
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			while (candidateArticleKeyIt.hasNext()) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = allCandidateArticleMap.get(candidateArticleKey);
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				if (feedItemVOList != null) {
					for (FeedItemVOv2 element : feedItemVOList) {
						String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
						if (!element.isDuplicateWithOldTaskArticles()
								&& (!articleTitleMap.containsKey(title.toLowerCase())
								|| articleTitleMap.containsKey(title.toLowerCase())
								&& articleTitleMap.get(title.toLowerCase()).contains(GROUP_ARTICLE))) {
							uniqueList.add(element);
						}
					}
				}
				candidateArticleMap.put(candidateArticleKey, uniqueList);
				
				StringBuilder ids = new StringBuilder();
				for (int i = 0; i < uniqueList.size(); i++)
				{
					ids.append(uniqueList.get(i).getFeedItemId());
					if (i != uniqueList.size() - 1)
					{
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
			// With isAllowDuplicate set, findProperArticle accepts group duplicates while the
			// component's exceed count stays within groupAllowExceedNum.
			isAllowDuplicate = true;
			// Selections and each rule's psm from the failed search are cleared first, because the
			// assembly below adds every rule whose psm is set.
			finalSelectionArticleMap.clear();
			finalSelectionImageMap.clear();
			for (Article clearedRule : ruleMap.values()) {
				clearedRule.setPsm(null);
			}
			isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
					candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap,
					isAllowDuplicate);
		}
		
		// The figure-source image is chosen only after a successful search.
		if (isFoundMatchedArticles && reportComponent.getFigSourceList() != null
				&& reportComponent.getFigSourceList().size() > 0) {
			findProperFigSourceImages(reportComponent, oldTaskImages, figSourceCandidateImageMap,
					finalSelectionImageMap);
		}
		
		removeTmpImageFile(tmpTaskImageVOMap, tmpFeedItemImageVoMap);
		reportComponent.setSystemRules(systemRule);
		if (errorMessages.size() > 0) {
			reportComponent.getMessages().addAll(errorMessages);
		}
		if (reportComponent.getPageSemanticsMetas() == null) {
			reportComponent.setPageSemanticsMetas(new ArrayList<>());
		}
		
		// Copies each found rule's psm, used feed item id and selected article into the component,
		// in ruleMap's iteration order.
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
		
		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() + ", errorMessages.size - "
				+ errorMessages.size() + ", isFoundMatchedArticles - " + isFoundMatchedArticles);
		// Success requires both a found set and no error messages.
		if (errorMessages.size() == 0 && isFoundMatchedArticles) {
			log.info(":::[autopopulate][ForBestSelection]return a valid reportComponent for taskId->"
					+ unprocessedTask.getTaskId());
			reportComponent.setFoundValidArticlesForPdf(true);
			return reportComponent;
		}
		
		// out of time: populate the articles with the loose rule
		if (new Timestamp(System.currentTimeMillis()).after(new Timestamp(unprocessedTask.getCreateDatetime().getTime() + 3600
				* 1000 * ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L)))) {
			// Fresh maps are used so the loose pass does not see the selections or rules from the
			// best-selection attempt, and the old rules' psm are reset. pageSemanticsMetas,
			// selectedFeedItemIds and candidateFeedItemMap on reportComponent are cleared before
			// the loose pass's picks are added to them below.
			finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
			finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
			for (Article oldArticleRule : ruleMap.values()) {
				oldArticleRule.setPsm(null);
			}
			// The loose pass refills this new map with the same Article objects under its own
			// keys, with sidebar rules interleaved.
			ruleMap = new HashMap<Long, Article>();
			
			stepVo = new ArticleSelectionStepVO();
			
			stepVo.setStartTime(System.currentTimeMillis());
			// Fills rules greedily from all candidates in the window. Returns true when at least
			// one rule got an article.
			boolean isFoundOne = populateArticlesWithAllCandidates(ruleMap, finalSelectionArticleMap,
					finalSelectionImageMap, reportComponent, contentFeedInfoIds, systemRule, oldTaskArticles,
					oldTaskImages, candidateArticleStatusMap);
			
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
				stepVo.setArticleFilter("Loose Rule".getBytes(ConfigProperties.charset));
				// Records the loose pass's query inputs; its candidates come from
				// findAllCandidateArticles.
				stepVo.setParameters(("FeedInfoIds: " + contentFeedInfoIds + "\n"
						+ "Time Range: [" + reportComponent.getStartDateStr() + " , " + reportComponent.getEndDateStr() + "]\n"
						+ "Order by: CHAR_COUNT DESC").getBytes(ConfigProperties.charset));
				// Lists the ids already present in selectedFeedItemIds at the moment this step is
				// logged.
				stepVo.setArticleOut(getIds(reportComponent.getSelectedFeedItemIds()).getBytes(ConfigProperties.charset));
				stepVo.setZipUrl(generateZipUrl(candidateArticles));
				stepVo.setStepComments("use loose rule to populate the articles".getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			if (isFoundOne && reportComponent.getFigSourceList() != null
					&& reportComponent.getFigSourceList().size() > 0) {
				findProperFigSourceImages(reportComponent, oldTaskImages, figSourceCandidateImageMap,
						finalSelectionImageMap);
			}
			
			reportComponent.getPageSemanticsMetas().clear();
			reportComponent.getSelectedFeedItemIds().clear();
			reportComponent.getCandidateFeedItemMap().clear();
			ruleMapKeyIt = ruleMap.keySet().iterator();
			while (ruleMapKeyIt.hasNext()) {
				Long ruleMapKey = ruleMapKeyIt.next();
				Article articleRule = ruleMap.get(ruleMapKey);
				// The contains check adds each psm at most once.
				if (articleRule.getPsm() != null && !reportComponent.getPageSemanticsMetas().contains(articleRule.getPsm())) {
					reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
					reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
					reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
				}
			}
			
			// A partial fill still counts as valid for the PDF; only an empty result sets the flag
			// to false.
			if (isFoundOne) {
				reportComponent.setFoundValidArticlesForPdf(true);
				log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId()
						+ ", find a general result, not a good one");
			} else {
				reportComponent.setFoundValidArticlesForPdf(false);
				log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId()
						+ ", no new valid articles for it.");
			}
			return reportComponent;
		}
		
		// Before the deadline nothing is forced. A calc log notes the failure, tagged --auto when
		// the priority is 0 and --manual otherwise, and null is returned.
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		logVo.setStepCommentsStr("No valid articles found now. " + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->" + unprocessedTask.getTaskId());
		return null;
	}

	/**
	 * Writes the text of the candidate articles into local files, zips them,
	 * uploads the zip to the cloud and returns its URL.
	 */
	private static String generateZipUrl(List<FeedItemVOv2> candidateArticles) {
		// Returns the empty string at once when zip generation is off. It also returns it for a
		// null or empty list, or when the upload fails.
		if (!IS_NEED_GENERATE_ZIPFILE) return "";
		String zipUrl = "";
		if (candidateArticles != null && candidateArticles.size() > 0) {
			String[] fileContents = new String[candidateArticles.size()];
			String[] filePaths = new String[candidateArticles.size()];
			List<String> filesList = new ArrayList<String>();
			// A random UUID keeps each zip name distinct, while the text files are named by feed
			// item id.
			String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-" + UUID.randomUUID() + ".zip");
			for (int i = 0; i < candidateArticles.size(); i++) {
				fileContents[i] = candidateArticles.get(i).getTextNode();
				filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), candidateArticles.get(i).getFeedItemId() + ".txt");
				//write into file
				if (IS_NEED_GENERATE_ZIPFILE) {
					ConverterHelper.writeFile(fileContents[i], filePaths[i]);
				}
				// Two articles with the same feed item id share one path, so the list holds that
				// path once.
				if (!filesList.contains(filePaths[i])) filesList.add(filePaths[i]);
			}
			//package as zip file
			boolean isZipFileReady = false;
			isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, null);
			//upload to s3
			if (isZipFileReady) {
				int expiredMilliseconds = -1702967296;
				try {
					zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//remove all the local temp files
			for (int i = 0; i < filePaths.length; i++) {
				File file = new File(filePaths[i]);
				if (file.exists()) file.delete();
			}
			File file = new File(zipFilePath);
			if (file.exists()) file.delete();
		}
		return zipUrl;
	}

	/**
	 * Builds a comma list of distinct ids from a mixed list. It reads the id field that fits each
	 * element's type and skips null ids and other types. Example: tasks 5, 7, 5 give 5,7; a null
	 * or empty list gives the empty string.
	 */
	private static String getIds(List list) {
		StringBuilder ids = new StringBuilder();
		HashMap<Long, Long> idMap = new HashMap<Long, Long>();
		if (list != null && list.size() > 0) {
			Long id = null;
			for (int i = 0; i < list.size(); i++) {
				id = null;
				if (list.get(i) instanceof TaskImageVO) id = ((TaskImageVO)list.get(i)).getTaskImageId();
				else if (list.get(i) instanceof TaskArticleVO) id = ((TaskArticleVO)list.get(i)).getTaskArticleId();
				else if (list.get(i) instanceof FeedItemImageVO) id = ((FeedItemImageVO)list.get(i)).getFeedItemImageId();
				else if (list.get(i) instanceof TaskInfo) id = ((TaskInfo)list.get(i)).getTaskId();
				else if (list.get(i) instanceof FeedItemVOv2) id = ((FeedItemVOv2)list.get(i)).getFeedItemId();
				else if (list.get(i) instanceof Long) id = (Long)list.get(i);
				// All element types share one seen-map, so equal ids from different types are also
				// written only once.
				if (id != null && !idMap.containsKey(id)) {//avoid duplicated ids
					ids.append(id).append(",");
					idMap.put(id, id);
				}
			}
		}
		// Strips the final comma added after the last id.
		if (ids.toString().endsWith(",")) {
			return ids.substring(0, ids.length() - 1);
		}
		return ids.toString();
	}

	/**
	 * Chooses the image for the first fig source from the pooled candidates. It drops images that
	 * match old task images and takes the first one left. It then writes that image's URL as src
	 * into every extra-map entry of type fig that has a fig-source URL and the same id.
	 */
	private void findProperFigSourceImages(ReportComponent reportComponent, 
			List<TaskImageVO> oldTaskImages, 
			Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap) {

		boolean isFoundFigSource = false;
		boolean isSkipFigSourceImageDuplicateChecking = true;

		//step 1: combine all the candidate images
		List<FeedItemImageVO> figSourceCandidateImageList = new ArrayList<FeedItemImageVO>();
		// Pools every list in the map; the caller stores a single list, under the first fig
		// source's id.
		if (figSourceCandidateImageMap != null && figSourceCandidateImageMap.keySet() != null && !figSourceCandidateImageMap.keySet().isEmpty()) {
			Iterator<String> keyIt = figSourceCandidateImageMap.keySet().iterator();
			while (keyIt.hasNext()) {
				figSourceCandidateImageList.addAll(figSourceCandidateImageMap.get(keyIt.next()));
			}
		}
		
		List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageList.size() > 0) {

			/*************

			  The first time dup. checking

			 *************/
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();

			// uniqueImageList receives the pooled images that the old-task-image check keeps.
			checkDuplicateImagesWithTaskImages(oldTaskImages, figSourceCandidateImageList, jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);

			// The checked list replaces the pooled one under the first fig source's id.
			figSourceCandidateImageMap.put(reportComponent.getFigSourceList().get(0).getId(), uniqueImageList);
			
			/*************

			  The second time dup. checking

			 *************/
			jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			uniqueImageList = new ArrayList<FeedItemImageVO>();
			// The flag is always true, so the second check never runs: the list left after the
			// task-image check is used as is, and finalSelectionImageMap is not consulted.
			if (isSkipFigSourceImageDuplicateChecking) {
				uniqueImageList = figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId());
			} else {
				findUnqiueImages(finalSelectionImageMap, figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
			}

			//put the unique of unique images into report component for later iframe rendering
			if (uniqueImageList != null && uniqueImageList.size() > 0) {
				
				//assign image based fig-source id mapping
				reportComponent.getFigSourceList().get(0).setImage(uniqueImageList.get(0));

				// The first remaining image becomes the fig source's image. The extra map is then
				// scanned for the figure slot it belongs to.
				if (reportComponent.getGenerateOptions() != null && reportComponent.getGenerateOptions().getExtraMap() != null) {
					Map<String, Special> extraMap = reportComponent.getGenerateOptions().getExtraMap();
					Iterator<String> extraKey = extraMap.keySet().iterator();
					String mappingKey = null;
					String rawKey = null;
					Special mappingValue = null;
					while (extraKey.hasNext()) {
						mappingKey = extraKey.next();
						rawKey = PdmContentXmlUtil.findRawKey(mappingKey);
						// Each value is converted to a Special. A matched one is written back, so
						// the map then holds the converted object with the new src.
						mappingValue = PdmContentXmlUtil.convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
						
						//check fig-source
						if (!StringHelper.isEmpty(mappingKey)) {
							log.info("=========================================================");
							log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ",mappingKey->" + mappingKey + ", figSourceUrl->" + mappingValue.getFigSourceUrl());
							log.info("=========================================================");
							// A slot matches when its type is fig in any letter case, its
							// fig-source URL is non-empty, and its id equals the first fig
							// source's id.
							if (mappingValue.getType().equalsIgnoreCase("fig") && !StringHelper.isEmpty(mappingValue.getFigSourceUrl()) && (mappingValue.getId().equalsIgnoreCase(reportComponent.getFigSourceList().get(0).getId()))) {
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
		// When no slot got an image, the log records the pooled and unique counts.
		if (!isFoundFigSource) {
			log.info("=========================================================");
			log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ", not find FigSourceImage[" + reportComponent.getFigSourceList().get(0).getId() + "]");
			log.info("[findProperFigSourceImages]figSourceCandidateImageList.size->" + figSourceCandidateImageList.size() + ", uniqueImageList.size->" + uniqueImageList.size());
			log.info("=========================================================");
		}
	}

	/**
	 * fig-source related articles fetching
	 * @param reportComponent
	 * @return
	 * @throws DBException
	 */
	private List<FeedItemVOv2> findCandidateArticlesForFigSource(final ReportComponent reportComponent, String figSourceFeedIds) throws DBException {
		
		// The figure feed ids are built into the SQL text; only the two window bounds are bound as
		// parameters.
		String sqlStr = SQLHelper.findCandidateArticlesForFigSource(figSourceFeedIds);

		// The callback binds the parameters and turns the rows into the list that is cast and
		// returned.
		Object resultList = QH2.executeQuery(sqlStr, 
				new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;
				stmt.setString(++i, reportComponent.getStartDateStr());
				stmt.setString(++i, reportComponent.getEndDateStr());
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
				FeedItemVOv2 element = null;
				while (rs.next()) {
					element = new FeedItemVOv2();
					// columnIndex walks the select list in order, so the setter order must follow
					// the column order of SQLHelper's query.
					int columnIndex = 1;
					element.setFeedItemId(rs.getLong(columnIndex++)); //FEED_ITEM_ID
					element.setFeedItemData(rs.getBytes(columnIndex++)); //FEED_ITEM_DATA
					element.setFeedItemHeadline(rs.getString(columnIndex++));//HEADLINE
					element.setPublishDatetime(rs.getTimestamp(columnIndex++));//PUBLISH_DATETIME
					element.setFeedItemUrl(rs.getString(columnIndex++));//FEED_ITEM_URL

					FeedInfo f = new FeedInfo();
					f.setFeedId(rs.getLong(columnIndex++));
					element.setFeedInfo(f);

					element.setCharCount(rs.getLong(columnIndex++)); //CHAR_COUNT
					element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++)); //LAST_UPDATE_DATETIME
					element.setWordCount(rs.getLong(columnIndex++)); //WORD_COUNT
					element.setTextNodeData(rs.getBytes(columnIndex++));//TEXT_NODE_DATA

					log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFigSource]taskId->" + reportComponent.getTaskId() + ", find a candidate article(FeedItemId->" + element.getFeedItemId());
					resultList.add(element);
				}
				return resultList;
			}
		});
		return (List<FeedItemVOv2>)resultList;
	}	

	/**
	 * fig-source related tasks fetching
	 * @param reportComponent
	 * @return
	 * @throws DBException
	 */
	private List<TaskInfo> findRelevantTasksForToday(final ReportComponent reportComponent) throws DBException {
		
		// Returns null rather than an empty list when no relevant sub-resource id is set; callers
		// check for null and for size.
		if (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId())) return null;
		
		// The relevant sub-resource ids go into the SQL text. The client id, the task id and the
		// creation day's bounds are bound as parameters.
		Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasksForToday(reportComponent.getRelevantSubresourceId()), 
				new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;
				stmt.setString(++i, reportComponent.getClientId());
				stmt.setLong(++i, reportComponent.getTaskId());
				// The bounds from dayStart and dayEnd of the creation time limit the match to
				// tasks created on the same day.
				Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), Calendar.DAY_OF_YEAR, 0);
				stmt.setString(++i, DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss"));
				stmt.setString(++i, DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
				log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + reportComponent.getTaskId() + ", dayStart->" + DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss") + ", dayEnd->" + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<TaskInfo> taskList = new ArrayList<TaskInfo>();
				TaskInfo task = null;
				while (rs.next()) {
					int columnIndex = 1;
					task = new TaskInfo();
					task.setTaskId(rs.getLong(columnIndex++)); //TASK_ID
					task.setResourceId(rs.getString(columnIndex++)); //RESOURCE_ID
					task.setSubResourceId(rs.getString(columnIndex++)); //SUBRESOURCE_ID
					task.setCreateDatetime(rs.getTimestamp(columnIndex++));//CREATE_DATETIME
					log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + task.getTaskId());
					taskList.add(task);
				}
				return taskList;
			}
		});
		return (List<TaskInfo>)taskList;
	}

	/*
	 * Fills the article rules with the best candidate articles and their selected images,
	 * and then records the resulting page semantics for the report component.
	 */
	private boolean populateArticlesWithAllCandidates(Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap, 
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, 
			ReportComponent reportComponent, String feedInfoIds, ContentRules systemRule,  
			List<TaskArticleVO> oldTaskArticles, List<TaskImageVO> oldTaskImages, 
			Map<Long, FeedItemVOv2> candidateArticleStatusMap)
	throws DBException {
		// Returns true when at least one rule got a psm. As side effects it fills ruleMap, both
		// selection maps and reportComponent's lists, and it writes start and end calc log rows.
		boolean isFound = false;
		ReportCalcLogVO rlogVo = new ReportCalcLogVO();
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() + "");
		rlogVo.setStepCommentsStr("Start to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);

		// Queries every candidate of the content feeds in the window, not one set per rule, and
		// then their images with coloration 0.
		List<FeedItemVOv2> candidateArticles = this.findAllCandidateArticles(reportComponent, feedInfoIds);
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = this.findCandidateImages(reportComponent, candidateArticles, 0); //figSourceColoration

		//1. Populate article rules with eligible candidates according to auto established rules.
		Map<Long, FeedItemVOv2> tmpArticleMap = new HashMap<Long, FeedItemVOv2>();
		
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		Long articleIndex = 0L;
		// Main rules take the first keys, in list order.
		if (mainArticleList != null) {
			for(Article mainTargetArticle: mainArticleList) {
				ruleMap.put(articleIndex++, mainTargetArticle);
			}
		}

		//add the sidebar article rules, one article of each sidebar per round
		if (systemRule.getSidebars() != null && systemRule.getSidebars().getSidebar() != null && systemRule.getSidebars().getSidebar().size() > 0) {
			// Sidebar rules are added round by round, one article index per round across all
			// sidebars. Example: sidebar A with 3 articles and B with 1 give A0 and B0 in round 0,
			// A1 in round 1 and A2 in round 2. After round 2, maxIndex 2 equals index and the loop
			// stops.
			boolean isNeedStop = false;
			int maxIndex = Integer.MIN_VALUE;
			int index = 0;
			while(! isNeedStop) {
				for(int i=0;i<systemRule.getSidebars().getSidebar().size();i++) {
					if ( systemRule.getSidebars().getSidebar().get(i).getArticle() != null 
							&& systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0 ) {
						
						if (index < systemRule.getSidebars().getSidebar().get(i).getArticle().size() ) {
							ruleMap.put(articleIndex++, systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
							
							log.info(":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]TaskId->"+reportComponent.getTaskId() + ", articleType->Sidebar Article, sidebar->"+ systemRule.getSidebars().getSidebar().get(i).getName());
							
							if (maxIndex < systemRule.getSidebars().getSidebar().get(i).getArticle().size() -1 ) {
								maxIndex = systemRule.getSidebars().getSidebar().get(i).getArticle().size() -1;
							}
						}
					}
				}
				
				//need to stop loop (also when no sidebar has any article)
				if (maxIndex <= index) {
					isNeedStop = true;
				}
				
				index++;
			}

		}


		if (candidateArticles != null && candidateArticles.size() > 0 && ruleMap.size() > 0) {
			// Highest rule key; the walk stops once the rule pointer passes it.
			int maxArticleRuleIndex = ruleMap.size()-1;
			Long articleRuleIndex = 0L;
			FeedItemVOv2 candidateArticle = null;
			// Walks the candidates once, in query order, and gives each accepted one to the
			// current rule. A rejected candidate leaves the pointer in place. Rules are therefore
			// filled in key order, and unfilled rules keep a null psm.
			for(int i=0;i<candidateArticles.size();i++) {
				candidateArticle = candidateArticles.get(i);
				if (articleRuleIndex > maxArticleRuleIndex) {
					break;
				}
				Article articleRule = ruleMap.get(articleRuleIndex);
				
				boolean isValidArticle = false;
				// A group duplicate passes only when group duplicates are allowed and one more
				// stays within the allowance. Example: allowance 2 and actual count 1 pass, since
				// 1 + 1 <= 2, but a count of 2 fails. The actual count is not raised in this loop.
				if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() && 
						reportComponent.isAllowGroupDuplicate() && 
						(reportComponent.getActualGroupExceedNum() +1 <= reportComponent.getGroupAllowExceedNum() ) ) {
					isValidArticle = true;
				} else if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() == false) {
					isValidArticle = true;
				}
				
				TextSimilarityLogVO logVo = new TextSimilarityLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				//2.1 exam against OldTaskArticles
				TaskArticleVO duplicateTaskArticle = null;
				boolean isDuplicateWithOldArticles = false;
				
				// A candidate already in the status map reuses its old-task flag and is skipped
				// when that flag is set. A candidate not in the map goes through the list-based
				// isDuplicateArticle, which decides from the status map, and the result is logged.
				if (candidateArticleStatusMap.containsKey(candidateArticle.getFeedItemId())) {
					if(candidateArticleStatusMap.get(candidateArticle.getFeedItemId()).isDuplicateWithOldTaskArticles() )
					{
						continue;
					}
				} else {
					isDuplicateWithOldArticles = isDuplicateArticle(oldTaskArticles, candidateArticle, logVo, candidateArticleStatusMap);
					this.insertTextSimilarityLogToDB(logVo);
					
				}
				
				// Goes on only for a candidate that is not an old-task duplicate and is valid
				// under the group rule.
				if (! (isDuplicateWithOldArticles == false && isValidArticle == true) ) {
					continue;
				}
				
				//2.2 check if it is duplicate with finalselection ?
				logVo = new TextSimilarityLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId()+"");
				
				// Compares the candidate with the articles already placed in this pass, by id, by
				// headline or by text similarity.
				boolean isDuplicateArticle = this.isDuplicateArticle(finalSelectionArticleMap, candidateArticle, logVo, reportComponent);

				this.insertTextSimilarityLogToDB(logVo);

				log.info("[BestSelection-findProperArticle][populateArticlesWithAllCandidates]taskId->"+reportComponent.getTaskId() + ", articleRuleIndex->"+articleRuleIndex + 
						"candidateArticleFeedItemId->"+candidateArticle.getFeedItemId()+", title->"+candidateArticle.getFeedItemHeadline());

				if (isDuplicateArticle == false) {
					// Copies the candidate's counts, title, date and page semantics onto the rule
					// and marks it as found.
					articleRule.setUsedFeedItemId(	candidateArticle.getFeedItemId() );
					articleRule.setUsedArticleCharCount( candidateArticle.getCharCount().intValue()  );
					articleRule.setUsedArticleWordCount(candidateArticle.getWordCount().intValue());
					articleRule.setUsedArticleTitle( candidateArticle.getFeedItemHeadline() );
					articleRule.setPublishDateStr(DateHelper.toString(candidateArticle.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					
					// Page semantics are parsed from the stored feed item data, then given the
					// text node data as content and the raw data as page semantics.
					articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics( candidateArticle.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(candidateArticle.getTextNodeData());
					articleRule.getPageSemanticsInfo().setPageSemantics(candidateArticle.getFeedItemData());
					
					articleRule.setFound(true);

					//PageSemanticsMeta
					PageSemanticsMeta psm = new PageSemanticsMeta(candidateArticle.getFeedItemId().longValue(), candidateArticle.getFeedItemData());
					// The psm built here is what the caller later collects into reportComponent.
					psm.setCharCount(candidateArticle.getCharCount());
					psm.setMiscOptions(new MiscOptions() );
					psm.setTitle(candidateArticle.getFeedItemHeadline());
					psm.setItemDate(candidateArticle.getPublishDatetime());
					psm.setUrl(candidateArticle.getFeedItemUrl());
					// A candidate without feed info gets feed id 0.
					psm.setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle.getFeedInfo().getFeedId() : 0L);
					psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
					psm.setWordCount(candidateArticle.getWordCount());
					articleRule.setPsm( psm );
					
					// Images are chosen only when the rule needs at least one. Otherwise the
					// article is recorded with an empty image list and no finalSelectionImageMap
					// entry.
					if(articleRule.getTotalMinFigCount() > 0) {
						
						//here we should check if some image has been used by TaskImage. If yes, remove it from uniqueImageList;
						
						Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap 
						= new HashMap<FeedItemImageVO, TaskImageVO>();
						
						List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
						
						//check Rule, if need chk dup image Or not
						boolean isNeedChkDupImage = true;
						
						// The duplicate-image check counts as needed only for the four listed
						// sub-resource ids. A null id or any other id makes it not needed.
						if (   null == reportComponent.getSubResourceId()
								|| 
								(
										reportComponent.getSubResourceId() != 1055L &&
										reportComponent.getSubResourceId() != 1053L &&
										reportComponent.getSubResourceId() != 1070L &&
										reportComponent.getSubResourceId() != 1071L 
								)
								
							) {
							isNeedChkDupImage = false;
						}
						
						// The shortcut takes only the candidate's first image, unchecked. It
						// applies only when mustChkImag is false and the check is not needed.
						if( !mustChkImag && !isNeedChkDupImage  ) {
							//limit the images, only use the first one
							List<FeedItemImageVO> candiateImageLst = 
								candidateImageListMap.get(candidateArticle.getFeedItemId());
							
							if( null != candiateImageLst
								&& candiateImageLst.size() > 0 ) {
								uniqueImageList.add( candiateImageLst.get(0) );
							}
							
						} else {
							// Keeps those of the candidate's images that the old-task-image check
							// lets through.
							checkDuplicateImagesWithTaskImages(
									oldTaskImages,
									
									candidateImageListMap.get(candidateArticle.getFeedItemId()),
									
									jnaDuplicateImageMap,
									
									uniqueImageList,
									
									reportComponent
									);
						}
							
						
						
                        //log the old duplicate images
						Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
						tmpTaskImageVOMap = this.logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);
						
						
						//log duplicate image
						Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
						tmpFeedItemImageVoMap = this.logTmpFeedItemImage(
								tmpFeedItemImageVoMap, candidateImageListMap.get(candidateArticle.getFeedItemId()));
						
                        //use uniqueImageList to update the candidateImageListMap
						candidateImageListMap.put( 
								candidateArticle.getFeedItemId(),
								new ArrayList<FeedItemImageVO>());

						if( uniqueImageList.size() > 0 ) {
							for(FeedItemImageVO uniqueImage : uniqueImageList ) {
									candidateImageListMap.get(candidateArticle.getFeedItemId()).add(
											uniqueImage);
							}
						}

						
						// -------------------------------------------------------------------
						//here we should check if some image has been used by FeedImage.
						uniqueImageList = new ArrayList<FeedItemImageVO>();
						
						Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem 
						= new HashMap<FeedItemImageVO, FeedItemImageVO>();
						
                        //check Rule, if need chk dup image Or not
						isNeedChkDupImage = true;
						
						if (   null == reportComponent.getSubResourceId()
								|| 
								(
										reportComponent.getSubResourceId() != 1055L &&
										reportComponent.getSubResourceId() != 1053L &&
										reportComponent.getSubResourceId() != 1070L &&
										reportComponent.getSubResourceId() != 1071L 
								)
								
							) {
							isNeedChkDupImage = false;
						}
						
						if( !mustChkImag && !isNeedChkDupImage ) {
							//limit the images, only use the first one
							List<FeedItemImageVO> candiateImageLst = 
								candidateImageListMap.get(candidateArticle.getFeedItemId());
							
							if( null != candiateImageLst
								&& candiateImageLst.size() > 0 ) {
								uniqueImageList.add( candiateImageLst.get(0) );
							}
							
						} else {
							findUnqiueImages(
									finalSelectionImageMap,
									candidateImageListMap.get(candidateArticle.getFeedItemId()),
									jnaDuplicateImageMapFeedItem,
									uniqueImageList,
									reportComponent
									);
						}
						
						// -------------------------------------------------------------------
						

						int articleRuleMaxRequiredFigCount = (articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0); 
						// Null limits count as 0.
						int articleRuleMaxOptionalFigCount = (articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0);
						int articleRuleMaxInlineFigCount = (articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0);

						int articleRuleMinRequiredFigCount = (articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0); 
						int articleRuleMinOptionalFigCount = (articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0);
						int articleRuleMinInlineFigCount = (articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0);

						// These counters drive the same floating-then-inline split that
						// findProperArticle uses.
						int floatingFigCount = 0;
						int requiredFigCount = 0;
						int optionalFigCount = 0;
						int inlineFigCount = 0;
						
						boolean isNotFoundEnoughImages = false;
						
						List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
						List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
						
						//fill the floating figures first, then the inline figures
						for(FeedItemImageVO imageVo : uniqueImageList ) {
							if (articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount) {
								if (imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
									imageVo.setPdmImageType(Integer.valueOf(1));
									imageVo.setPdmImageOption("");
									selectedImages.add(imageVo);
									floatingFigCount++;
								}
							} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
								imageVo.setPdmImageType(Integer.valueOf(2));
								imageVo.setPdmImageOption("");
								selectedImages.add(imageVo);
								inlineFigCount++;
							} else {
								nonUsedImages.add(imageVo);
							}							
						}
						
						// The article is keyed by rule index, and its images by feed item id.
						finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
						finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
						
						// Maps each selected URL to its image, then keeps only the page-semantics
						// images whose src is one of those URLs.
						if (selectedImages != null && selectedImages.size() > 0) {
							Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
							String[] usedImageUrls = new String[selectedImages.size()];
							int ii = 0;
							for(FeedItemImageVO image : selectedImages) {
								usedImageUrls[ii] = image.getImageUrl();
								selectedImageMap.put(usedImageUrls[ii], image);
								ii++;
							}
							articleRule.setUsedImageUrls(usedImageUrls);
													
							List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
							
							for(ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList() ){
								if(selectedImageMap.containsKey(imageInfo.getSrc())) {
									FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
									
									//populate the selected images into the page semantics info
									
									if (articleRuleMinRequiredFigCount > 0 
											&& articleRuleMaxRequiredFigCount > requiredFigCount) 
									{
										// Required slots come first and take only images that meet
										// the ratio. An image failing the ratio here is left out
										// of the list; it is not tried as optional.
										if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue() )
										{
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("required");
											
											selectedImageInfoList.add(imageInfo);
											requiredFigCount++;
										}
									} else if (   articleRuleMinOptionalFigCount > 0
											   && articleRuleMaxOptionalFigCount > optionalFigCount) 
									{
										{
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("optional");
	
											selectedImageInfoList.add(imageInfo);
											optionalFigCount++;
										}
									} else if (   articleRuleMinInlineFigCount > 0 
											   && articleRuleMaxInlineFigCount > inlineFigCount) 
									{
										imageInfo.setImageType(2);
										imageInfo.setFloatingImageType("");
										
										selectedImageInfoList.add(imageInfo);
										inlineFigCount++;
									}
									   
								}
							}
																		
							// The page semantics keep only the chosen images, with their type and
							// floating role set.
							articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
						} else {
							articleRule.getPageSemanticsInfo().setImageList( new ArrayList<ImageInfo>() );
						}
					} else {
						finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
						articleRule.getPageSemanticsInfo().setImageList( new ArrayList<ImageInfo>() );
					}
					
					// The rule pointer moves on only after a candidate is accepted.
					articleRuleIndex++;

				}

			}

		}
		
		// Collects every rule with a psm. selectedFeedItemIds skips an id it already holds, while
		// pageSemanticsMetas takes every psm.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while(ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (articleRule.getPsm() != null) {
				isFound = true;

				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
				if ( !reportComponent.getSelectedFeedItemIds().contains(articleRule.getUsedFeedItemId()) ) {
					reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				}
				
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		
		// The start-log object is reused with the end comment and a new time.
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() +"");
		rlogVo.setStepCommentsStr("End to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);
		
		return isFound;
	}

    /**
     * Returns every candidate of the given content feeds in the window. Unlike
     * findCandidateArticles, it applies no title-exclusion check and binds only the window bounds.
     */
    private List<FeedItemVOv2> findAllCandidateArticles(final ReportComponent reportComponent, String feedInfoIds) throws DBException {
        String SQL = SQLHelper.findAllCandidateArticles(feedInfoIds);
        Object resultList = QH2.executeQuery(SQL, new ProxoolPoolHelper.QueryCallbackFunc() {
            
            @Override
            public void setParameters(PreparedStatement stmt)
                    throws SQLException {
                int i = 0;
                stmt.setString(++i, reportComponent.getStartDateStr());
                stmt.setString(++i, reportComponent.getEndDateStr());
            }
            
            @Override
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
                    log.info(":::[autopopulate][ForBestSelection-findAllCandidateArticles]taskId->" + reportComponent.getTaskId() + ", find a candidate article For loosen rule (FeedItemId->" + element.getFeedItemId());
                    
                    resultList.add(element);
                }
                return resultList;
            }
        });
        
        return (List<FeedItemVOv2>)resultList;
    }

    /**
     * Writes one text-similarity row. It returns without writing when the log object is null, has
     * no id list, or has logging turned off. The duration runs from the start time that the
     * similarity method set until now.
     */
    private void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo) throws DBException {
        if (log.isDebugEnabled()) {
            log.debug(":::[insertTextSimilarityLogToDB] fired...");
        }
        if (logVo == null || StringHelper.isEmpty(logVo.getFeedItemIdList()) || !logVo.isNeedLog()) {
            return;
        }
        logVo.setEndTime(System.currentTimeMillis());
        logVo.setDuration(logVo.getEndTime() - logVo.getStartTime());
        // The update count is wrapped and then discarded.
        Integer.valueOf(QH2.executeUpdate(SQLHelper.insertTextSimilarLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
            
            @Override
            public void setParameters(PreparedStatement stmt) throws SQLException {
                int index = 0;
                stmt.setLong(++index, logVo.getTaskId());
                stmt.setString(++index, logVo.getClientId());
                stmt.setString(++index, logVo.getResourceId());
                stmt.setString(++index, logVo.getFeedItemIdList());
                stmt.setBytes(++index, logVo.getScore());
                stmt.setTimestamp(++index, logVo.getCreateDatetime());
                stmt.setLong(++index, logVo.getDuration());
            }
        }));
    }

    /**
     * find unique image list for report
     */
    private Map<Long, List<FeedItemImageVO>> findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
        // Hands the current selections, the duplicate map and the output list to ImageJNAUtil
        // together with IMAGE_FOLDER, and returns its map.
        return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
    }

    /**
     * Deletes each image's local file when a path is set and the file exists; null or empty maps
     * do nothing.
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
     * Indexes the images by feed item image id into the given map, creating the map when it is
     * null. A later image with the same id replaces the earlier one.
     */
    private Map<Long, FeedItemImageVO> logTmpFeedItemImage(Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap, List<FeedItemImageVO> list) {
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
     * Indexes the old task images by task image id in the same way, creating the map when it is
     * null.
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
     * Returns null for a null or empty article list. Otherwise it returns a map from feed item id
     * to that item's images in row order, with no entry for items that have no images.
     */
    private Map<Long, List<FeedItemImageVO>> findCandidateImages(final ReportComponent reportComponent, List<FeedItemVOv2> candidateArticles, final int figSourceColoration) throws DBException {
        if (candidateArticles == null || candidateArticles.size() == 0) {
            return null;
        }
        
        // The ids are joined into the SQL text, e.g. 5,9,12.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < candidateArticles.size(); i++) {
            FeedItemVOv2 element = candidateArticles.get(i);
            ids.append(element.getFeedItemId());
            if (i != candidateArticles.size() - 1) {
                ids.append(",");
            }
        }
        
        Object results = QH2.executeQuery(SQLHelper.findCandidateImages(ids, figSourceColoration), new ProxoolPoolHelper.QueryCallbackFunc() {
            
            @Override
            public void setParameters(PreparedStatement stmt) throws SQLException {
                // Only a non-zero coloration is bound, as the first parameter; with 0 nothing is
                // bound.
                if (figSourceColoration != 0) {
                    stmt.setInt(1, figSourceColoration);
                }
            }
            
            @Override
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
                    element.setColoration(rs.getInt(columnIndex++));
                    
                    log.info(":::[autopopulate][ForBestSelection-findCandidateImages]taskId->" + reportComponent.getTaskId() + ", feeditemId->" + element.getFeedItemId() + ", feedItemImageId->" + element.getFeedItemImageId());
                    // Creates the list on the first image of each feed item, then appends to it.
                    if (!results.containsKey(element.getFeedItemId()) || results.get(element.getFeedItemId()) == null) {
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
     * Runs the backtracking search from rule 0 and turns its picks into rule data: used ids,
     * titles, image URLs, page semantics and one psm per rule. Returns false when any rule has no
     * pick or a null pick. It also returns false when a rule has selected images but fewer kept
     * page-semantics images than the sum of its minimum counts.
     */
    public boolean findBestSelection(Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<Long, List<FeedItemVOv2>> candidateArticleMap, Map<String, List<FeedItemImageVO>> candidateImageMap, ReportComponent reportComponent, List<TaskImageVO> oldTaskImages, Map<Long, List<FeedItemImageVO>> feedItemImageMap, boolean isAllowDuplicate) throws DBException {
        
        boolean isFoundMatchedArticles = true;
        Long articleRuleIndex = 0L;
        int candidateArticleIndexOfHigh = -1, candidateArticleIndexOfLow = 0;
        Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();
        Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();
        
        // Resets this thread's try count before the search starts.
        selectionTries.set(new int[1]);
        // high is -1 because rule 0 has no parent pick.
        findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate);
        
        List<Long> tmpFeedItemImageIdList = new ArrayList<Long>();
        Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
        // First pass: sets the used ids and titles and collects image URLs, falling back to an
        // image's local path when its URL is empty.
        Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator();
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
                        Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
                        String[] usedImageUrls = new String[selectedImages.size()];
                        int i = 0;
                        for (FeedItemImageVO image : selectedImages) {
                            usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath() : image.getImageUrl();
                            selectedImageMap.put(usedImageUrls[i], image);
                            i++;
                        }
                        articleRule.setUsedImageUrls(usedImageUrls);
                    }
                    log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", finalSelection: articleRuleIndex->" + ruleMapKey + ", feeditemId->" + articleRule.getUsedFeedItemId() + ", images->" + (articleRule.getUsedImageUrls() != null && articleRule.getUsedImageUrls().length > 0 ? articleRule.getUsedImageUrls()[0] : "") + ", title->" + articleRule.getUsedArticleTitle());
                } else {
                    log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", finalSelection: articleRuleIndex->" + ruleMapKey + ", proper article not found.");
                }
            }
        }
        
        // Second pass: rebuilds each rule's page semantics and psm, sets the image URLs again from
        // image URLs alone, and decides the result.
        Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
        Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
        while (ruleMapKeyIt.hasNext()) {
            Long ruleMapKey = ruleMapKeyIt.next();
            Article articleRule = ruleMap.get(ruleMapKey);
            if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
                FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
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
                    
                    //psm
                    PageSemanticsMeta psm = new PageSemanticsMeta(feedItem.getFeedItemId().longValue(), feedItem.getFeedItemData());
                    psm.setCharCount(feedItem.getCharCount());
                    psm.setMiscOptions(new MiscOptions());
                    psm.setTitle(feedItem.getFeedItemHeadline());
                    psm.setItemDate(feedItem.getPublishDatetime());
                    psm.setUrl(feedItem.getFeedItemUrl());
                    psm.setFeedId(feedItem.getFeedInfo() != null ? feedItem.getFeedInfo().getFeedId().longValue() : 0);
                    psm.setLastUpdateDateTime(feedItem.getLastUpdateDatetime());
                    psm.setWordCount(feedItem.getWordCount());
                    
                    articleRule.setPsm(psm);
                } else {
                    isFoundMatchedArticles = false;
                }
                
                //find images
                if (feedItem == null || !finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) {
                    if (articleRule.getPageSemanticsInfo() != null) {
                        articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
                    }
                    continue;
                }
                int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
                int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
                int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0;
                int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0;
                int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0;
                int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0;
                int requiredFigCount = 0, optionalFigCount = 0, inlineFigCount = 0;
                
                List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
                if (selectedImages != null && selectedImages.size() > 0) {
                    selectedImageMap = new HashMap<String, FeedItemImageVO>();
                    String[] usedImageUrls = new String[selectedImages.size()];
                    int i = 0;
                    for (FeedItemImageVO image : selectedImages) {
                        usedImageUrls[i] = image.getImageUrl();
                        selectedImageMap.put(usedImageUrls[i], image);
                        i++;
                    }
                    
                    articleRule.setUsedImageUrls(usedImageUrls);
                    List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
                    // Keeps only the page-semantics images whose src equals a selected URL,
                    // placing them into required slots, then optional, then inline. A required
                    // candidate below the ratio is dropped.
                    for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
                        if (selectedImageMap.containsKey(imageInfo.getSrc())) {
                            FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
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
                    log.info("taskId->" + reportComponent.getTaskId() + ", articleRule-index -> " + articleRule.getId() + ", image count->" + selectedImageInfoList.size());
                    // Example: minimums of 1 required, 0 optional and 1 inline need 2 kept images,
                    // so keeping only 1 makes the result false.
                    if (selectedImageInfoList.size() < articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount) {
                        isFoundMatchedArticles = false;
                    }
                }
                
            } else {
                //elements not found!!!
                isFoundMatchedArticles = false;
            }
        }
        
        return isFoundMatchedArticles;
    }

	/**
	 * Deletes the task's earlier calc and image-check log rows in two statements. A failure in
	 * either one is printed and the other still runs.
	 */
	private void deleteLastTimeLog(Long taskId) {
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
	 * Deletes the task's earlier article-selection step rows; a failure is printed, not thrown.
	 */
	private void deleteLastTimeArticleSelectionLog(Long taskId) {
		try {
			QH2.executeUpdate(SQLHelper.deleteArticleSelectionLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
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
	 * Chooses one article per rule by depth-first search with backtracking. It rejects text duplicates
	 * and articles without enough unique images.
	 *
	 * find proper articles and images for each article rule
	 * 
	 * @param rId
	 *            article rule index
	 * @param low
	 *            current level article index
	 * @param high
	 *            parent article index
	 * @param ruleMap
	 *            rule map
	 * @param selectionMap
	 *            result final selection map
	 * @param selectionImageMap
	 *            result final selection image map
	 * @param candidateArticleMap
	 *            candidate article reuslt map
	 * @param candidateImageMap
	 *            candidate image reuslt map
	 * @param indexMap
	 *            key is article rule index, value is selected candidate article
	 *            index
	 * @throws DBException
	 */
	private void findProperArticle(Long rId,
									int low,
									int high,
									Map<Long, Article> ruleMap,
									Map<Long, FeedItemVOv2> selectionMap,
									Map<Long, List<FeedItemImageVO>> selectionImageMap,
									Map<Long, List<FeedItemVOv2>> candidateArticleMap,
									Map<String, List<FeedItemImageVO>> candidateImageMap,
									Map<Long, Integer> indexMap,
									Map<Long, List<FeedItemImageVO>> nonUsedFinalSelectionImageMap,
									ReportComponent component,
									List<TaskImageVO> oldTaskImages,
									Map<Long, List<FeedItemImageVO>> feedItemImageMap,
									boolean isAllowDuplicate) throws DBException {
		// Once the count passes the limit, this call and every later call on the thread return at
		// once. The search then unwinds keeping whatever selectionMap holds, and findBestSelection
		// reports failure for any rule left empty.
		if (++selectionTries.get()[0] > MAX_SELECTION_TRIES) {
			return;
		}
		Long articleRuleIndex = rId;
		int currentLevelArticleIndex = low;
		int parentArticleIndex = high;

		// Rules are keyed 0 to ruleMap.size()-1. An out-of-range rule or index, or an empty
		// candidate list, ends this branch of the search, and the picks of earlier rules stay in
		// selectionMap. This check also stops the call made past the last rule. A backtrack to an
		// index past the previous rule's list backtracks further in the branch below.
		if (articleRuleIndex < ruleMap.size() && candidateArticleMap.get(rId) != null && candidateArticleMap.get(rId).size() != 0 && currentLevelArticleIndex < candidateArticleMap.get(rId).size()) {
			// Clears this rule's previous pick first, so the duplicate check below does not
			// compare the candidate with the article it would replace. Its image entry is set to
			// null rather than removed.
			if (selectionMap.get(rId) != null) {
				FeedItemVOv2 feedItemVo = selectionMap.get(rId);
				if (feedItemVo != null) {
					if (selectionImageMap.containsKey(feedItemVo.getFeedItemId()))
						selectionImageMap.put(feedItemVo.getFeedItemId(), null);

				}
				selectionMap.put(rId, null);
			}
			Article article = ruleMap.get(rId);
			List<FeedItemVOv2> articlelist = candidateArticleMap.get(rId);
			// low indexes this rule's candidate list, which is in query order.
			FeedItemVOv2 candidateArticle = articlelist.get(currentLevelArticleIndex);

			// check duplicate between candidate article and today selected
			// article
			TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(component.getTaskId());
			tlogVo.setClientId(component.getClientId());
			tlogVo.setResourceId(component.getResourceId() + "");
			// Compares the candidate with the other rules' picks by id, headline or text
			// similarity. An empty selectionMap gives false.
			boolean isDuplicateArticle = isDuplicateArticle(selectionMap, candidateArticle, tlogVo, component);

			// insert the log to db;
			try {
				// The similarity row and its calc log are written only when the check set an id
				// list. A failed write is printed and the search goes on.
				insertTextSimilarityLogToDB(tlogVo);
				if (tlogVo != null && !StringHelper.isEmpty(tlogVo.getFeedItemIdList()) && tlogVo.isNeedLog()) {
					ReportCalcLogVO logVo = new ReportCalcLogVO();
					logVo.setTaskId(component.getTaskId());
					logVo.setClientId(component.getClientId());
					logVo.setResourceId(component.getResourceId() + "");
					logVo.setStepCommentsStr("Calc text similarity with the selected task articles." + " The feeditem ids are "
							+ (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList()) + ". Threshold-"
							+ TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES);
					logVo.setCreateDatetime(DateHelper.now());
					DataHelper2.insertReportCalcLogToDB(logVo);
				}
			} catch (DBException e2) {
				e2.printStackTrace();
			}
			log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", parentArticleIndex->"
					+ parentArticleIndex + "candidateArticleFeedItemId->" + candidateArticle.getFeedItemId() + ", title->" + candidateArticle.getFeedItemHeadline());

			boolean isValidDuplicateArticle = false;

			// In the retry, a duplicate still counts as valid when it is a group duplicate and one
			// more stays within groupAllowExceedNum. Example: allowance 1 and count 0 pass. Once
			// one is accepted in the image branch below, the count is 1 and the next one fails.
			if (isAllowDuplicate && candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() && component.isAllowGroupDuplicate() && component.getActualGroupExceedNum() + 1 <= component.getGroupAllowExceedNum()) {
				isValidDuplicateArticle = true;
			}

			// A rejected candidate hands over to moveToNext, which tries the next candidate or
			// backtracks.
			if (isDuplicateArticle && !isValidDuplicateArticle) {
				// if exist duplicate
				moveToNext(articleRuleIndex,
							currentLevelArticleIndex,
							parentArticleIndex,
							ruleMap,
							selectionMap,
							selectionImageMap,
							candidateArticleMap,
							candidateImageMap,
							articlelist,
							indexMap,
							nonUsedFinalSelectionImageMap,
							component,
							oldTaskImages,
							feedItemImageMap,
							isAllowDuplicate);
			} else if (article.getTotalMinFigCount().intValue() > 0) {
				// if exist image rule for article
				List<FeedItemImageVO> uniqueImage = new ArrayList<FeedItemImageVO>();
				Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
				Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
				boolean isNeedChkDupImage = true;
				// As in the loose pass, the duplicate-image check counts as needed only for the
				// four listed sub-resource ids.
				if (null == component.getSubResourceId() || !(component.getSubResourceId() == 1055 || component.getSubResourceId() == 1053 || component.getSubResourceId() == 1070 || component.getSubResourceId() == 1071)) {
					isNeedChkDupImage = false;
				}

				// Shortcut: takes the first stored image for this rule and feed item, unchecked
				// and without a cache entry.
				if (!mustChkImag && !isNeedChkDupImage) {
					List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId());
					if (null != candiateImageLst && candiateImageLst.size() > 0)
						uniqueImage.add(candiateImageLst.get(0));

				} else {
					// reuse the cached images of the candidate, or check them against the old task images
					if (feedItemImageMap.containsKey(candidateArticle.getFeedItemId())) {
						uniqueImage = feedItemImageMap.get(candidateArticle.getFeedItemId());
					} else {
						checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()), jnaDuplicateTaskImageMap, uniqueImage, component);
						// The cache is keyed by feed item id alone. Another rule considering the
						// same feed item reuses this list, even though its candidateImageMap key
						// differs.
						feedItemImageMap.put(candidateArticle.getFeedItemId(), uniqueImage);
					}

					// find unique images
					jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
					uniqueImage = new ArrayList<FeedItemImageVO>();
					findUnqiueImages(selectionImageMap, feedItemImageMap.get(candidateArticle.getFeedItemId()), jnaDuplicateImageMap, uniqueImage, component);
				}

				int ruleMaxRequiredFig = null != article.getMaxRequiredFig() ? article.getMaxRequiredFig() : 0;
				int ruleMaxOptionalFig = null != article.getMaxOptionalFig() ? article.getMaxOptionalFig() : 0;
				int ruleMaxInlineFig = null != article.getMaxInlineFig() ? article.getMaxInlineFig() : 0;
				int ruleMinRequiredFig = null != article.getMinRequiredFig() ? article.getMinRequiredFig() : 0;
				int ruleMinOptionalFig = null != article.getMinOptionalFig() ? article.getMinOptionalFig() : 0;
				int ruleMinInlineFig = null != article.getMinInlineFig() ? article.getMinInlineFig() : 0;

				int floatingFigCount = 0;
				int candidateRequiredFigCount = 0;
				int candidateOptionalFigCount = 0;
				int candidateInlineFigCount = 0;
				boolean restUniqueImageEnough = false;
				List<FeedItemImageVO> proUniqueImage = new ArrayList<FeedItemImageVO>();
				List<FeedItemImageVO> nonUsedUniqueImage = new ArrayList<FeedItemImageVO>();
				// Example with max required 1, max optional 1, max inline 1 and ratio 1.2: images
				// with ratios 0.8, 1.5, 1.3, 0.9 and 2.0 end up as follows. 0.8 is passed over,
				// 1.5 and 1.3 become floating, 0.9 becomes inline, and 2.0 is unused.
				for (FeedItemImageVO imageVo : uniqueImage) {
					// make PDM's decision
					// 1: floating fig
					// 2: inline fig
					if (ruleMaxRequiredFig + ruleMaxOptionalFig > floatingFigCount) {
						if (imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= article.getFloatFigWHRatioValue()) {
							imageVo.setPdmImageType(1);
							imageVo.setPdmImageOption("");
							proUniqueImage.add(imageVo);
							++floatingFigCount;
						}
					} else if (ruleMaxInlineFig > candidateInlineFigCount) {
						imageVo.setPdmImageType(2);
						imageVo.setPdmImageOption("");
						proUniqueImage.add(imageVo);
						++candidateInlineFigCount;
					} else {
						nonUsedUniqueImage.add(imageVo);
					}
				}

				// restUniqueImageEnough being set means a shortage: fewer floating images than min
				// required plus min optional, or fewer inline images than min inline. In the
				// example above, a min inline of 2 would give a shortage, since only one inline
				// image was found.
				if (ruleMinRequiredFig + ruleMinOptionalFig > floatingFigCount) {
					restUniqueImageEnough = true;
				}
				if (ruleMinInlineFig > candidateInlineFigCount) {
					restUniqueImageEnough = true;
				}

				if (restUniqueImageEnough) {
					// do not find enough unique images
					log.info("[BestSelection-findProperArticle]taskId->" + component.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->"
							+ currentLevelArticleIndex + ",  not found ENOUGH unique images->imageCount->" + uniqueImage.size() + ", title->" + candidateArticle.getFeedItemHeadline());

					moveToNext(articleRuleIndex,
								currentLevelArticleIndex,
								parentArticleIndex,
								ruleMap,
								selectionMap,
								selectionImageMap,
								candidateArticleMap,
								candidateImageMap,
								articlelist,
								indexMap,
								nonUsedFinalSelectionImageMap,
								component,
								oldTaskImages,
								feedItemImageMap,
								isAllowDuplicate);
				} else {
					// found enough unique images
					log.info("[BestSelection-findProperArticle]taskId->" + component.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->"
							+ currentLevelArticleIndex + ",  found unique images->" + proUniqueImage.get(0) + ", title->" + candidateArticle.getFeedItemHeadline());
					// Records the pick with its placed images, keeps the unplaced ones aside, and
					// notes the index for later backtracking.
					selectionMap.put(articleRuleIndex, candidateArticle);
					selectionImageMap.put(candidateArticle.getFeedItemId(), proUniqueImage);
					nonUsedFinalSelectionImageMap.put(candidateArticle.getFeedItemId(), nonUsedUniqueImage);
					indexMap.put(articleRuleIndex, currentLevelArticleIndex);

					// GroupAllowExceed
					if (isValidDuplicateArticle) {
						component.setActualGroupExceedNum(component.getActualGroupExceedNum() + 1);
					}
					// Starts the next rule at index 0. This pick's index is passed as the parent,
					// so a backtrack can resume this rule at the next index.
					findProperArticle(articleRuleIndex + 1,
										0,
										currentLevelArticleIndex,
										ruleMap,
										selectionMap,
										selectionImageMap,
										candidateArticleMap,
										candidateImageMap,
										indexMap,
										nonUsedFinalSelectionImageMap,
										component,
										oldTaskImages,
										feedItemImageMap,
										isAllowDuplicate);
				}
			} else {
				// current candidate article is valid article for current rule id
				selectionMap.put(articleRuleIndex, candidateArticle);
				// With no minimum figures, the pick is recorded without images.
				indexMap.put(articleRuleIndex, currentLevelArticleIndex);
				// The last rule ends the search with every rule picked.
				if (articleRuleIndex + 1 >= ruleMap.size()) {
					return;
				} else {
					findProperArticle(articleRuleIndex + 1,
										0,
										currentLevelArticleIndex,
										ruleMap,
										selectionMap,
										selectionImageMap,
										candidateArticleMap,
										candidateImageMap,
										indexMap,
										nonUsedFinalSelectionImageMap,
										component,
										oldTaskImages,
										feedItemImageMap,
										isAllowDuplicate);
				}
			}

		} else if (articleRuleIndex < ruleMap.size() && currentLevelArticleIndex > 0 && candidateArticleMap.get(rId) != null && currentLevelArticleIndex >= candidateArticleMap.get(rId).size()) {
			// this rule's candidates are used up on a backtrack, so go back further
			FeedItemVOv2 feedItemVo = selectionMap.get(rId);
			// Clears any pick this rule still holds.
			if (feedItemVo != null) {
				selectionImageMap.put(feedItemVo.getFeedItemId(), null);
			}
			selectionMap.put(rId, null);
			// Passing size - 1 as low makes moveToNext see no next candidate, so it backtracks one
			// rule further.
			moveToNext(rId, currentLevelArticleIndex - 1, parentArticleIndex, ruleMap, selectionMap, selectionImageMap, candidateArticleMap, candidateImageMap, candidateArticleMap.get(rId), indexMap, nonUsedFinalSelectionImageMap, component, oldTaskImages, feedItemImageMap, isAllowDuplicate);
		} else {
			// do not found proper one at this rule
			log.info("[BestSelection-findProperArticle]taskId->" + component.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + " not found proper article");
			// Reached past the last rule, or for a rule with no candidates; earlier picks are
			// kept.
			return;
		}

	}

	/**
	 * Advances the search after a candidate is rejected. It tries the next candidate of the same
	 * rule. When this rule's list is used up, it returns to the previous rule at the index after
	 * the one that rule had chosen. Every retry and backtrack is a further nested call, so call
	 * depth grows with the number of candidates tried, up to MAX_SELECTION_TRIES.
	 */
	private void moveToNext(Long rId,
							int low,
							int high,
							Map<Long, Article> ruleMap,
							Map<Long, FeedItemVOv2> selectionMap,
							Map<Long, List<FeedItemImageVO>> selectionImageMap,
							Map<Long, List<FeedItemVOv2>> candidateArticleMap,
							Map<String, List<FeedItemImageVO>> candidateImageMap,
							List<FeedItemVOv2> articlelist,
							Map<Long, Integer> indexMap,
							Map<Long, List<FeedItemImageVO>> nonUsedFinalSelectionImageMap,
							ReportComponent component,
							List<TaskImageVO> oldTaskImages,
							Map<Long, List<FeedItemImageVO>> feedItemImageMap,
							boolean isAllowDuplicate) throws DBException {
		// Example: with a list of 3, low 1 tries index 2, while low 2 has no next candidate, so
		// the search backtracks.
		if (low + 1 <= articlelist.size() - 1) {
			// still have next article for current rule id in candidate article
			// list
			findProperArticle(rId,
								low + 1,
								high,
								ruleMap,
								selectionMap,
								selectionImageMap,
								candidateArticleMap,
								candidateImageMap,
								indexMap,
								nonUsedFinalSelectionImageMap,
								component,
								oldTaskImages,
								feedItemImageMap,
								isAllowDuplicate);
		} else {
			// no more article in candidate article list
			if (rId - 1 >= 0) { // not the first rId, back trace to previous
								// rule
				int veryHighArticleIndex = -1;
				// The grandparent's pick index becomes the parent index of the retried rule; it is
				// -1 when that rule is rule 0.
				if (rId - 2 >= 0) {
					veryHighArticleIndex = indexMap.get(rId - 2);
				}
				// Retries the previous rule one past its own pick: high holds that pick's index,
				// so a pick at 4 resumes at 5. If 5 is past the list, findProperArticle's
				// backtrack branch goes back further.
				findProperArticle(rId - 1,
									high + 1,
									veryHighArticleIndex,
									ruleMap,
									selectionMap,
									selectionImageMap,
									candidateArticleMap,
									candidateImageMap,
									indexMap,
									nonUsedFinalSelectionImageMap,
									component,
									oldTaskImages,
									feedItemImageMap,
									isAllowDuplicate);
			} else {
				// Rule 0 has no candidates left, so its pick is cleared and the search ends.
				// findBestSelection then reports this as a failure.
				FeedItemVOv2 feedItemVo = selectionMap.get(rId);
				if (feedItemVo != null) {
					selectionImageMap.put(feedItemVo.getFeedItemId(), null);
				}
				selectionMap.put(rId, null);
			}
		}
	}

	/**
	 * find unique images between candidate images and final selection images
	 * 
	 * @param finalSelectionImageMap
	 * @param candidateImageList
	 * @param jnaDuplicateImageMap
	 * @param uniqueImageList
	 * @param component
	 */
	private void findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, List<FeedItemImageVO> candidateImageList, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList, ReportComponent component) {
		// Delegates to ImageJNAUtil with the selection images, this candidate's images, the
		// duplicate map and the output list, using IMAGE_FOLDER.
		ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, candidateImageList, jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER, component);
	}

	/**
	 * Checks a candidate against the articles picked so far. An equal id, or an equal trimmed
	 * headline ignoring case, is a duplicate at once. Otherwise the texts go to TextSimilarityUtil
	 * with the today threshold, and the result, ids and scores are logged in a step row.
	 */
	private boolean isDuplicateArticle(Map<Long, FeedItemVOv2> finalSelection, FeedItemVOv2 candidateArticle, TextSimilarityLogVO logVo, final ReportComponent reportComponent) throws DBException
	{
		boolean isDuplicate = false;		
		
		// With nothing picked yet, the answer is false and nothing is logged.
		if (finalSelection != null && finalSelection.size() > 0)
		{
			ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
			
			stepVo.setStartTime(System.currentTimeMillis());

			// Slot 0 holds the candidate and the slots from 1 hold the non-null picks. Slots for
			// null picks stay empty at the end of the array.
			String[] fileContents = new String[finalSelection.size() + 1];
			String[] filePaths = new String[fileContents.length];		
			
			List<String> filesList = new ArrayList<String>();			
			
			String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");			

			List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>();
			List<FeedItemVOv2> articleOut = new ArrayList<FeedItemVOv2>();
							
			articleIn.add(candidateArticle);
			
			fileContents[0] = candidateArticle.getTextNode();
					
			int i = 1;
			
			StringBuffer feedItemIdStr = new StringBuffer();
			
			feedItemIdStr.append(candidateArticle.getFeedItemId()).append(",");
			
			for (Iterator<Long> keyIt = finalSelection.keySet().iterator(); keyIt.hasNext();)
			{
				FeedItemVOv2 existArticle = finalSelection.get(keyIt.next());
			
				// Example: a pick titled Budget Vote matches a candidate titled budget vote with a
				// trailing space.
				if (existArticle != null && (existArticle.getFeedItemId().longValue() == candidateArticle.getFeedItemId().longValue() ||
                      existArticle.getFeedItemHeadline().trim().equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim())))
				{
					isDuplicate = true;
					break;
				}
				
				// Cleared picks are null and are skipped.
				if (existArticle != null)
				{
					feedItemIdStr.append(existArticle.getFeedItemId()).append(",");
					
					fileContents[i] = existArticle.getTextNode();
					
					filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
					
					if (IS_NEED_GENERATE_ZIPFILE)
					{
						ConverterHelper.writeFile(fileContents[i], filePaths[i]);
					}
					
					if ((!filesList.contains(filePaths[i])))
					{
						filesList.add(filePaths[i]);
					}					
				
					articleIn.add(existArticle);
					articleOut.add(existArticle);
					
					i++;
				}
			}
			
			// An exact match returns before the step row is built and before logVo gets an id
			// list.
			if (isDuplicate)
			{
				return isDuplicate;
			}
			
			textLog.info("Calc Similarity -> feeditemId list ->" + candidateArticle.getFeedItemId() + "," + feedItemIdStr.toString());
			
			// Example: candidate 9 and picks 4 and 7 give 9,4,7.
			logVo.setFeedItemIdList(feedItemIdStr.substring(0, feedItemIdStr.length() - 1));
			
			logVo.setStartTime(System.currentTimeMillis());
			
			// A configured today threshold of zero or more wins; a null or negative one falls back
			// to the class default.
			double threshold = (reportComponent.getTodayThreshold()!=null && reportComponent.getTodayThreshold() >=0.0d) ?  reportComponent.getTodayThreshold() : TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;
			
			logVo.setReportComponent(reportComponent);

			isDuplicate = TextSimilarityUtil.isDuplicate(fileContents, threshold, logVo);
			
			// articleOut holds only the picks when a duplicate is found, and all inputs otherwise.
			if (!isDuplicate)
			{
				articleOut = articleIn;
			}
			
			String zipUrl = "";
			
			if (IS_NEED_GENERATE_ZIPFILE)
			{
				boolean isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix()!=null ? logVo.getRealMatrix().toString() : "");
				
				if (isZipFileReady) 
				{
					int expiredMilliseconds = - 1702967296;
					
					zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
				}
			}
			
			//remove temp files
			for (int mm=0; mm<i; mm++)
			{
				// Slot 0's path is never set, so the null check skips it.
				if (filePaths[mm] != null)
				{
					File file = new File(filePaths[mm]);
					
					if (file.exists())
					{
						file.delete();
					}				
				}			
			}

			File file = new File(zipFilePath);
			
			if (file.exists()) 
			{

				file.delete();
			}
			
			// The step row records the within-edition comparison: algorithm, threshold, input and
			// output ids, scores and the zip URL.
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle()+" (templateName: "+reportComponent.getGenerateOptions().getTemplateName()+")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId()+"");
			stepVo.setCreateDatetime(DateHelper.now());
			
			stepVo.setEndTime(System.currentTimeMillis());
			
			stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
			
			// The label names the similarity model the util uses and marks the comparison as being
			// within one edition.
			String algorithm = "";
			
			if (TextSimilarityUtil.IS_USE_TOPIC)
			{
				algorithm = "Topic Similarity";
			}
			else
			{
				algorithm = "Term Similarity";
			}
			
			algorithm = algorithm + "(within edition)";
			
			try
			{
				stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
				stepVo.setParameters(("Threshold: " + threshold).getBytes(ConfigProperties.charset));				
				stepVo.setArticleIn(getIds(articleIn).getBytes(ConfigProperties.charset));		
				stepVo.setArticleOut(getIds(articleOut).getBytes(ConfigProperties.charset));
				stepVo.setFeedItemIdList((logVo.getFeedItemIdList() !=null ? logVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
				stepVo.setScore(logVo.getScore());
				stepVo.setZipUrl(zipUrl);
				stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));		
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			DataHelper2.insertArticleSelectionStepToDB(stepVo);			
		}
		return isDuplicate;
	}

	private void checkDuplicateImagesWithTaskImages(List<TaskImageVO> oldTaskImages,
	      List<FeedItemImageVO> feedItemImageVOList,
	      Map<FeedItemImageVO, TaskImageVO> duplicateImageMap,
	      List<FeedItemImageVO> uniqueImageList,
	      ReportComponent reportComponent)
   {
	   // Delegates the comparison of candidate images with old task images to ImageJNAUtil, using
	   // IMAGE_FOLDER.
	   ImageJNAUtil.checkDuplicateImages(oldTaskImages, feedItemImageVOList, duplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
   }

	/**
	 * Decides from candidateArticleStatusMap alone. An id already in the map counts as a duplicate
	 * and turns logging off for logVo; any other id returns false.
	 */
	private boolean isDuplicateArticle(List<TaskArticleVO> oldTaskArticles, 
	      FeedItemVOv2 element, TextSimilarityLogVO logVo,
	      Map<Long, FeedItemVOv2> candidateArticleStatusMap)
   {
	   
		if (candidateArticleStatusMap!=null && candidateArticleStatusMap.containsKey(element.getFeedItemId()))
		{			
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(element.getFeedItemId());

			logVo.setNeedLog(false);				
			
			return true;
		}
		

		
	   return false;
   }

	/**
    * Finds candidate articles for the target article:
    * (1) if image preference is on and totalMaxFigCount>0, candidate articles with images are queried first.
    * (2) then candidate articles are queried either by closeness of char count or by char count range.
    */
	private List<FeedItemVOv2> findCandidateArticles(final ReportComponent reportComponent, final Article targetArticle, final String feedInfoIds, final MiscOptions miscOptions) throws DBException
	{
		
	   // Results of the image-first query, when it runs, come before those of the main query in
	   // the returned list, which is never null.
	   List<FeedItemVOv2> finalResultList = new ArrayList<FeedItemVOv2>();
		
		boolean isNeedImagePerferrable = false;
		
		// When true, the closeness query is used and each row carries an extra close-char-count
		// column.
		final boolean isUseCharCountClose = ConfigProperties.getInstance().getBoolean("jobserver.articleSelection.useCharCountClose", true);
		
		String sqlStr =  "";

		if (isNeedImagePerferrable && targetArticle.getTotalMaxFigCount()>0)
		{
			sqlStr = SQLHelper.findCandidateArticlesWithImages(feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());

			Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {

				public void setParameters(PreparedStatement stmt) throws SQLException
				{
					int i=0;
					stmt.setString(++i, reportComponent.getStartDateStr());
					stmt.setString(++i, reportComponent.getEndDateStr());
				}

				public Object processResultSet(ResultSet rs) throws SQLException
				{
					List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
					
					FeedItemVOv2 element = null;
					
					while(rs.next())
					{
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
																					
						// Rows whose headline fails isAllowedContent are logged with the exclusion
						// keywords and left out.
						if (reportComponent.isAllowedContent(element.getFeedItemHeadline()))
						{
						   log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->"+element.getFeedItemId());
							resultList.add(element);
						}
						else
						{
						   log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->"+element.getFeedItemId()+", title->"+element.getFeedItemHeadline()+", invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
						}
						
						// The extra column is read for every row, kept or not, as the column after
						// the text data.
						if (isUseCharCountClose)
						{
							element.setCloseCharCount(rs.getInt(columnIndex++));
						}
					}
					return resultList;
				}
				
			});
			
			if (((List)resultList).size() > 0 )
			{
				finalResultList.addAll((List)resultList);
			}
		}

		// Closeness mode binds only the window; range mode also binds the rule's minimum and
		// maximum char counts.
		if (isUseCharCountClose)
		{
			//Approach B.	
			sqlStr = SQLHelper.findCandidateArticlesWithCharCountClose(feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());
		}
		else
		{
			//Approach A.
			sqlStr = SQLHelper.findCandidateArticles(feedInfoIds, targetArticle, false, 0);
		}
		
		Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {

			public void setParameters(PreparedStatement stmt) throws SQLException
			{
				int i=0;
				stmt.setString(++i, reportComponent.getStartDateStr());
				stmt.setString(++i, reportComponent.getEndDateStr());
				
				if (!isUseCharCountClose)
				{	
					stmt.setInt(++i, targetArticle.getMinCharCount());
					
					// A trimmed rule's upper bound is lifted to 10000000, so in practice only the
					// minimum limits length.
					if (targetArticle.isNeedTrim())
					{
						stmt.setInt(++i, 10000000);
					}
					else
					{
						stmt.setInt(++i, targetArticle.getMaxCharCount());
					}
				}
			}

			public Object processResultSet(ResultSet rs) throws SQLException
			{
				List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
				
				FeedItemVOv2 element = null;
				
				while(rs.next())
				{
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
					
               if (reportComponent.isAllowedContent(element.getFeedItemHeadline()))
               {
                  log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->"+element.getFeedItemId());
                  resultList.add(element);
               }
               else
               {
                  log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->"+element.getFeedItemId()+", title->"+element.getFeedItemHeadline()+", invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
               }
					
					if (isUseCharCountClose)
					{
						element.setCloseCharCount(rs.getInt(columnIndex++));
					}
				}
				return resultList;
			}
			
		});
		
		if (((List)resultList).size() > 0 )
		{
			finalResultList.addAll((List)resultList);
		}

		return finalResultList;
	}

	/**
	 * Returns null for an empty id list. Otherwise it returns the images of those tasks, with the
	 * ids embedded in the SQL and nothing bound.
	 */
	private List<TaskImageVO> findRelevantTaskImages(StringBuilder relevantTaskIds) throws DBException
	{
		if (StringHelper.isEmpty(relevantTaskIds.toString()))
		{
			return null;
		}
		
		Object resultList = QH2.executeQuery(SQLHelper.findRelevantTaskImages(relevantTaskIds), new ProxoolPoolHelper.QueryCallbackFunc() {

			public void setParameters(PreparedStatement stmt) throws SQLException
			{

			}

			public Object processResultSet(ResultSet rs) throws SQLException
			{
				List<TaskImageVO> resultList = new ArrayList<TaskImageVO>();
				
				TaskImageVO element = null;
				
				while(rs.next())
				{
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
					
					log.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->"+element.getTaskId()+", feeditemId->"+element.getFeedItemId());

					resultList.add(element);
													
				}
				return resultList;
			}
			
		});
	
		return (List)resultList;
	}

	/**
	 * Returns null for an empty id list. Otherwise it returns the articles of those tasks, with
	 * the ids embedded in the SQL and nothing bound.
	 */
	private List<TaskArticleVO> findRelevantTaskArticles(StringBuilder relevantTaskIds) throws DBException
	{
		if (StringHelper.isEmpty(relevantTaskIds.toString()))
		{
			return null;
		}
		
		Object resultList = QH2.executeQuery(SQLHelper.findRelevantTaskArticles(relevantTaskIds), new ProxoolPoolHelper.QueryCallbackFunc() {

			public void setParameters(PreparedStatement stmt) throws SQLException
			{

			}

			public Object processResultSet(ResultSet rs) throws SQLException
			{
				List<TaskArticleVO> resultList = new ArrayList<TaskArticleVO>();
				
				TaskArticleVO element = null;
				
				while(rs.next())
				{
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
					
					log.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->"+element.getTaskId()+", feeditemId->"+element.getFeedItemId());
					resultList.add(element);
													
				}
				return resultList;
			}
			
		});
	
		return (List)resultList;
	}

    /**
     * Binds the client id, the own task id, the sub-resource id and the window from
     * relevantTaskStartDateTime to the creation time, in that order.
     */
    private List<TaskInfo> findRelevantTasks(final ReportComponent reportComponent)  throws DBException {
        Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasks(),
                new ProxoolPoolHelper.QueryCallbackFunc() {
                    public void setParameters(PreparedStatement stmt) throws SQLException {
                        int i=0;

                        stmt.setString(++i, reportComponent.getClientId());
                        stmt.setLong(++i, reportComponent.getTaskId());
                        stmt.setLong(++i, reportComponent.getSubResourceId());
                        stmt.setString(++i, reportComponent.getRelevantTaskStartDateTime());
                        stmt.setString(++i, DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss"));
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
                            log.info(":::[autopopulate][ForBestSelection-findRelevantTasks]reportComponent.taskId->"+reportComponent.getTaskId()+", relevantTaskId->"+task.getTaskId());
                            taskList.add(task);
                        }

                        return taskList;
                    }
                });

        return (List<TaskInfo>) taskList;
    }

    /**
     * Marks candidates that repeat an article of the same-day group tasks. An equal trimmed title
     * marks a candidate at once, and a batch text-similarity run with the group threshold can mark
     * the rest. Does nothing when either input is empty.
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

            // Group texts take the first slots and candidates the rest. Example: 2 group articles
            // and 3 candidates give an array of 5, with group texts in slots 0 and 1 and
            // candidates from slot 2.
            String[] fileContents = new String[relevantSubResourceTaskArticles.size()+candidateArticleStatusMap.size()];//task feed item content+ candidate articles list
            String[] filePaths = new String[fileContents.length];
            List<String> filesList = new ArrayList<String>();
            String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");

            int i = 0;
            StringBuffer taskArticleIdStr = new StringBuffer();
            Iterator<TaskArticleVO> articleIt = relevantSubResourceTaskArticles.iterator();
            while (articleIt.hasNext()) {
                TaskArticleVO existArticle = articleIt.next();
                // Titles are compared trimmed and case-sensitive.
                groupTaskTitles.put(existArticle.getTitle().trim(),existArticle.getTitle().trim());
                taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");

                // Group texts come from getContentStr, while candidate texts below come from
                // getTextNode.
                fileContents[i] = existArticle.getContentStr();
                filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
                if (IS_NEED_GENERATE_ZIPFILE) {
                    ConverterHelper.writeFile(fileContents[i], filePaths[i]);
                }
                if (!filesList.contains(filePaths[i]))
                    filesList.add(filePaths[i]);

                // The index stops at the last slot, so the final write never passes the array end.
                if (i + 1 < fileContents.length) {
                    i++;
                }
            }
            //The start index of the candidate articles in fileContents
            int newCandidateArticlesStartIndex=i;
            // Candidates are read in the map's key order, the same order kept in
            // candidateArticleStatusList for matching the results.
            while (candidateArticleStatusMapKeyIt.hasNext()) {
                Long feedItemId = candidateArticleStatusMapKeyIt.next();
                FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);
                // A candidate whose trimmed headline equals a group title is marked before any
                // similarity score is computed.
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

            // Drops the trailing comma; the list starts with the group articles' feed item ids.
            logVo.setFeedItemIdList(taskArticleIdStr.substring(0, taskArticleIdStr.length() - 1));
            textLog.info("Calc Similarity -> feeditemId list ->" + taskArticleIdStr.toString());
            logVo.setStartTime(System.currentTimeMillis());
            // A configured group threshold of zero or more wins; otherwise the class default
            // applies.
            double threshold = (reportComponent.getGroupThreshold()!=null && reportComponent.getGroupThreshold().doubleValue()>=0.0)?reportComponent.getGroupThreshold().doubleValue():TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
            logVo.setReportComponent(reportComponent);

            // Returns one flag per candidate, read by position against candidateArticleStatusList.
            List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithRelevantSubResourceTaskArticles(fileContents, threshold, logVo, newCandidateArticlesStartIndex);

            String zipUrl = "";
            if (IS_NEED_GENERATE_ZIPFILE) {
                boolean isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix() != null ? logVo.getRealMatrix().toString() : "");
                if (isZipFileReady) {
                    int expiredMilliseconds = -1702967296;
                    zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
                }
            }

            // All temp text files and the zip are deleted, whether or not they were written.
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
            // A flag already set by title stays set; the similarity result can only add marks.
            if (statusList != null && statusList.size() > 0) {
                for (int m = 0; m < statusList.size(); m++) {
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
            stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
            String algorithm = "";
            if (TextSimilarityUtil.IS_USE_TOPIC) {
                algorithm = "Topic Similarity";
            } else {
                algorithm = "Term Similarity";
            }
            algorithm += "(across group articles)";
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

    /**
     * Works like the group check, but against old-task articles with the old-articles threshold,
     * and sets duplicateWithOldTaskArticles. Its step row lists all candidates as input and the
     * non-duplicates as output.
     */
    public static void isDuplicateWithOldTaskArticles(Map<Long, FeedItemVOv2> candidateArticleStatusMap, List<TaskArticleVO> oldTaskArticles, TextSimilarityLogVO logVo, ReportComponent reportComponent) throws DBException {
        if (candidateArticleStatusMap != null && candidateArticleStatusMap.size() > 0 &&
                oldTaskArticles != null && oldTaskArticles.size()>0) {
            ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
            stepVo.setStartTime(System.currentTimeMillis());

            Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
            List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
            Map<String,String> oldTaskTitles=new HashMap<String,String>();

            // Old-task texts fill the first slots and candidates the rest, as in the group check.
            String[] fileContents = new String[oldTaskArticles.size()+candidateArticleStatusMap.size()];//task feed item content+ candidate articles list
            String[] filePaths = new String[fileContents.length];
            List<String> filesList = new ArrayList<String>();
            String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");

            int i = 0;
            StringBuffer taskArticleIdStr = new StringBuffer();
            Iterator<TaskArticleVO> articleIt = oldTaskArticles.iterator();
            while (articleIt.hasNext()) {
                TaskArticleVO existArticle = articleIt.next();
                // Titles are compared trimmed and case-sensitive.
                oldTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());
                taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");

                fileContents[i] = existArticle.getContentStr();
                filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
                if (IS_NEED_GENERATE_ZIPFILE) {
                    ConverterHelper.writeFile(fileContents[i], filePaths[i]);
                }
                if (!filesList.contains(filePaths[i]))
                    filesList.add(filePaths[i]);

                // The index stops at the last slot, so the final write never passes the array end.
                if (i + 1 < fileContents.length) {
                    i++;
                }
            }
            //The start index of the candidate articles in fileContents
            int newCandidateArticlesStartIndex=i;
            // Candidates are read in the map's key order, which candidateArticleStatusList keeps
            // for matching the results.
            while (candidateArticleStatusMapKeyIt.hasNext()) {
                Long feedItemId = candidateArticleStatusMapKeyIt.next();
                FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);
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

            // Drops the trailing comma; the list starts with the old articles' feed item ids.
            logVo.setFeedItemIdList(taskArticleIdStr.substring(0, taskArticleIdStr.length() - 1));
            textLog.info("Calc Similarity -> feeditemId list ->" + taskArticleIdStr.toString());
            logVo.setStartTime(System.currentTimeMillis());

            logVo.setReportComponent(reportComponent);
            // A configured old-articles threshold of zero or more wins; otherwise the class
            // default applies.
            double threshold = (reportComponent.getOldArticlesThreshold()!=null && reportComponent.getOldArticlesThreshold().doubleValue()>=0.0)?reportComponent.getOldArticlesThreshold().doubleValue():TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;
            logVo.setReportComponent(reportComponent);

            // Returns one flag per candidate, read by position against candidateArticleStatusList.
            List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithOldTaskArticles(fileContents, threshold, logVo, newCandidateArticlesStartIndex);

            String zipUrl = "";
            if (IS_NEED_GENERATE_ZIPFILE) {
                boolean isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix() != null ? logVo.getRealMatrix().toString() : "");
                if (isZipFileReady) {
                    int expiredMilliseconds = -1702967296;
                    zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
                }
            }

            // All temp text files and the zip are deleted, whether or not they were written.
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
            // Each candidate is logged as input. A candidate still unmarked after its flag is
            // merged is also logged as output.
            if (statusList != null && statusList.size() > 0) {
                for (int m = 0; m < statusList.size(); m++) {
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
