/*
 * Holds one pending report task together with the subtasks that belong to it. The general fields
 * (ids, report location and status, timestamps, retry count) are plain properties. The generate
 * and data-select options arrive as JSON strings, whose setters parse them into typed objects, and
 * an empty string yields a default object. A further group of thresholds and limits starts from
 * fixed defaults and changes only through its own setters. The subtasks live in a sorted set that
 * the caller supplies, so their order comes from however that set was built.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import com.hp.hpl.ccs.bean.options.DataSelectOptions;
import com.hp.hpl.ccs.bean.options.GenerateOptions;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.Timestamp;
import java.util.SortedSet;

public class UnprocessedTask {

	// task 通用信息
	private Long taskId;
	private Long subResourceId;
	private Long resourceId;
	private String taskNo;
	private String reportUrl;
	private String clientId;
	private Timestamp reportGenDatetime;
	private Integer reportStatus;
	private String projectId;
	/**
	 * Raw JSON for generateOptions; setGenerateOptionStr parses it, while setGenerateOptions alone
	 * leaves this string as it was.
	 */
	private String generateOptionStr;
	private GenerateOptions generateOptions;
	/**
	 * Raw JSON for dataSelectOptions, handled the same way as the generate options.
	 */
	private String dataSelectOptionStr;
	private DataSelectOptions dataSelectOptions;
	private Integer tryTimes;
	private Timestamp createDatetime;
	private String relevantSubresourceId;

	
	/**
	 * These start at 1.0 for the three thresholds and 0 for the back-day count and the allowed
	 * excess, and keep those values until a setter runs. None of the option-string setters change
	 * them.
	 */
	private Double oldArticlesThreshold = 1D;
	private Double todayThreshold = 1D;
	private Double groupThreshold = 1D;
	private Integer compareBackdays = 0;
	private Integer groupAllowExceedNum = 0;
	private String titleExclusionKeywords;

	// task关联的subtask信息
	private SortedSet<UnprocessedSubTask> subTasks;



	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getTaskNo() {
		return taskNo;
	}

	public void setTaskNo(String taskNo) {
		this.taskNo = taskNo;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public Timestamp getReportGenDatetime() {
		return reportGenDatetime;
	}

	public void setReportGenDatetime(Timestamp reportGenDatetime) {
		this.reportGenDatetime = reportGenDatetime;
	}

	public Integer getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(Integer reportStatus) {
		this.reportStatus = reportStatus;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String projectId) {
		this.clientId = projectId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}


	public GenerateOptions getGenerateOptions() {
		return generateOptions;
	}

	/**
	 * Replaces only the parsed object; generateOptionStr keeps its earlier text.
	 */
	public void setGenerateOptions(GenerateOptions generateOptions) {
		this.generateOptions = generateOptions;
	}

	public Integer getTryTimes() {
		return tryTimes;
	}

	public void setTryTimes(Integer tryTimes) {
		this.tryTimes = tryTimes;
	}

	public String getGenerateOptionStr() {
		return generateOptionStr;
	}

	public void setGenerateOptionStr(String generateOptionStr) {
		this.generateOptionStr = generateOptionStr;
		// An empty string gives default GenerateOptions; otherwise JsonHelper.toBean parses the
		// text. Either way the typed field is replaced.
		if ( StringHelper.isEmpty(this.generateOptionStr)){
			this.setGenerateOptions(new GenerateOptions());
		}
		else{
			this.setGenerateOptions((GenerateOptions) JsonHelper.toBean(this.generateOptionStr,GenerateOptions.class));
		}
	}


	public DataSelectOptions getDataSelectOptions() {
		return dataSelectOptions;
	}

	/**
	 * Replaces only the parsed object; dataSelectOptionStr keeps its earlier text.
	 */
	public void setDataSelectOptions(DataSelectOptions dataSelectOptions) {
		this.dataSelectOptions = dataSelectOptions;
	}

	public String getDataSelectOptionStr() {
		return dataSelectOptionStr;
	}

	public void setDataSelectOptionStr(String dataSelectOptionStr) {
		this.dataSelectOptionStr = dataSelectOptionStr;
		// Empty text gives default DataSelectOptions, otherwise the JSON is parsed, so the typed
		// field follows the latest string.
		if ( StringHelper.isEmpty(this.dataSelectOptionStr)){
			this.setDataSelectOptions(new DataSelectOptions());
		}
		else{
			this.setDataSelectOptions((DataSelectOptions) JsonHelper.toBean(this.dataSelectOptionStr,DataSelectOptions.class));
		}
	}

	/**
	 * Returns the stored set itself, so a caller that adds or removes elements changes this task's
	 * subtasks.
	 */
	public SortedSet<UnprocessedSubTask> getSubTasks() {
		return subTasks;
	}

	/**
	 * Stores the caller's set without copying it, so its ordering and later changes carry over to
	 * this task.
	 */
	public void setSubTasks(SortedSet<UnprocessedSubTask> subTasks) {
		this.subTasks = subTasks;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}
	

	public Long getSubResourceId() {
		return subResourceId;
	}

	public void setSubResourceId(Long subResourceId) {
		this.subResourceId = subResourceId;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public String getRelevantSubresourceId() {
		return relevantSubresourceId;
	}

	public void setRelevantSubresourceId(String relevantSubresourceId) {
		this.relevantSubresourceId = relevantSubresourceId;
	}

	/**
	 * Prints the subtask set through its own toString, so each subtask's fields appear inline in
	 * the output.
	 */
	@Override
	public String toString() {
		return "UnprocessedTask [clientId=" + clientId + ", createDatetime="
				+ createDatetime + ", dataSelectOptionStr="
				+ dataSelectOptionStr + ", dataSelectOptions="
				+ dataSelectOptions + ", generateOptionStr="
				+ generateOptionStr + ", generateOptions=" + generateOptions
				+ ", projectId=" + projectId + ", relevantSubresourceId="+relevantSubresourceId
				+", reportGenDatetime="
				+ reportGenDatetime + ", reportStatus=" + reportStatus
				+ ", reportUrl=" + reportUrl + ", resourceId="
				+ resourceId + ", subResourceId="
				+ subResourceId + ", subTasks="
				+ subTasks + ", taskId=" + taskId + ", taskNo="
				+ taskNo + ", tryTimes=" + tryTimes + "]";
	}

	/**
	 * Starts at 1.0; a null passed to the setter is stored and returned as is.
	 */
	public Double getOldArticlesThreshold() {
		return oldArticlesThreshold;
	}

	public void setOldArticlesThreshold(Double oldArticlesThreshold) {
		this.oldArticlesThreshold = oldArticlesThreshold;
	}

	public Double getTodayThreshold() {
		return todayThreshold;
	}

	public void setTodayThreshold(Double todayThreshold) {
		this.todayThreshold = todayThreshold;
	}

	public Double getGroupThreshold() {
		return groupThreshold;
	}

	public void setGroupThreshold(Double groupThreshold) {
		this.groupThreshold = groupThreshold;
	}

	/**
	 * Starts at 0 until setCompareBackdays stores another value.
	 */
	public Integer getCompareBackdays() {
		return compareBackdays;
	}

	public void setCompareBackdays(Integer compareBackdays) {
		this.compareBackdays = compareBackdays;
	}

	/**
	 * Starts at 0 until setGroupAllowExceedNum stores another value.
	 */
	public Integer getGroupAllowExceedNum() {
		return groupAllowExceedNum;
	}

	public void setGroupAllowExceedNum(Integer groupAllowExceedNum) {
		this.groupAllowExceedNum = groupAllowExceedNum;
	}

	public String getTitleExclusionKeywords() {
		return titleExclusionKeywords;
	}

	public void setTitleExclusionKeywords(String titleExclusionKeywords) {
		this.titleExclusionKeywords = titleExclusionKeywords;
	}



	
	
}
