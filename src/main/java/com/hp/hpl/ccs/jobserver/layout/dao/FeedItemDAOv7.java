/*
 * Chooses feed articles and images for the page rules of a report task, and records each step of
 * that choice as selection-step and calc-log rows.
 * findReadyGenericReportComponentsForBestSelection gathers the task's back-day and same-day group
 * tasks with their articles and images. It then queries candidates for each main rule, sidebar
 * rule, PDM-chosen sidebar and figure source, and flags candidates that repeat older articles by
 * title or text similarity. findBestSelection runs the recursive findProperArticle/moveToNext
 * backtracking, which fills finalSelectionArticleMap by rule index and finalSelectionImageMap by
 * feed item id; a failed pass may be retried with group duplicates allowed, and after the
 * generation timeout populateArticlesWithAllCandidates fills the rules greedily instead. The rule
 * map, candidate maps and image cache are passed by reference through all of these calls, and a
 * per-thread try counter, reset by findBestSelection before each search, bounds the recursion.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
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
import org.springframework.util.Assert;

public class FeedItemDAOv7 extends FeedItemDAO {

	private static final Log log = LogFactory.getLog(FeedItemDAOv7.class);
	/**
	 * Separate logger for text-similarity runs: isDuplicateArticle and the three bulk duplicate
	 * methods write the comma-separated feed item id list of each comparison to it just before
	 * calling TextSimilarityUtil.
	 */
	private static Log textLog = LogFactory.getLog("acw.text");
	/**
	 * Working folder handed to every ImageJNAUtil duplicate-image call in this class. It is the
	 * "duplicate" subfolder of the images.basedir setting, or of "tmp" when that setting is
	 * absent, and it is resolved once when the class loads.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(
			ConfigProperties.getInstance().getString("images.basedir", "tmp"),
			"duplicate");
	/**
	 * When true, the image duplicate checks in findProperArticle, findBestSelection and
	 * populateArticlesWithAllCandidates run for every subresource. Each site ORs it with
	 * isNeedChkDupImage, so while it stays true the subresource-id test at those sites does not
	 * change which branch runs.
	 */
	private static boolean mustChkImag = true;
	// Each try of findProperArticle nests about two more calls, so one search on a thread stops
	// after this many tries, well within the thread's stack, and ends as a failed selection.
	private static final int MAX_SELECTION_TRIES = 500;
	/**
	 * Holds a one-element counter for each thread. findBestSelection puts a fresh array here
	 * before each search and findProperArticle increments it on entry. Because it is a
	 * ThreadLocal, tasks running on different threads keep separate counts, and the fresh array
	 * gives the retry pass its own full budget.
	 */
	private static final ThreadLocal<int[]> selectionTries = new ThreadLocal<int[]>();
	/**
	 * Prefix of articleTitleMap values for titles taken from same-day group tasks, as in
	 * "GROUP_ARTICLE-42". The retry pass keeps a candidate whose title maps to a value containing
	 * this prefix.
	 */
	public static final String  GROUP_ARTICLE = "GROUP_ARTICLE";
	/**
	 * Prefix of articleTitleMap values for titles of tasks in the back-days range, as in
	 * "BACK_DAYS_ARTICLE-42". Even the retry pass still drops a candidate whose title maps to such
	 * a value.
	 */
	public static final String  BACK_DAYS_ARTICLE = "BACK_DAYS_ARTICLE";
	
	/**
	 * While false, generateZipUrl returns an empty string at once and the similarity methods
	 * neither write per-article text files nor build or upload a zip, so step records get an empty
	 * zip URL. The temp-file deletions still run and simply find no files.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE = false; 

    /**
     * Gathers the related tasks and their articles and images, builds the candidate lists for the
     * main, sidebar and figure-source rules, and picks the final articles for the task.
     * Returns null when the task is not ready yet or no valid articles were found before the timeout.
     */
    public ReportComponent findReadyGenericReportComponentsForBestSelection(UnprocessedTask unprocessedTask)
            throws DBException
    {
        if( log.isDebugEnabled() )
			log.debug(":::[autopopulate][ForBestSelection] fired...");
        
        // Every option needed later (date range, thresholds, back days, generate options,
        // exclusion keywords) is copied from the task onto this component. All helpers below read
        // these values from the component rather than from the task.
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
        
        // fall back to the configured default when no clipping flag is given.
        if (StringHelper.isEmpty(reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag()))
        {
        	// The default comes from jobserver.pdm.pdmOption.contentClippingFlag.defaultValue,
        	// which is itself "true" when unset. It is written back into the generate options
        	// because findCandidateArticles reads the flag again there as a string.
        	reportComponent.getGenerateOptions().setPdmOptionContentClippingFlag(ConfigProperties.getInstance().getString("jobserver.pdm.pdmOption.contentClippingFlag.defaultValue", "true"));
        }
        // Only the text "true", in any case, turns clipping on; any other non-empty value such as
        // "yes" turns it off.
        if (reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag().equalsIgnoreCase("true"))
        	reportComponent.setPdmOptionContentClippingFlag(true);
        else
        	reportComponent.setPdmOptionContentClippingFlag(false);
        
        // getUseTextSimilarityCalc must be non-null here. When this ends false, every duplicate
        // test below compares only feed item ids and trimmed headlines, and the bulk similarity
        // passes against old and group articles are skipped.
        if (reportComponent.getGenerateOptions().getUseTextSimilarityCalc().equalsIgnoreCase("true"))
        	reportComponent.setUseTextSimilarityCalc(true);
        else
        	reportComponent.setUseTextSimilarityCalc(false);
        
        // Defaults to true. Together with the clipping flag and a rule's needTrim it decides
        // whether a rule's content may be trimmed, which findCandidateArticles turns into a looser
        // char-count bound.
        boolean isAllowAutotrimPropertyInJobserver = ConfigProperties.getInstance().getBoolean("jobserver.pdm.isAllowAutotrimPropertyInJobserver", true);
        log.info(":::[autopopulate][ForBestSelection] taskId->"+unprocessedTask.getTaskId()+", clientId->"+unprocessedTask.getClientId());
        
        // delete the last time selection log result.
        deleteLastTimeArticleSelectionLog(reportComponent.getTaskId());
        
        // These yyyy-MM-dd HH:mm:ss strings are bound directly as query parameters by the
        // fig-source, loose-rule and char-count-close candidate queries.
        String startDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getStartDatetime(), "yyyy-MM-dd HH:mm:ss");
        String endDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");
        
        reportComponent.setStartDateStr(startDateStr);
        reportComponent.setEndDateStr(endDateStr);
        
        log.info(":::[autopopulate][ForBestSelection]taskId->"+unprocessedTask.getTaskId()+", startDateStr->"+startDateStr+", endDateStr->"+endDateStr);
        
        // Starts as COLORATION_ALL and is replaced by the coloration of a matched fig source. It
        // is passed to findCandidateImages, where 0 means that no coloration parameter is bound.
        int figSourceColoration = FeedItemImage.COLORATION_ALL;
		// Stored on the component so that the subtask loop below and findProperFigSourceImages
		// update these same FigSource entries in place.
		List<FigSource> figSourceList = PdmContentXmlUtil.getFigSourceList(reportComponent.getGenerateOptions());
		reportComponent.setFigSourceList(figSourceList);
		
        // Comma-joined feed ids, one list for fig-source feeds and one for content feeds. Each id
        // is appended with a trailing comma that is cut off after the loop.
        StringBuilder figSourceFeedIdsb = new StringBuilder();
        String figSourceFeedIds = "";
        
        StringBuilder contentSourceFeedInfoIdsb = new StringBuilder();
        String contentFeedInfoIds = "";
        
        // Each subtask's feed lands in exactly one of the two lists unless its feed type is one of
        // the skipped ones. A subtask that must be complete can end the whole method early.
        if( unprocessedTask.getSubTasks() != null && unprocessedTask.getSubTasks().size()>0 )
		{
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator();
			
			while(subTaskIt.hasNext())
			{
				UnprocessedSubTask subTask = subTaskIt.next();
				
				switch (subTask.getFeedType())
				{
				case 2:
				case 3:
				case 4:
				case 31:
					// these feed types are skipped.
					break;
				// A subtask is a fig source when its feed URL equals a fig source URL and its feed
				// type equals that entry's source type parsed as an int; the first such entry
				// wins. A non-numeric source type makes parseInt throw NumberFormatException once
				// the URL matches.
				default:
					boolean isFigSource = false;
					if(figSourceList != null)
					{
						for (int i=0; i<figSourceList.size(); i++)
						{
							if (!StringHelper.isEmpty(figSourceList.get(i).getFigSourceUrl()) && !StringHelper.isEmpty(figSourceList.get(i).getSourceType()) && subTask.getFeedUrl().equals(figSourceList.get(i).getFigSourceUrl()) &&
									subTask.getFeedType() == Integer.parseInt(figSourceList.get(i).getSourceType()))
							{
								reportComponent.getFigSourceList().get(i).setFeedId(subTask.getFeedId());
								isFigSource = true;
								// Each matching subtask overwrites this value, so with several
								// fig-source subtasks the last one matched sets the coloration
								// filter for all fig-source images.
								figSourceColoration = reportComponent.getFigSourceList().get(i).getFigColoration();
								break;
							}
						}
					}
					log.info(":::[autopopulate][ForBestSelection]taskId->"+reportComponent.getTaskId()+", subTask->"+subTask.getSubTaskId()
							+", isRequireComplete->"+subTask.isRequireComplete());
					// if the subtask requires to be complete, we need to check whether the subtask is complete or not.
					if (subTask.isRequireComplete())
					{
						// once the timeout has passed, the completeness check is skipped.
						if (new Timestamp(System.currentTimeMillis()).after(new Timestamp(unprocessedTask.getCreateDatetime().getTime() + 1000 * 60 * 60 
							* ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2l))))
						{
							// no need to check now.
						}
						// the timeout is not reached yet, need to check now.
						else
						{
							// if the subtask is not complete, we need to return immediately.
							if (!this.checkFeedItemComplete(subTask.getFeedId(), reportComponent.getStartDateStr(), reportComponent.getEndDateStr()))
							{
								// Returning null leaves the task without a selection for this run;
								// only the earlier deletion of the old selection log has taken
								// effect. Example: with the default timeout of 2 hours (7,200,000
								// ms), a task created at 10:00 is checked this way until 12:00,
								// after which incomplete feeds no longer block it.
								log.info(":::[autopopulate][ForBestSelection]taskId->"+reportComponent.getTaskId()+", the subTask is not complete now. (FeedId->"+subTask.getFeedId()+")");
								return null;
							}
						}
						
						log.info(":::[autopopulate][ForBestSelection]taskId->"+reportComponent.getTaskId()+", findAllValidRssItems for feedId->"+ subTask.getFeedId());
					}

					// Example: content feeds 5 and 9 build "5,9," here, which becomes "5,9" once
					// the trailing comma is removed below. A task with no content subtasks keeps
					// an empty contentFeedInfoIds.
					if (isFigSource)
						figSourceFeedIdsb.append(subTask.getFeedId()).append(",");
					else
						contentSourceFeedInfoIdsb.append(subTask.getFeedId()).append(",");
				}
			}
		}
        
		if (contentSourceFeedInfoIdsb.length() > 0)
			contentFeedInfoIds = contentSourceFeedInfoIdsb.substring(0, contentSourceFeedInfoIdsb.length()-1);
		
		if (figSourceFeedIdsb.length() > 0)
			figSourceFeedIds = figSourceFeedIdsb.substring(0, figSourceFeedIdsb.length()-1);
		
		// Back days count only when data select options exist and compareBackdays is non-null and
		// not negative. Otherwise 0 back days are used, so the range starts at the start of the
		// creation day.
		long continousTimeSet = 0 ;
    	if( reportComponent.getDataSelectOptions() != null &&  reportComponent.getCompareBackdays()!=null &&  reportComponent.getCompareBackdays()>=0 ){
    		continousTimeSet = reportComponent.getCompareBackdays();
    	}
    	// Example: a task created on day D at 15:30 with 3 back days gives a range start of day
    	// D-3 at 00:00:00. findRelevantTasks binds that value as the lower bound of task creation
    	// time.
    	Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(), Calendar.DAY_OF_YEAR, (int)-continousTimeSet);
    	backDT = DateHelper.dayStart(backDT);
    	reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));
    	
    	// This first record only documents the settings of the run. Each of the following records
    	// times one query, with start and end times taken around it.
    	ArticleSelectionStepVO stepVo = null;
    	stepVo = new ArticleSelectionStepVO();
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId()+"");
		stepVo.setCreateDatetime(DateHelper.now());
		
		try
		{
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
			comments.append("isAllowAutotrimPropertyInJobserver: ").append(isAllowAutotrimPropertyInJobserver).append("\n");
			comments.append("isUseTextSimilarityCalc: ").append(reportComponent.isUseTextSimilarityCalc()).append("\n");
			comments.append("contentFeedInfoIds: ").append(contentFeedInfoIds).append("\n");
			comments.append("figSourceFeedIds: ").append(figSourceFeedIds).append("\n");
			
			// getBytes with the configured charset can throw UnsupportedEncodingException. The
			// exception is only printed, and the record is still inserted, in that case without
			// comments.
			stepVo.setStepComments(comments.toString().getBytes(ConfigProperties.charset));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		
		stepVo = new ArticleSelectionStepVO();
    	// The start and end times bracket just the findRelevantTasks query, so the recorded
    	// duration is that query's time.
    	stepVo.setStartTime(System.currentTimeMillis());
    					
    	// find the old tasks in the back days range.
    	List<TaskInfo> taskList = findRelevantTasks(reportComponent);
    	
    	stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId()+"");
		stepVo.setCreateDatetime(DateHelper.now());
		stepVo.setEndTime(System.currentTimeMillis());
		stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
		try
		{
			stepVo.setArticleFilter(("The old tasks in back "+reportComponent.getCompareBackdays()+" days.").getBytes(ConfigProperties.charset));
			stepVo.setParameters((new StringBuilder().append("SubId: ").append(reportComponent.getSubResourceId()).append("\n").append("Task createdTime: ").append("[").append(reportComponent.getRelevantTaskStartDateTime()).append(" , ").append(DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss")).append("]").toString()).getBytes(ConfigProperties.charset));
			StringBuilder relevantTaskIdstmp = new StringBuilder(getIds(taskList));
			stepVo.setStepComments((new StringBuilder("find the old tasks in back ").append(reportComponent.getCompareBackdays()).append(" days.\n").append("Task Ids: ").append(StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none." : relevantTaskIdstmp.toString()).toString()).getBytes(ConfigProperties.charset));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		
		stepVo = new ArticleSelectionStepVO();
    	stepVo.setStartTime(System.currentTimeMillis());
    	
		// Returns null when the task has no relevant sub resource id, which makes every group-task
		// step below skip its work.
		List<TaskInfo> relevantTaskListForToday = findRelevantTasksForToday(reportComponent);
		
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId()+"");
		stepVo.setCreateDatetime(DateHelper.now());
		stepVo.setEndTime(System.currentTimeMillis());
		stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
		try
		{
			stepVo.setArticleFilter(("The relevant(group) tasks whose subIds are "+(StringHelper.isEmpty(reportComponent.getRelevantSubresourceId()) ? "none" : reportComponent.getRelevantSubresourceId())).getBytes(ConfigProperties.charset));
			StringBuilder relevantTaskIdstmp = new StringBuilder(getIds(relevantTaskListForToday));
			// Adding zero days yields a Timestamp of the creation moment. Its dayStart and dayEnd
			// give the same-day range that findRelevantTasksForToday also binds.
			Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), Calendar.DAY_OF_YEAR, 0);
			stepVo.setParameters((new StringBuilder().append("subId: ").append(reportComponent.getSubResourceId()).append(", \n").append("Task createdTime: ").append("start from ").append(
					DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss")).append(" to ").append(DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss")).append("\n").append("Relevant subResource Ids: ")
					.append(StringHelper.isEmpty(reportComponent.getRelevantSubresourceId()) ? "none" : reportComponent.getRelevantSubresourceId()).append("\n").append("Relevant Task Ids: ").append(StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none." : relevantTaskIdstmp.toString()).toString()).getBytes(ConfigProperties.charset));
			stepVo.setStepComments(("find the relevant tasks in the same group. \nRelevant Task Ids: "+(StringHelper.isEmpty(relevantTaskIdstmp.toString()) ? "none." : relevantTaskIdstmp.toString())).getBytes(ConfigProperties.charset));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		
		List<TaskArticleVO> oldTaskArticles = null;
    	List<TaskImageVO> oldTaskImages = null;
    	List<TaskArticleVO> relevantSubResourceTaskArticles = null;
    	List<TaskImageVO> relevantSubResourceTaskImages = null;
		// Maps the lowercased, trimmed title of an earlier article to "PREFIX-feedItemId". Later
		// puts replace earlier ones, and group titles are put last, so a title found in both sets
		// ends up tagged GROUP_ARTICLE.
		Map<String, String> articleTitleMap = new HashMap<String, String>();
		
		ReportCalcLogVO logVo = null;
		
		// These stay empty when no tasks are found, which the calc-log text below reports as "Not
		// found".
		StringBuilder relevantTaskIds = new StringBuilder();
		StringBuilder relevantSubResourceTaskIds = new StringBuilder();
		
		if (taskList != null && taskList.size() > 0)
		{
			relevantTaskIds = new StringBuilder(getIds(taskList));
			
			stepVo = new ArticleSelectionStepVO();
	    	stepVo.setStartTime(System.currentTimeMillis());
			
			// firstly, find old task articles
			oldTaskArticles = findRelevantTaskArticles(relevantTaskIds);
			
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId()+"");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
			try
			{
				stepVo.setArticleFilter(("The old tasks' articles whose task Ids are " + relevantTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("taskIds: " + (StringHelper.isEmpty(relevantTaskIds.toString()) ? "none" : relevantTaskIds.toString())).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(oldTaskArticles).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the old tasks' articles.".getBytes(ConfigProperties.charset));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			stepVo = new ArticleSelectionStepVO();
	    	stepVo.setStartTime(System.currentTimeMillis());
			
			// and then, find old task images
			oldTaskImages = findRelevantTaskImages(relevantTaskIds);
			
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId()+"");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
			try
			{
				stepVo.setArticleFilter(("The old tasks' images whose task Ids are " + relevantTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("TaskIds: " + relevantTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(oldTaskImages).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the old tasks' articles' images.".getBytes(ConfigProperties.charset));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
			
			// Every old task article needs a non-null title here, since toLowerCase is called on
			// it.
			if (oldTaskArticles != null)
			{
				for (int i=0; i<oldTaskArticles.size(); i++)
				{
					articleTitleMap.put(oldTaskArticles.get(i).getTitle().toLowerCase().trim(), BACK_DAYS_ARTICLE + "-" + oldTaskArticles.get(i).getFeedItemId());
				}
			}
		}
			
		// This calc-log row is written even when no back-day tasks exist; it then reports zero
		// articles.
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
    	logVo.setStepCommentsStr("End to search relevant tasks' articles and images. "+(StringHelper.isEmpty(relevantTaskIds.toString()) ? "- Not found. " : "- The relevant task ids are "+relevantTaskIds)+". The amount of relevat tasks' articles are "+(oldTaskArticles!=null ? oldTaskArticles.size() : 0)+".");
    	logVo.setCreateDatetime(DateHelper.now());
    	DataHelper2.insertReportCalcLogToDB(logVo);
    	
    	// Group tasks are tasks of the same client created on the same day under the relevant sub
    	// resource ids.
    	if (relevantTaskListForToday != null && relevantTaskListForToday.size() > 0)
    	{
    		relevantSubResourceTaskIds = new StringBuilder(getIds(relevantTaskListForToday));
    		
    		stepVo = new ArticleSelectionStepVO();
	    	stepVo.setStartTime(System.currentTimeMillis());
	    	
    		// firstly, find the relevant(group) task articles
	    	relevantSubResourceTaskArticles = findRelevantTaskArticles(relevantSubResourceTaskIds);
    		
    		stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId()+"");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
			try
			{
				stepVo.setArticleFilter(("The relevant(group) tasks' articles whose task Ids are " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("taskIds: " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(relevantSubResourceTaskArticles).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the relevant(group) tasks' articles.".getBytes(ConfigProperties.charset));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
    		
    		stepVo = new ArticleSelectionStepVO();
	    	stepVo.setStartTime(System.currentTimeMillis());
	    	
    		// and then, find the relevant(group) task images
    		relevantSubResourceTaskImages = findRelevantTaskImages(relevantSubResourceTaskIds);
    		
    		stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId()+"");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
			try
			{
				stepVo.setArticleFilter(("The relevant(group) tasks' images whose task Ids are " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setParameters(("TaskIds: " + relevantSubResourceTaskIds).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(relevantSubResourceTaskImages).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the relevant(group) tasks' images.".getBytes(ConfigProperties.charset));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
    		
			// The back-day titles are put again before the group titles, so for a shared title the
			// later GROUP_ARTICLE put wins.
			if (oldTaskArticles != null)
			{
				for (int i=0; i<oldTaskArticles.size(); i++)
				{
					articleTitleMap.put(oldTaskArticles.get(i).getTitle().toLowerCase().trim(), BACK_DAYS_ARTICLE + "-" + oldTaskArticles.get(i).getFeedItemId());
				}
			}
			
    		if (relevantSubResourceTaskArticles != null)
			{
				for (int i=0; i<relevantSubResourceTaskArticles.size(); i++)
				{
					articleTitleMap.put(relevantSubResourceTaskArticles.get(i).getTitle().toLowerCase().trim(), GROUP_ARTICLE + "-" + relevantSubResourceTaskArticles.get(i).getFeedItemId());
				}
			}
    	}
    	
    	logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
    	logVo.setStepCommentsStr("End to search relevant subResource tasks' articles and images. "+(StringHelper.isEmpty(relevantSubResourceTaskIds.toString()) ? "- Not found. " : "- The relevant subResource task ids are "+relevantSubResourceTaskIds)+". The amount of relevat subResource tasks' articles are "+(relevantSubResourceTaskArticles!=null ? relevantSubResourceTaskArticles.size() : 0)+".");
    	logVo.setCreateDatetime(DateHelper.now());
    	DataHelper2.insertReportCalcLogToDB(logVo);
		
		List<Article> mainArticleList = null;
		
		// The rules come from the template name and page ranges. Their main articles, sidebars and
		// figure limits drive every candidate query below, and these same Article objects later
		// receive the chosen feed items.
		ContentRules systemRule = ReadContentRules.loadSystemRules(
				reportComponent.getGenerateOptions().getTemplateName(), reportComponent.getGenerateOptions().getPageRanges());	
		// The JSON of the rules leaves out pageSemanticsInfo, which holds article content once a
		// rule is filled.
		log.info("[autopopulate][ForBestSelection]TaskId->"+reportComponent.getTaskId()+", templateName->"+reportComponent.getGenerateOptions().getTemplateName()
				+ "rule->" + JsonHelper.toJsonString(systemRule, ContentRules.class, new String[]{"pageSemanticsInfo"}));

		int selectedArticleCount = 0;
		
		mainArticleList = systemRule.getMainArticles().getArticle();
		
		systemRule.setManualTaskId(unprocessedTask.getTaskId());

		// firstly, to find out all the candidate articles
		List<String> errorMessages = new ArrayList<String>();
		
		// The key is the rule index, counted from 0 over main articles, then sidebar articles or
		// one fake rule per PDM-chosen sidebar. candidateArticleMap uses the same keys, and
		// candidateImageMap keys start with them.
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();
		
		// key - article index
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		// The key is "ruleIndex-feedItemId", for example "2-77" for feed item 77 under rule 2,
		// because the same feed item can be a candidate for several rules.
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		// Holds all fig-source images under the id of the first fig source.
		Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();
			
		// Counter shared by the main and sidebar loops, so sidebar rules continue where the main
		// rules stop.
		Long articleIndex = 0l;
		
		Map<String, List<FeedItemVOv2>> candidateFeedItemMap = new HashMap<String, List<FeedItemVOv2>>();
		
		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;
		
		Map<String, List<String>> duplicateTitleMap_TaskArticles_TaskImages = new HashMap<String, List<String>>();
		Map<String, List<String>> duplicateTitleMap_Article_TitleList = new HashMap<String, List<String>>();
		Map<String, List<String>> duplicateTitleMap_Article_ImageList = new HashMap<String, List<String>>();
		Map<String, List<String>> duplicateTitleMap_Image_TitleList = new HashMap<String, List<String>>();
		Map<String, List<String>> duplicateTitleMap_Image_ImageList = new HashMap<String, List<String>>();
		
		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		
		// Maps each feed item id to the first candidate object seen with that id across all rules.
		// The bulk similarity methods set their duplicate flags on these objects, and the
		// loose-rule fallback reads the flags back by id.
		Map<Long, FeedItemVOv2> candidateArticleStatusMap = new HashMap<Long, FeedItemVOv2>();
		
		// Cache of feed item id to the images left after the old-task image check.
		// findProperArticle fills it so that backtracking to the same feed item reuses the result,
		// and the retry pass shares it.
		Map<Long, List<FeedItemImageVO>> feedItemImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		// Both deletions catch and print DBException, so a failed delete does not stop the
		// selection.
		deleteLastTimeLog(reportComponent.getTaskId());
		
		// Runs only when at least one subtask matched a fig source.
		if (!StringHelper.isEmpty(figSourceFeedIds))
		{
			log.info(":::[autopopulate][ForBestSelection]TaskId->"+reportComponent.getTaskId()+", figSource->"+figSourceFeedIds+", coloration(1-color,-1-bw,0-all)->"+figSourceColoration);
			
			stepVo = new ArticleSelectionStepVO();
	    	stepVo.setStartTime(System.currentTimeMillis());
			
	    	candidateArticles = findCandidateArticlesForFigSource(reportComponent, figSourceFeedIds);
	    	
	    	logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId()+"");
			StringBuilder ids = new StringBuilder();
			if (candidateArticles != null)
			{
				for (int i=0; i<candidateArticles.size(); i++)
				{
					ids.append(candidateArticles.get(i).getFeedItemId());
					if (i != candidateArticles.size() - 1)
					{
						ids.append(",");
					}
				}
			}
			// The text names the first fig source entry whatever entry matched. It is extended
			// with the image count below before insertion.
			logVo.setStepCommentsStr("figSource #"+figSourceList.get(0).getId()+", the candidate articles' feeditem id are "+ids+".");
			
			// Images of the fig-source articles are filtered by the coloration chosen in the
			// subtask loop.
			candidateImageListMap = findCandidateImages(reportComponent, candidateArticles, figSourceColoration);
			if(candidateImageListMap != null && candidateImageListMap.size()> 0)
			{
				// All feed items' image lists are merged under one key. The first put stores the
				// list object returned by the query, and later feed items are appended to that
				// same list.
				Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
				
				while(imageKeyIt.hasNext())
				{
					Long feedItemIdKey= imageKeyIt.next();
					
					if (figSourceCandidateImageMap.containsKey(reportComponent.getFigSourceList().get(0).getId()))
					{
						figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId()).addAll(candidateImageListMap.get(feedItemIdKey));
					}
					else
					{
						figSourceCandidateImageMap.put(reportComponent.getFigSourceList().get(0).getId(), candidateImageListMap.get(feedItemIdKey));
					}
				}
			}
			logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is "+(candidateImageListMap!=null?candidateImageListMap.size():0));
			logVo.setCreateDatetime(DateHelper.now());
	    	DataHelper2.insertReportCalcLogToDB(logVo);
	    	
	    	stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_IMAGE);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId()+"");
			stepVo.setCreateDatetime(DateHelper.now());
			stepVo.setEndTime(System.currentTimeMillis());
			stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
			try
			{
				stepVo.setArticleFilter((new StringBuilder().append("The figSource images whose feedids are ").append(figSourceFeedIds).append("\n").append("Article time range between ").append(reportComponent.getStartDateStr()).append(" and ").append(reportComponent.getEndDateStr()).toString()).getBytes(ConfigProperties.charset));
				stepVo.setParameters((new StringBuilder().append("feedids: ").append(figSourceFeedIds).append("\n").append("Article time range between: ").append(reportComponent.getStartDateStr()).append(" and ").append(reportComponent.getEndDateStr()).append("\n").append("Coloration(0-all, 1-color, -1-black white): ").append(figSourceColoration).toString()).getBytes(ConfigProperties.charset));
				stepVo.setArticleOut(getIds(figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId())).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the figSource images.".getBytes(ConfigProperties.charset));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
		}
		
		// Read here only to describe the ordering in the step record; findCandidateArticles reads
		// the same setting itself to choose its query.
		boolean isUseCharCountClose = ConfigProperties.getInstance().getBoolean("jobserver.articleSelection.useCharCountClose", false);
		
		if(mainArticleList != null)
		{
			for (Article mainTargetArticle : mainArticleList)
			{
				// The rule and its candidates are stored under the same index before articleIndex
				// advances at the end of the iteration.
				ruleMap.put(articleIndex, mainTargetArticle);
				pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", mainTargetArticle.getId()));
				
				stepVo = new ArticleSelectionStepVO();
		    	stepVo.setStartTime(System.currentTimeMillis());
				
				log.info(":::[autopopulate][ForBestSelection]TaskId->"+reportComponent.getTaskId()+", articleType->Main Article, articleId->"+mainTargetArticle.getId());
				// Returns an empty list rather than null when nothing matches.
				candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle, contentFeedInfoIds, new MiscOptions());
				candidateArticleMap.put(articleIndex, candidateArticles);
				
				stepVo.setTaskId(reportComponent.getTaskId());
				stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
				stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
				stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId()+"");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
				
				// Used only for the step record here. findCandidateArticles recomputes the same
				// condition to pick its char-count bound.
				boolean isTrimContentInJobserver = false;
				if (reportComponent.isPdmOptionContentClippingFlag() && isAllowAutotrimPropertyInJobserver && mainTargetArticle.isNeedTrim())
				{
					isTrimContentInJobserver = true;
				}
				
				try {
					stepVo.setArticleFilter(("Template Rule (isUseCharCountClose - " + isUseCharCountClose+")").getBytes(ConfigProperties.charset));
					stepVo.setParameters((new StringBuilder().append("Select MainArticle #")
							.append(mainTargetArticle.getId()).append(",\n").append("FeedIds: ").append(contentFeedInfoIds).append(",\n").append("Article time range: [")
							.append(reportComponent.getStartDateStr()).append(", ").append(reportComponent.getEndDateStr()).append("]\n").append("isRequireImage: ").append(mainTargetArticle.isNeedImage())
							.append(",\n").append("Image: [").append(mainTargetArticle.getTotalMinFigCount()).append(", ").append(mainTargetArticle.getTotalMaxFigCount()).append("],\n")
							.append("NeedTrim: ").append(isTrimContentInJobserver).append(", ")
							.append("(autoTrim: ").append(mainTargetArticle.isNeedTrim()).append(", ")
							.append("PdmOptionContentClippingFlag: ").append(reportComponent.isPdmOptionContentClippingFlag()).append(", ")
							.append("isAllowAutotrimPropertyInJobserver: ").append(isAllowAutotrimPropertyInJobserver).append(")\n")
							.append("Order by: ").append(isUseCharCountClose?"ABS(CHAR_COUNT - "+mainTargetArticle.getMiddleCharCount()+") ASC, ":"").append("PUBLISH_DATETIME DESC").toString()).getBytes(ConfigProperties.charset));
					stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
					// Returns an empty string while IS_NEED_GENERATE_ZIPFILE is false.
					stepVo.setZipUrl(generateZipUrl(candidateArticles));
					stepVo.setStepComments(("find the mainArticle #"+mainTargetArticle.getId() + "'s candidates. The total number is "+(candidateArticles!=null?candidateArticles.size() : 0)).getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				DataHelper2.insertArticleSelectionStepToDB(stepVo);
				
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId()+"");
				StringBuilder ids = new StringBuilder(getIds(candidateArticles));
				logVo.setStepCommentsStr("MainArticle #"+mainTargetArticle.getId()+", the candidate articles' feeditem id are "+ids+".");
			
				// Image candidates are fetched only for rules that allow at least one figure, so
				// rules with no figures have no candidateImageMap entries.
				if (mainTargetArticle.getTotalMaxFigCount() > 0)
				{
					// A coloration of 0 binds no coloration parameter, so images of every
					// coloration are returned.
					candidateImageListMap = findCandidateImages(reportComponent, candidateArticles, 0);
					if(candidateImageListMap != null && candidateImageListMap.size()> 0)
					{
						Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
						
						while(imageKeyIt.hasNext())
						{
							Long feedItemIdKey= imageKeyIt.next();
							candidateImageMap.put(articleIndex+"-"+feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
						}
					}
					
					logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is "+(candidateImageListMap!=null?candidateImageListMap.size():0));
				}
									
				logVo.setCreateDatetime(DateHelper.now());
		    	DataHelper2.insertReportCalcLogToDB(logVo);
				
				articleIndex++;
			}
		}
		
		// candidateArticles holds the list from the last query above: the last main rule's list,
		// or the fig-source list when there are no main rules. The fixed arguments are, in order,
		// old-article threshold 0.6, today threshold 0.5, group threshold 0.5 and group exceed
		// number 1.
		checkDuplicateArticle(oldTaskArticles, relevantSubResourceTaskArticles, candidateArticles, true, true, 0.6, 0.5, 0.5, reportComponent, 1);
		
		if (systemRule.getSidebars() != null)
    	{
    		for(Sidebar sidebar : systemRule.getSidebars().getSidebar())
    		{
    			// A sidebar marked select_article_by_pdm gets one fake rule whose candidates are
    			// all eligible articles. findBestSelection later expands that rule into one rule
    			// per chosen article.
    			if(!StringHelper.isEmpty(sidebar.getSelect_article_by_pdm()) && sidebar.getSelect_article_by_pdm().equalsIgnoreCase("true"))
    			{
					// Integer.parseInt throws NumberFormatException for null as well as for
					// non-numeric text, so both cases keep the default of 50.
					int maxSideBarArticleCount = 50;
					try{
						maxSideBarArticleCount = Integer.parseInt(sidebar.getMax_article_count());
					}
					catch(NumberFormatException e)
					{
						// keep the default value 50 when the system rule gives no valid count
					}

					Article fakeSidebarArticle = new Article();
					
					fakeSidebarArticle.setSelectByPDM(true);
					// Ids here are one-based: the fake rule at index 3 gets id 4.
					fakeSidebarArticle.setId(articleIndex.intValue()+1);
					fakeSidebarArticle.setMaxArticleCount(maxSideBarArticleCount);
					// With the default count this string is "0 50".
					fakeSidebarArticle.setOptional_fig("0 " + maxSideBarArticleCount);
					
					ruleMap.put(articleIndex, fakeSidebarArticle);
					
					stepVo = new ArticleSelectionStepVO();
			    	stepVo.setStartTime(System.currentTimeMillis());
					
					log.info(":::[autopopulate][ForBestSelection]TaskId->"+reportComponent.getTaskId()+", articleType->Fake Sidebar Article, sidebar->"+sidebar.getName()+", articleId->"+(articleIndex+1));
					// The query builder is given twice the max article count as its last argument,
					// which is 100 for the default of 50.
					candidateArticles = findCandidateArticlesForFakeSideBarArticles(reportComponent, fakeSidebarArticle, contentFeedInfoIds, new MiscOptions());
					candidateArticleMap.put(articleIndex, candidateArticles);
					
					stepVo.setTaskId(reportComponent.getTaskId());
					stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
					stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
					stepVo.setClientId(reportComponent.getClientId());
					stepVo.setResourceId(reportComponent.getResourceId()+"");
					stepVo.setCreateDatetime(DateHelper.now());
					stepVo.setEndTime(System.currentTimeMillis());
					stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
					
					boolean isTrimContentInJobserver = false;
					try {
						stepVo.setArticleFilter("Fake Template Rule(Candidate Articles to be selected by PDM)".getBytes(ConfigProperties.charset));
						stepVo.setParameters((new StringBuilder().append("Select ").append(String.format("Sidebar \"%s\"", sidebar.getName())).append(",\n").append("FeedIds: ").append(contentFeedInfoIds).append(",\n").append("Article time range: [").append(reportComponent.getStartDateStr()).append(",").append(reportComponent.getEndDateStr()).append("]\n").append(")\n")
								.append("Order by: PUBLISH_DATETIME DESC").toString()).getBytes(ConfigProperties.charset));
						stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
						stepVo.setZipUrl(generateZipUrl(candidateArticles));
						stepVo.setStepComments(("find " + String.format("Sidebar \"%s\"", sidebar.getName()) + "'s candidates are " + (candidateArticles!=null?candidateArticles.size() : 0)).getBytes(ConfigProperties.charset));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					DataHelper2.insertArticleSelectionStepToDB(stepVo);
					
					logVo = new ReportCalcLogVO();
					logVo.setTaskId(reportComponent.getTaskId());
					logVo.setClientId(reportComponent.getClientId());
					logVo.setResourceId(reportComponent.getResourceId()+"");
					StringBuilder ids = new StringBuilder(getIds(candidateArticles));
					logVo.setStepCommentsStr(String.format("Sidebar \"%s\"", sidebar.getName())+", the candidate articles' feeditem id are "+ids+".");
					
					// Unlike main and sidebar rules, images are fetched for every fake sidebar
					// candidate regardless of figure limits.
					candidateImageListMap = findCandidateImages(reportComponent, candidateArticles, 0);
					if(candidateImageListMap != null && candidateImageListMap.size()> 0)
					{
						Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
						
						while(imageKeyIt.hasNext())
						{
							Long feedItemIdKey= imageKeyIt.next();
							candidateImageMap.put(articleIndex+"-"+feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
						}
					}

					logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is "+(candidateImageListMap!=null?candidateImageListMap.size():0));
					logVo.setCreateDatetime(DateHelper.now());
			    	DataHelper2.insertReportCalcLogToDB(logVo);
			    	
    				articleIndex = articleIndex + 1;
    			}
    			else
    			{
    				// Each article of a plain sidebar becomes its own rule, with its own candidate
    				// query and images.
    				for (Article sidebarTargetArticle : sidebar.getArticle())
    				{
    					ruleMap.put(articleIndex, sidebarTargetArticle);
    					pdmArticleDesc.put(articleIndex, String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()));
    					
    					stepVo = new ArticleSelectionStepVO();
    			    	stepVo.setStartTime(System.currentTimeMillis());
    			    	
    					log.info(":::[autopopulate][ForBestSelection]TaskId->"+reportComponent.getTaskId()+", articleType->Sidebar Article, sidebar->"+sidebar.getName()+", articleId->"+sidebarTargetArticle.getId());
    					candidateArticles = findCandidateArticles(reportComponent, sidebarTargetArticle, contentFeedInfoIds, new MiscOptions());
    					candidateArticleMap.put(articleIndex, candidateArticles);
    										
    					stepVo.setTaskId(reportComponent.getTaskId());
    					stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
    					stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
    					stepVo.setClientId(reportComponent.getClientId());
    					stepVo.setResourceId(reportComponent.getResourceId()+"");
    					stepVo.setCreateDatetime(DateHelper.now());
    					stepVo.setEndTime(System.currentTimeMillis());
    					stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
    					
    					boolean isTrimContentInJobserver = false;
    					if (reportComponent.isPdmOptionContentClippingFlag() && isAllowAutotrimPropertyInJobserver && sidebarTargetArticle.isNeedTrim())
    					{
    						isTrimContentInJobserver = true;
    					}
    					
						try {
							stepVo.setArticleFilter(("Template Rule (isUseCharCountClose - " + isUseCharCountClose+")").getBytes(ConfigProperties.charset));
    						stepVo.setParameters((new StringBuilder().append("Select ").append(String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId())).append(",\n").append("FeedIds: ").append(contentFeedInfoIds).append(",\n").append("Article time range: [").append(reportComponent.getStartDateStr()).append(",").append(reportComponent.getEndDateStr()).append("]\n").append("isRequireImage: ").append(sidebarTargetArticle.isNeedImage())
    								.append(",\n").append("Image: [").append(sidebarTargetArticle.getTotalMinFigCount()).append(", ").append(sidebarTargetArticle.getTotalMaxFigCount()).append("],\n")
    								.append("NeedTrim: ").append(isTrimContentInJobserver).append(", ")
    								.append("(autoTrim: ").append(sidebarTargetArticle.isNeedTrim()).append(", ")
    								.append("PdmOptionContentClippingFlag: ").append(reportComponent.isPdmOptionContentClippingFlag()).append(", ")
    								.append("isAllowAutotrimPropertyInJobserver: ").append(isAllowAutotrimPropertyInJobserver).append(")\n")
    								.append("Order by: ").append(isUseCharCountClose?"ABS(CHAR_COUNT - "+sidebarTargetArticle.getMiddleCharCount()+") ASC, ":"").append("PUBLISH_DATETIME DESC").toString()).getBytes(ConfigProperties.charset));
							stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
							stepVo.setZipUrl(generateZipUrl(candidateArticles));
							stepVo.setStepComments(("find " + String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId()) + "'s candidates are " + (candidateArticles!=null?candidateArticles.size() : 0)).getBytes(ConfigProperties.charset));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
    					DataHelper2.insertArticleSelectionStepToDB(stepVo);
    					
    					logVo = new ReportCalcLogVO();
    					logVo.setTaskId(reportComponent.getTaskId());
    					logVo.setClientId(reportComponent.getClientId());
    					logVo.setResourceId(reportComponent.getResourceId()+"");
    					StringBuilder ids = new StringBuilder(getIds(candidateArticles));
    					logVo.setStepCommentsStr(String.format("Sidebar \"%s\", Article #%d", sidebar.getName(), sidebarTargetArticle.getId())+", the candidate articles' feeditem id are "+ids+".");
    				
    					if (sidebarTargetArticle.getTotalMaxFigCount() > 0)
    					{
    						candidateImageListMap = findCandidateImages(reportComponent, candidateArticles, 0);
	    					if(candidateImageListMap != null && candidateImageListMap.size()> 0)
	    					{
	    						Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
	    						
	    						while(imageKeyIt.hasNext())
	    						{
	    							Long feedItemIdKey= imageKeyIt.next();
	    							candidateImageMap.put(articleIndex+"-"+feedItemIdKey, candidateImageListMap.get(feedItemIdKey));
	    						}
	    					}
    						
	    					logVo.setStepCommentsStr(logVo.getStepComments() + "The candidate images' amount is "+(candidateImageListMap!=null?candidateImageListMap.size():0));
    					}
    					
    					logVo.setCreateDatetime(DateHelper.now());
    			    	DataHelper2.insertReportCalcLogToDB(logVo);
    			    	
    			    	articleIndex++;
    				}
    			}
    		}
    	}
			
		// A shallow copy taken before filtering. The filter below replaces each list in
		// candidateArticleMap with a new one, so this copy keeps the unfiltered lists that the
		// retry pass reads.
		Map<Long, List<FeedItemVOv2>> allCandidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>(candidateArticleMap);
		if (candidateArticleMap != null && candidateArticleMap.size()> 0)
		{
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			
			while(candidateArticleKeyIt.hasNext())
			{
				Long candidateArticleKey = candidateArticleKeyIt.next();
				
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
									
				for(FeedItemVOv2 element : feedItemVOList)
				{
					// Only the first object seen for an id enters the status map.
					if (!candidateArticleStatusMap.containsKey(element.getFeedItemId()))
					{
						candidateArticleStatusMap.put(element.getFeedItemId(), element);
					}
				}
			}
			
			TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(reportComponent.getTaskId());
			tlogVo.setClientId(reportComponent.getClientId());
			tlogVo.setResourceId(reportComponent.getResourceId() + "");
			// Used only in the calc-log text.
			double threshold = -1;
			// check duplicate
			if (reportComponent.isUseTextSimilarityCalc())
			{
				// Flags status-map candidates whose trimmed title or text matches an old task
				// article. It does nothing when either collection is empty.
				isDuplicateWithOldTaskArticles(candidateArticleStatusMap, oldTaskArticles, tlogVo, reportComponent);
				// Writes nothing when the log has no feed item id list or was marked as not
				// needing a row.
				insertTextSimilarityLogToDB(tlogVo);
				
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				// Example: a null or -1 old-articles threshold logs
				// TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES, while 0.4 logs 0.4.
				// isDuplicateWithOldTaskArticles computes the same value for its own check.
				threshold = (reportComponent.getOldArticlesThreshold() != null && reportComponent.getOldArticlesThreshold().doubleValue()>=0) ? reportComponent.getOldArticlesThreshold().doubleValue() : TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;
				logVo.setStepCommentsStr("Calc text similarity with old task articles. The feeditem ids are "+(StringHelper.isEmpty(tlogVo.getFeedItemIdList())? "none" : tlogVo.getFeedItemIdList()) + ". Threshold-" + threshold);
				logVo.setCreateDatetime(DateHelper.now());
		    	DataHelper2.insertReportCalcLogToDB(logVo);
			}
			
			tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(reportComponent.getTaskId());
			tlogVo.setClientId(reportComponent.getClientId());
			tlogVo.setResourceId(reportComponent.getResourceId() + "");
			tlogVo.setReportComponent(reportComponent);
			
			if (reportComponent.isUseTextSimilarityCalc())
			{
				// Flags candidates that match same-day group articles by trimmed title or by text
				// similarity above the group threshold.
				isDuplicateWithRelevantSubresourceTaskArticles(candidateArticleStatusMap, relevantSubResourceTaskArticles, tlogVo, reportComponent);
				insertTextSimilarityLogToDB(tlogVo);
				
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				threshold = (reportComponent.getGroupThreshold() != null && reportComponent.getGroupThreshold().doubleValue() >=0) ? reportComponent.getGroupThreshold().doubleValue() : TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
				logVo.setStepCommentsStr("Calc text similarity with relevant subResource task articles. The feeditem ids are "+(StringHelper.isEmpty(tlogVo.getFeedItemIdList())? "none" : tlogVo.getFeedItemIdList()) + ". Threshold-" + threshold);
				logVo.setCreateDatetime(DateHelper.now());
		    	DataHelper2.insertReportCalcLogToDB(logVo);
			}
			
			// Second pass: each rule's candidate list is rebuilt without flagged candidates and
			// without candidates whose lowercased headline appears in articleTitleMap.
			candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			
			while(candidateArticleKeyIt.hasNext())
			{
				Long candidateArticleKey = candidateArticleKeyIt.next();
				
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				if (feedItemVOList != null)
				{
					for(FeedItemVOv2 element : feedItemVOList)
					{
						// A null or empty headline is looked up as an empty string.
						String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
						if (element.isDuplicateWithOldTaskArticles() || element.isDuplicateWithRelevantSubresourceTaskArticles() 
								|| articleTitleMap.containsKey(title.toLowerCase()))
						{
							
						}
						else
						{
							uniqueList.add(element);
						}
					}
				}
				
				// Putting a new list under the same key leaves allCandidateArticleMap holding the
				// original list.
				candidateArticleMap.put(candidateArticleKey, uniqueList);
				
				StringBuilder ids = new StringBuilder();
				for (int i=0; i<uniqueList.size(); i++)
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
				// Rule numbers in the log are one-based: key 0 is logged as Article #1.
				logVo.setStepCommentsStr("Article #"+(candidateArticleKey+1)+". Best Selection->Acutal candidate articles - " + ids.toString());
				logVo.setCreateDatetime(DateHelper.now());
		    	DataHelper2.insertReportCalcLogToDB(logVo);
			}
		}
		
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		boolean isAllowDuplicate = false;
		
		// First pass: duplicates of group articles are not accepted.
		boolean isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, systemRule);
		
		// The retry runs only after a failed first pass, when the component allows group
		// duplicates and at least one candidate list exists.
		if (!isFoundMatchedArticles && reportComponent.isAllowGroupDuplicate() && candidateArticleMap != null && candidateArticleMap.size()> 0)
		{
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			
			// record the log
			candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			while(candidateArticleKeyIt.hasNext())
			{
				Long candidateArticleKey = candidateArticleKeyIt.next();
				
				// The retry rebuilds each list from the unfiltered copy, not from the lists
				// filtered above.
				List<FeedItemVOv2> feedItemVOList = allCandidateArticleMap.get(candidateArticleKey);
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
				if (feedItemVOList != null)
				{
					for(FeedItemVOv2 element : feedItemVOList)
					{
						String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
						
						// this is to filter out all the old task articles.
						if (element.isDuplicateWithOldTaskArticles())
						{
							
						}
						else if (!articleTitleMap.containsKey(title.toLowerCase()) || (articleTitleMap.containsKey(title.toLowerCase()) && articleTitleMap.get(title.toLowerCase()).contains(GROUP_ARTICLE)))
						{
							// Example: a title that is missing from the map, or mapped to
							// "GROUP_ARTICLE-42", is kept, while a title mapped to
							// "BACK_DAYS_ARTICLE-42" is dropped. findProperArticle then accepts
							// group duplicates only within the group exceed budget.
							uniqueList.add(element);
						}
					}
				}
				
				candidateArticleMap.put(candidateArticleKey, uniqueList);
				
				StringBuilder ids = new StringBuilder();
				for (int i=0; i<uniqueList.size(); i++)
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
				logVo.setStepCommentsStr("Article #"+(candidateArticleKey+1)+". Allow Duplicate with group tasks->Acutal candidate articles - " + ids.toString());
				logVo.setCreateDatetime(DateHelper.now());
		    	DataHelper2.insertReportCalcLogToDB(logVo);
			}
			
			// The retry starts from cleared result maps and rules without a psm.
			isAllowDuplicate = true;
			// findBestSelection compares the sizes of ruleMap and finalSelectionArticleMap, so
			// first-pass entries must not survive. The psm values are cleared because only rules
			// holding a psm are collected into the report component afterwards.
			finalSelectionArticleMap.clear();
			finalSelectionImageMap.clear();
			for (Article clearedRule : ruleMap.values())
			{
				clearedRule.setPsm(null);
			}
			isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, systemRule);
		}
		
		// Fig-source images are picked only after a successful selection.
		if (isFoundMatchedArticles && reportComponent.getFigSourceList()!=null && reportComponent.getFigSourceList().size()>0)
		{
			findProperFigSourceImages(reportComponent, oldTaskImages, figSourceCandidateImageMap, finalSelectionImageMap);
		}
		
		// remove the temp images file
		removeTmpImageFile(tmpTaskImageVOMap, tmpFeedItemImageVoMap);
		
		reportComponent.setSystemRules(systemRule);
		
		if (errorMessages.size() > 0)
		{
			reportComponent.getMessages().addAll(errorMessages);
		}
		
		// Makes sure a list exists before rules with a psm are added to it.
		if (reportComponent.getPageSemanticsMetas() == null)
		{
			reportComponent.setPageSemanticsMetas(new ArrayList<>());
		}
		// Each rule that received a psm from findBestSelection adds a page semantics entry, a
		// selected feed item id, and a candidate entry keyed by that id.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
	    while (ruleMapKeyIt.hasNext())
	    {
	    	Long ruleMapKey = ruleMapKeyIt.next();
	    	
	    	Article articleRule = ruleMap.get(ruleMapKey);
	    	
	    	if (articleRule.getPsm() != null)
	    	{
	    		reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
	    		reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
	    		reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
	    	}
	    }
		
		log.info(":::[autopopulate][ForBestSelection]taskId->"+unprocessedTask.getTaskId()
				+", errorMessages.size - " + errorMessages.size()
				+", isFoundMatchedArticles - " + isFoundMatchedArticles);
		// Success needs both an empty error list and a full match from findBestSelection.
		if( errorMessages.size() == 0 && isFoundMatchedArticles)
		{
			log.info(":::[autopopulate][ForBestSelection]return a valid reportComponent for taskId->"+unprocessedTask.getTaskId());
			reportComponent.setFoundValidArticlesForPdf(true);
			
			return reportComponent;
		}
		else
		{
			// if it is larger than the timeout limitation, populate the report anyway, need more manual work
			if (new Timestamp(System.currentTimeMillis()).after(new Timestamp(unprocessedTask.getCreateDatetime().getTime() + 1000 * 60 * 60 * ConfigProperties
					.getInstance().getLong("pdm.service.report.generation.timeout", 2l))))
			{
				// Fallback after the timeout: it uses fresh maps and a new, empty ruleMap, which
				// populateArticlesWithAllCandidates fills from systemRule. The old rules' psm
				// values are cleared first because the main-article rules it reuses are the same
				// Article objects as before.
				finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
				finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
				for (Article oldArticleRule : ruleMap.values())
				{
					oldArticleRule.setPsm(null);
				}
				ruleMap = new HashMap<Long, Article>();
				
				stepVo = new ArticleSelectionStepVO();
		    	stepVo.setStartTime(System.currentTimeMillis());
				
		    	// Already adds its picks to the report component. The lists are cleared and
		    	// rebuilt below, so entries left over from the failed best-selection pass are
		    	// dropped.
		    	boolean isFoundOne = populateArticlesWithAllCandidates(ruleMap,
						finalSelectionArticleMap, finalSelectionImageMap, reportComponent, contentFeedInfoIds, systemRule, oldTaskArticles, oldTaskImages, candidateArticleStatusMap);

				stepVo.setTaskId(reportComponent.getTaskId());
		    	stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		    	stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
		    	stepVo.setClientId(reportComponent.getClientId());
				stepVo.setResourceId(reportComponent.getResourceId()+"");
				stepVo.setCreateDatetime(DateHelper.now());
				stepVo.setEndTime(System.currentTimeMillis());
				stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());
				
				try {
					stepVo.setArticleFilter("Loose Rule".getBytes(ConfigProperties.charset));
					stepVo.setParameters((new StringBuilder().append("FeedInfoIds: ").append(contentFeedInfoIds).append("\n").append("Time Range: [")
							.append(reportComponent.getStartDateStr()).append(" , ").append(reportComponent.getEndDateStr()).append("]\n").append("Order by: CHAR_COUNT DESC").toString()).getBytes(ConfigProperties.charset));
					stepVo.setArticleOut(getIds(reportComponent.getSelectedFeedItemIds()).getBytes(ConfigProperties.charset));
					stepVo.setZipUrl(generateZipUrl(candidateArticles));
					stepVo.setStepComments("use loose rule to populate the articles".getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				DataHelper2.insertArticleSelectionStepToDB(stepVo);
				
				if (isFoundOne && reportComponent.getFigSourceList() != null && reportComponent.getFigSourceList().size() > 0)
				{
					findProperFigSourceImages(reportComponent, oldTaskImages, figSourceCandidateImageMap, finalSelectionImageMap);
				}
				
		    	// Clears first-pass and fallback entries alike, then collects them again from the
		    	// rebuilt ruleMap.
		    	reportComponent.getPageSemanticsMetas().clear();
		    	reportComponent.getSelectedFeedItemIds().clear();
		    	reportComponent.getCandidateFeedItemMap().clear();
		    	ruleMapKeyIt = ruleMap.keySet().iterator();
			    while (ruleMapKeyIt.hasNext())
			    {
			    	Long ruleMapKey = ruleMapKeyIt.next();
			    	
			    	Article articleRule = ruleMap.get(ruleMapKey);
			    	
			    	if (articleRule.getPsm() != null)
			    	{
			    		reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
			    		reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
			    		reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
			    	}
			    }
				
			    // The component is returned in both cases; only the found flag tells the caller
			    // whether any rule got an article.
			    if (isFoundOne)
			    {
			    	reportComponent.setFoundValidArticlesForPdf(true);
			    	log.info(":::[autopopulate][ForBestSelection]taskId->"+unprocessedTask.getTaskId()+", find a general result, not a good one");
			    }
			    else
			    {
			    	reportComponent.setFoundValidArticlesForPdf(false);
			    	log.info(":::[autopopulate][ForBestSelection]taskId->"+unprocessedTask.getTaskId()+", no new valid articles for it.");
			    }
				
				return reportComponent;
			}
			
			// Before the timeout, a failed selection writes this row and returns null.
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId()+"");
			// Priority 0 is labelled --auto, and any other value --manual.
			logVo.setStepCommentsStr("No valid articles found now. " + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
			logVo.setCreateDatetime(DateHelper.now());
	    	DataHelper2.insertReportCalcLogToDB(logVo);
			
			log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->"+unprocessedTask.getTaskId());
			return null;
		}
	}

	/**
	 * Queries content feeds for a PDM sidebar. The SQL comes from SQLHelper with the select-by-PDM
	 * flag and twice the max article count, and the two bound values are the start and end
	 * datetimes turned into text. Each row becomes a FeedItemVOv2, and rows whose headline fails
	 * isAllowedContent are logged and dropped.
	 */
	private List<FeedItemVOv2> findCandidateArticlesForFakeSideBarArticles(final ReportComponent reportComponent, final Article fakeSidebarArticle, String contentFeedInfoIds, MiscOptions miscOptions) throws DBException {
		String sqlStr = SQLHelper.findCandidateArticles(contentFeedInfoIds, fakeSidebarArticle, true, fakeSidebarArticle.getMaxArticleCount() * 2);
		Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) 
		    	 throws SQLException {
				int i = 0;
				//datetime range				
				i++;
				// Concatenating with "" uses the value's toString, not the yyyy-MM-dd HH:mm:ss
				// strings that other queries bind.
				stmt.setString(i, reportComponent.getDataSelectOptions().getStartDatetime() + "");
				i++;
				stmt.setString(i, reportComponent.getDataSelectOptions().getEndDatetime() + "");
			}
				 
			public Object processResultSet(ResultSet rs) 
		     	 throws SQLException {	
				   List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
			       FeedItemVOv2 element = null;
			       
			       while (rs.next()) {
				      element = new FeedItemVOv2();
				      // Columns are read strictly by position, so this order must match the select
				      // list built by SQLHelper: id, page data, headline, publish time, URL, feed
				      // id, char count, last update, word count, text data.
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
			    	  
						// Headlines rejected by the component's title exclusion check are only
						// logged, not kept.
						if (reportComponent.isAllowedContent(element.getFeedItemHeadline())) {
				    		  //this candidate article is good after checking banned keywords/phases
			    			log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->" + reportComponent.getTaskId() + ", find a candidate article(FeedItemId->" + element.getFeedItemId());
			    			resultList.add(element);
				    	  } else {
				    		  //just for information
				    		  log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->" + reportComponent.getTaskId() + ", a candidate article(FeedItemId->" + element.getFeedItemId() + ", title->" + element.getFeedItemHeadline() + ", invalid because contains bad keywords/phase(" + reportComponent.getTitleExclusionKeywords() + ").");
				    	  }
			       }
			    	   
			    	return resultList;
			 } //processResultSet
		});
		
		// Unchecked cast of whatever the result callback returned.
		return (List<FeedItemVOv2>)resultList;
	}

	/**
	 * Bundles candidate texts into a zip, uploads it and returns its URL. It returns an empty
	 * string when the switch is off, the list is null or empty, or the zip or upload fails. Each
	 * text is written to the base dir as <feedItemId>.txt, and the text files and the zip are
	 * deleted afterwards whether or not the upload worked.
	 */
	private static String generateZipUrl(List<FeedItemVOv2> candidateArticles) {
		if (!IS_NEED_GENERATE_ZIPFILE) {
			return "";			
		}
		
		String zipUrl = "";
		if (candidateArticles != null && candidateArticles.size() > 0) {
		
		String[] fileContents = new String[candidateArticles.size()];
		String[] filePaths = new String[candidateArticles.size()];
		List<String> filesList = new ArrayList<String>();;
		
		String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-" + UUID.randomUUID() + ".zip");
		for (int i=0; i< candidateArticles.size(); i++) {
			fileContents[i] = candidateArticles.get(i).getTextNode();
			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), candidateArticles.get(i).getFeedItemId() + ".txt");
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			// Two candidates with the same id produce the same path; this check lists that path in
			// the zip only once.
			if (!filesList.contains(filePaths[i])) {
				filesList.add(filePaths[i]);
			}
		}
		
		boolean isZipFileReady = false;
		isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, null);
	
		if (isZipFileReady) {
			int expiredMilliseconds = -1702967296;
			// Upload exceptions are printed and leave zipUrl empty.
			try {
				zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		//delete text files
		for (int i=0; i< filePaths.length; i++) {
			// Every path is deleted; repeated paths simply no longer exist on the second try.
			File file = new File(filePaths[i]);
			if (file.exists()) {
				file.delete();
			}
		}
		
		//delete zip file
		File file = new File(zipFilePath);
		if (file.exists()) {
			file.delete();
		}	
		
		}//if
		
		return zipUrl;
	}

	/**
	 * gets the distinct ids of TaskImageVO, TaskArticleVO, FeedItemImageVO, TaskInfo, FeedItemVOv2 or Long elements as a comma-separated string
	 */
	private static String getIds(List list) {
		// Example: TaskInfo ids 7, 3, 7 give "7,3". The order of first appearance is kept, repeats
		// and elements of other types or with null ids are skipped, and a null or empty list gives
		// an empty string.
		StringBuilder ids = new StringBuilder();
		HashMap<Long, Long> idMap = new HashMap<Long, Long>();
		
		if (list != null && list.size() > 0) {
			Long id = null;
			for (int i=0; i< list.size(); i++) {
				id = null;
				if (list.get(i) instanceof TaskImageVO) {
					id = ((TaskImageVO)list.get(i)).getTaskImageId();
				} else if (list.get(i) instanceof TaskArticleVO) {
					id = ((TaskArticleVO)list.get(i)).getTaskArticleId();
				} else if (list.get(i) instanceof FeedItemImageVO) {
					id = ((FeedItemImageVO)list.get(i)).getFeedItemImageId();
				} else if (list.get(i) instanceof TaskInfo) {
					id = ((TaskInfo)list.get(i)).getTaskId();
				} else if (list.get(i) instanceof FeedItemVOv2) {
					id = ((FeedItemVOv2)list.get(i)).getFeedItemId();
				} else if (list.get(i) instanceof Long) {
					id = (Long)list.get(i);
				}
				
				if (id != null) {
					if (!idMap.containsKey(id)) {
						ids.append(id).append(",");
						idMap.put(id, id);
					}
				}
			}
		}
		
		// Every appended id carries a trailing comma, which is removed here.
		if (ids.toString().endsWith(",")) {
			return ids.substring(0, ids.length()-1);
		} else {
			return ids.toString();
		}
	}

	/**
	 * This method try to find proper FigSourceImage for the Report
	 * @param reportComponent
	 * @param oldTaskImages
	 * @param figSourceCandidateImageMap
	 * @param finalSelectionImageMap
	 */
	private void findProperFigSourceImages(ReportComponent reportComponent, List<TaskImageVO> oldTaskImages, Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap) {
		// Set only when a "fig" entry of the extra map receives the chosen image. Otherwise the
		// method ends with a diagnostic log.
		boolean isFoundFigSource = false;
		
		/*
		 * if true, all fig source candidate images are used without checking them for duplicates against the final selection images.
		 */
		boolean isSkipFigSourceImageDuplicateChecking = true;
		
		// The lists of all fig sources are merged, but every later step uses the id of the first
		// fig source only.
		List<FeedItemImageVO> figSourceCandidateImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageMap != null && figSourceCandidateImageMap.keySet() != null && !figSourceCandidateImageMap.keySet().isEmpty()) {
			Iterator<String> keyIt = figSourceCandidateImageMap.keySet().iterator();
			while (keyIt.hasNext()) {
				figSourceCandidateImageList.addAll(figSourceCandidateImageMap.get(keyIt.next()));
			}
		}
		
		List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageList.size() > 0) {
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
			
			// Images that match an old task image are left out. The remaining images are written
			// into uniqueImageList and stored back under the first fig source id.
			checkDuplicateImagesWithTaskImages(oldTaskImages, figSourceCandidateImageList, jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);			
			figSourceCandidateImageMap.put(reportComponent.getFigSourceList().get(0).getId(), uniqueImageList);							
			
			jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			uniqueImageList = new ArrayList<FeedItemImageVO>();
			// With this flag true, the first fig source gets the first image of the list filtered
			// against old task images just above.
			if (isSkipFigSourceImageDuplicateChecking) {
				// With the flag true, this takes the list filtered just above, so no comparison is
				// made with images already chosen for articles.
				uniqueImageList = figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId());
			} else {
				findUnqiueImages(finalSelectionImageMap, figSourceCandidateImageMap.get(reportComponent.getFigSourceList().get(0).getId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
			}
			if (uniqueImageList != null && uniqueImageList.size() > 0) {
				// The first remaining image becomes the fig source image.
				reportComponent.getFigSourceList().get(0).setImage(uniqueImageList.get(0));
				if (reportComponent.getGenerateOptions() != null && reportComponent.getGenerateOptions().getExtraMap() != null) {
					Map<String, Special> extraMap = reportComponent.getGenerateOptions().getExtraMap();
					Iterator<String> extraKey = extraMap.keySet().iterator();
					String mappingKey=null, rawKey=null;
					Special mappingValue=null;
					
					while (extraKey.hasNext()) {
						mappingKey = extraKey.next();
						rawKey = PdmContentXmlUtil.findRawKey(mappingKey);
						// Each extra value is converted to a Special, so the comparisons below run
						// on typed fields.
						mappingValue = PdmContentXmlUtil.convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
						
						//here should check mappingValue is a fig type with valid figSourceUrl and also get correct reportFigSourceUrl
						if (!StringHelper.isEmpty(mappingKey)) {
							log.info("=========================================================");
							log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ",mappingKey->" + mappingKey + ", figSourceUrl->" + mappingValue.getFigSourceUrl());
							log.info("=========================================================");
							// An entry qualifies when its type is "fig" in any case, it has a fig
							// source URL, and its id equals the first fig source id ignoring case.
							// Its src then becomes the chosen image's URL.
							if (mappingValue.getType().equalsIgnoreCase("fig") && !StringHelper.isEmpty(mappingValue.getFigSourceUrl()) && mappingValue.getId().equalsIgnoreCase(reportComponent.getFigSourceList().get(0).getId())) {
								mappingValue.setSrc(reportComponent.getFigSourceList().get(0).getImage().getImageUrl());
								// The converted Special replaces the raw value, so the src change
								// is kept in the generate options.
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
			
		// Callers reach this only with a non-empty fig source list, so get(0) has an entry.
		if (!isFoundFigSource) {
			log.info("=========================================================");
			log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ", not find FigSourceImage[" + reportComponent.getFigSourceList().get(0).getId() + "]");
			log.info("[findProperFigSourceImages]figSourceCandidateImageList.size->" + figSourceCandidateImageList.size() + ", uniqueImageList.size->" + uniqueImageList.size());
			log.info("=========================================================");
		}
	}

	/**
	 * This method finds candidate feed articles for Pdm Figure Source
	 * @param reportComponent
	 * @param figSourceFeedIds
	 * @return
	 * @throws DBException
	 */
	private List<FeedItemVOv2> findCandidateArticlesForFigSource(final ReportComponent reportComponent, String figSourceFeedIds) throws DBException {
		// Binds the formatted start and end strings. Unlike the content queries, no title
		// exclusion check is applied, so every row is kept.
		String sqlStr = SQLHelper.findCandidateArticlesForFigSource(figSourceFeedIds);
		Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) 
		    	 throws SQLException {
				int i = 0;
				
				//datetime range
				i++;
				stmt.setString(i, reportComponent.getStartDateStr());
				i++;
				stmt.setString(i, reportComponent.getEndDateStr());
			}
				 
			public Object processResultSet(ResultSet rs) 
		     	 throws SQLException {	
				   List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
			       FeedItemVOv2 element = null;
			       
			       while (rs.next()) {
				      element = new FeedItemVOv2();
				      // Same positional column order as the other candidate queries.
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
			    	  
		    		     log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFigSource]taskId->" + reportComponent.getTaskId() + ", find a candidate article(FeedItemId->" + element.getFeedItemId());
		    			 resultList.add(element);
			       }
			    	   
			    	return resultList;
			 } //processResultSet
		});
		
		return (List<FeedItemVOv2>)resultList;
	}

	/**
	 * This method finds the relevant tasks of the report's client created on the same day for the relevant sub resource id
	 * @param reportComponent
	 * @return null if the report has no relevant sub resource id
	 * @throws DBException
	 */
	private List<TaskInfo> findRelevantTasksForToday(final ReportComponent reportComponent) throws DBException {
		// Without relevant sub resource ids there is no group to compare with, so null is returned
		// and the caller skips the group steps.
		if (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId())) {
			return null;
		}
		// The sub resource ids go to the SQL builder. The bound values are client id, this task's
		// id, and the start and end of the creation day, in that order.
		Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasksForToday(reportComponent.getRelevantSubresourceId()), new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;				 
				i++;
				stmt.setString(i, reportComponent.getClientId());
				i++;
				stmt.setLong(i, reportComponent.getTaskId());
				
				Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), Calendar.DAY_OF_YEAR, 0);
				i++;
				stmt.setString(i, DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss"));
				i++;
				stmt.setString(i, DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
				log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + reportComponent.getTaskId() + ", dayStart->" + DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss") + ", dayEnd->" + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));	 
			}
				 
			public Object processResultSet(ResultSet rs) throws SQLException {
				   int columnIndex=1;
				   List<TaskInfo> taskList = new ArrayList<TaskInfo>();
			       TaskInfo task = null;			    		   
			       while (rs.next()) {
				    	  columnIndex=1;
				    	  task = new TaskInfo();
				    	  // Each row gives task id, resource id, sub resource id and creation
				    	  // time, read by position.
				    	  task.setTaskId(rs.getLong(columnIndex++));
				    	  task.setResourceId(rs.getString(columnIndex++));
				    	  task.setSubResourceId(rs.getString(columnIndex++));
				    	  task.setCreateDatetime(rs.getTimestamp(columnIndex++));
				    	  
				    	  log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + task.getTaskId());
				    	  
				    	  taskList.add(task);
			       } //while
				    
			       return taskList;
			 } //processResultSet
		});
		
		return (List<TaskInfo>)taskList;
	}

    /**
     * Loose fallback used after the timeout. It rebuilds ruleMap from the system rules, then walks
     * every article of the content feeds in the date range and gives each acceptable one to the
     * next unfilled rule, so rules fill in index order. Old-task duplicates, group duplicates
     * beyond the budget and repeats of chosen articles are skipped; unlike findProperArticle, no
     * minimum image count is enforced. Returns whether any rule got an article, and adds the picks
     * to the report component.
     */
    private boolean populateArticlesWithAllCandidates(
            Map<Long, Article> ruleMap,
            Map<Long, FeedItemVOv2> finalSelectionArticleMap,
            Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, ReportComponent reportComponent, String feedInfoIds,
            ContentRules systemRule, List<TaskArticleVO> oldTaskArticles, List<TaskImageVO> oldTaskImages, Map<Long, FeedItemVOv2> candidateArticleStatusMap)
            throws DBException {
        boolean isFound = false;

        ReportCalcLogVO rlogVo = new ReportCalcLogVO();
        rlogVo.setTaskId(reportComponent.getTaskId());
        rlogVo.setClientId(reportComponent.getClientId());
        rlogVo.setResourceId(reportComponent.getResourceId() + "");
        rlogVo.setStepCommentsStr("Start to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
        rlogVo.setCreateDatetime(DateHelper.now());
        DataHelper2.insertReportCalcLogToDB(rlogVo);

        // No rule filters apply: the SQL builder gets only the feed ids, the formatted start and
        // end strings are bound, and no title exclusion check is done.
        List<FeedItemVOv2> candidateArticles = findAllCandidateArticles(reportComponent, feedInfoIds);

        // Image lists keyed by feed item, without a coloration filter; null when there are no
        // candidates.
        Map<Long, List<FeedItemImageVO>> candidateImageListMap = findCandidateImages(
                reportComponent, candidateArticles, 0);

        Map<Long, FeedItemVOv2> articleRuleMaps = new HashMap<Long, FeedItemVOv2>();

        List<com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article> mainArticleList =
                systemRule.getMainArticles().getArticle();

        // Main-article rules take indexes from 0 upward, in the order of the rule file.
        Long articleIndex = new Long(0);
        if (mainArticleList != null) {
            for (com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article mainTargetArticle : mainArticleList) {
                ruleMap.put(articleIndex++, mainTargetArticle);
            }
        }

        // collect sidebar articles
        long fakeSidebarArticleIndex = -1;
        // Sidebar rules are laid out in passes: pass n takes the n-th article of each plain
        // sidebar and adds one fake rule for each PDM sidebar. Example: after two main rules,
        // plain sidebar A with 3 articles and B with 1 give A0 at 2 and B0 at 3 on pass 0, A1 at 4
        // on pass 1, then A2 at 5 on pass 2, where maxIndex 2 equals the pass and the loop ends.
        if (systemRule.getSidebars() != null && systemRule.getSidebars().getSidebar() != null
                && systemRule.getSidebars().getSidebar().size() > 0) {
            boolean isNeedStop = false;
            int maxIndex = Integer.MIN_VALUE;
            for (int index = 0; !isNeedStop; index++) {
                for (int i = 0; i < systemRule.getSidebars().getSidebar().size(); i++) {
                    if (!StringHelper.isEmpty(systemRule.getSidebars().getSidebar().get(i)
                            .getSelect_article_by_pdm())
                            && systemRule.getSidebars().getSidebar().get(i).getSelect_article_by_pdm()
                            .equalsIgnoreCase("true")) { // auto select article for the sidebar
                        // Remembers where the first fake rule goes. The leftover fake rule is
                        // removed, and the rules from this index on are handed to the first
                        // sidebar.
                        if (fakeSidebarArticleIndex == -1) {
                            fakeSidebarArticleIndex = articleIndex;
                        }

                        int maxSideBarArticleCount = 50;
                        try {
                            maxSideBarArticleCount = Integer.parseInt(
                                    systemRule.getSidebars().getSidebar().get(i).getMax_article_count());
                        } catch (NumberFormatException e) {
                            // use default
                        }
                        Article fakeSidebarArticle = new Article();
                        fakeSidebarArticle.setSelectByPDM(true);
                        fakeSidebarArticle.setId(articleIndex.intValue() + 1);
                        fakeSidebarArticle.setMaxArticleCount(maxSideBarArticleCount);
                        fakeSidebarArticle.setOptional_fig((new StringBuilder()).append("0 ")
                                .append(maxSideBarArticleCount).toString());
                        ruleMap.put(articleIndex, fakeSidebarArticle);
                        // Example: with max count 2 and the first fake at index 2, passes put fake
                        // rules at 2, 3 and 4. After the put at 4 the count 3 exceeds 2, so the
                        // loop stops with that rule in the map while articleIndex stays at 4.
                        if ((articleIndex - fakeSidebarArticleIndex + 1) <= maxSideBarArticleCount) {
                            articleIndex++;
                        } else {
                            isNeedStop = true;
                        }
                    } else if (systemRule.getSidebars().getSidebar().get(i).getArticle() != null
                            && systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0
                            && index < systemRule.getSidebars().getSidebar().get(i).getArticle().size()) {
                        ruleMap.put(articleIndex,
                                systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
                        articleIndex++;

                        log.info(
                                ":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]"
                                        + "TaskId->" + reportComponent.getTaskId() + ", articleType->"
                                        + "Sidebar Article" + ", sidebar->"
                                        + systemRule.getSidebars().getSidebar().get(i).getName());

                        // maxIndex tracks the last article index of the longest plain sidebar seen
                        // so far.
                        if (maxIndex < systemRule.getSidebars().getSidebar().get(i).getArticle().size()
                                - 1) {
                            maxIndex =
                                    systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1;
                        }
                    }
                }
                // maxIndex is the last index of the longest non-PDM sidebar list. The loop ends
                // after the pass that reaches it, or after the first pass when there is no such
                // list and no PDM sidebar.
                if (maxIndex == index || (maxIndex == Integer.MIN_VALUE && fakeSidebarArticleIndex == -1)) {
                    isNeedStop = true;
                }
            }
        }


        if (candidateArticles != null && candidateArticles.size() > 0) {
            FeedItemVOv2 candidateArticle = null;
            Article articleRule = null;

            // Nothing is assigned when there are no rules or no candidates. Rules then hold no psm
            // and the method returns false.
            if (ruleMap.size() > 0) {
                int maxArticleRuleIndex = ruleMap.size() - 1;
                Long articleRuleIndex = new Long(0);

                for (int i = 0; i < candidateArticles.size(); i++) {
                    candidateArticle = candidateArticles.get(i);

                    // Stops once every rule has an article.
                    if (articleRuleIndex > ruleMap.size() - 1) {
                        break;
                    }

                    articleRule = ruleMap.get(articleRuleIndex);

                    boolean isValidArticle = false;

                    // Check if exceed allow group duplicate w/ subresource task
                    if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles()) {
                        // A group duplicate is acceptable only when group duplicates are allowed
                        // and one more would stay within groupAllowExceedNum. For example, with an
                        // actual count of 1 and an allowance of 2 it passes; with an actual count
                        // of 2 it does not.
                        if (reportComponent.isAllowGroupDuplicate()
                                && (reportComponent.getActualGroupExceedNum() + 1) <= reportComponent
                                .getGroupAllowExceedNum()) {
                            isValidArticle = true;
                        }
                    } else {
                        isValidArticle = true;
                    }

                    TextSimilarityLogVO logVo = new TextSimilarityLogVO();
                    logVo.setTaskId(reportComponent.getTaskId());
                    logVo.setClientId(reportComponent.getClientId());
                    logVo.setResourceId(reportComponent.getResourceId() + "");

                    TaskArticleVO duplicateTaskArticle = null;
                    boolean isDuplicateWithOldArticles = false;
                    /////////// Check if the candidate duplicate to old articles begin///////////
                    if (candidateArticleStatusMap.containsKey(candidateArticle.getFeedItemId())) {
                        // Candidates already judged in the main flow reuse that old-task flag and
                        // are skipped when flagged.
                        if (candidateArticleStatusMap.get(candidateArticle.getFeedItemId()).isDuplicateWithOldTaskArticles()) {
                            continue;
                        }
                    } else {
                        isDuplicateWithOldArticles = false;
                        // Candidates new to the status map go through isDuplicateArticle with the
                        // old task list only when text similarity is on; otherwise they count as
                        // not duplicate.
                        if (reportComponent.isUseTextSimilarityCalc()) { // calculate text
                            // similarity
                            isDuplicateWithOldArticles = isDuplicateArticle(oldTaskArticles,
                                    candidateArticle, logVo, candidateArticleStatusMap);
                            insertTextSimilarityLogToDB(logVo);
                        }
                    }

                    /////////// Check if the candidate duplicate to old articles end///////////
                    if (!isDuplicateWithOldArticles && isValidArticle) {
                        logVo = new TextSimilarityLogVO();
                        logVo.setTaskId(reportComponent.getTaskId());
                        logVo.setClientId(reportComponent.getClientId());
                        logVo.setResourceId(reportComponent.getResourceId() + "");

                        boolean isDuplicateArticle = false;

                        // A candidate that repeats an article already given to a rule is not used
                        // again. This is judged by text similarity when enabled, else by an equal
                        // feed item id or an equal trimmed headline ignoring case.
                        if (reportComponent.isUseTextSimilarityCalc()) {// calculate text
                            // similarity
                            isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap,
                                    candidateArticle, logVo, reportComponent);
                            insertTextSimilarityLogToDB(logVo);
                        } else {
                            FeedItemVOv2 tmpFeedItemVo = null;
                            if (finalSelectionArticleMap != null
                                    && finalSelectionArticleMap.size() > 0) {
                                Iterator<Long> keyIt = finalSelectionArticleMap.keySet()
                                        .iterator();
                                while (keyIt.hasNext()) {
                                    tmpFeedItemVo = finalSelectionArticleMap.get(keyIt.next());
                                    if (tmpFeedItemVo != null
                                            && (tmpFeedItemVo.getFeedItemId().longValue() == candidateArticle
                                            .getFeedItemId().longValue() || tmpFeedItemVo
                                            .getFeedItemHeadline()
                                            .trim()
                                            .equalsIgnoreCase(
                                                    candidateArticle
                                                            .getFeedItemHeadline()
                                                            .trim()))) {
                                        isDuplicateArticle = true;
                                        break;
                                    }
                                }
                            }
                        }

                        log.info(
                                "[BestSelection-findProperArticle][populateArticlesWithAllCandidates]"
                                        + "taskId->"
                                        + reportComponent.getTaskId()
                                        + ", articleRuleIndex->"
                                        + articleRuleIndex
                                        + "candidateArticleFeedItemId->"
                                        + candidateArticle.getFeedItemId()
                                        + ", title->"
                                        + candidateArticle.getFeedItemHeadline());
                        if (!isDuplicateArticle) {

                            // Add system article info.
                            articleRule.setUsedFeedItemId(candidateArticle.getFeedItemId());
                            articleRule.setUsedArticleCharCount(candidateArticle.getCharCount()
                                    .intValue());
                            articleRule.setUsedArticleWordCount(candidateArticle.getWordCount()
                                    .intValue());
                            articleRule.setUsedArticleTitle(candidateArticle
                                    .getFeedItemHeadline());
                            articleRule
                                    .setPublishDateStr(DateHelper.toString(
                                            candidateArticle.getPublishDatetime(),
                                            "yyyy-MM-dd HH:mm:ss"));
                            articleRule
                                    .setPageSemanticsInfo(PagesemanticsUtil
                                            .getHtmlElementsFromPageSemantics(candidateArticle
                                                    .getFeedItemData()));
                            articleRule.getPageSemanticsInfo().setContent(
                                    candidateArticle.getTextNodeData());
                            articleRule.getPageSemanticsInfo().setPageSemantics(
                                    candidateArticle.getFeedItemData());
                            articleRule.setFound(true);

                            // record feeditem content.
                            PageSemanticsMeta psm =
                                    new PageSemanticsMeta(candidateArticle.getFeedItemId(),
                                            candidateArticle.getFeedItemData());

                            // This psm is what the caller collects into the report component;
                            // rules without one count as unfilled.
                            psm.setCharCount(candidateArticle.getCharCount());
                            psm.setMiscOptions(new MiscOptions());
                            psm.setTitle(candidateArticle.getFeedItemHeadline());
                            psm.setItemDate(candidateArticle.getPublishDatetime());
                            psm.setUrl(candidateArticle.getFeedItemUrl());
                            psm
                                    .setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle
                                            .getFeedInfo().getFeedId()
                                            : 0);
                            psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
                            psm.setWordCount(candidateArticle.getWordCount());
                            articleRule.setPsm(psm);

                            // Images are handled only for rules requiring at least one figure;
                            // other rules get an empty image list.
                            if (articleRule.getTotalMinFigCount() > 0) {

                                Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap =
                                        new HashMap<FeedItemImageVO, TaskImageVO>();
                                List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();

                                boolean isNeedChkDupImage = true;

                                // True only for the four listed subresource ids. While mustChkImag
                                // is true the old-task image check runs anyway.
                                if (null == reportComponent.getSubResourceId()
                                        || (reportComponent.getSubResourceId().longValue() != 1055
                                        && reportComponent.getSubResourceId().longValue() != 1053
                                        && reportComponent.getSubResourceId().longValue() != 1070 && reportComponent
                                        .getSubResourceId().longValue() != 1071)) {
                                    isNeedChkDupImage = false;
                                }
                                if (mustChkImag || isNeedChkDupImage) {

                                    // Images that survive the comparison with old task images land
                                    // in uniqueImageList, which then replaces the feed item's
                                    // candidate list.
                                    checkDuplicateImagesWithTaskImages(oldTaskImages,
                                            candidateImageListMap.get(candidateArticle
                                                    .getFeedItemId()), jnaDuplicateImageMap,
                                            uniqueImageList, reportComponent);
                                } else {

                                    List<FeedItemImageVO> candiateImageLst = candidateImageListMap
                                            .get(candidateArticle.getFeedItemId());
                                    if (null != candiateImageLst && candiateImageLst.size() > 0) {
                                        uniqueImageList.add(candiateImageLst.get(0));
                                    }

                                }
                                Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>() ;
                                tmpTaskImageVOMap= logTmpTaskImage(tmpTaskImageVOMap,oldTaskImages);
                                
                                Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO> ();
                                tmpFeedItemImageVoMap= logTmpFeedItemImage(tmpFeedItemImageVoMap,candidateImageListMap.get(candidateArticle
                                        .getFeedItemId()));
                                

                                // The candidate list is replaced rather than trimmed in place, so
                                // the next filter sees only the surviving images.
                                candidateImageListMap
                                        .put(candidateArticle.getFeedItemId(), new ArrayList<FeedItemImageVO>());
                                if (uniqueImageList.size() > 0) {
                                    for (FeedItemImageVO uniqueImage : uniqueImageList) {
                                        candidateImageListMap.get(candidateArticle.getFeedItemId())
                                                .add(uniqueImage);
                                    }
                                }

                                // further check duplication in feed item level.
                                uniqueImageList = new ArrayList<FeedItemImageVO>();

                                Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem =
                                        new HashMap<FeedItemImageVO, FeedItemImageVO>();
                                isNeedChkDupImage = true;
                                if (null == reportComponent.getSubResourceId()
                                        || (reportComponent.getSubResourceId().longValue() != 1055
                                        && reportComponent.getSubResourceId().longValue() != 1053
                                        && reportComponent.getSubResourceId().longValue() != 1070 && reportComponent
                                        .getSubResourceId().longValue() != 1071)) {
                                    isNeedChkDupImage = false;
                                }

                                if (mustChkImag || isNeedChkDupImage) {

                                    // Second filter: the remaining images are compared with images
                                    // already chosen for other rules.
                                    findUnqiueImages(
                                            finalSelectionImageMap,
                                            candidateImageListMap.get(candidateArticle
                                                    .getFeedItemId()),
                                            jnaDuplicateImageMapFeedItem,
                                            uniqueImageList,
                                            reportComponent);
                                } else {

                                    List<FeedItemImageVO> candiateImageLst = candidateImageListMap
                                            .get(candidateArticle.getFeedItemId());
                                    if (null != candiateImageLst && candiateImageLst.size() > 0) {
                                        uniqueImageList.add(candiateImageLst.get(0));
                                    }

                                }

                                // Null limits count as 0.
                                int articleRuleMaxRequiredFigCount =
                                        articleRule.getMaxRequiredFig() == null ? 0 : articleRule
                                                .getMaxRequiredFig();
                                int articleRuleMaxOptionalFigCount =
                                        articleRule.getMaxOptionalFig() == null ? 0 : articleRule
                                                .getMaxOptionalFig();
                                int articleRuleMaxInlineFigCount =
                                        articleRule.getMaxInlineFig() == null ? 0 : articleRule
                                                .getMaxInlineFig();

                                int articleRuleMinRequiredFigCount =
                                        articleRule.getMinRequiredFig() == null ? 0 : articleRule
                                                .getMinRequiredFig();
                                int articleRuleMinOptionalFigCount =
                                        articleRule.getMinOptionalFig() == null ? 0 : articleRule
                                                .getMinOptionalFig();
                                int articleRuleMinInlineFigCount =
                                        articleRule.getMinInlineFig() == null ? 0 : articleRule
                                                .getMinInlineFig();

                                int floatingFigCount = 0;
                                int requiredFigCount = 0;
                                int optionalFigCount = 0;
                                int inlineFigCount = 0;

                                boolean isNotFoundEnoughImages = false;

                                List<FeedItemImageVO> selectedImages =
                                        new ArrayList<FeedItemImageVO>();
                                List<FeedItemImageVO> nonUsedImages =
                                        new ArrayList<FeedItemImageVO>();

                                // Dispatch candidate images: 1 = floating, 2 = inline.
                                for (FeedItemImageVO imageVo : uniqueImageList) {
                                    // Floating slots (required plus optional) fill first, each
                                    // with an image whose aspect ratio reaches the rule's float
                                    // ratio; while floating slots remain, a lower-ratio image is
                                    // dropped rather than tried as inline. Example: limits 1
                                    // required, 1 optional, 1 inline, ratio 1.2 and images 1.5,
                                    // 0.8, 1.3, 1.0 give floating, dropped, floating, inline.
                                    if ((articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount) > floatingFigCount) {
                                        if (imageVo.getAspectRatio() != null
                                                && imageVo.getAspectRatio() >= articleRule
                                                .getFloatFigWHRatioValue()) {
                                            imageVo
                                                    .setPdmImageType(1);
                                            imageVo.setPdmImageOption("");
                                            selectedImages.add(imageVo);
                                            floatingFigCount++;
                                        }
                                    } else if (articleRuleMaxInlineFigCount > inlineFigCount) {
                                        imageVo
                                                .setPdmImageType(2);
                                        imageVo.setPdmImageOption("");
                                        selectedImages.add(imageVo);
                                        inlineFigCount++;
                                    } else {
                                        // Just record images.
                                        nonUsedImages.add(imageVo);
                                    }
                                }
                                // Articles are keyed by rule index and images by feed item id.
                                finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
                                finalSelectionImageMap
                                        .put(candidateArticle.getFeedItemId(), selectedImages);

                                if (selectedImages != null && selectedImages.size() > 0) {
                                    Map<String, FeedItemImageVO> selectedImageMap =
                                            new HashMap<String, FeedItemImageVO>();
                                    // The chosen URLs are recorded on the rule and used to pick
                                    // the matching entries from the page semantics image list.
                                    String[] usedImageUrls = new String[selectedImages.size()];
                                    int ii = 0;
                                    for (FeedItemImageVO image : selectedImages) {
                                        usedImageUrls[ii] = image.getImageUrl();
                                        selectedImageMap.put(usedImageUrls[ii], image);
                                        ii++;
                                    }
                                    articleRule.setUsedImageUrls(usedImageUrls);

                                    List<ImageInfo> selectedImageInfoList =
                                            new ArrayList<ImageInfo>();
                                    for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo()
                                            .getImageList()) {

                                        // Only page images whose src equals a chosen image URL are
                                        // kept. Each is typed as required, optional or inline, in
                                        // that order of preference; each type needs a non-zero
                                        // minimum and a free slot, and required images must also
                                        // reach the float ratio.
                                        if (selectedImageMap.containsKey(imageInfo.getSrc())) {
                                            FeedItemImageVO tmpImage =
                                                    selectedImageMap.get(imageInfo.getSrc());

                                            if (articleRuleMinRequiredFigCount > 0
                                                    && articleRuleMaxRequiredFigCount > requiredFigCount) {
                                                if (imageInfo.getRatio() >= articleRule
                                                        .getFloatFigWHRatioValue()) {
                                                    imageInfo
                                                            .setImageType(1);
                                                    imageInfo.setFloatingImageType("required");
                                                    selectedImageInfoList.add(imageInfo);
                                                    requiredFigCount++;
                                                }
                                            } else if (articleRuleMinOptionalFigCount > 0
                                                    && articleRuleMaxOptionalFigCount > optionalFigCount) {
                                                imageInfo
                                                        .setImageType(1);
                                                imageInfo.setFloatingImageType("optional");
                                                selectedImageInfoList.add(imageInfo);
                                                optionalFigCount++;
                                            } else if (articleRuleMinInlineFigCount > 0
                                                    && articleRuleMaxInlineFigCount > inlineFigCount) {
                                                imageInfo
                                                        .setImageType(2);
                                                imageInfo.setFloatingImageType("");
                                                selectedImageInfoList.add(imageInfo);
                                                inlineFigCount++;
                                            }
                                        }
                                    }
                                    articleRule.getPageSemanticsInfo().setImageList(
                                            selectedImageInfoList);
                                } else {
                                    articleRule.getPageSemanticsInfo().setImageList(
                                            new ArrayList<ImageInfo>());
                                }
                            } else {
                                finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
                                articleRule.getPageSemanticsInfo().setImageList(
                                        new ArrayList<ImageInfo>());
                            }

                            // Advances only when a candidate is accepted, so a rejected candidate
                            // leaves the same rule open for the next one.
                            articleRuleIndex++;
                        }
                    }

                }

                // Rules left without an article are removed. maxCount is read once before removal
                // because remove shrinks the map; for example, 5 rules with 3 filled remove keys 3
                // and 4.
                if (articleRuleIndex <= ruleMap.size() - 1) {
                    for (long maxCount = ruleMap.size(), key = articleRuleIndex; key < maxCount; key++) {
                        ruleMap.remove(key);
                    }
                }
            }
        }

        // remove last fake article for sidebar
        if (ruleMap.size() > 0) {
            // Keys are 0..n-1 at this point, so the last rule sits at size-1. A fake rule there
            // without a psm is the one left over by the layout passes.
            Article fakeArticle = ruleMap.get(new Long(ruleMap.size() - 1));
            if (fakeArticle.isSelectByPDM()
                    && fakeArticle.getPsm() == null) {
                ruleMap.remove(new Long(ruleMap.size() - 1));
            }

            // Every rule from the first fake index to the end becomes the article list of the
            // first sidebar, including plain-sidebar rules interleaved with the fake ones.
            if (fakeSidebarArticleIndex != -1) {
                List<Article> fakeSidebarArticles = new ArrayList<Article>();
                Long ruleIndex = new Long(fakeSidebarArticleIndex);
                while (ruleIndex < ruleMap.size()) {
                    fakeSidebarArticles.add(ruleMap.get(ruleIndex));
                    ruleIndex++;
                }

                systemRule.getSidebars().getSidebar().get(0).setArticle(fakeSidebarArticles);
            }
        }

        // Add final selected articles to report component.
        Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
        while (ruleMapKeyIt.hasNext()) {
            Long ruleMapKey = ruleMapKeyIt.next();
            Article articleRule = ruleMap.get(ruleMapKey);
            if (articleRule.getPsm() != null) {
                isFound = true;
                reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());

                if (!reportComponent.getSelectedFeedItemIds().contains(
                        articleRule.getUsedFeedItemId())) {
                    reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
                }

                reportComponent
                        .getCandidateFeedItemMap()
                        .put(articleRule.getUsedFeedItemId(),
                                finalSelectionArticleMap.get(ruleMapKey));
            }
        }

        // The same log object is filled again and inserted as the end row.
        rlogVo.setTaskId(reportComponent.getTaskId());
        rlogVo.setClientId(reportComponent.getClientId());
        rlogVo.setResourceId(reportComponent.getResourceId() + "");
        rlogVo.setStepCommentsStr("End to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
        rlogVo.setCreateDatetime(DateHelper.now());
        DataHelper2.insertReportCalcLogToDB(rlogVo);

        return isFound;
    }

	@SuppressWarnings("unchecked")
	private List<FeedItemVOv2> findAllCandidateArticles(final ReportComponent reportComponent, final String feedInfoIds) throws DBException {
		
		// Feed ids go to the SQL builder, and the start and end strings are bound in that order.
		// Each row becomes a FeedItemVOv2 read by position, with no title exclusion check.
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
							element.setFeedItemHeadline(rs
									.getString(columnIndex++));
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
							log.info(":::[autopopulate][ForBestSelection-findAllCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article For loosen rule (FeedItemId->" + element.getFeedItemId());
							resultList.add(element);
						}
						return resultList;
					}
				});
		return (List<FeedItemVOv2>) resultList;
	}

	/**
	 * Inserts one text-similarity row for the log object, using its start time to compute the
	 * duration. Nothing is written for a null log, an empty feed item id list, or a log marked as
	 * not needing a row, as when isDuplicateArticle found the candidate in the status map.
	 */
	public static void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[insertTextSimilarityLogToDB] fired...");
		}
		if ( logVo == null || StringHelper.isEmpty(logVo.getFeedItemIdList())|| !logVo.isNeedLog()) {
			return;
		}
		
		// End time and creation time are taken now, so the duration runs from the caller's
		// setStartTime to this insert.
		logVo.setEndTime(System.currentTimeMillis());
		logVo.setDuration(logVo.getEndTime() - logVo.getStartTime());
		logVo.setCreateDatetime(DateHelper.now());

		
		Integer.valueOf(QH2.executeUpdate(SQLHelper.insertTextSimilarLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
		
			@Override
			public void setParameters(PreparedStatement stmt) throws SQLException {
				// Seven values are bound in this order, which must match the insert SQL: task id,
				// client id, resource id, id list, score bytes, creation time, duration.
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

	private Map<Long, List<FeedItemImageVO>> findUnqiueImages(
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList,
			ReportComponent reportComponent) {
		return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, jnaDuplicateImageMap,
				uniqueImageList, IMAGE_FOLDER, reportComponent);
	}

	/**
	 * Deletes the local copy of each image in both maps. Entries with an empty path are skipped,
	 * and missing files are ignored.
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
	 * Adds each image to the map under its image id, creating the map when null; an id seen again
	 * replaces the earlier entry. The returned map is the one passed in unless that was null.
	 */
	private Map<Long, FeedItemImageVO> logTmpFeedItemImage(
			Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap,
			List<FeedItemImageVO> list) {
		if (tmpFeedItemImageVoMap == null) {
			tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		}
		if (list != null) {
			for (FeedItemImageVO feedItemImageVO : list) {
				tmpFeedItemImageVoMap.put(
						feedItemImageVO.getFeedItemImageId(), feedItemImageVO);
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
				tmpTaskImageVOMap
						.put(taskImageVO.getTaskImageId(), taskImageVO);
			}
		}
		return tmpTaskImageVOMap;
	}

	@SuppressWarnings("unchecked")
	private Map<Long, List<FeedItemImageVO>> findCandidateImages(
			final ReportComponent reportComponent,
			final List<FeedItemVOv2> candidateArticles,
			final int figSourceColoration) throws DBException {
		// Returns null, not an empty map, for a null or empty article list; every caller checks
		// for null.
		if (candidateArticles == null || candidateArticles.size() == 0) {
			return null;
		}
		// Example: articles 5, 9 and 12 give "5,9,12" for the SQL builder.
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < candidateArticles.size(); i++) {
			FeedItemVOv2 element = candidateArticles.get(i);
			ids.append(element.getFeedItemId());
			if (i != candidateArticles.size() - 1) {
				ids.append(",");
			}
		}

		// The SQL builder also receives the coloration, so the number of placeholders it emits
		// must match the conditional bind below.
		Object results = QH2.executeQuery(
				SQLHelper.findCandidateImages(ids, figSourceColoration),
				new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// the coloration parameter is only bound when a filter is requested
						if (figSourceColoration != 0) {
							stmt.setInt(1, figSourceColoration);
						}

					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						
						// Rows are grouped by feed item id in row order; for example, rows for
						// items 5, 5, 9 give {5=[first, second], 9=[third]}. Items without images
						// get no key, so get returns null for them.
						Map<Long, List<FeedItemImageVO>> results = new HashMap<Long, List<FeedItemImageVO>>();
						FeedItemImageVO element = null;
						while (rs.next()) {
							element = new FeedItemImageVO();
							int columnIndex = 1;
							// Columns are read by position: image id, feed item id, URL, width,
							// height, aspect ratio, size, type, data, creation, last update,
							// coloration.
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
							log.info(":::[autopopulate][ForBestSelection-findCandidateImages]taskId->"+reportComponent.getTaskId()+", feeditemId->"+element.getFeedItemId()+", feedItemImageId->"+element.getFeedItemImageId());
							if (!results.containsKey(element.getFeedItemId()) || results.get(element.getFeedItemId()) == null) {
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
	 * Runs the backtracking search over the fixed rules, then turns the picks into rule data.
	 * Returns true only if every rule ends with an article and enough typed images. A PDM sidebar
	 * rule at the highest index is left out of the search and, after a full match, expanded into
	 * one rule per unique sidebar candidate, up to its max article count.
	 */
	public boolean findBestSelection(Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap, ReportComponent reportComponent,
			List<TaskImageVO> oldTaskImages, Map<Long, List<FeedItemImageVO>> feedItemImageMap,
			boolean isAllowDuplicate, ContentRules systemRule) throws DBException {

		boolean isFoundMatchedArticles = true;
		Long articleRuleIndex = 0L;
		int candidateArticleIndexOfHigh = -1;
		int candidateArticleIndexOfLow = 0;
		Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();
		Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();

		// handle the fake sidebar article
		Article fakeSidebarArticle = null;
		Long fakeSidebarArticleIndex = -1L;
		List<FeedItemVOv2> canidatesForSidebar = null;
		// Only the rule at the highest index is examined. If it is select-by-PDM, it and its
		// candidates are removed for the search and put back afterwards.
		if (null != ruleMap && ruleMap.size() > 0) {
			long rawIndex = ruleMap.size() - 1;
			fakeSidebarArticleIndex = new Long(rawIndex);
			fakeSidebarArticle = ruleMap.get(fakeSidebarArticleIndex);
			log.info("===================== fakeSidebarArticleIndex ======1111111=======" + fakeSidebarArticleIndex
					+ ", taskId->" + reportComponent.getTaskId());
			if (null != fakeSidebarArticle && fakeSidebarArticle.isSelectByPDM()) {
				ruleMap.remove(fakeSidebarArticleIndex);
				canidatesForSidebar = candidateArticleMap.get(fakeSidebarArticleIndex);
				candidateArticleMap.remove(fakeSidebarArticleIndex);
			} else {
				fakeSidebarArticle = null;
			}
		}

		// A fresh counter array gives this search its own MAX_SELECTION_TRIES budget. A search cut
		// short leaves some rules without articles and so fails the check below.
		selectionTries.set(new int[1]);
		// The search starts at rule 0 with its first candidate; -1 marks that there is no previous
		// rule's chosen position.
		findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, ruleMap,
				finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap,
				articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages,
				feedItemImageMap, isAllowDuplicate);

		boolean isNotSelected = false;
		// The match is complete only if every index from 0 to size-1 maps to a non-null article.
		// For example, 3 rules with {0=a, 1=null, 2=c} are incomplete, because a backtracked rule
		// stays in the map with null.
		if (ruleMap.size() == finalSelectionArticleMap.size()) {
			for (int i = 0; i < ruleMap.size(); i++) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(new Long(i));
				if (null == feedItem) {
					isNotSelected = true;
					break;
				}
			}
		} else {
			isNotSelected = true;
		}
		// The fake rule and its candidates go back whether or not the search succeeded.
		if (null != fakeSidebarArticle) {
			ruleMap.put(fakeSidebarArticleIndex, fakeSidebarArticle);
			candidateArticleMap.put(fakeSidebarArticleIndex, canidatesForSidebar);
		}
		/**
		 * remove the duplicate articles for SidebarArticles
		 */
		if (!isNotSelected && null != fakeSidebarArticle) {
			// The sidebar is expanded only after a complete match, because its duplicates are
			// judged against the final picks of the other rules.
			ruleMap.put(new Long(fakeSidebarArticleIndex.longValue()), fakeSidebarArticle);
			log.info("===================== fakeSidebarArticleIndex ======222222222=======" + fakeSidebarArticleIndex
					+ ", taskId->" + reportComponent.getTaskId());

			List<FeedItemVOv2> candidateSidebarArticles = candidateArticleMap.get(fakeSidebarArticleIndex);
			// Keeps the first candidate object for each feed item id.
			Map<Long, FeedItemVOv2> candidateArticleStatusMapForSidebarArticles = new HashMap<Long, FeedItemVOv2>();
			if (null != candidateSidebarArticles && candidateSidebarArticles.size() > 0) {
				for (FeedItemVOv2 element : candidateSidebarArticles) {
					if (!candidateArticleStatusMapForSidebarArticles.containsKey(element.getFeedItemId())) {
						candidateArticleStatusMapForSidebarArticles.put(element.getFeedItemId(), element);
					}
				}
			}

			ReportCalcLogVO logVo = null;
			if (reportComponent.isUseTextSimilarityCalc()) {
				TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
				tlogVo.setTaskId(reportComponent.getTaskId());
				tlogVo.setClientId(reportComponent.getClientId());
				tlogVo.setResourceId(reportComponent.getResourceId() + "");

				// Marks sidebar candidates whose trimmed title or text matches an article already
				// chosen.
				removeDuplicateForSidebarArticles(candidateArticleStatusMapForSidebarArticles, finalSelectionArticleMap,
						finalSelectionImageMap, candidateImageMap, tlogVo, reportComponent);
				insertTextSimilarityLogToDB(tlogVo);

				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				double threshold = (reportComponent.getTodayThreshold() != null
						&& reportComponent.getTodayThreshold().doubleValue() >= 0)
								? reportComponent.getTodayThreshold().doubleValue()
								: TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;

				logVo.setStepCommentsStr("Calc text similarity with sidebar canidate articles. The feeditem ids are "
						+ (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList())
						+ ". Threshold-" + threshold);
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
			} else {
				// Without text similarity, a sidebar candidate is a duplicate when its exact
				// trimmed headline or its id matches a chosen article or an earlier sidebar
				// candidate; the first one seen is kept.
				HashMap<String, String> selectedArticleTitleMap = new HashMap<String, String>();
				HashMap<Long, Long> selectedArticleIdMap = new HashMap<Long, Long>();
				if (null != finalSelectionArticleMap && finalSelectionArticleMap.size() > 0) {
					Iterator<Long> finalSelectionArticleMapKeyIt = finalSelectionArticleMap.keySet().iterator();
					while (finalSelectionArticleMapKeyIt.hasNext()) {
						Long ruleIndex = finalSelectionArticleMapKeyIt.next();
						FeedItemVOv2 selectedArticle = finalSelectionArticleMap.get(ruleIndex);
						if (null != selectedArticle) {
							selectedArticleTitleMap.put(selectedArticle.getFeedItemHeadline().trim(),
									selectedArticle.getFeedItemHeadline().trim());
							selectedArticleIdMap.put(selectedArticle.getFeedItemId(), selectedArticle.getFeedItemId());
						}
					}
				}
				if (null != candidateArticleStatusMapForSidebarArticles
						&& candidateArticleStatusMapForSidebarArticles.size() > 0) {
					Iterator<Long> sidebarArticleIdIt = candidateArticleStatusMapForSidebarArticles.keySet()
							.iterator();
					while (sidebarArticleIdIt.hasNext()) {
						FeedItemVOv2 sidebarArticle = candidateArticleStatusMapForSidebarArticles
								.get(sidebarArticleIdIt.next());
						if (null != sidebarArticle) {
							if (!selectedArticleTitleMap.containsKey(sidebarArticle.getFeedItemHeadline().trim())
									&& !selectedArticleIdMap.containsKey(sidebarArticle.getFeedItemId())) {
								selectedArticleTitleMap.put(sidebarArticle.getFeedItemHeadline().trim(),
										sidebarArticle.getFeedItemHeadline().trim());
								selectedArticleIdMap.put(sidebarArticle.getFeedItemId(),
										sidebarArticle.getFeedItemId());
							} else {
								sidebarArticle.setDuplicateWithOtherCandidates(true);
							}
						}
					}

				}
			}

			// Keeps candidates that carry none of the three duplicate flags, in query order.
			List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
			if (null != candidateSidebarArticles && candidateSidebarArticles.size() > 0) {
				for (FeedItemVOv2 element : candidateSidebarArticles) {
					if (!element.isDuplicateWithOldTaskArticles()
							&& !element.isDuplicateWithRelevantSubresourceTaskArticles()
							&& !element.isDuplicateWithOtherCandidates()) {
						uniqueList.add(element);
					}
				}
			}
			candidateArticleMap.put(new Long(ruleMap.size()), uniqueList);

			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < uniqueList.size(); i++) {
				ids.append(uniqueList.get(i).getFeedItemId());
				if (i != uniqueList.size() - 1) {
					ids.append(",");
				}
			}
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			logVo.setStepCommentsStr("Sidebar Articles. Best Selection->Acutal candidate articles - " + ids.toString());
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);

			List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();

			// Each unique sidebar article offers at most one image: the first one whose height and
			// width are both above 100, so 101×101 qualifies and 100×300 does not. Images are
			// looked up under the fake rule's index key.
			List<FeedItemImageVO> sidebarCanidateImages = new ArrayList<FeedItemImageVO>();
			for (int i = 0; i < uniqueList.size(); i++) {
				List<FeedItemImageVO> candidateImagesForEachSidebarArticle = candidateImageMap
						.get(fakeSidebarArticleIndex + "-" + uniqueList.get(i).getFeedItemId());
				if (null != candidateImagesForEachSidebarArticle && candidateImagesForEachSidebarArticle.size() > 0) {
					for (int j = 0; j < candidateImagesForEachSidebarArticle.size(); j++) {
						if (candidateImagesForEachSidebarArticle.get(j).getImageHeight().intValue() > 100L
								&& candidateImagesForEachSidebarArticle.get(j).getImageWidth().intValue() > 100L) {
							sidebarCanidateImages.add(candidateImagesForEachSidebarArticle.get(j));
							break;
						}
					}
				}
			}
			// True only for the four listed subresource ids.
			boolean isNeedChkDupImage = true;
			// 1055, 1053 ; 1070, 1071
			if (null != reportComponent.getSubResourceId()
					&& (reportComponent.getSubResourceId().longValue() == 1055L
							|| reportComponent.getSubResourceId().longValue() == 1053L
							|| reportComponent.getSubResourceId().longValue() == 1070L
							|| reportComponent.getSubResourceId().longValue() == 1071L)) {
				isNeedChkDupImage = true;
			} else {
				isNeedChkDupImage = false;
			}

			if (mustChkImag || isNeedChkDupImage) {
				// Images that survive the comparison with old task images and already chosen
				// images go into uniqueImageList.
				checkDuplicateImagesForFakeSidebar(oldTaskImages, finalSelectionImageMap, sidebarCanidateImages,
						jnaDuplicateTaskImageMap, jnaDuplicateImageMap, uniqueImageList, reportComponent);
			} else {
				uniqueImageList = sidebarCanidateImages;
			}

			// Holds at most one image per feed item, keyed by feed item id; a later image of the
			// same item replaces the earlier one.
			Map<Long, FeedItemImageVO> uniqueSidebarImagesMap = new HashMap<Long, FeedItemImageVO>();
			if (null != uniqueImageList && uniqueImageList.size() > 0) {
				for (int i = 0; i < uniqueImageList.size(); i++) {
					uniqueSidebarImagesMap.put(uniqueImageList.get(i).getFeedItemId(), uniqueImageList.get(i));
				}
			}
			Long ruleIndex = new Long(fakeSidebarArticleIndex.longValue());
			log.info("===================== fakeSidebarArticleIndex ====3333333333333========="
					+ fakeSidebarArticleIndex + ", taskId->" + reportComponent.getTaskId());
			// Example: a fake rule at index 4 with max count 3 and 5 unique candidates creates
			// rules 4, 5 and 6, the first replacing the fake rule. Each new rule's id is its
			// index.
			for (int m = 0; m < uniqueList.size() && m < fakeSidebarArticle.getMaxArticleCount(); m++) {
				Article newArticleRule = new Article();
				newArticleRule.setSelectByPDM(fakeSidebarArticle.isSelectByPDM());
				newArticleRule.setMaxArticleCount(fakeSidebarArticle.getMaxArticleCount());
				newArticleRule.setOptional_fig(fakeSidebarArticle.getOptional_fig());
				newArticleRule.setId(ruleIndex.intValue());
				newArticleRule.setUsedFeedItemId(uniqueList.get(m).getFeedItemId());
				finalSelectionArticleMap.put(ruleIndex, uniqueList.get(m));
				if (uniqueSidebarImagesMap.containsKey(uniqueList.get(m).getFeedItemId())) {
					newArticleRule.setUsedImageUrls(new String[] {
							uniqueSidebarImagesMap.get(uniqueList.get(m).getFeedItemId()).getImageUrl() });
					// fill into img map
					List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
					selectedImages.add(uniqueSidebarImagesMap.get(uniqueList.get(m).getFeedItemId()));
					finalSelectionImageMap.put(uniqueList.get(m).getFeedItemId(), selectedImages);
				}
				ruleMap.put(ruleIndex, newArticleRule);
				ruleIndex++;
			}
		}

		// First pass over all rules: records used id, title and image URLs, using the local path
		// for an image whose URL is empty. The second pass below replaces these with the plain
		// image URLs.
		Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator();
		while (ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (null != feedItem) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());

					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (null != selectedImages && selectedImages.size() > 0) {
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath()
									: image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i++;
						}
						articleRule.setUsedImageUrls(usedImageUrls);
					}
					log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId()
							+ ", finalSelection: articleRuleIndex->" + ruleMapKey + ", feeditemId->"
							+ articleRule.getUsedFeedItemId() + ", images->"
							+ ((null != articleRule.getUsedImageUrls() && articleRule.getUsedImageUrls().length > 0)
									? articleRule.getUsedImageUrls()[0] : "")
							+ ", title->" + articleRule.getUsedArticleTitle());
				} else {
					log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId()
							+ ", finalSelection: articleRuleIndex->" + ruleMapKey + ", proper article not found.");
				}

			}
		}

		// Second pass: builds the page semantics and psm for each picked article and decides
		// success. A missing or null pick fails, and so does a rule whose picked images match
		// fewer page images than the sum of its minimums.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while (ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (null != feedItem) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleCharCount(feedItem.getCharCount().intValue());
					articleRule.setUsedArticleWordCount(feedItem.getWordCount().intValue());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					articleRule.setPublishDateStr(
							DateHelper.toString(feedItem.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					articleRule.setPageSemanticsInfo(
							PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(feedItem.getTextNodeData());
					articleRule.getPageSemanticsInfo().setPageSemantics(feedItem.getFeedItemData());
					articleRule.setFound(true);
					/**
					 * PageSemanticsMeta
					 */
					PageSemanticsMeta psm = new PageSemanticsMeta(feedItem.getFeedItemId().longValue(),
							feedItem.getFeedItemData());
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
				if (null != feedItem && finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) {
					/**
					 * image min/max rule info
					 */
					int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null
							? articleRule.getMaxRequiredFig().intValue() : 0;
					int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null
							? articleRule.getMaxOptionalFig().intValue() : 0;
					int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null
							? articleRule.getMaxInlineFig().intValue() : 0;
					int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null
							? articleRule.getMinRequiredFig().intValue() : 0;
					int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null
							? articleRule.getMinOptionalFig().intValue() : 0;
					int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null
							? articleRule.getMinInlineFig().intValue() : 0;
					int requiredFigCount = 0;
					int optionalFigCount = 0;
					int inlineFigCount = 0;
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (null != selectedImages && selectedImages.size() > 0) {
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
								// Images of PDM-chosen sidebar rules are all typed as optional
								// floating, with no per-type limits applied.
								if (articleRule.isSelectByPDM()) {
									imageInfo.setImageType(1);
									imageInfo.setFloatingImageType("optional");
									selectedImageInfoList.add(imageInfo);
									optionalFigCount++;
								} else {
									/**
									 * required, then optional, then inline;
									 * a required image must reach the
									 * float figure width/height ratio
									 */
									if (articleRuleMinRequiredFigCount > 0
											&& articleRuleMaxRequiredFigCount > requiredFigCount) {
										if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("required");
											selectedImageInfoList.add(imageInfo);
											requiredFigCount++;
										}
									} else if (articleRuleMinOptionalFigCount > 0
											&& articleRuleMaxOptionalFigCount > optionalFigCount) {
										imageInfo.setImageType(1);
										imageInfo.setFloatingImageType("optional");
										selectedImageInfoList.add(imageInfo);
										optionalFigCount++;
									} else if (articleRuleMinInlineFigCount > 0
											&& articleRuleMaxInlineFigCount > inlineFigCount) {
										imageInfo.setImageType(2);
										imageInfo.setFloatingImageType("");
										selectedImageInfoList.add(imageInfo);
										inlineFigCount++;
									}
								}
							}
						}
						articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
						log.info("taskId->" + reportComponent.getTaskId() + ", articleRule-index -> "
								+ articleRule.getId() + ", image count->" + selectedImageInfoList.size());
						// Example: minimums of 1 required and 1 optional with only one matched
						// page image give 1 < 2, so the selection fails.
						if (selectedImageInfoList.size() < articleRuleMinRequiredFigCount
								+ articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount) {
							isFoundMatchedArticles = false;
						}

					}
				} else {
					// Rules with no chosen images get an empty image list when page semantics
					// exist.
					if (null != articleRule.getPageSemanticsInfo()) {
						articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
					}
				}
			} else {
				isFoundMatchedArticles = false;
			}
		}

		// After a full match, the expanded sidebar rules from the fake index to the last rule
		// become the article list of the first sidebar.
		if (isFoundMatchedArticles && null != fakeSidebarArticle) {
			List<Article> fakeSidebarArticles = new ArrayList<Article>();
			Long ruleIndex = new Long(fakeSidebarArticleIndex.longValue());
			while (ruleIndex < ruleMap.size()) {
				fakeSidebarArticles.add(ruleMap.get(ruleIndex));
				ruleIndex++;
			}
			systemRule.getSidebars().getSidebar().get(0).setArticle(fakeSidebarArticles);
		}
		return isFoundMatchedArticles;
	}

    private void checkDuplicateImagesForFakeSidebar(List<TaskImageVO> oldTaskImages,
                                Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
                                List<FeedItemImageVO> sidebarCanidateImages,
                                Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap,
                                Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateSelectedImageMap,
                                List<FeedItemImageVO> uniqueImageList,
                                ReportComponent reportComponent) {

            ImageJNAUtil.checkDuplicateImagesForFakeSidebar(oldTaskImages, finalSelectionImageMap, sidebarCanidateImages,
                    jnaDuplicateTaskImageMap, jnaDuplicateSelectedImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
	}

    /**
     * Deletes the previous run's calc log and image check log for the task. Each delete catches
     * and prints its own DBException, so the second delete runs even if the first fails.
     */
    private void deleteLastTimeLog(Long taskId) {
        if (log.isDebugEnabled()) {
            log.debug(":::[deleteLastTimeLog] fired...");
        }
        try {
            QH2.executeUpdate(SQLHelper.deleteLastTimeLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);
                }
            });
        } catch (DBException e) {
            e.printStackTrace();
        }
        try {
            QH2.executeUpdate(SQLHelper.deleteLastTimeImageCheckLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);
                }
            });
        } catch (DBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the article selection log; failures are printed, not thrown.
     */
    private void deleteLastTimeArticleSelectionLog(Long taskId) {
        try {
            QH2.executeUpdate(SQLHelper.deleteArticleSelectionLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);
                }
            });
        } catch (DBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a candidate article for the given article rule and recurses to the next rule,
     * backtracking to other candidates or to the previous rule when no proper article fits.
     *
     * @param articleRuleIndex
     *		   index of the article rule
     * @param articleRuleSelectedIndexMap
     *		   articleRuleIndex => selected articleIndex for the article rule
     * @param reportComponent
     *         report component, including resourceId, taskId, etc.
     * @param isAllowDuplicate
     *         whether duplicates with relevant subresource task articles may be accepted
     */
    private void findProperArticle(Long articleRuleIndex, 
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
					List<TaskImageVO> oldTaskImages,
					Map<Long, List<FeedItemImageVO>> feedItemImageMap ,
					boolean isAllowDuplicate)	throws DBException {
        // Once the per-thread count passes MAX_SELECTION_TRIES, every further call returns at
        // once. The search then unwinds, and findBestSelection sees an incomplete selection.
        if (++selectionTries.get()[0] > MAX_SELECTION_TRIES) {
        	return;
        }

        // An index past the last rule means all rules were filled; this is the success end of the
        // recursion.
        if(articleRuleIndex >= ruleMap.size()) {
            log.info("[BestSelection-findProperArticle]taskId->"+reportComponent.getTaskId()+", articleRuleIndex->" + articleRuleIndex +" doesn't exist. The selection is over.");
            return;
        }
	   	
        // This returns before the clearing below.
        if((candidateArticleMap.get(articleRuleIndex) == null) 
		     || (candidateArticleMap.get(articleRuleIndex).size() == 0)
			 || (candidateArticleIndexOfLow >= candidateArticleMap.get(articleRuleIndex).size())) {
            log.info("[BestSelection-findProperArticle]taskId->"+reportComponent.getTaskId()+", articleRuleIndex->" + articleRuleIndex +" not found proper article");
			return ;
        }		

		// A previous pick for this rule is cleared before the next candidate is tried. The article
		// becomes null under its index and its images null under its feed item id, so neither
		// takes part in the checks below.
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
        // candidateArticleIndexOfLow is the position being tried in this rule's list.
        // candidateArticleIndexOfHigh is the position chosen for the previous rule, which
        // moveToNext uses to resume there.
        FeedItemVOv2 candidateArticle = candidateArticles.get(candidateArticleIndexOfLow);
		
        boolean isDuplicateArticle = false;
            if(reportComponent.isUseTextSimilarityCalc()) { // Not all use text similarity
                TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
                tlogVo.setTaskId(reportComponent.getTaskId());
                tlogVo.setClientId(reportComponent.getClientId());
                tlogVo.setResourceId(reportComponent.getResourceId() + "");

                // Compares the candidate with every current pick by text similarity, using the
                // today threshold.
                isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, tlogVo, reportComponent);
                try {
                	insertTextSimilarityLogToDB(tlogVo);
                    if(null!=tlogVo) {
                        if(!StringHelper.isEmpty(tlogVo.getFeedItemIdList()) && tlogVo.isNeedLog()) {
                            ReportCalcLogVO logVo = new ReportCalcLogVO();
                            logVo.setTaskId(reportComponent.getTaskId());
                            logVo.setClientId(reportComponent.getClientId());
                            logVo.setResourceId(reportComponent.getResourceId() + "");
                            logVo.setStepCommentsStr("Calc text similarity with the selected task articles. The feeditem ids are "
                                        + (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList()) + ". "
                                        + "Threshold-" + TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES);
                            logVo.setCreateDatetime(DateHelper.now());
                            DataHelper2.insertReportCalcLogToDB(logVo);
                        }
                    }
                } catch (DBException e) {
                    e.printStackTrace();
                }
            } else if(finalSelectionArticleMap != null && finalSelectionArticleMap.size() > 0) {
                // without text similarity, an article with the same id or headline counts as duplicate
                Iterator<Long> keyIt = finalSelectionArticleMap.keySet().iterator();
                while(keyIt.hasNext()) {
                    FeedItemVOv2 article = finalSelectionArticleMap.get(keyIt.next());
                    if(null!=article  && (article.getFeedItemId().longValue() == candidateArticle.getFeedItemId().longValue() ||
                            article.getFeedItemHeadline().trim().equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim())) ){
                        isDuplicateArticle = true;
                        break;
                    }
                }
            }

            log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + candidateArticleIndexOfLow +
                    ", parentArticleIndex->" + candidateArticleIndexOfHigh + "candidateArticleFeedItemId->" + candidateArticle.getFeedItemId() + ", title->" + candidateArticle.getFeedItemHeadline());

            // Only in the retry pass: a group duplicate is tolerated while one more stays within
            // groupAllowExceedNum.
            boolean isValidDuplicateArticle = false;
            if(isAllowDuplicate) {
                if(candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() && reportComponent.isAllowGroupDuplicate() && ((reportComponent.getActualGroupExceedNum()+1)<=reportComponent.getGroupAllowExceedNum())) {
                   isValidDuplicateArticle = true;
                }
            }

            // Rejected candidates go to moveToNext, which tries the next candidate or backtracks.
            if(isDuplicateArticle && !isValidDuplicateArticle){
                moveToNext(articleRuleIndex,
                        candidateArticleIndexOfLow,
                        candidateArticleIndexOfHigh,
                        ruleMap,
                        finalSelectionArticleMap,
                        finalSelectionImageMap,
                        candidateArticleMap,
                        candidateImageMap,
                        candidateArticles,
                        articleRuleSelectedIndexMap,
                        nonUsedValidFeedItemImagesMap,
                        reportComponent,oldTaskImages,feedItemImageMap,isAllowDuplicate);

            }else {
            //check whether existing enough unique images
					if(articleRule.getTotalMinFigCount()>0) { //Check Min Fig Count

		                    // Images matter only when the rule requires at least one figure;
		                    // otherwise the candidate is taken at once.
		                    List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		                    Map<FeedItemImageVO,FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO,FeedItemImageVO>();
		                    Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
		                    
		                    boolean isNeedChkDupImage = true;
		                    if(null == reportComponent.getSubResourceId()
		            				|| (reportComponent.getSubResourceId().longValue() != 1055L
		            				&& reportComponent.getSubResourceId().longValue() != 1053L
		            				&& reportComponent.getSubResourceId().longValue() != 1070L
		            				&& reportComponent.getSubResourceId().longValue() != 1071L)
		            				) { // no need to check Dup images for other subresources
		            			isNeedChkDupImage = false;
		            		}
		                    // Without image checking, only the first candidate image is offered.
		                    // While mustChkImag is true this branch is not taken.
		                    if(!FeedItemDAOv7.mustChkImag && !isNeedChkDupImage) {
		                    	List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId());
		                    	if(null != candiateImageLst && candiateImageLst.size() > 0) {
		                    		uniqueImageList.add(candiateImageLst.get(0));
		                    	}
		                    }else { //Need to check duplicate images
		                    	// The cached old-task results are reused, so backtracking to the
		                    	// same feed item does not compare its images with old task images
		                    	// again.
		                    	if(feedItemImageMap.containsKey(candidateArticle.getFeedItemId())) {
			                    	uniqueImageList = feedItemImageMap.get(candidateArticle.getFeedItemId());		            		
			                    }else {
		                    		// First check duplicate images with old task images
			                        checkDuplicateImagesWithTaskImages(oldTaskImages,
			                                candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()),
			                                jnaDuplicateTaskImageMap, uniqueImageList,reportComponent);
			                        //Store the images not duplicated with task images for this feed item
			                        feedItemImageMap.put(candidateArticle.getFeedItemId(), uniqueImageList);
			                    }

			                    //Then check the images left after the task image check against the selected images
			                    jnaDuplicateImageMap = new HashMap<FeedItemImageVO,FeedItemImageVO>();
								
								// The cached list is not modified; the images that also survive
								// the comparison with images chosen for other rules go into this
								// new list.
								uniqueImageList = new ArrayList<FeedItemImageVO>();
			                    findUnqiueImages(finalSelectionImageMap,
			                    		feedItemImageMap.get(candidateArticle.getFeedItemId()),
			                    		jnaDuplicateImageMap, uniqueImageList,
			                            reportComponent);
		                    }
		                    int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
		                    int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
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

		                    // Same dispatch as in the loose fallback: floating slots first, each
		                    // needing the float ratio, then inline slots, and the remaining images
		                    // are kept as unused.
		                    for (FeedItemImageVO imageVo : uniqueImageList) {
		                            if (articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount) {
                                      if(imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {  // check the width/height ratio of the image
                                        imageVo.setPdmImageType(1);
                                        imageVo.setPdmImageOption("");
                                        selectedImages.add(imageVo);
                                        floatingFigCount++;
                                      }
		                            } else if ( articleRuleMaxInlineFigCount > inlineFigCount) {
		                                    imageVo.setPdmImageType(2);
		                                    imageVo.setPdmImageOption("");
		                                    selectedImages.add(imageVo);
		                                    inlineFigCount++;
		                            } else {
		                                    nonUsedImages.add(imageVo);
		                            }
		                    }
		                    // The candidate fails if floating images number fewer than the minimum
		                    // required plus optional, or inline images fewer than the inline
		                    // minimum. For example, minimums of 1, 1 and 0 need two floating
		                    // images.
		                    if (articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount > floatingFigCount)
		                    {
		                            isNotFoundEnoughImages = true;
		                    }

		                    if (articleRuleMinInlineFigCount > inlineFigCount)
		                    {
		                            isNotFoundEnoughImages = true;
		                    }

		                    if(isNotFoundEnoughImages){//no enough images, move to the other article in the same level
                            log.info("[BestSelection-findProperArticle]taskId->"+reportComponent.getTaskId()
                                    +", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + candidateArticleIndexOfLow
                                    +",  not found ENOUGH unique images"+"->imageCount->"+uniqueImageList.size()
									+", title->" + candidateArticle.getFeedItemHeadline());
		                        moveToNext(articleRuleIndex,
                                    candidateArticleIndexOfLow,
                                    candidateArticleIndexOfHigh,
									ruleMap,
		                                     finalSelectionArticleMap,
		                                     finalSelectionImageMap,
		                                     candidateArticleMap,
											 candidateImageMap,
		                                     candidateArticles,
		                                     articleRuleSelectedIndexMap,
		                                     nonUsedValidFeedItemImagesMap,
		                                     reportComponent,oldTaskImages,feedItemImageMap,isAllowDuplicate);
		                    } else {
                            log.info("[BestSelection-findProperArticle]taskId->"+reportComponent.getTaskId()
                                    +", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + candidateArticleIndexOfLow
                                    +",  found unique images->"+(selectedImages != null && selectedImages.size() > 0 ? selectedImages.get(0): "none")
									+", title->" + candidateArticle.getFeedItemHeadline());
		                        // The pick is stored before recursing, so the next rule's
		                        // duplicate and image checks see it.
		                        finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
		                        if (selectedImages != null && selectedImages.size() > 0){
		                            finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
		                        }
		                        if( nonUsedImages != null && nonUsedImages.size() > 0){
		                            nonUsedValidFeedItemImagesMap.put(candidateArticle.getFeedItemId(), nonUsedImages);
		                        }
                                // Remembered so that a backtrack two levels further down can
                                // resume this rule at this position.
                                articleRuleSelectedIndexMap.put(articleRuleIndex, candidateArticleIndexOfLow);
                                // An accepted group duplicate uses up one of the allowed
                                // exceedances.
                                if(isValidDuplicateArticle)
                                    reportComponent.setActualGroupExceedNum(reportComponent.getActualGroupExceedNum()+1);
		                        //search next article rule with next article rule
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
                                                    reportComponent,oldTaskImages,feedItemImageMap,isAllowDuplicate);
		                    }
					}else {//No Min Fig Count, so directly to choose it.
						// Rules without a figure minimum take the candidate without any image
						// checks.
						finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
						articleRuleSelectedIndexMap.put(articleRuleIndex, candidateArticleIndexOfLow);
						// The last rule returns directly; a further call would return at the index
						// check anyway.
						if(articleRuleIndex + 1 >= ruleMap.size() ) {
							return;
						    
						}else {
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
                                    reportComponent,oldTaskImages,feedItemImageMap,isAllowDuplicate);
						}
						
					}
            }
    }

    /**
     * Chooses what to try after a rejected candidate: the next candidate of the same rule; else
     * the previous rule's next candidate, after clearing this rule; else, at rule 0, clear the
     * rule and stop. Each step recurses instead of looping. Example: rule 0 with [a, b] and rule 1
     * with [a] first pick a for both; a is a duplicate for rule 1, so rule 1 is cleared, rule 0
     * moves to b, and rule 1 then takes a.
     */
    private void moveToNext(Long articleRuleIndex,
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
                            ReportComponent reportComponent
							,List<TaskImageVO> oldTaskImages
							,Map<Long, List<FeedItemImageVO>>  feedItemImageMap
							,boolean isAllowDuplicate
			)	throws DBException {
		
        // Each retry recurses instead of looping, so stack depth grows with the number of
        // candidates and rules tried in one selection, up to MAX_SELECTION_TRIES.
        if(candidateArticleIndexOfLow + 1 <= candidateArticles.size()-1) {
            findProperArticle(articleRuleIndex , 
						    candidateArticleIndexOfLow + 1 , 
							candidateArticleIndexOfHigh ,
							ruleMap,
                            finalSelectionArticleMap ,
                            finalSelectionImageMap ,
                            candidateArticleMap , 
							candidateImageMap,
                            articleRuleSelectedIndexMap , 
                            nonUsedValidFeedItemImagesMap, reportComponent,
                            oldTaskImages, feedItemImageMap,isAllowDuplicate
            		);

        } else if( articleRuleIndex-1 >=0) {

            // The previous rule will need its own previous rule's chosen position; -1 when there
            // is none.
            int veryHighLevelIndex = -1;
            if(articleRuleIndex - 2 >= 0) {
                veryHighLevelIndex = articleRuleSelectedIndexMap.get(articleRuleIndex - 2);
            }
			FeedItemVOv2 currentFeedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
			if(null!=currentFeedItemVo ) {
				finalSelectionImageMap.put(currentFeedItemVo.getFeedItemId(),null);
			}
			// This rule's pick is nulled before backtracking so that it does not count in later
			// checks.
			finalSelectionArticleMap.put(articleRuleIndex,null);
			// The previous rule resumes from its chosen position, carried in
			// candidateArticleIndexOfHigh, and the call then tries the position after it.
			moveToNext(articleRuleIndex - 1,  
					          candidateArticleIndexOfHigh,
							  veryHighLevelIndex,
							  ruleMap,
                              finalSelectionArticleMap ,
                              finalSelectionImageMap ,
                              candidateArticleMap , 
							  candidateImageMap,
							  candidateArticleMap.get(articleRuleIndex - 1),
                              articleRuleSelectedIndexMap , 
                              nonUsedValidFeedItemImagesMap, reportComponent,
							  oldTaskImages, feedItemImageMap,isAllowDuplicate
                            );

        } else  { // If No-proper Exist, Set finalSelection to Null
			// No rule has a candidate left. The selection at rule 0 ends empty, and
			// findBestSelection reports failure.
			FeedItemVOv2 feedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
			if(null!=feedItemVo ) {
				 finalSelectionImageMap.put(feedItemVo.getFeedItemId(),null);
			}
			finalSelectionArticleMap.put(articleRuleIndex,null);
        }
	}

    /**
     * Delegates to ImageJNAUtil with the shared IMAGE_FOLDER; callers read uniqueImageList
     * afterwards as the images left over.
     */
    private void findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
                                List<FeedItemImageVO> candidateImageList,
                                Map<FeedItemImageVO,FeedItemImageVO> jnaDuplicateImageMap,
                                List<FeedItemImageVO> uniqueImageList,
							  ReportComponent reportComponent

    ) {

            ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, candidateImageList , jnaDuplicateImageMap, 
			    uniqueImageList, IMAGE_FOLDER,reportComponent);

		
	}

	/**
	 * Tells whether a candidate repeats an article already picked. An equal id, or an equal
	 * trimmed headline ignoring case, decides at once; otherwise the texts are compared by
	 * TextSimilarityUtil against the today threshold. Only the similarity path fills the log
	 * object and writes a step record.
	 */
	private boolean isDuplicateArticle(Map<Long, FeedItemVOv2> finalSelection, FeedItemVOv2 candidateArticle,
			TextSimilarityLogVO logVo, ReportComponent reportComponent) throws DBException {

		boolean isDuplicate = false;

		// With nothing picked yet, there is nothing to repeat.
		if (finalSelection == null || finalSelection.size() <= 0) {
			return isDuplicate;
		}
		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setStartTime(System.currentTimeMillis());

		// Slot 0 holds the candidate text and the picked texts follow. Slots for null picks stay
		// unfilled; for example, 3 picks with one null leave the last of 4 slots null.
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
		// An id or headline match returns before any similarity call, log id list or step record.
		if (isDuplicate) {
			return isDuplicate;
		}
		textLog.info("Calc Similarity -> feeditemId list ->"+candidateArticle.getFeedItemId()+","+feedItemIdStr.toString());
		logVo.setFeedItemIdList(feedItemIdStr.substring(0, feedItemIdStr.length() - 1));
		logVo.setStartTime(System.currentTimeMillis());
		// A null or negative today threshold falls back to THRESHOLD_WITH_TODAY_ARTICLES.
		double threshold = (reportComponent.getTodayThreshold() != null) && (reportComponent.getTodayThreshold() >= 0) ? reportComponent.getTodayThreshold()
				: TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;
		logVo.setReportComponent(reportComponent);
		isDuplicate = TextSimilarityUtil.isDuplicate(fileContents, threshold, logVo);
		// For the step record only: when no duplicate is found, the candidate is listed among the
		// outputs as well.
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

			// filePaths[0] is never set because the candidate text is not written to a file, so
			// null entries are skipped.
			if (filePaths[mm] != null) {
				File file = new File(filePaths[mm]);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		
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
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		return isDuplicate;
	}

	/**
	 * Delegates to ImageJNAUtil with the shared IMAGE_FOLDER; callers read uniqueImageList
	 * afterwards as the images left over.
	 */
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
		// Returns an empty map, not null, when there are no candidates.
		Map<String, Boolean> similarityMap = new HashMap<String, Boolean>();
		if (null == candidateArticles || candidateArticles.size() == 0) {
			return similarityMap;
		}

		DuplcateArticleCheckVO checkVO = new DuplcateArticleCheckVO();
		// Start positions of each group in the combined content arrays, or -1 when a group is
		// absent. Example, with one id per appended article: 4 old, 3 relevant and 5 current
		// articles give 0, 4 and 7; no old and 3 relevant give -1, 0 and 3.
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
		// The id list covers old, relevant and current articles in the order they were appended.
		tlogVo.setFeedItemIdList(org.hibernate.util.StringHelper.toString(checkVO.getArticleIds().toArray(new Long[checkVO.getArticleIds().size()])));

		if (isUseTextSimilarityCalc) {
			// With similarity on, the util returns the pair map described above; otherwise every
			// current id starts as not duplicated.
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
		// Title matches are added last, so they override the similarity result for the same key.
		similarityMap.putAll(titleDuplicatedMap);

		// Insert failures here are printed, not thrown, so this method never throws DBException.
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
		// The duration is measured on the similarity log, not on the step.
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
			List<Long> articleOutIdLst = new ArrayList<Long>();
			// For the output list: candidates flagged as old-task or other-candidate duplicates
			// are left out, and group duplicates are left out only when groupAllowExceedNum is 0
			// or less.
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
		// Keys put the smaller id first, so the argument order does not matter: 22 and 11 give
		// "11-22", and 11 with null gives "11-".
		String key = null;
		
		// Spring's Assert throws IllegalArgumentException for a null or empty map.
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
		
		// A missing key counts as not duplicate.
		return (similarityMap.get(key) == null) ? false : similarityMap.get(key);
		
	}

	/**
	 * Returns true exactly when the status map already holds the element's id, and in that case
	 * marks the log as not needing a row; otherwise returns false.
	 */
	private boolean isDuplicateArticle(List<TaskArticleVO> oldTaskArticles, FeedItemVOv2 element, TextSimilarityLogVO logVo, Map<Long, FeedItemVOv2> candidateArticleStatusMap) {
		if(candidateArticleStatusMap != null && candidateArticleStatusMap.containsKey(element.getFeedItemId())) {
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(element.getFeedItemId());
			
			
			logVo.setNeedLog(false);
			
			return true;
		}
		
		return false;
	}

	private List<FeedItemVOv2> findCandidateArticles(
			final ReportComponent reportComponent, Article targetArticle,
			String feedInfoIds, MiscOptions miscOptions) throws DBException {
		// Never null: the results of both queries are appended to this list.
		List<FeedItemVOv2> finalResultList = new ArrayList<FeedItemVOv2>();
		// While this is false the image-preferring query is skipped and only the main query runs.
		boolean isNeedImagePerferrable = false;

		boolean isUseCharCountClose = ConfigProperties.getInstance()
				.getBoolean("jobserver.articleSelection.useCharCountClose",
						false);

		String sqlStr = null;

		if (isNeedImagePerferrable
				&& targetArticle.getTotalMaxFigCount().intValue() > 0) {
			sqlStr = SQLHelper.findCandidateArticlesWithImages(feedInfoIds,
					targetArticle, targetArticle.getMiddleCharCount());

			@SuppressWarnings("unchecked")
			List<FeedItemVOv2> resultList = (List<FeedItemVOv2>) QH2
					.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
						@Override
						public void setParameters(PreparedStatement stmt)
								throws SQLException {
							int i = 0;
							stmt.setString(++i,
									reportComponent.getStartDateStr());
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
								element.setFeedItemId(rs
										.getLong(columnIndex++));
								element.setFeedItemData(rs
										.getBytes(columnIndex++));
								element.setFeedItemHeadline(rs
										.getString(columnIndex++));
								element.setPublishDatetime(rs
										.getTimestamp(columnIndex++));
								element.setFeedItemUrl(rs
										.getString(columnIndex++));
								FeedInfo f = new FeedInfo();
								f.setFeedId(rs.getLong(columnIndex++));
								element.setFeedInfo(f);
								element.setCharCount(rs.getLong(columnIndex++));
								element.setLastUpdateDatetime(rs
										.getTimestamp(columnIndex++));
								element.setWordCount(rs.getLong(columnIndex++));
								element.setTextNodeData(rs
										.getBytes(columnIndex++));
								if (reportComponent
										.isAllowedContent(element.getFeedItemHeadline())) {
									log
											.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"
													+ reportComponent
															.getTaskId()
													+ ", find a candidate article(FeedItemId->"
													+ element
															.getFeedItemId());
									resultList.add(element);
								} else {
									log
											.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"
													+ reportComponent
															.getTaskId()
													+ ", a candidate article(FeedItemId->"
													+ element
															.getFeedItemId()
													+ ", title->"
													+ element
															.getFeedItemHeadline()
													+ ", invalid because contains bad keywords/phase("
													+ reportComponent
															.getTitleExclusionKeywords()
													+ ").");
								}

								if (isUseCharCountClose) {
									element.setCloseCharCount(rs
											.getInt(columnIndex++));
								}
							}

							return resultList;
						}
					});

			if (resultList.size() > 0) {
				finalResultList.addAll(resultList);
			}

		}

		// Char-count-close mode uses its own SQL built around the rule's middle char count and
		// binds only the formatted date strings. The default mode binds the datetimes turned into
		// text, then 0, then a max char bound.
		if (isUseCharCountClose) {
			sqlStr = SQLHelper.findCandidateArticlesWithCharCountClose(
					feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());
		} else {
			sqlStr = SQLHelper.findCandidateArticles(feedInfoIds,
					targetArticle, false, 0);
		}

		@SuppressWarnings("unchecked")
		List<FeedItemVOv2> resultList = (List<FeedItemVOv2>) QH2.executeQuery(
				sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;
						if (isUseCharCountClose) {
							stmt.setString(++i, reportComponent.getStartDateStr());
							stmt.setString(++i, reportComponent.getEndDateStr());
						} else {
							stmt
									.setString(++i, reportComponent
											.getDataSelectOptions()
											.getStartDatetime()
											+ "");
							stmt.setString(++i, reportComponent
									.getDataSelectOptions().getEndDatetime()
									+ "");
							stmt.setInt(++i, 0);

							boolean pdmOptionContentClippingFlag = false;
							if (reportComponent.getGenerateOptions()
											   .getPdmOptionContentClippingFlag()
											   .equalsIgnoreCase("true")) {
								pdmOptionContentClippingFlag = true;
							} else {
								pdmOptionContentClippingFlag = false;
							}

							boolean isAllowAutotrimPropertyInJobserver = ConfigProperties.getInstance()
									.getBoolean("jobserver.pdm.isAllowAutotrimPropertyInJobserver", true);

							boolean isTrimContentInJobserver = false;

							if (pdmOptionContentClippingFlag
									&& isAllowAutotrimPropertyInJobserver && targetArticle.isNeedTrim()) {
								isTrimContentInJobserver = true;
							}

							// When the rule may be trimmed in the job server, the bound is
							// 10000000 instead of the rule's max char count.
							if (isTrimContentInJobserver) {
								stmt.setInt(++i, 10000000);
							} else {
								stmt.setInt(++i, targetArticle.getMaxCharCount());
							}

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
							element.setFeedItemHeadline(rs
									.getString(columnIndex++));
							element.setPublishDatetime(rs
									.getTimestamp(columnIndex++));
							element.setFeedItemUrl(rs
									.getString(columnIndex++));
							FeedInfo f = new FeedInfo();
							f.setFeedId(rs.getLong(columnIndex++));
							element.setFeedInfo(f);
							element.setCharCount(rs.getLong(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
							element.setWordCount(rs.getLong(columnIndex++));
							element.setTextNodeData(rs.getBytes(columnIndex++));

							// Rows that fail the title exclusion check are only logged, not kept.
							if (reportComponent
									.isAllowedContent(element.getFeedItemHeadline())) {
								log
										.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"
												+ reportComponent.getTaskId()
												+ ", find a candidate article(FeedItemId->"
												+ element.getFeedItemId());
								resultList.add(element);
							} else {
								log
										.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"
												+ reportComponent.getTaskId()
												+ ", a candidate article(FeedItemId->"
												+ element.getFeedItemId()
												+ ", title->"
												+ element.getFeedItemHeadline()
												+ ", invalid because contains bad keywords/phase("
												+ reportComponent
														.getTitleExclusionKeywords()
												+ ").");
							}

							// In char-count-close mode one more column follows the text data, and
							// it must be read last.
							if (isUseCharCountClose) {
								element.setCloseCharCount(rs
										.getInt(columnIndex++));
							}
						}

						return resultList;
					}
				});

		if (resultList.size() > 0) {
			finalResultList.addAll(resultList);
		}

		return finalResultList;
	}

	private List<TaskImageVO> findRelevantTaskImages(
			StringBuilder relevantTaskIds) throws DBException {
		// An empty id list returns null without a query. Otherwise the ids go to the SQL builder
		// and no parameter is bound.
		if (StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}
		@SuppressWarnings("unchecked")
		List<TaskImageVO> resultList = (List<TaskImageVO>) QH2.executeQuery(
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
							// Columns are read by position: task image id, task id, feed item id,
							// URL, width, height, ratio, size, type, creation, last update.
							element.setTaskImageId(rs.getLong(columnIndex++));
							element.setTaskId(rs.getLong(columnIndex++));
							element.setFeedItemId(rs.getLong(columnIndex++));
							element.setImageUrl(rs.getString(columnIndex++));
							element.setImageWidth(rs.getInt(columnIndex++));
							element.setImageHeight(rs.getInt(columnIndex++));
							element.setImageWHRatio(rs.getFloat(columnIndex++));
							element.setImageSize(rs.getLong(columnIndex++));
							element.setImageType(rs.getString(columnIndex++));
							element.setCreateDatetime(rs
									.getTimestamp(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
							log
									.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->"
											+ element.getTaskId()
											+ ", feeditemId->"
											+ element.getFeedItemId());
							resultList.add(element);
						}

						return resultList;
					}
				});
		return resultList;
	}

	private List<TaskArticleVO> findRelevantTaskArticles(
			StringBuilder relevantTaskIds) throws DBException {
		// An empty id list returns null without a query. Otherwise the ids go to the SQL builder
		// and no parameter is bound.
		if (StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}

		@SuppressWarnings("unchecked")
		List<TaskArticleVO> resultList = (List<TaskArticleVO>) QH2
				.executeQuery(SQLHelper
						.findRelevantTaskArticles(relevantTaskIds),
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
									// Columns are read by position: task article id, task id, page
									// semantics URL, content, page semantics, title, creation,
									// last update, feed item id.
									element.setTaskArticleId(rs
											.getLong(columnIndex++));
									element
											.setTaskId(rs.getLong(columnIndex++));
									element.setPagesemanticsUrl(rs
											.getString(columnIndex++));
									element.setContent(rs
											.getBytes(columnIndex++));
									element.setPagesemantics(rs
											.getBytes(columnIndex++));
									element.setTitle(rs
											.getString(columnIndex++));
									element.setCreateDatetime(rs
											.getTimestamp(columnIndex++));
									element.setLastUpdateDatetime(rs
											.getTimestamp(columnIndex++));
									element.setFeedItemId(rs
											.getLong(columnIndex++));
									log
											.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->"
													+ element.getTaskId()
													+ ", feeditemId->"
													+ element.getFeedItemId());
									resultList.add(element);
								}

								return resultList;
							}
						});
		return resultList;
	}

	private List<TaskInfo> findRelevantTasks(final ReportComponent reportComponent)
			throws DBException {
		@SuppressWarnings("unchecked")
		List<TaskInfo> taskList = (List<TaskInfo>) QH2.executeQuery(
				SQLHelper.findRelevantTasks(), new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;
						// Binds, in order: client id, this task's id, its sub resource id, the
						// back-days start string, and the creation time in the same format.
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
							// Each row gives task id, resource id, sub resource id and creation
							// time, read by position.
							task.setTaskId(rs.getLong(columnIndex++));
							task.setResourceId(rs.getString(columnIndex++));
							task.setSubResourceId(rs.getString(columnIndex++));
							task
									.setCreateDatetime(rs
											.getTimestamp(columnIndex++));
							log
									.info(":::[autopopulate][ForBestSelection-findRelevantTasks]reportComponent.taskId->"
											+ reportComponent.getTaskId()
											+ ", relevantTaskId->"
											+ task.getTaskId());
							taskList.add(task);
						}
						return taskList;
					}
				});
		return taskList;
	}

	/**
	 * Marks candidate articles that duplicate articles of the relevant subresource
	 * tasks, by title or by text similarity, and stores the selection step.
	 * 
	 * @param candidateArticleStatusMap
	 * @param relevantSubResourceTaskArticles
	 * @param logVo
	 * @param reportComponent
	 * @throws DBException
	 */
	public static void isDuplicateWithRelevantSubresourceTaskArticles(
			Map<Long, FeedItemVOv2> candidateArticleStatusMap,
			List<TaskArticleVO> relevantSubResourceTaskArticles,
			TextSimilarityLogVO logVo, ReportComponent reportComponent) throws DBException {
		// Nothing happens unless both collections are non-empty.
		if (candidateArticleStatusMap == null
				|| candidateArticleStatusMap.size() <= 0
				|| relevantSubResourceTaskArticles == null
				|| relevantSubResourceTaskArticles.size() <= 0) {
			return;
		}

		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setStartTime(System.currentTimeMillis());

		Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
		List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
		Map<String, String> groupTaskTitles = new HashMap<String, String>();

		// One slot per relevant article, followed by one per candidate in the status map's
		// iteration order.
		String[] fileContents = new String[relevantSubResourceTaskArticles.size() + candidateArticleStatusMap.size()];
		String[] filePaths = new String[fileContents.length];
		List<String> filesList = new ArrayList<String>();

		String zipFilePath = FileHelper.combinePath(
				ResourceHelper.getBaseDir(), "text-" + UUID.randomUUID() + ".zip");
		int i = 0;
		StringBuffer taskArticleIdStr = new StringBuffer();
		Iterator<TaskArticleVO> articleIt = relevantSubResourceTaskArticles.iterator();
		while (articleIt.hasNext()) {
			TaskArticleVO existArticle = articleIt.next();
			// Titles are matched trimmed and case-sensitive.
			groupTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());

			taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");
			fileContents[i] = existArticle.getContentStr();
			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			if (!filesList.contains(filePaths[i])) {
				filesList.add(filePaths[i]);
			}
			// i advances only while a slot remains after it, so the last write stays in the final
			// slot. Example: 2 relevant articles and 3 candidates give 5 slots, with relevant
			// texts at 0 and 1 and candidates at 2, 3 and 4.
			if (i + 1 < fileContents.length) {
				i++;
			}

		}

		int newCandidateArticlesStartIndex = i; // 创建新文章起始index

		while (candidateArticleStatusMapKeyIt.hasNext()) {
			Long feedItemId = candidateArticleStatusMapKeyIt.next();
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);
			// A title match marks the candidate before any similarity score is computed.
			if (groupTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())) {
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

		// The trailing comma is removed; the list has relevant ids first, then candidate ids.
		logVo.setFeedItemIdList(taskArticleIdStr.substring(0,taskArticleIdStr.length() - 1));
		textLog.info("Calc Similarity -> feeditemId list ->"+ taskArticleIdStr.toString());

		logVo.setStartTime(System.currentTimeMillis());

		// A null or negative group threshold falls back to
		// THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES.
		double threshold = reportComponent.getGroupThreshold() != null && reportComponent.getGroupThreshold().doubleValue() >= 0.0 ?
				reportComponent.getGroupThreshold().doubleValue() : TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
		logVo.setReportComponent(reportComponent);
		// The result is read by position against candidateArticleStatusList, starting from the
		// first candidate.
		List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithRelevantSubResourceTaskArticles(
				fileContents, threshold, logVo, newCandidateArticlesStartIndex);

		String zipUrl = "";
		if (IS_NEED_GENERATE_ZIPFILE) {
			boolean isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix() != null ? logVo.getRealMatrix().toString() : "");
			if (isZipFileReady) {
				int expiredMilliseconds = -1702967296;
				zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(),
						ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
			}
		}
		// Every path is deleted; with the zip switch off, none of the files exists.
		for (i = 0; i < filePaths.length; i++) {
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

		// A title-marked candidate stays marked; only unmarked candidates take the similarity
		// result.
		if (statusList != null && statusList.size() > 0) {
			for (int m = 0; m < statusList.size(); m++) {
				if (!candidateArticleStatusList.get(m).isDuplicateWithRelevantSubresourceTaskArticles()) {
					candidateArticleStatusList.get(m).setDuplicateWithRelevantSubresourceTaskArticles(statusList.get(m).booleanValue());
				}
			}
		}

		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
				+ reportComponent.getGenerateOptions().getTemplateName() + ")");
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
		algorithm = algorithm + "(across group articles)";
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
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
	}

	public static void isDuplicateWithOldTaskArticles(
			Map<Long, FeedItemVOv2> candidateArticleStatusMap,
			List<TaskArticleVO> oldTaskArticles, TextSimilarityLogVO logVo,ReportComponent reportComponent) throws DBException {
		// Returns without a step record when there are no candidates or no old task articles.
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

		// Old article texts come first, then candidate texts, with the same slot rule as in the
		// group check.
		String[] fileContents = new String[oldTaskArticles.size()+candidateArticleStatusMap.size()];
		String[] filePaths = new String[fileContents.length];
		List<String> filesList = new ArrayList<String>();
		String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");

		int i=0;
		StringBuffer taskArticleIdStr = new StringBuffer();
		Iterator<TaskArticleVO> articleIt = oldTaskArticles.iterator();
		while (articleIt.hasNext()) {
			TaskArticleVO existArticle = articleIt.next();
			// Old titles are keyed trimmed and case-sensitive, and a candidate with the same
			// trimmed headline is flagged at once.
			oldTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());

			taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");

			fileContents[i] = existArticle.getContentStr(); //recent task articles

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
		// A null or negative old-articles threshold falls back to THRESHOLD_WITH_OLD_ARTICLES.
		double THRESHOLD_WITH_RECENT_TASK_ARTICLES =
		(reportComponent.getOldArticlesThreshold() != null && reportComponent.getOldArticlesThreshold().doubleValue() >= 0)?
				reportComponent.getOldArticlesThreshold().doubleValue():TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;

		logVo.setReportComponent(reportComponent);
		// Entry m of the result belongs to the m-th candidate added above.
		List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithOldTaskArticles(fileContents, THRESHOLD_WITH_RECENT_TASK_ARTICLES, logVo,newCandidateArticlesStartIndex);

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

				if (!candidateArticleStatusList.get(m).isDuplicateWithOldTaskArticles()) {
					// A title flag that is already set is kept; otherwise the similarity result
					// decides.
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
	 * Marks sidebar candidates as duplicateWithOtherCandidates when their trimmed headline equals
	 * that of an already chosen article, or their text is similar to one above the today
	 * threshold, then writes a step record. Every entry of finalSelectionArticleMap must be
	 * non-null, since its headline is read.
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

		// Chosen texts come first, then candidate texts; the slot index stops at the last slot, as
		// in the other bulk checks.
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

		int newCandidateArticlesStartIndex = i;// set the start index of new candidate articles

		// mark candidates whose headline matches a selected article
		while (candidateArticleStatusMapKeyIt.hasNext()) {//Candidates
			Long feedItemId = candidateArticleStatusMapKeyIt.next();
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);

			// Headlines are compared trimmed and case-sensitive against the chosen articles'
			// headlines.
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
		// A null or negative today threshold falls back to THRESHOLD_WITH_TODAY_ARTICLES.
		double THRESHOLD_WITH_TODAY_ARTICLES =
			(reportComponent.getTodayThreshold() != null && reportComponent.getTodayThreshold().doubleValue() >= 0)?
					reportComponent.getTodayThreshold().doubleValue():TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;
		logVo.setReportComponent(reportComponent);

		// Entry m of the result belongs to the m-th candidate added above.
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
					// A title flag that is already set is kept; otherwise the similarity result
					// decides.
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
