/*
 * Collects the state of one report task: identifiers, option beans, date range strings, candidate
 * and selected feed item ids, per-article PageSemanticsMeta entries, totals, output paths and
 * duplicate-check settings. Nearly every member is a plain accessor. The only logic is title
 * exclusion, where setTitleExclusionKeywords fills the keyword map that isAllowedContent reads, so
 * keywords must be set before content is checked, plus the isAllowGroupDuplicate test. Collection
 * fields start as empty instances, and the getters hand out those live objects, so a caller that
 * adds to them changes this component directly.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import com.hp.hpl.ccs.bean.options.DataSelectOptions;
import com.hp.hpl.ccs.bean.options.GenerateOptions;
import com.hp.hpl.ccs.bean.options.TextFilterOptions;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.FigSource;
import com.hp.hpl.ccs.jobserver.layout.pdm.PDFContent;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportComponent
{
	private Timestamp  createDatetime;

	private Long       taskId;

	private Long       subResourceId;

	private Long       resourceId;

	private String     taskNo;

	private String     clientId;

	private String     relevantSubresourceId;

	private GenerateOptions   generateOptions;

	private DataSelectOptions dataSelectOptions;

	private String     startDateStr;

	private String     endDateStr;
	
	
	//Trigger Type
	public static final String TRIGGER_TYPE_AUTO = "--auto";
    /**
     * The constants are never compared with triggerType inside this class.
     */
    public static final String TRIGGER_TYPE_MANUAL = "--manual";
	/**
	 * Kept exactly as passed to setTriggerType, so any string is accepted, not just the two
	 * constants above.
	 */
	private String     triggerType;

	/**
	 * Starts as an empty map, never null, unless a caller passes null to setArticleTitleMap.
	 */
	private Map<String, String> articleTitleMap = new HashMap<String, String>();

	private String             stockChartUrl;

	private String             marketIndicatorChartUrl;

	/**
	 * False unless set; it is reported by toString but read by nothing in this class.
	 */
	private boolean		isNeedCheckClippingChart;
	
	/**
	 * Both found-valid flags start false, so a component nobody updates reports no valid articles
	 * for PDF or HTML.
	 */
	private boolean            isFoundValidArticlesForPdf = false;

	/**
	 * Has no initializer, unlike the other lists, so it stays null until setPageSemanticsMetas is
	 * called, and toString then prints "null".
	 */
	private List<PageSemanticsMeta> pageSemanticsMetas;

	/**
	 * Set from outside; it is not summed from the char counts of pageSemanticsMetas here, so the
	 * two can differ if only one is updated.
	 */
	private long               totalCharCount;
	
	private PDFContent         pdfContent;

	/**
	 * Like totalCharCount, a stored value that this class never recomputes.
	 */
	private long               totalArticleCount;

	/**
	 * used in retry
	 */
	private Integer            tryTimes;

	/**
	 * Starts as an empty list that callers can append to through getMessages.
	 */
	private List<String>       messages = new ArrayList<String>();

	/**
	 * A plain int, so it is 0 when never set.
	 */
	private int                priority;

	private List<Long>   candidateFeedItemIds           = new ArrayList<Long>(); //For candidate Pdf file ,html , xml @ tag
	                                                               //<Articles> or/and <SCArticles>

	private List<Long>   selectedFeedItemIds            = new ArrayList<Long>(); //For selected Pdf file , html @ tag
	                                                                 //<Articles> or/and <SCArticles>
	//for html
	private boolean            isFoundValidArticlesForHtml = false;

	private String              contentXmlLocalPath; //semantic data

	/**
	 * Empty list by default; setContentImagesLocalPath replaces the whole list rather than
	 * merging.
	 */
	private List<String>        contentImagesLocalPath  = new ArrayList<String>();
	
	//Client != null, there must upload to s3  and will get contentXmlZipUrl 
    private String              contentXmlZipUrl;
	
	//for tc auto trim start date time
	private String relevantTaskStartDateTime;
	
	/**
	 * Null until setSystemRules is called.
	 */
	private ContentRules systemRules;
	
	/**
	 * Maps feed item id to FeedItem. Nothing here keeps it in step with candidateFeedItemIds, so
	 * callers must fill both.
	 */
	private Map<Long,FeedItem> candidateFeedItemMap = new HashMap<Long, FeedItem>();
	
	//for duplicate articles check
	public static final double DEFAULT_VALUE_THRESHOLD = -1.0;
	/**
	 * Both sentinels are -1, but the duplicate-check fields below start at 1.0 and 0 rather than
	 * at these values.
	 */
	public static final Integer DEFAULT_VALUE_INT = -1;
	/**
	 * The three thresholds start at 1.0, and setting any of them to null is allowed because they
	 * are boxed.
	 */
	private Double oldArticlesThreshold = 1.0;
	private Double todayThreshold = 1.0;
	private Double groupThreshold = 1.0;
	/**
	 * Starts at 0 and is only stored here.
	 */
	private Integer compareBackdays = 0;
	/**
	 * With the default 0, isAllowGroupDuplicate returns false; it turns true only when a value
	 * above 0 is set.
	 */
	private Integer groupAllowExceedNum = 0;  //use in tc, 0 mean not need difference one here
        /**
         * Kept apart from groupAllowExceedNum; this class never compares the two.
         */
        private Integer actualGroupExceedNum = 0;
	/**
	 * The raw comma-separated string as last passed to the setter; the parsed keywords live in
	 * titleExclusionKeywordsMap.
	 */
	private String titleExclusionKeywords; 
	
	/**
	 * Key and value are the same trimmed keyword, and isAllowedContent reads only the keys.
	 */
	private Map<String,String> titleExclusionKeywordsMap = new HashMap<String, String>();
	
	/**
	 * Empty by default and only stored here.
	 */
	private List<FigSource> figSourceList = new ArrayList<FigSource>();
	
	/**
	 * This flag and the four below all default to false when never set.
	 */
	private boolean pdmOptionContentClippingFlag;
	private boolean isUseTextSimilarityCalc; //for tc
	private boolean isCheckSameArticleTitle; //for tc
	private boolean isUseCharCountClose; //for tc
	private boolean isAllowAutotrimPropertyInJobserver; //for tc
	
	/**
	 * Unlike the three thresholds above, this has no default and stays null until set.
	 */
	private Double maxCloseCharCountRate;

        // for textFilter
	private Map<Long, TextFilterOptions> textFilterMap = new HashMap<Long,TextFilterOptions>();

	public String getStockChartUrl()
	{
		return stockChartUrl;
	}

	public void setStockChartUrl(String stockChartUrl)
	{
		this.stockChartUrl = stockChartUrl;
	}

	public String getMarketIndicatorChartUrl()
	{
		return marketIndicatorChartUrl;
	}

	public void setMarketIndicatorChartUrl(String marketIndicatorChartUrl)
	{
		this.marketIndicatorChartUrl = marketIndicatorChartUrl;
	}

	public List<PageSemanticsMeta> getPageSemanticsMetas()
	{
		return pageSemanticsMetas;
	}

	public void setPageSemanticsMetas(List<PageSemanticsMeta> pageSemanticsMetas)
	{
		this.pageSemanticsMetas = pageSemanticsMetas;
	}

	public Long getTaskId()
	{
		return taskId;
	}

	public void setTaskId(Long reportId)
	{
		this.taskId = reportId;
	}

	public String getTaskNo()
	{
		return taskNo;
	}

	public void setTaskNo(String taskId)
	{
		this.taskNo = taskId;
	}

	public PDFContent getPdfContent()
	{
		return pdfContent;
	}

	public void setPdfContent(PDFContent pdfContent)
	{
		this.pdfContent = pdfContent;
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String projectId)
	{
		this.clientId = projectId;
	}

	public GenerateOptions getGenerateOptions()
	{
		return generateOptions;
	}

	public void setGenerateOptions(GenerateOptions generateOptions)
	{
		this.generateOptions = generateOptions;
	}

	public long getTotalArticleCount()
	{
		return totalArticleCount;
	}

	public void setTotalArticleCount(long totalArticleCount)
	{
		this.totalArticleCount = totalArticleCount;
	}

	public Integer getTryTimes()
	{
		return tryTimes;
	}

	public void setTryTimes(Integer tryTimes)
	{
		this.tryTimes = tryTimes;
	}

	/**
	 * Returns the live list, so adding to the result changes this component and what toString
	 * prints.
	 */
	public List<Long> getCandidateFeedItemIds()
	{
		return candidateFeedItemIds;
	}

	public void setCandidateFeedItemIds(List<Long> candidateFeedItemIds)
	{
		this.candidateFeedItemIds = candidateFeedItemIds;
	}

	public List<Long> getSelectedFeedItemIds()
	{
		return selectedFeedItemIds;
	}

	public void setSelectedFeedItemIds(List<Long> selectedFeedItemIds)
	{
		this.selectedFeedItemIds = selectedFeedItemIds;
	}

	public DataSelectOptions getDataSelectOptions()
	{
		return dataSelectOptions;
	}

	public void setDataSelectOptions(DataSelectOptions dataSelectOptions)
	{
		this.dataSelectOptions = dataSelectOptions;
	}


	public boolean isNeedCheckClippingChart()
	{
		return isNeedCheckClippingChart;
	}

	public void setNeedCheckClippingChart(boolean isNeedCheckClippingChart)
	{
		this.isNeedCheckClippingChart = isNeedCheckClippingChart;
	}

	public String getStartDateStr()
	{
		return startDateStr;
	}

	public void setStartDateStr(String startDateStr)
	{
		this.startDateStr = startDateStr;
	}

	public String getEndDateStr()
	{
		return endDateStr;
	}

	public void setEndDateStr(String endDateStr)
	{
		this.endDateStr = endDateStr;
	}

	public Map<String, String> getArticleTitleMap()
	{
		return articleTitleMap;
	}

	public void setArticleTitleMap(Map<String, String> articleTitleMap)
	{
		this.articleTitleMap = articleTitleMap;
	}

	public Long getSubResourceId()
	{
		return subResourceId;
	}

	public void setSubResourceId(Long subResourceId)
	{
		this.subResourceId = subResourceId;
	}

	public boolean isFoundValidArticlesForPdf()
	{
		return isFoundValidArticlesForPdf;
	}

	public void setFoundValidArticlesForPdf(boolean isFoundValidArticles)
	{
		this.isFoundValidArticlesForPdf = isFoundValidArticles;
	}

	public boolean isFoundValidArticlesForHtml()
	{
		return isFoundValidArticlesForHtml;
	}

	public void setFoundValidArticlesForHtml(boolean isFoundValidArticlesForHtml)
	{
		this.isFoundValidArticlesForHtml = isFoundValidArticlesForHtml;
	}
	
	public Long getResourceId()
	{
		return resourceId;
	}

	public void setResourceId(Long resourceId)
	{
		this.resourceId = resourceId;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public String getContentXmlLocalPath()
	{
		return contentXmlLocalPath;
	}

	public void setContentXmlLocalPath(String contentXmlLocalPath)
	{
		this.contentXmlLocalPath = contentXmlLocalPath;
	}

	public List<String> getContentImagesLocalPath()
	{
		return contentImagesLocalPath;
	}

	public void setContentImagesLocalPath(List<String> contentImagesLocalPath)
	{
		this.contentImagesLocalPath = contentImagesLocalPath;
	}

	public String getContentXmlZipUrl()
	{
		return contentXmlZipUrl;
	}

	public void setContentXmlZipUrl(String contentXmlZipUrl)
	{
		this.contentXmlZipUrl = contentXmlZipUrl;
	}

	public long getTotalCharCount()
	{
		return totalCharCount;
	}

	public void setTotalCharCount(long totalCharCount)
	{
		this.totalCharCount = totalCharCount;
	}

	public Timestamp getCreateDatetime()
	{
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime)
	{
		this.createDatetime = createDatetime;
	}

	public List<String> getMessages()
	{
		return messages;
	}

	/**
	 * Replaces the list outright; passing null leaves getMessages returning null.
	 */
	public void setMessages(List<String> messages)
	{
		this.messages = messages;
	}


	public ContentRules getSystemRules()
	{
		return systemRules;
	}

	public void setSystemRules(ContentRules systemRules)
	{
		this.systemRules = systemRules;
	}

	public Map<Long, FeedItem> getCandidateFeedItemMap()
	{
		return candidateFeedItemMap;
	}

	public void setCandidateFeedItemMap(Map<Long, FeedItem> candidateFeedItemMap)
	{
		this.candidateFeedItemMap = candidateFeedItemMap;
	}
	
	/**
	 * Lists the identifiers, options, selection lists, paths and totals. It leaves out
	 * triggerType, the relevant-task fields, duplicate-check thresholds and counts, exclusion
	 * keywords, figSourceList, the boolean tuning flags, maxCloseCharCountRate and textFilterMap.
	 * pageSemanticsMetas prints through PageSemanticsMeta.toString, so each article shows only its
	 * resource id.
	 */
	@Override
	public String toString()
	{
		return "ReportComponent [articleTitleMap=" + articleTitleMap + ", candidateFeedItemIds="
				+ candidateFeedItemIds + ", candidateFeedItemMap=" + candidateFeedItemMap + ", clientId=" + clientId + ", contentImagesLocalPath=" + contentImagesLocalPath + ", contentXmlLocalPath=" + contentXmlLocalPath + ", contentXmlZipUrl=" + contentXmlZipUrl + ", createDatetime=" + createDatetime + ", dataSelectOptions=" + dataSelectOptions + ", endDateStr=" + endDateStr + ", generateOptions=" + generateOptions + ", isFoundValidArticlesForHtml="
				+ isFoundValidArticlesForHtml + ", isFoundValidArticlesForPdf=" + isFoundValidArticlesForPdf + ", isNeedCheckClippingChart=" + isNeedCheckClippingChart + ", marketIndicatorChartUrl=" + marketIndicatorChartUrl + ", messages=" + messages +"" + ", pageSemanticsMetas=" + pageSemanticsMetas
				+ ", pdfContent=" + pdfContent + ", priority=" + priority + ", resourceId=" + resourceId + ", selectedFeedItemIds=" + selectedFeedItemIds + ", startDateStr=" + startDateStr + ", stockChartUrl=" + stockChartUrl + ", subResourceId=" + subResourceId + ", systemRules=" + systemRules + ", taskId=" + taskId + ", taskNo=" + taskNo + ", totalArticleCount=" + totalArticleCount
				+ ", totalCharCount=" + totalCharCount + ", tryTimes=" + tryTimes + "]";
	}

	public String getRelevantTaskStartDateTime()
	{
		return relevantTaskStartDateTime;
	}

	public void setRelevantTaskStartDateTime(String relevantTaskStartDateTime)
	{
		this.relevantTaskStartDateTime = relevantTaskStartDateTime;
	}

	public String getTriggerType()
	{
		return triggerType;
	}

	public void setTriggerType(String triggerType)
	{
		this.triggerType = triggerType;
	}

	public String getRelevantSubresourceId()
	{
		return relevantSubresourceId;
	}

	public void setRelevantSubresourceId(String relevantSubresourceId)
	{
		this.relevantSubresourceId = relevantSubresourceId;
	}

	public Double getOldArticlesThreshold()
	{
		return oldArticlesThreshold;
	}

	public void setOldArticlesThreshold(Double oldArticlesThreshold)
	{
		this.oldArticlesThreshold = oldArticlesThreshold;
	}

	public Double getTodayThreshold()
	{
		return todayThreshold;
	}

	public void setTodayThreshold(Double todayThreshold)
	{
		this.todayThreshold = todayThreshold;
	}

	public Double getGroupThreshold()
	{
		return groupThreshold;
	}

	public void setGroupThreshold(Double groupThreshold)
	{
		this.groupThreshold = groupThreshold;
	}

	public Integer getCompareBackdays()
	{
		return compareBackdays;
	}

	public void setCompareBackdays(Integer compareBackdays)
	{
		this.compareBackdays = compareBackdays;
	}

	public Integer getGroupAllowExceedNum()
	{
		return groupAllowExceedNum;
	}

	public void setGroupAllowExceedNum(Integer groupAllowExceedNum)
	{
		this.groupAllowExceedNum = groupAllowExceedNum;
	}

	public String getTitleExclusionKeywords()
	{
		return titleExclusionKeywords;
	}
	/**
	 * Null and any value up to 0 both give false; for example, 0 gives false and 2 gives true.
	 */
	public boolean isAllowGroupDuplicate()
	{
		if(getGroupAllowExceedNum() != null && getGroupAllowExceedNum()>0)
		{
			return true;
		}
		return false;
	}
	/**
		Comma-separated keywords; each non-empty one is added, trimmed, to the exclusion map.
	*/	
	public void setTitleExclusionKeywords(String titleExclusionKeywords)
	{
		// The raw string is stored even when it is null or empty.
		this.titleExclusionKeywords = titleExclusionKeywords;
		// On null or empty input the map is left unchanged. Keywords from earlier calls are never
		// removed, so repeated calls add to the same map.
		if(!StringHelper.isEmpty(titleExclusionKeywords))
		{
			// For example, "Sale, Ad ,,x" splits into "Sale", " Ad ", "" and "x"; the empty piece
			// is skipped below, leaving keys "Sale", "Ad" and "x".
			String[] titleArr = titleExclusionKeywords.split(",");
			if(titleArr!=null && titleArr.length>0)
			{
				for(int i = 0; i < titleArr.length; i++)
				{
					if(StringHelper.isEmpty(titleArr[i]))
					{
						continue;
					}
					// The keyword is trimmed before it is stored, so " Ad " and "Ad" land on one
					// entry. put is called without a null check, so the map must not have been set
					// to null through setTitleExclusionKeywordsMap.
					getTitleExclusionKeywordsMap().put(titleArr[i].trim(),titleArr[i].trim());
				}
			}
		}
	}
	/**
	 * Returns false when the content contains any exclusion keyword, ignoring case; otherwise it
	 * returns true.
	 */
	public boolean isAllowedContent(String checkContent)
	{
		//default true
		if(StringHelper.isEmpty(checkContent))
		{
			// Null or empty content is allowed without looking at the keywords.
			return true;
		}
		
		// A null or empty keyword map means nothing is excluded, so every content string passes.
		if(getTitleExclusionKeywordsMap()!= null && getTitleExclusionKeywordsMap().size()>0)
		{
			Iterator<String> titleIt = getTitleExclusionKeywordsMap().keySet().iterator();
			while(titleIt.hasNext())
			{
				// Plain substring test on the trimmed, lower-cased content, with the keyword
				// lower-cased only here and not when stored. For example, with key "Sale", "Big
				// SALE today" becomes "big sale today", which contains "sale", so the method
				// returns false at the first match.
				if(checkContent.trim().toLowerCase().contains(titleIt.next().toLowerCase()))
				{
					return false;
				}
			}
			return true;
		}
		return true;
		
	}
	/**
	 * Returns the live map that both setTitleExclusionKeywords and isAllowedContent use, so
	 * entries a caller adds here also take part in the check.
	 */
	public Map<String, String> getTitleExclusionKeywordsMap()
	{
		return titleExclusionKeywordsMap;
	}

	/**
	 * Swaps in a new map without clearing or merging; later setTitleExclusionKeywords calls add to
	 * whatever map is set here.
	 */
	public void setTitleExclusionKeywordsMap(Map<String, String> titleExclusionKeywordsMap)
	{
		this.titleExclusionKeywordsMap = titleExclusionKeywordsMap;
	}
        public Integer getActualGroupExceedNum(){
                  return actualGroupExceedNum;
        }
	public void setActualGroupExceedNum(Integer actualGroupExceedNum){
		this.actualGroupExceedNum = actualGroupExceedNum;
	}
	public boolean isPdmOptionContentClippingFlag() {
		return pdmOptionContentClippingFlag;
	}

	public void setPdmOptionContentClippingFlag(boolean pdmOptionContentClippingFlag) {
		this.pdmOptionContentClippingFlag = pdmOptionContentClippingFlag;
	}

	public List<FigSource> getFigSourceList() {
		return figSourceList;
	}

	public void setFigSourceList(List<FigSource> figSourceList) {
		this.figSourceList = figSourceList;
	}

	public boolean isUseTextSimilarityCalc() {
		return isUseTextSimilarityCalc;
	}

	public void setUseTextSimilarityCalc(boolean isUseTextSimilarityCalc) {
		this.isUseTextSimilarityCalc = isUseTextSimilarityCalc;
	}

	public boolean isCheckSameArticleTitle() {
		return isCheckSameArticleTitle;
	}

	public void setCheckSameArticleTitle(boolean isCheckSameArticleTitle) {
		this.isCheckSameArticleTitle = isCheckSameArticleTitle;
	}

	public void setUseCharCountClose(boolean isUseCharCountClose) {
		this.isUseCharCountClose = isUseCharCountClose;
	}

	public boolean isAllowAutotrimPropertyInJobserver()
	{
		return isAllowAutotrimPropertyInJobserver;
	}

	public void setAllowAutotrimPropertyInJobserver(boolean isAllowAutotrimPropertyInJobserver)
	{
		this.isAllowAutotrimPropertyInJobserver = isAllowAutotrimPropertyInJobserver;
	}

	public Double getMaxCloseCharCountRate() {
		return maxCloseCharCountRate;
	}

	public void setMaxCloseCharCountRate(Double maxCloseCharCountRate) {
		this.maxCloseCharCountRate = maxCloseCharCountRate;
	}

	public Map<Long, TextFilterOptions> getTextFilterMap()
	{
		return textFilterMap;
	}

	public void setTextFilterMap(Map<Long, TextFilterOptions> textFilterMap)
	{
		this.textFilterMap = textFilterMap;
	}

}
