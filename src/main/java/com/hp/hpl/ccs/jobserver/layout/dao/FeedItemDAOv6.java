package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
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
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedSubTask;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedTask;
import com.hp.hpl.ccs.jobserver.layout.pdm.PdmContentXmlUtil;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.model.FeedItemImage;
import com.hp.hpl.ccs.model.TaskInfo;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv6 extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv6.class);
	private static Log textLog = LogFactory.getLog("acw.text");
	/**
	 * Built once when the class loads, from the images base directory (default "tmp") with
	 * "duplicate" appended.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"), "duplicate");
	private static boolean mustChkImag = true;
	public static final String GROUP_ARTICLE = "GROUP_ARTICLE";
	public static final String BACK_DAYS_ARTICLE = "BACK_DAYS_ARTICLE";
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;
	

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
		// An empty clipping flag in the generate options is filled from config, defaulting to
		// "true". The filled value stays on the options object.
		if (StringHelper.isEmpty(reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag()))
		{
	    	reportComponent.getGenerateOptions().setPdmOptionContentClippingFlag(ConfigProperties.getInstance().getString("jobserver.pdm.pdmOption.contentClippingFlag.defaultValue", "true"));
		}
		// Only "true", in any case, turns clipping on. Any other text turns it off.
		if (reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag().equalsIgnoreCase("true"))
		{
			reportComponent.setPdmOptionContentClippingFlag(true);
		}
		else
		{
			reportComponent.setPdmOptionContentClippingFlag(false);
		}
		// Defaults to true when the property is absent. Trimming is reported as needed only when
		// this, the clipping flag and the rule's own trim flag are all true.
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

		int figSourceColoration = FeedItemImage.COLORATION_ALL;
		List<FigSource> figSourceList = PdmContentXmlUtil.getFigSourceList(reportComponent.getGenerateOptions());
		reportComponent.setFigSourceList(figSourceList);

		StringBuilder figSourceFeedIdsb = new StringBuilder();
		String figSourceFeedIds = "";
		StringBuilder contentSourceFeedInfoIdsb = new StringBuilder();
		String contentFeedInfoIds = "";
		// With no subtasks, both id strings stay empty. Content candidates are then searched with
		// an empty feed id string, and the fig source search is skipped.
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
						// A fig source matches only when both its URL and source type are
						// non-empty, its URL equals the subtask's feed URL, and its source type,
						// parsed as an int, equals the feed type. The source type must therefore
						// hold a number.
						if (!StringHelper.isEmpty(figSourceList.get(i).getFigSourceUrl())
								&& !StringHelper.isEmpty(figSourceList.get(i).getSourceType())
								&& subTask.getFeedUrl().equals(figSourceList.get(i).getFigSourceUrl())
								&& subTask.getFeedType().intValue() == Integer.parseInt(figSourceList.get(i)
										.getSourceType())) {
							((FigSource) reportComponent.getFigSourceList().get(i)).setFeedId(subTask.getFeedId());
							isFigSource = true;
							// When several subtasks match fig sources, the coloration of the last
							// match wins. With no match it stays COLORATION_ALL.
							figSourceColoration = ((FigSource) reportComponent.getFigSourceList().get(i)).getFigColoration();
							break;
						}
					}
				}
				
								
				// check whether it's completed or not
				log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId() + ", subTask->"
						+ subTask.getSubTaskId() + ", isRequireComplete->" + subTask.isRequireComplete());
				if (subTask.isRequireComplete()) {
					// The completeness check only applies before the deadline: creation time plus
					// the timeout hours (default 2). For example, a task created at 10:00 waits
					// until 12:00. After that, incomplete feeds are accepted. The 3600 * 1000
					// product fits in an int, and multiplying by the long config value makes the
					// whole expression long.
					if (!new Timestamp(System.currentTimeMillis()).after(new Timestamp(	unprocessedTask.getCreateDatetime().getTime() + 3600
							* 1000 * ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L))) 
							&& !checkFeedItemComplete(subTask.getFeedId(), reportComponent.getStartDateStr(),
									reportComponent.getEndDateStr())) {
						log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId()
								+ ", the subTask is not complete now. (FeedId->" + subTask.getFeedId() + ")");
						// Returning null here stops the whole selection for this task. The
						// previous article selection log has already been deleted, and no step or
						// calc log is written for this run.
						return null;
					}

					log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId()
							+ ", findAllValidRssItems for feedId->" + subTask.getFeedId());
				}

				// Every subtask that is not skipped goes into exactly one of the two id lists. Fig
				// source feeds are searched only for images, and all other feeds for article
				// content.
				if (isFigSource) {
					figSourceFeedIdsb.append(subTask.getFeedId()).append(",");
				} else {
					contentSourceFeedInfoIdsb.append(subTask.getFeedId()).append(",");
				}
			}
		}

		// Removes the trailing comma, for example "12,15," becomes "12,15". An empty builder
		// leaves the string empty.
		if (contentSourceFeedInfoIdsb.length() > 0) {
			contentFeedInfoIds = contentSourceFeedInfoIdsb.substring(0, contentSourceFeedInfoIdsb.length() - 1);
		}
		if (figSourceFeedIdsb.length() > 0) {
			figSourceFeedIds = figSourceFeedIdsb.substring(0, figSourceFeedIdsb.length() - 1);
		}

		// relevant subresource task info start datetime
		long continousTimeSet = 0;
		// A missing or negative compareBackdays counts as 0, so the window begins at the start of
		// the task's own creation day.
		if (reportComponent.getDataSelectOptions() != null && reportComponent.getCompareBackdays() != null && reportComponent.getCompareBackdays() >= 0)
		{
			continousTimeSet =  reportComponent.getCompareBackdays().intValue();
		}
		
		// The relevant-task window starts compareBackdays before the creation time and is moved to
		// the start of that day. The step log shows it as the lower bound, with the creation time
		// as the upper bound.
		Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(), 6, (int) (-continousTimeSet));
		backDT = DateHelper.dayStart(backDT);
		reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));
		
		ArticleSelectionStepVO stepVo = null;
		
		// ::::: start to log first step - initial info
		stepVo = new ArticleSelectionStepVO();

		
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
			
			// If the charset is not supported, the comments stay unset and the step is still
			// inserted without them.
			stepVo.setStepComments(comments.toString().getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		
		
		stepVo = new ArticleSelectionStepVO();
		
		// The start time is taken right before the lookup and the end time after the fields are
		// filled, so the duration mostly measures findRelevantTasks.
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
			StringBuilder relevantTaskIdstmp = new StringBuilder(getIds(taskList));
			stepVo.setStepComments(("find the old tasks in back " + reportComponent.getCompareBackdays() + " days.\nTask Ids: "
					+ (StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none.":relevantTaskIdstmp.toString())).getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		
		
		stepVo = new ArticleSelectionStepVO();
		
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
			// An offset of zero keeps the creation time. dayStart and dayEnd then bound the
			// creation day for the step log.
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
		

		List<TaskArticleVO> oldTaskArticles = null;
		List<TaskImageVO> oldTaskImages = null;
		List<TaskArticleVO> relevantSubResourceTaskArticles = null;
		List<TaskImageVO> relevantSubResourceTaskImages = null;
		Map<String, String> articleTitleMap = new HashMap<String, String>();
		
		ReportCalcLogVO logVo = null;
		
		StringBuilder relevantTaskIds = new StringBuilder();
		StringBuilder relevantSubResourceTaskIds = new StringBuilder();
		// Old-task articles and images are looked up only when some old task was found. Otherwise
		// both lists stay null and the title map gets no back-days entries.
		if (taskList != null && taskList.size() > 0)
		{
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
					// Values look like BACK_DAYS_ARTICLE-1234: a prefix naming the source, then
					// the feed item id. This map is filled only when old tasks exist. Without
					// them, only group titles can appear.
					articleTitleMap.put(oldTaskArticles.get(i).getTitle().toLowerCase().trim(), BACK_DAYS_ARTICLE + "-" + oldTaskArticles.get(i).getFeedItemId());
				}
			}
		}

		
		// log the relevant task articles and images
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		logVo.setStepCommentsStr("End to search relevant tasks' articles and images. " + (StringHelper.isEmpty(relevantTaskIds.toString()) ? "- Not found. ":"- The relevant task ids are " + relevantTaskIds) + ". The amount of relevat tasks' articles are " + (oldTaskArticles != null ? oldTaskArticles.size():0) + ".");
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		
		
		// Group-task articles and images are looked up only when some group task from today was
		// found. Otherwise relevantSubResourceTaskArticles stays null.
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
			
			
			// Old-task titles are written again before the group titles, so a group title
			// overwrites an old-task title with the same key.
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
					// Titles are keyed in lowercase and trimmed. Group titles are written after
					// the old-task titles, so a title present in both ends up with the
					// GROUP_ARTICLE prefix. The retry filter depends on this.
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
		
		
		ContentRules systemRule = ReadContentRules.loadSystemRules(reportComponent.getGenerateOptions().getTemplateName(), reportComponent.getGenerateOptions().getPageRanges());
		
		log.info("[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", templateName->" + reportComponent.getGenerateOptions().getTemplateName() + "rule->" + JsonHelper.toJsonString(systemRule, ContentRules.class, new String[]{"pageSemanticsInfo"}));
		// start to populate/select articles
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		systemRule.setManualTaskId(unprocessedTask.getTaskId());

		List<String> errorMessages = new ArrayList<String>();
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		// here key is articleIndex + "-" + feedItemId, value is the candidate images of that feed item
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		// the candidate figsource images, keyed by figSource id
		Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		// value is e.g. "MainArticle #1", "Sidebar "dd1", Article #1"
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();
		// One counter is shared by main articles and sidebar articles, so the indexes are unique
		// across both. For example, two main articles get 0 and 1, and the first sidebar article
		// gets 2. The same index keys ruleMap, candidateArticleMap, pdmArticleDesc and the image
		// keys.
		Long articleIndex = 0L;

		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;

		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		Map<Long, FeedItemVOv2> candidateArticleStatusMap = new HashMap<Long, FeedItemVOv2>();
		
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
			
			stepVo.setStartTime(System.currentTimeMillis());
			// find candidate figuresource articles
			candidateArticles = findCandidateArticlesForFigSource(reportComponent, figSourceFeedIds);
			
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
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
			// figSourceList is non-null here, because figSourceFeedIds can only be non-empty after
			// a subtask matched an entry in that list.
			logVo.setStepCommentsStr("figSource #" + figSourceList.get(0).getId() + ", the candidate articles' feeditem id are " + ids + "." );
			
			
			// Fig source images are filtered by the coloration of the matched fig source. Rule
			// images below pass 0.
			candidateImageListMap = findCandidateImages(reportComponent, candidateArticles,
					figSourceColoration);
			if (candidateImageListMap != null && candidateImageListMap.size() > 0) {
				for (Iterator<Long> imageKeyIt = candidateImageListMap.keySet()
						.iterator(); imageKeyIt.hasNext();) {
					Long feedItemIdKey = imageKeyIt.next();
					// Images from every fig source feed are merged under the id of the first fig
					// source in the list, whichever feed they came from.
					if(figSourceCandidateImageMap.containsKey(((FigSource) reportComponent.getFigSourceList().get(0)).getId())){
						figSourceCandidateImageMap.get(((FigSource) reportComponent.getFigSourceList().get(0)).getId()).addAll(
								candidateImageListMap.get(feedItemIdKey));
					}
					else
					{
						figSourceCandidateImageMap.put(((FigSource) reportComponent.getFigSourceList()
								.get(0)).getId(), candidateImageListMap
								.get(feedItemIdKey));
					}
				}
			}
			
			// Appends to the comment set above. The count is the number of feed items that have
			// images, not the number of images.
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
				stepVo.setArticleOut(getIds(figSourceCandidateImageMap.get(((FigSource) reportComponent.getFigSourceList()
						.get(0)).getId())).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the figSource images.".getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			
		}
		
		boolean isUseCharCountClose = ConfigProperties.getInstance().getBoolean("jobserver.articleSelection.useCharCountClose", true);

		// find the mainArticle list and select candidate articles according to
		// the rule
		if (mainArticleList != null) {
			// A null main article list adds no rules. Each rule still gets a candidate list,
			// possibly null, in candidateArticleMap.
			for (Article mainTargetArticle : mainArticleList) {

				ruleMap.put(articleIndex, mainTargetArticle);
				pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", mainTargetArticle.getId()));
				
				stepVo = new ArticleSelectionStepVO();
				
				stepVo.setStartTime(System.currentTimeMillis());
				log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Main Article, articleId->" + mainTargetArticle.getId());
				candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle,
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
				// Trimming needs all three flags: clipping on in the options, trimming allowed by
				// config, and the rule asking for it.
				if (reportComponent.isPdmOptionContentClippingFlag() && isAllowAutotrimPropertyInJobserver &&mainTargetArticle.isNeedTrim()){
					isTrimContentInJobserver = true;
				}
				try {
					stepVo.setArticleFilter((
							"Template Rule (isUseCharCountClose - " + isUseCharCountClose + ")").getBytes(ConfigProperties.charset));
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
				
				
				// Images are searched only for rules that allow at least one figure. Rules with a
				// maximum of 0 get no entries in candidateImageMap.
				if (mainTargetArticle.getTotalMaxFigCount() > 0) {
					candidateImageListMap = findCandidateImages(reportComponent,
							candidateArticles, 0);
					if (candidateImageListMap != null && candidateImageListMap.size() > 0) {

						for (Iterator<Long> imageKeyIt = candidateImageListMap
								.keySet().iterator(); imageKeyIt.hasNext();) {
							Long feedItemIdKey = imageKeyIt.next();

							// Keys combine the rule index and the feed item, for example "2-1234".
							// The same feed item can then hold separate image lists for different
							// rules.
							candidateImageMap.put(articleIndex + "-" + feedItemIdKey,
									candidateImageListMap.get(feedItemIdKey));
						}
					}
					
					logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is " + (candidateImageListMap != null ? candidateImageListMap.size():0));
					
				}

				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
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
					
					
					// Same as for main articles: no image search when the rule's maximum figure
					// count is 0.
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
		
		// drop the candidates that duplicate the old or group task articles
		if (candidateArticleMap != null && candidateArticleMap.size() > 0) {
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			while (candidateArticleKeyIt.hasNext()) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				for (FeedItemVOv2 element : feedItemVOList) {
					// Each feed item appears once in the status map, even if several rules share
					// it. The first list that contains it supplies the entry, so the similarity
					// flags are set once per feed item.
					if (!candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
						candidateArticleStatusMap.put(element.getFeedItemId(), element);
					}
				}
			}
			
			TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(reportComponent.getTaskId());
			tlogVo.setClientId(reportComponent.getClientId());
			tlogVo.setResourceId(reportComponent.getResourceId() + "");
			isDuplicateWithOldTaskArticles(candidateArticleStatusMap, oldTaskArticles, tlogVo, reportComponent);
			insertTextSimilarityLogToDB(tlogVo);
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			// This mirrors the threshold choice for the log only: a non-negative configured value,
			// otherwise the library default. The same applies to the group threshold below.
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
			
			candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			while (candidateArticleKeyIt.hasNext()) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				// A rule whose candidate list is null ends up with an empty list, not null, so the
				// later selection always sees a list for every rule index.
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				if (feedItemVOList != null) {
					for (FeedItemVOv2 element : feedItemVOList) {
						String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
						// An item is kept only if it is neither similar to old-task nor group-task
						// articles and its lowercased headline is not a key in articleTitleMap. A
						// null or empty headline is looked up as the empty string.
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
				// Rule indexes start at 0, so index 0 is logged as Article #1.
				logVo.setStepCommentsStr("Article #" + (candidateArticleKey + 1) + ". Best Selection->Acutal candidate articles - " + ids.toString());
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
			}
		}
		
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		// The first attempt excludes every candidate that duplicates a group-task or old-task
		// article.
		boolean isAllowDuplicate = false;
		boolean isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
				candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap,
				isAllowDuplicate);
		
		// retry with the articles duplicated with the group tasks allowed
		if (!isFoundMatchedArticles && reportComponent.isAllowGroupDuplicate() && candidateArticleMap != null
				&& candidateArticleMap.size() > 0) {
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			while (candidateArticleKeyIt.hasNext()) {
				Long candidateArticleKey = candidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				if (feedItemVOList != null) {
					for (FeedItemVOv2 element : feedItemVOList) {
						String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
						// Candidates similar to old tasks are always excluded. A title match is
						// tolerated only when the stored value carries the GROUP_ARTICLE prefix,
						// which means the title was last recorded from a group task. The
						// group-similarity flag is not checked in this pass.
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
			isAllowDuplicate = true;
			isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
					candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap,
					isAllowDuplicate);
		}
		
		// Fig source images are chosen only after a successful selection, and only when fig
		// sources are configured.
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
		
		// Only rules that received a psm during selection add a page meta, a selected feed item id
		// and a candidate entry. Rules left without a psm add nothing.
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
		// A component is returned as valid only when selection succeeded and no error messages
		// were collected.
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
			// best-selection attempt. Note that pageSemanticsMetas, selectedFeedItemIds and
			// candidateFeedItemMap on reportComponent are not reset here.
			finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
			finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
			ruleMap = new HashMap<Long, Article>();
			
			stepVo = new ArticleSelectionStepVO();
			
			stepVo.setStartTime(System.currentTimeMillis());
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
				stepVo.setParameters(("FeedInfoIds: " + contentFeedInfoIds + "\n"
						+ "Time Range: [" + reportComponent.getStartDateStr() + " , " + reportComponent.getEndDateStr() + "]\n"
						+ "Order by: CHAR_COUNT DESC").getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(reportComponent.getSelectedFeedItemIds()).getBytes(ConfigProperties.charset));
				stepVo.setZipUrl(generateZipUrl(candidateArticles));
				stepVo.setStepComments("use loose rule to populate the articles".getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			// As in the main path, fig source images are looked up only if the loose pass found at
			// least one article.
			if (isFoundOne && reportComponent.getFigSourceList() != null
					&& reportComponent.getFigSourceList().size() > 0) {
				findProperFigSourceImages(reportComponent, oldTaskImages, figSourceCandidateImageMap,
						finalSelectionImageMap);
			}
			
			ruleMapKeyIt = ruleMap.keySet().iterator();
			while (ruleMapKeyIt.hasNext()) {
				Long ruleMapKey = ruleMapKeyIt.next();
				Article articleRule = ruleMap.get(ruleMapKey);
				if (articleRule.getPsm() != null) {
					reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
					reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
					reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
				}
			}
			
			// After the deadline the component is always returned. The flag records whether the
			// loose pass found anything.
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
		
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		// A priority of 0 is labelled auto, and any other value manual.
		logVo.setStepCommentsStr("No valid articles found now. " + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
		logVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(logVo);
		log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->" + unprocessedTask.getTaskId());
		// Before the deadline, a failed selection returns null, and the calc log records that no
		// valid articles were found yet.
		return null;
	}

}
