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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Picks one article per template rule from feed items, filtering out items that duplicate
 * back-days tasks or same-day group tasks. Every stage is recorded as a selection step and a calc
 * log.
 */
public class FeedItemDAOv7 extends FeedItemDAO {

	private static final Log log = LogFactory.getLog(FeedItemDAOv7.class);
	private static Log textLog = LogFactory.getLog("acw.text");
	/**
	 * Resolves to "<images.basedir>/duplicate", with "tmp" as the base when the property is unset.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(
			ConfigProperties.getInstance().getString("images.basedir", "tmp"),
			"duplicate");
	private static boolean mustChkImag = true;
	/**
	 * These are the prefixes for articleTitleMap values. The group-duplicate retry tests values
	 * for GROUP_ARTICLE.
	 */
	public static final String  GROUP_ARTICLE = "GROUP_ARTICLE";
	public static final String  BACK_DAYS_ARTICLE = "BACK_DAYS_ARTICLE";
	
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
        	reportComponent.getGenerateOptions().setPdmOptionContentClippingFlag(ConfigProperties.getInstance().getString("jobserver.pdm.pdmOption.contentClippingFlag.defaultValue", "true"));
        }
        // Any value other than a case-insensitive "true", e.g. "yes", turns clipping off.
        if (reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag().equalsIgnoreCase("true"))
        	reportComponent.setPdmOptionContentClippingFlag(true);
        else
        	reportComponent.setPdmOptionContentClippingFlag(false);
        
        // Unlike the clipping flag, this option gets no default. getUseTextSimilarityCalc must be
        // non-null, or a NullPointerException is thrown here.
        if (reportComponent.getGenerateOptions().getUseTextSimilarityCalc().equalsIgnoreCase("true"))
        	reportComponent.setUseTextSimilarityCalc(true);
        else
        	reportComponent.setUseTextSimilarityCalc(false);
        
        // Defaults to true. Trimming in the job server needs this, the clipping flag and the
        // rule's autotrim all to be on.
        boolean isAllowAutotrimPropertyInJobserver = ConfigProperties.getInstance().getBoolean("jobserver.pdm.isAllowAutotrimPropertyInJobserver", true);
        log.info(":::[autopopulate][ForBestSelection] taskId->"+unprocessedTask.getTaskId()+", clientId->"+unprocessedTask.getClientId());
        
        // delete the last time selection log result.
        deleteLastTimeArticleSelectionLog(reportComponent.getTaskId());
        
        // Both bounds are formatted once and reused by the completeness check and every log entry
        // below.
        String startDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getStartDatetime(), "yyyy-MM-dd HH:mm:ss");
        String endDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");
        
        reportComponent.setStartDateStr(startDateStr);
        reportComponent.setEndDateStr(endDateStr);
        
        log.info(":::[autopopulate][ForBestSelection]taskId->"+unprocessedTask.getTaskId()+", startDateStr->"+startDateStr+", endDateStr->"+endDateStr);
        
        // Stays COLORATION_ALL when no subtask matches a fig source. The log legends below read it
        // as 1 color, -1 black and white, 0 all.
        int figSourceColoration = FeedItemImage.COLORATION_ALL;
		List<FigSource> figSourceList = PdmContentXmlUtil.getFigSourceList(reportComponent.getGenerateOptions());
		reportComponent.setFigSourceList(figSourceList);
		
        StringBuilder figSourceFeedIdsb = new StringBuilder();
        String figSourceFeedIds = "";
        
        StringBuilder contentSourceFeedInfoIdsb = new StringBuilder();
        String contentFeedInfoIds = "";
        
        if( unprocessedTask.getSubTasks() != null && unprocessedTask.getSubTasks().size()>0 )
		{
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator();
			
			while(subTaskIt.hasNext())
			{
				UnprocessedSubTask subTask = subTaskIt.next();
				
				switch (subTask.getFeedType())
				{
				// These feed types go into neither id list and skip the completeness check
				// entirely.
				case 2:
				case 3:
				case 4:
				case 31:
					// these feed types are skipped.
					break;
				default:
					boolean isFigSource = false;
					if(figSourceList != null)
					{
						for (int i=0; i<figSourceList.size(); i++)
						{
							// Both empty checks run first, so parseInt only ever sees non-empty
							// text. A non-numeric sourceType still throws NumberFormatException
							// out of this method. The subtask's feed URL must be non-null.
							if (!StringHelper.isEmpty(figSourceList.get(i).getFigSourceUrl()) && !StringHelper.isEmpty(figSourceList.get(i).getSourceType()) && subTask.getFeedUrl().equals(figSourceList.get(i).getFigSourceUrl()) &&
									subTask.getFeedType() == Integer.parseInt(figSourceList.get(i).getSourceType()))
							{
								((FigSource)reportComponent.getFigSourceList().get(i)).setFeedId(subTask.getFeedId());
								// Only the first matching fig source is tagged with this feed id
								// and supplies the coloration. When several subtasks match, the
								// coloration from the last one wins.
								isFigSource = true;
								figSourceColoration = ((FigSource)reportComponent.getFigSourceList().get(i)).getFigColoration();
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
								// This check only runs while the task is younger than the timeout.
								// Until then, a single incomplete required feed holds back the
								// whole task.
								log.info(":::[autopopulate][ForBestSelection]taskId->"+reportComponent.getTaskId()+", the subTask is not complete now. (FeedId->"+subTask.getFeedId()+")");
								// This return happens after the previous run's selection steps
								// were deleted, but before any new step or calc log is written.
								return null;
							}
						}
						
						log.info(":::[autopopulate][ForBestSelection]taskId->"+reportComponent.getTaskId()+", findAllValidRssItems for feedId->"+ subTask.getFeedId());
					}

					// A feed matched to a fig source is used only for fig-source images, never as
					// article content.
					if (isFigSource)
						figSourceFeedIdsb.append(subTask.getFeedId()).append(",");
					else
						contentSourceFeedInfoIdsb.append(subTask.getFeedId()).append(",");
				}
			}
		}
        
		// Drops the trailing comma, so "11,12," becomes "11,12". With no content feeds the string
		// stays empty.
		if (contentSourceFeedInfoIdsb.length() > 0)
			contentFeedInfoIds = contentSourceFeedInfoIdsb.substring(0, contentSourceFeedInfoIdsb.length()-1);
		
		if (figSourceFeedIdsb.length() > 0)
			figSourceFeedIds = figSourceFeedIdsb.substring(0, figSourceFeedIdsb.length()-1);
		
		long continousTimeSet = 0 ;
    	// A null or negative CompareBackdays, or missing data-select options, means 0 back days,
    	// so the window starts at midnight of the creation day. Example: 3 back days and a
    	// creation time of 15:30 on day D give a start of 00:00 on day D-3.
    	if( reportComponent.getDataSelectOptions() != null &&  reportComponent.getCompareBackdays()!=null &&  reportComponent.getCompareBackdays()>=0 ){
    		continousTimeSet = reportComponent.getCompareBackdays();
    	}
    	// The back-day count is cast to int for the calendar shift.
    	Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(), Calendar.DAY_OF_YEAR, (int)-continousTimeSet);
    	backDT = DateHelper.dayStart(backDT);
    	reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));
    	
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
			
			stepVo.setStepComments(comments.toString().getBytes(ConfigProperties.charset));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		// The step is inserted even when encoding fails; it then has no comments.
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		
		// Each stage gets a new step object. The start time is taken before the lookup, so the
		// duration covers it.
		stepVo = new ArticleSelectionStepVO();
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
			// Back-days tasks are logged as created between the window start computed above and
			// this task's own creation time.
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
			// Adding zero days gives the creation time itself. dayStart and dayEnd then bound the
			// creation day for the log.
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
		// Each key is a lowercased, trimmed title. Each value is a prefix, a dash and a feed item
		// id, e.g. "GROUP_ARTICLE-8812". A later put with the same title overwrites the earlier
		// one.
		Map<String, String> articleTitleMap = new HashMap<String, String>();
		
		ReportCalcLogVO logVo = null;
		
		StringBuilder relevantTaskIds = new StringBuilder();
		StringBuilder relevantSubResourceTaskIds = new StringBuilder();
		
		// Without back-days tasks, oldTaskArticles and oldTaskImages stay null, and the later
		// checks receive null.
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
			
			// Titles must be non-null, because they are lowercased and trimmed to form the keys.
			if (oldTaskArticles != null)
			{
				for (int i=0; i<oldTaskArticles.size(); i++)
				{
					articleTitleMap.put(oldTaskArticles.get(i).getTitle().toLowerCase().trim(), BACK_DAYS_ARTICLE + "-" + oldTaskArticles.get(i).getFeedItemId());
				}
			}
		}
			
		logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId()+"");
    	logVo.setStepCommentsStr("End to search relevant tasks' articles and images. "+(StringHelper.isEmpty(relevantTaskIds.toString()) ? "- Not found. " : "- The relevant task ids are "+relevantTaskIds)+". The amount of relevat tasks' articles are "+(oldTaskArticles!=null ? oldTaskArticles.size() : 0)+".");
    	logVo.setCreateDatetime(DateHelper.now());
    	DataHelper2.insertReportCalcLogToDB(logVo);
    	
    	// Same-day group tasks. When there are none, the group article and image lists stay null.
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
    		
			// Re-adding the back-days titles writes the same pairs again. The group titles written
			// after them replace those pairs when the titles are equal, which is what the
			// group-duplicate retry tests for.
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
		
		ContentRules systemRule = ReadContentRules.loadSystemRules(
				reportComponent.getGenerateOptions().getTemplateName(), reportComponent.getGenerateOptions().getPageRanges());	
		log.info("[autopopulate][ForBestSelection]TaskId->"+reportComponent.getTaskId()+", templateName->"+reportComponent.getGenerateOptions().getTemplateName()
				+ "rule->" + JsonHelper.toJsonString(systemRule, ContentRules.class, new String[]{"pageSemanticsInfo"}));

		int selectedArticleCount = 0;
		
		// getMainArticles() must be non-null. A null list skips the main loop, so only sidebars
		// are selected.
		mainArticleList = systemRule.getMainArticles().getArticle();
		
		systemRule.setManualTaskId(unprocessedTask.getTaskId());

		// firstly, to find out all the candidate articles
		List<String> errorMessages = new ArrayList<String>();
		
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();
		
		// key - article index
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		// Each key is the article index, a dash and a feed item id, e.g. "2-8812" for rule 2's
		// candidate 8812. This lets the same feed item carry a separate image list for each rule.
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		// Keyed by fig source id; see the fig-source step below.
		Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap = new HashMap<String, List<FeedItemImageVO>>();
		
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();
			
		// One counter numbers the main, fake-sidebar and sidebar rules, in that order. It keys
		// ruleMap and candidateArticleMap and is the prefix of candidateImageMap keys. Logs show
		// it plus one.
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
		
		Map<Long, FeedItemVOv2> candidateArticleStatusMap = new HashMap<Long, FeedItemVOv2>();
		
		Map<Long, List<FeedItemImageVO>> feedItemImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		deleteLastTimeLog(reportComponent.getTaskId());
		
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
			// All fig-source images are logged and grouped under the first fig source's id,
			// whichever entry the feed actually matched. figSourceList is non-null here, because a
			// non-empty figSourceFeedIds needs a match in it.
			logVo.setStepCommentsStr("figSource #"+figSourceList.get(0).getId()+", the candidate articles' feeditem id are "+ids+".");
			
			// Fig-source images use the matched coloration, while article images below always pass
			// 0.
			candidateImageListMap = findCandidateImages(reportComponent, candidateArticles, figSourceColoration);
			if(candidateImageListMap != null && candidateImageListMap.size()> 0)
			{
				Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
				
				while(imageKeyIt.hasNext())
				{
					Long feedItemIdKey= imageKeyIt.next();
					
					// The first per-article list is stored as the map value itself. Later lists
					// are appended into that same list object.
					if (figSourceCandidateImageMap.containsKey(((FigSource)reportComponent.getFigSourceList().get(0)).getId()))
					{
						figSourceCandidateImageMap.get(((FigSource)reportComponent.getFigSourceList().get(0)).getId()).addAll(candidateImageListMap.get(feedItemIdKey));
					}
					else
					{
						figSourceCandidateImageMap.put(((FigSource)reportComponent.getFigSourceList().get(0)).getId(), candidateImageListMap.get(feedItemIdKey));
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
				stepVo.setArticleOut(getIds(figSourceCandidateImageMap.get(((FigSource)reportComponent.getFigSourceList().get(0)).getId())).getBytes(ConfigProperties.charset));
				stepVo.setStepComments("find the figSource images.".getBytes(ConfigProperties.charset));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
		}
		
		// In this method the flag only changes the "Order by" text written to the step logs.
		boolean isUseCharCountClose = ConfigProperties.getInstance().getBoolean("jobserver.articleSelection.useCharCountClose", false);
		
		if(mainArticleList != null)
		{
			for (Article mainTargetArticle : mainArticleList)
			{
				ruleMap.put(articleIndex, mainTargetArticle);
				pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", mainTargetArticle.getId()));
				
				stepVo = new ArticleSelectionStepVO();
		    	stepVo.setStartTime(System.currentTimeMillis());
				
				log.info(":::[autopopulate][ForBestSelection]TaskId->"+reportComponent.getTaskId()+", articleType->Main Article, articleId->"+mainTargetArticle.getId());
				// Each rule gets its own empty MiscOptions.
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
			
				// Images are looked up only for rules that allow at least one figure. Fake sidebar
				// rules always look them up.
				if (mainTargetArticle.getTotalMaxFigCount() > 0)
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
		
		// candidateArticles holds whatever was assigned last. That is the last main article's
		// candidates, or the fig-source candidates when there is no main article, or null when
		// neither ran.
		checkDuplicateArticle(oldTaskArticles, relevantSubResourceTaskArticles, candidateArticles, true, true, 0.6, 0.5, 0.5, reportComponent, 1);
		
		if (systemRule.getSidebars() != null)
    	{
    		for(Sidebar sidebar : systemRule.getSidebars().getSidebar())
    		{
    			// A sidebar marked select_article_by_pdm (a case-insensitive "true") becomes one
    			// pseudo article. Any other sidebar contributes one rule per article.
    			if(!StringHelper.isEmpty(sidebar.getSelect_article_by_pdm()) && sidebar.getSelect_article_by_pdm().equalsIgnoreCase("true"))
    			{
					// 50 is used when max_article_count is missing or not an integer, because
					// parseInt throws NumberFormatException in both cases.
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
					// The id is the index plus one, matching the one-based numbering in the logs.
					// No pdmArticleDesc entry is added for this rule.
					fakeSidebarArticle.setId(articleIndex.intValue()+1);
					fakeSidebarArticle.setMaxArticleCount(maxSideBarArticleCount);
					// The optional figure range runs from 0 to the article count, e.g. "0 50".
					fakeSidebarArticle.setOptional_fig("0 " + maxSideBarArticleCount);
					
					ruleMap.put(articleIndex, fakeSidebarArticle);
					
					stepVo = new ArticleSelectionStepVO();
			    	stepVo.setStartTime(System.currentTimeMillis());
					
					log.info(":::[autopopulate][ForBestSelection]TaskId->"+reportComponent.getTaskId()+", articleType->Fake Sidebar Article, sidebar->"+sidebar.getName()+", articleId->"+(articleIndex+1));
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
			
		// Collapses all rule lists into one entry per feed item id, so the similarity checks below
		// see each feed item once. For each id, the first object seen is kept.
		if (candidateArticleMap != null && candidateArticleMap.size()> 0)
		{
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			
			while(candidateArticleKeyIt.hasNext())
			{
				Long candidateArticleKey = candidateArticleKeyIt.next();
				
				List<FeedItemVOv2> feedItemVOList = candidateArticleMap.get(candidateArticleKey);
									
				for(FeedItemVOv2 element : feedItemVOList)
				{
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
			// The threshold only feeds the log text. A null or negative configured value falls
			// back to the TextSimilarityUtil default; e.g. OldArticlesThreshold -1 logs
			// THRESHOLD_WITH_OLD_ARTICLES.
			double threshold = -1;
			// check duplicate
			if (reportComponent.isUseTextSimilarityCalc())
			{
				// Sets the duplicate flags on the entries in candidateArticleStatusMap. The filter
				// below reads those flags from the candidate lists.
				isDuplicateWithOldTaskArticles(candidateArticleStatusMap, oldTaskArticles, tlogVo, reportComponent);
				insertTextSimilarityLogToDB(tlogVo);
				
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				threshold = (reportComponent.getOldArticlesThreshold() != null && reportComponent.getOldArticlesThreshold().doubleValue()>=0) ? reportComponent.getOldArticlesThreshold().doubleValue() : TextSimilarityUtil.THRESHOLD_WITH_OLD_ARTICLES;
				logVo.setStepCommentsStr("Calc text similarity with old task articles. The feeditem ids are "+(StringHelper.isEmpty(tlogVo.getFeedItemIdList())? "none" : tlogVo.getFeedItemIdList()) + ". Threshold-" + threshold);
				logVo.setCreateDatetime(DateHelper.now());
		    	DataHelper2.insertReportCalcLogToDB(logVo);
			}
			
			tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(reportComponent.getTaskId());
			tlogVo.setClientId(reportComponent.getClientId());
			tlogVo.setResourceId(reportComponent.getResourceId() + "");
			// Only this similarity log carries the report component.
			tlogVo.setReportComponent(reportComponent);
			
			if (reportComponent.isUseTextSimilarityCalc())
			{
				isDuplicateWithRelevantSubresourceTaskArticles(candidateArticleStatusMap, relevantSubResourceTaskArticles, tlogVo, reportComponent);
				insertTextSimilarityLogToDB(tlogVo);
				
				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				// The group threshold falls back the same way, to
				// THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES.
				threshold = (reportComponent.getGroupThreshold() != null && reportComponent.getGroupThreshold().doubleValue() >=0) ? reportComponent.getGroupThreshold().doubleValue() : TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
				logVo.setStepCommentsStr("Calc text similarity with relevant subResource task articles. The feeditem ids are "+(StringHelper.isEmpty(tlogVo.getFeedItemIdList())? "none" : tlogVo.getFeedItemIdList()) + ". Threshold-" + threshold);
				logVo.setCreateDatetime(DateHelper.now());
		    	DataHelper2.insertReportCalcLogToDB(logVo);
			}
			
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
						// Headlines are lowercased here but not trimmed, while the map keys are
						// trimmed. A headline with surrounding spaces therefore does not match its
						// stored title. A null or empty headline becomes "".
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
				
				// The filtered list replaces the original under the same key, even when it ends up
				// empty, so the rule key itself stays in the map.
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
				// Keys are zero-based, so the log shows key + 1.
				logVo.setStepCommentsStr("Article #"+(candidateArticleKey+1)+". Best Selection->Acutal candidate articles - " + ids.toString());
				logVo.setCreateDatetime(DateHelper.now());
		    	DataHelper2.insertReportCalcLogToDB(logVo);
			}
		}
		
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		// The first pass excludes group duplicates. The retry below allows them when the component
		// permits.
		boolean isAllowDuplicate = false;
		
		boolean isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, systemRule);
		
		// Runs only when the strict pass failed and the component allows group duplicates.
		// Old-task duplicates stay excluded either way.
		if (!isFoundMatchedArticles && reportComponent.isAllowGroupDuplicate() && candidateArticleMap != null && candidateArticleMap.size()> 0)
		{
			Iterator<Long> candidateArticleKeyIt = candidateArticleMap.keySet().iterator();
			
			// record the log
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
						String title = StringHelper.isEmpty(element.getFeedItemHeadline()) ? "" : element.getFeedItemHeadline();
						
						// this is to filter out all the old task articles.
						if (element.isDuplicateWithOldTaskArticles())
						{
							
						}
						else if (!articleTitleMap.containsKey(title.toLowerCase()) || (articleTitleMap.containsKey(title.toLowerCase()) && articleTitleMap.get(title.toLowerCase()).contains(GROUP_ARTICLE)))
						{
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
			
			// The retry reuses the result maps from the failed pass.
			isAllowDuplicate = true;
			isFoundMatchedArticles = findBestSelection(ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, systemRule);
		}
		
		// Fig-source images are picked only after articles were placed, and go into the same image
		// map.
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
		
		// Makes sure the list exists before rule results are appended to it.
		if (reportComponent.getPageSemanticsMetas() == null)
		{
			reportComponent.setPageSemanticsMetas(new ArrayList<>());
		}
		// Only rules that carry a page semantics meta contribute. Each such rule adds one entry to
		// each of the three collections, so they stay in step.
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
				// Fresh maps, so the loose pass does not mix with the strict pass's results.
				finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
				finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();
				ruleMap = new HashMap<Long, Article>();
				
				stepVo = new ArticleSelectionStepVO();
		    	stepVo.setStartTime(System.currentTimeMillis());
				
		    	// candidateArticleStatusMap is empty when no rule produced candidates.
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
				
				// Returned even when nothing was found; only the flag differs.
				return reportComponent;
			}
			
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId()+"");
			// Priority 0 is logged as "--auto", and any other value as "--manual".
			logVo.setStepCommentsStr("No valid articles found now. " + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
			logVo.setCreateDatetime(DateHelper.now());
	    	DataHelper2.insertReportCalcLogToDB(logVo);
			
			log.info(":::[autopopulate][ForBestSelection]return NULL for taskId->"+unprocessedTask.getTaskId());
			// Before the timeout, a failed selection returns null, the same result as an
			// incomplete required feed. The return value alone does not tell the two cases apart.
			return null;
		}
	}

}
