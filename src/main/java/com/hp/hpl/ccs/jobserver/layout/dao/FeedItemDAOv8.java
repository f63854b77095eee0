package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.bean.options.TextFilterOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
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
 * Chooses articles and images for a report task on top of FeedItemDAO, writing each step to the
 * selection step log and the calculation log.
 */
public class FeedItemDAOv8  extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv8.class);
	private static Log textLog = LogFactory.getLog("acw.text");
	
	/**
	 * Resolved once at class load from images.basedir (default "tmp") plus a "duplicate"
	 * subfolder. A later configuration change does not move it.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(
			ConfigProperties.getInstance().getString("images.basedir",
					"tmp"), "duplicate");
	
	private static boolean mustChkImag = true;
	public static final String GROUP_ARTICLE = "GROUP_ARTICLE";
	public static final String BACK_DAYS_ARTICLE = "BACK_DAYS_ARTICLE";
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;
	
	/**
	 * Fallback for jobserver.closeCharCount.maxRate when that key is missing or not a number.
	 */
	public static Double MAX_CLOSE_CHAR_COUNT_RATE = 0.25;

	public static final boolean IS_LOOSE_RULE_TEST = false;
	/**
	 * Each step record is opened in one guarded block and finished in another. Both test this
	 * flag, so stepVo is only touched after it was created.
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
		
		// An empty clipping flag is filled from configuration, default "true", and written back
		// into the generate options. Later readers of those options therefore see the filled
		// value.
		if(StringHelper.isEmpty(reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag())){
			reportComponent.getGenerateOptions().setPdmOptionContentClippingFlag(ConfigProperties.getInstance().getString("jobserver.pdm.pdmOption.contentClippingFlag.defaultValue", "true"));
		}
		// Any value other than a case-insensitive "true", such as "yes" or "1", disables clipping.
		if(reportComponent.getGenerateOptions().getPdmOptionContentClippingFlag().equalsIgnoreCase("true")){
			reportComponent.setPdmOptionContentClippingFlag(true);
		}else{
			reportComponent.setPdmOptionContentClippingFlag(false);
		}
		
		// Unlike the clipping flag, these two options get no default here, so
		// getUseTextSimilarityCalc and getCheckSameArticleTitle must be non-null. Only a
		// case-insensitive "true" turns them on.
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
		
		// The configured rate is read as text so that a malformed value can be ignored: "abc"
		// leaves 0.25 in place.
		String maxCloseCharCountRateStr = ConfigProperties.getInstance().getString("jobserver.closeCharCount.maxRate", MAX_CLOSE_CHAR_COUNT_RATE + "");
		double maxCloseCharCountRate = MAX_CLOSE_CHAR_COUNT_RATE;
		try {
			maxCloseCharCountRate = Double.parseDouble(maxCloseCharCountRateStr);
		}catch(Exception e) {}
		reportComponent.setMaxCloseCharCountRate(maxCloseCharCountRate);
		
		// Auto trim is allowed when the key is absent.
		boolean isAllowAutotrimPropertyInJobserver = ConfigProperties.getInstance().getBoolean("jobserver.pdm.isAllowAutotrimPropertyInJobserver", true);
		reportComponent.setAllowAutotrimPropertyInJobserver(isAllowAutotrimPropertyInJobserver);
		
		log.info(":::[autopopulate][ForBestSelection] taskId->" + unprocessedTask.getTaskId()
				+ ", clientId->" + unprocessedTask.getClientId());
		
		// 每次重算，删除上次的选文过程log
		deleteLastTimeArticleSelectionLog(reportComponent.getTaskId());
		
		// 确定起始时间
		String startDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getStartDatetime(), "yyyy-MM-dd HH:mm:ss");
		// Both ends use "yyyy-MM-dd HH:mm:ss", the same form used for the relevant-task start time
		// below.
		String endDateStr = DateHelper.toString(unprocessedTask.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");
		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);
		
		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId()
				+ ", startDateStr->" + startDateStr + ", endDateStr->" + endDateStr);
		
		///////////////////////////////////////////////////////////////
		// 计算配图源
		int figSourceColoration = FeedItemImage.COLORATION_ALL;
		// May be null; the matching loop below checks for that.
		List<FigSource> figSourceList = PdmContentXmlUtil.getFigSourceList(reportComponent.getGenerateOptions());
		reportComponent.setFigSourceList(figSourceList);
		StringBuilder figSourceFeedIdsb = new StringBuilder();
		String figSourceFeedIds = "";
		StringBuilder contentSourceFeedInfoIdsb = new StringBuilder();
		String contentFeedInfoIds = "";
		
		Map<Long, TextFilterOptions> textFilterMap = new HashMap<Long, TextFilterOptions>();
		if (unprocessedTask.getSubTasks() != null
				&& unprocessedTask.getSubTasks().size() > 0) {
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator();

			while (subTaskIt.hasNext()) {
				UnprocessedSubTask subTask = subTaskIt.next();

				// Keyed by feed id, so when two sub tasks share a feed, the later one's filter
				// options replace the earlier.
				textFilterMap.put(subTask.getFeedId(), subTask.getTextFilterOptions());
				
				// Feed types 2, 3, 4 and 31 supply neither content nor figures, but their text
				// filter options were already put in the map above.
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
							// A sub task is a figure source only when both its URL and its feed
							// type match a figure source entry. The entry's source type must parse
							// as an integer, or parseInt throws. The first matching entry wins,
							// and its coloration replaces figSourceColoration, so with several
							// matching sub tasks the last one's coloration is used.
							if(!StringHelper.isEmpty(figSourceList.get(i).getFigSourceUrl())
								&& !StringHelper.isEmpty(figSourceList.get(i).getSourceType())
								&& subTask.getFeedUrl().equals(figSourceList.get(i).getFigSourceUrl())
								&& subTask.getFeedType().intValue() == Integer.parseInt(figSourceList.get(i).getSourceType())) {
								((FigSource) reportComponent.getFigSourceList().get(i)).setFeedId(subTask.getFeedId());
								isFigSource = true;
								figSourceColoration = ((FigSource) reportComponent.getFigSourceList().get(i)).getFigColoration();
								break;
							}
						}
					
					log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId()+ ", subTask->" + subTask.getSubTaskId()
							+ ", isRequireComplete->" + subTask.isRequireComplete());
					
					// A sub task that requires completeness blocks selection until its feed items
					// for the date range are complete, but only until a deadline: the task's
					// creation time plus the configured hours times 3,600,000 ms. With the default
					// of 2 the wait ends 7,200,000 ms, two hours, after creation. After that an
					// incomplete feed is used as it is.
					if(subTask.isRequireComplete()) { // 需依赖进度——判断进度依赖
						// 超时则不再等待进度
						if(new Timestamp(System.currentTimeMillis()).after(new Timestamp(unprocessedTask.getCreateDatetime().getTime() + 3600000 
										* ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout", 2L)))) {
						
						}else if(!(checkFeedItemComplete(subTask.getFeedId(), reportComponent.getStartDateStr(), reportComponent.getEndDateStr()))) {
							log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId() + ", the subTask is not complete now. (FeedId->" + subTask.getFeedId() + ")");
							// Returning here comes after the previous step log was already deleted
							// and before any new step row is written. So an early null on an
							// incomplete feed leaves no selection record for this run.
							return null;
						}
						
						log.info(":::[autopopulate][ForBestSelection]taskId->" + reportComponent.getTaskId() + ", findAllValidRssItems for feedId->" + subTask.getFeedId());
						
						// find relevant articles from feed in this report
						if(isFigSource) {
							// Ids are joined with a trailing comma that is stripped after the
							// loop. Each feed goes to exactly one of the two lists.
							figSourceFeedIdsb.append(subTask.getFeedId()).append(",");
						}else{
							contentSourceFeedInfoIdsb.append(subTask.getFeedId()).append(",");
						}
					}else{
						// find relevant articles from feed in this report
                        if(isFigSource) {
                            figSourceFeedIdsb.append(subTask.getFeedId()).append(",");
						}else{
							contentSourceFeedInfoIdsb.append(subTask.getFeedId()).append(",");
						}
					}
					break;
				}
			}
		}

		// The trailing comma is removed next, so "11,12," becomes "11,12". When no feed qualifies
		// the id strings stay empty, and an empty figure id string skips the figure-source step
		// below.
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
		// A missing data selection option, or a null or negative compareBackdays, leaves the
		// look-back at zero days, so only tasks from the creation day count.
		if (reportComponent.getDataSelectOptions() != null
				&& reportComponent.getCompareBackdays() != null
				&& reportComponent.getCompareBackdays() >= 0) {
			continousTimeSet = reportComponent.getCompareBackdays(); // 连贯时长，以天为单位
		}

		// 相关任务起始时间点：任务创建时间往前 compareBackdays 天的零点
		Timestamp backDT = DateHelper.add(unprocessedTask.getCreateDatetime(),  Calendar.DAY_OF_YEAR, (int)-continousTimeSet);
		// Truncating to the day start means a task created at 15:30 with compareBackdays 3 looks
		// back to 00:00:00 three days earlier, not to 15:30.
		backDT = DateHelper.dayStart(backDT);
		reportComponent.setRelevantTaskStartDateTime(DateHelper.toString(backDT, "yyyy-MM-dd HH:mm:ss"));

		// to write log for analysis article selection process
		ArticleSelectionStepVO stepVo = null;
		
		if (IS_RECORD_SELECTION_PROCESS) {
			stepVo = new ArticleSelectionStepVO();
			
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_INFO);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: " + reportComponent.getGenerateOptions().getTemplateName() + ")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId() + "");
			stepVo.setCreateDatetime(DateHelper.now());
			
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
				// An encoding failure leaves the step comments unset, but the step row is still
				// inserted.
				stepVo.setStepComments(comments.toString().getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			DataHelper2.insertArticleSelectionStepToDB(stepVo);
		}

		/////////////////////////////////////////////////////////
		// 过去N天任务
		if (IS_RECORD_SELECTION_PROCESS) {
			// The start time is taken right before the query, so the recorded duration covers only
			// findRelevantTasks.
			stepVo = new ArticleSelectionStepVO();
			stepVo.setStartTime(System.currentTimeMillis());
		}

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
				// Adding zero days keeps the creation time. The logged range is the whole calendar
				// day of creation.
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
		// These stay empty when nothing is found. The log texts below print "Not found" or "none"
		// for an empty id list.
		StringBuilder relevantTaskIds = new StringBuilder();
		StringBuilder relevantSubResourceTaskIds = new StringBuilder();

		// With no past tasks, oldTaskArticles and oldTaskImages stay null and are passed on as
		// null to the duplicate check and to the selection.
		if (taskList != null && taskList.size() > 0) {
			relevantTaskIds = new StringBuilder(getIds(taskList));
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}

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
		
		// This summary row is written even when no past task exists, with an article count of 0.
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
		
		// Same steps for today's tasks in the same group. With none found, the group article and
		// image lists stay null.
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
		
		reportComponent.setSystemRules(systemRule);
		// getMainArticles() must be non-null for the loaded rules. The list inside may be null, in
		// which case only sidebars are considered.
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		systemRule.setManualTaskId(unprocessedTask.getTaskId());
		
		List<String> errorMessages = new ArrayList<String>();
		
		// Every map keyed by Long uses articleIndex: the running slot number shared by the main
		// articles and then the sidebar articles, in template order.
		Map<Long, Article> ruleMap = new HashMap<Long, Article>(); // 规则内存对象
		Map<Long, List<FeedItemVOv2>> rawCandidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>(); // 原始候选文章集合
		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>(); // 候选文章集合
		// Keys have the form "articleIndex-feedItemId". For example, "2-98765" is feed item 98765
		// as a candidate of slot 2, so the same feed item can hold images for several slots.
		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>(); // 备选图集合
		// All figure-source images are pooled under the id of the first figure source, whichever
		// source actually matched.
		Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap = new HashMap<String, List<FeedItemImageVO>>(); // 配图源备选图集合
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>(); // 文章描述
		
		// Starts at 0 and grows by one per slot. It keeps counting across the main-article and
		// sidebar loops, so sidebar slots never reuse a main slot's key.
		Long articleIndex = 0l;
		
		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;		
		
		Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		Map<Long, FeedItemVOv2> candidateArticleStatusMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> feedItemImageMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		Map<String, Boolean> similarityMap = null;
		
		// 对当前取得的所有文章进行排重检查
		List<FeedItemVOv2> allRawCandidates = null;
		
		// for logging info during article selecting
		deleteLastTimeLog(reportComponent.getTaskId());
		// Collects the readable trace that is written as one log row when the method returns.
		StringBuilder selectionProcessDesc = new StringBuilder();
		selectionProcessDesc.append("==================\n")
			.append("Checking Duplicate articles with old / relevant task articles\n")
			.append("==================\n");
		
		// 配图
		if (!StringHelper.isEmpty(figSourceFeedIds)) {
			log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", figSource->" + figSourceFeedIds 
					 + ", coloration(1-color,-1-bw,0-all)->" + figSourceColoration);
			
			if (IS_RECORD_SELECTION_PROCESS) {
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}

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
				// figSourceFeedIds is only non-empty when some figure source matched, so
				// figSourceList has at least one entry here and get(0) succeeds.
				logVo.setStepComments(("figSource #" 
										+ figSourceList.get(0).getId()+", the candidate articles' feeditem id are "
										+ ids + ".").getBytes(ConfigProperties.charset));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			
			// A null article rule means images are searched for the figure sources as a whole,
			// with the coloration of the matched source.
			candidateImageListMap = findCandidateImages(reportComponent, candidateArticles,
					figSourceColoration, null);

			// 将候选图以配图源ID进行存储
			if (candidateImageListMap != null && candidateImageListMap.size() > 0) {
				Iterator<Long> imageKeyIt = candidateImageListMap.keySet()
						.iterator();

				while (imageKeyIt.hasNext()) {
					Long feedItemIdKey = imageKeyIt.next();

					// The first feed item's image list is stored by reference and later lists are
					// appended into it. That list inside candidateImageListMap therefore grows as
					// well.
					if(figSourceCandidateImageMap.containsKey(((FigSource) reportComponent.getFigSourceList().get(0)).getId())) {
						figSourceCandidateImageMap.get(((FigSource) reportComponent.getFigSourceList().get(0)).getId()).addAll(candidateImageListMap.get(feedItemIdKey));
					}else{
						figSourceCandidateImageMap.put(((FigSource) reportComponent.getFigSourceList().get(0)).getId(),
	                            candidateImageListMap.get(feedItemIdKey));
					}
				}
			}
			
			try {
				// The amount counts feed items that have candidate images, i.e. the keys of the
				// map, not the images themselves.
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
					
					// May pass null when no figure-source image was found.
					stepVo.setArticleOut(getIds(figSourceCandidateImageMap.get(((FigSource) reportComponent.getFigSourceList().get(0)).getId())).getBytes(ConfigProperties.charset));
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
				// Trimming in the job server is switched on only when the task allows clipping,
				// the configuration allows auto trim and the rule asks for trim. It is never
				// switched off here.
				if(reportComponent.isPdmOptionContentClippingFlag() &&
						reportComponent.isAllowAutotrimPropertyInJobserver() &&
						mainTargetArticle.isNeedTrim()){
					mainTargetArticle.setTrimContentInJobserver(true);
				}
				
				ruleMap.put(articleIndex, mainTargetArticle);
				pdmArticleDesc.put(articleIndex, String.format("MainArticle #%d", 
						mainTargetArticle.getId()));
				
				if(IS_RECORD_SELECTION_PROCESS) {
					stepVo = new ArticleSelectionStepVO();
					stepVo.setStartTime(System.currentTimeMillis());
				}

				log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Main Article, articleId->" + mainTargetArticle.getId());
				
				candidateArticles = findCandidateArticles(reportComponent, mainTargetArticle, 
						contentFeedInfoIds, new MiscOptions()); // 查找MainArticle生命周期开始
				
				// Both candidate maps get the same list at first. After the duplicate check the
				// filtered map gets a new list, while the raw map keeps the original.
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
						stepVo.setParameters(("Select MainArticle #" + mainTargetArticle.getId() + ",\n" 
								  + "FeedIds: " + contentFeedInfoIds + ",\n" 
								  + "Article time range: [" + reportComponent.getStartDateStr() + ", " + reportComponent.getEndDateStr() + "]\n"
								  + "isRequireImage: " + mainTargetArticle.isNeedImage() + ",\n"
								  + "Image: [" + mainTargetArticle.getTotalMinFigCount() + ", " + mainTargetArticle.getTotalMaxFigCount() + "],\n"
								  + "NeedTrim: " + mainTargetArticle.isTrimContentInJobserver() + ", (autoTrim: " + mainTargetArticle.isNeedTrim() 
								  		+ ", PdmOptionContentClippingFlag: " + reportComponent.isPdmOptionContentClippingFlag()+ ", isAllowAutotrimPropertyInJobserver: " + reportComponent.isAllowAutotrimPropertyInJobserver() + ")\n"
								  + "Order by: " + (!StringHelper.isEmpty(mainTargetArticle.getUseCloseCharCount()) && mainTargetArticle.getUseCloseCharCount().equalsIgnoreCase("true") ? ("ABS(CHAR_COUNT - " + mainTargetArticle.getMiddleCharCount() + ") ASC, ") : "") + "PUBLISH_DATETIME DESC").getBytes(ConfigProperties.charset));
						stepVo.setArticleOut(getIds(candidateArticles).getBytes(ConfigProperties.charset));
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
				// findCandidateArticles must return a list, possibly empty, because size() below
				// is called without a null check.
				StringBuilder ids = new StringBuilder(getIds(candidateArticles));
				try {
					logVo.setStepComments(("MainArticle #"+ mainTargetArticle.getId()
											+ ", the candidate articles' total number is "+ candidateArticles.size()
											+ ", and their feeditem id are " + ids + ".")
										 .getBytes(ConfigProperties.charset));
				}catch(UnsupportedEncodingException e1){
					e1.printStackTrace();
				}
				
				// Images are looked up only when the rule allows at least one figure. Otherwise no
				// key for this slot enters candidateImageMap.
				if (mainTargetArticle.getTotalMaxFigCount() > 0) {
					Integer articleImageColoration = FeedItemImage.COLORATION_ALL;
					
					// A coloration that is not an integer falls back to COLORATION_ALL rather than
					// failing the slot.
					if(!StringHelper.isEmpty(mainTargetArticle.getImageColoration())) {
						try{
							articleImageColoration = Integer.parseInt(mainTargetArticle.getImageColoration());
						}catch(Exception e){}
					}
					
					candidateImageListMap = findCandidateImages(reportComponent, candidateArticles,
							articleImageColoration, mainTargetArticle);
					
					// 将候选图以articleIndex-feedItemId进行存储
					if(candidateImageListMap != null && candidateImageListMap.size() > 0) {
						Iterator<Long> imageKeyIt = candidateImageListMap.keySet().iterator();
						
						while(imageKeyIt.hasNext()) {
							Long feedItemIdKey = imageKeyIt.next();
							
							// Example key: slot 0 with candidate feed item 12345 gives "0-12345".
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
				
				articleIndex++;
			}
		}
		
		// 查找文章开始
		if (systemRule.getSidebars() != null) {						
			for (Sidebar sidebar : systemRule.getSidebars().getSidebar()) {
				// When the sidebar leaves article choice to PDM, one fake article stands for the
				// whole sidebar and takes a single slot.
				if(!StringHelper.isEmpty(sidebar.getSelect_article_by_pdm()) && sidebar.getSelect_article_by_pdm().equalsIgnoreCase("true")) {//构建一个临时的article，用于支持findCandidateArticle的调用
					// Used when max_article_count is missing or not a number. parseInt also throws
					// NumberFormatException for null, so null falls back here too.
					int maxSideBarArticleCount = 25;
					try{
						maxSideBarArticleCount = Integer.parseInt(sidebar.getMax_article_count());
					}catch(NumberFormatException e){}
					
					// The fake article id is the 1-based slot number: after three main articles,
					// articleIndex is 3 and the id is 4. No pdmArticleDesc entry is made for it.
					Article fakeSidebarArticle = initialFakeSidebarArticle(articleIndex.intValue()+1, sidebar, maxSideBarArticleCount);
					ruleMap.put(articleIndex, fakeSidebarArticle);
					
					if(IS_RECORD_SELECTION_PROCESS) {
						stepVo = new ArticleSelectionStepVO();
						stepVo.setStartTime(System.currentTimeMillis());
					}

					log.info(":::[autopopulate][ForBestSelection]TaskId->" + reportComponent.getTaskId() + ", articleType->Fake Sidebar Article, sidebar->" + sidebar.getName() + ", articleId->" + (articleIndex+1));
					candidateArticles = findCandidateArticlesForFakeSideBarArticles(reportComponent, fakeSidebarArticle, 
							contentFeedInfoIds, new MiscOptions());
					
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
					// Otherwise each article rule in the sidebar gets its own slot and is handled
					// like a main article.
					for(Article sidebarTargetArticle : sidebar.getArticle()){
						if(reportComponent.isPdmOptionContentClippingFlag() &&
								reportComponent.isAllowAutotrimPropertyInJobserver() &&
								sidebarTargetArticle.isNeedTrim()){
							sidebarTargetArticle.setTrimContentInJobserver(true);
						}
						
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
			// Each feed item appears once in candidateArticleStatusMap even when it is a candidate
			// for several slots. The object met first is kept, so its duplicate flags are the ones
			// that count for every slot.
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
			
			while (rawCandidateArticleKeyIt.hasNext()) {
				Long rawCandidateArticleKey = rawCandidateArticleKeyIt.next();
				List<FeedItemVOv2> feedItemVOList = rawCandidateArticleMap
						.get(rawCandidateArticleKey);
				List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();

				if (feedItemVOList != null) {
					for (FeedItemVOv2 element : feedItemVOList) {
						// element may be a different object for the same feed item, so its status
						// is always read from the shared one.
						FeedItemVOv2 elementWithStatus = candidateArticleStatusMap.get(element.getFeedItemId());
						
						if(elementWithStatus != null) {
							// In this first pass, items that duplicate either past-task or
							// group-task articles are dropped and only noted in the trace.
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
				
				// This replaces the list that was shared with rawCandidateArticleMap. The raw
				// lists stay intact for the retry pass and the loose rule.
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
		
		// The first pass excludes duplicates of both kinds.
		boolean isAllowDuplicate = false;
		boolean isFoundMatchedArticles = false;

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
		
		// The second pass runs only when group duplicates are allowed and there were raw
		// candidates. It rebuilds every slot from the raw lists and drops only duplicates of
		// past-task articles.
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
				
				// Tells findBestSelection that this is the relaxed pass.
				isAllowDuplicate = true;
				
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
			// With figure sources configured, the final images are taken from the pooled
			// figure-source images, with the past-task images passed in as well.
			if(reportComponent.getFigSourceList() != null && reportComponent.getFigSourceList().size() > 0) {
				// 配图源图片
				findProperFigSourceImages(reportComponent, oldTaskImages, figSourceCandidateImageMap, finalSelectionImageMap);
			}
		}
		
		// 删除废弃图片
		removeTmpImageFile(tmpTaskImageVOMap, tmpFeedItemImageVoMap);
		
		if (errorMessages.size() > 0) {
			reportComponent.getMessages().addAll(errorMessages);
		}
		
		// Created here so the collection below can add without a null check.
		if(reportComponent.getPageSemanticsMetas() == null) {
			reportComponent.setPageSemanticsMetas(new ArrayList<>());
		}
		
		// 收集选中文章的 PageSemanticsMeta
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		// Only rules that received a page semantics meta during selection contribute. For each,
		// the used feed item id and that slot's article from finalSelectionArticleMap are
		// recorded.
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
		
		log.info(":::[autopopulate][ForBestSelection]taskId->" + unprocessedTask.getTaskId() 
				+ ", errorMessages.size - " + errorMessages.size()
				+ ", isFoundMatchedArticles - " + isFoundMatchedArticles);
		// 判断定向与主版版面是否均被找到内容，如找到则返回
		if (errorMessages.size() == 0 && isFoundMatchedArticles) { // 全部版面均被找到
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
			// Past the same deadline used for the completeness check, both maps start empty and
			// every slot is refilled by the loose rule. From here on the method returns a
			// component even when nothing was found.
			finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>(); // 最终选用的图片

			if(IS_RECORD_SELECTION_PROCESS) {
				stepVo = new ArticleSelectionStepVO();
				stepVo.setStartTime(System.currentTimeMillis());
			}
			// 使用宽松法则查找文章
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
			// Loose-rule results are collected the same way as after the normal selection.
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
			// isFoundOne decides the validity flag. Either way the component is returned, never
			// null, once the deadline has passed.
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
			// Priority 0 is logged as an automatic run, any other value as manual.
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
		
		// Null means that no valid selection was found and the deadline has not passed yet.
		return null; // 找不到合适文章，则返回空值
	}
}
