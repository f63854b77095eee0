/*
 * Describes one processing task as a mutable bean that toJsonStr turns into JSON through
 * JsonHelper. Defaults apply until setters run: isBatchOrContent is "content", status is -1,
 * options is an empty HashMap and the id and message lists are empty ArrayLists. Setting startTime
 * or endTime also parses the string into the matching Timestamp field, so text and timestamp stay
 * in step only when those string setters are used. Metadata is a raw map whose TITLES entry is
 * read out by getTitles and stripped by getMetaDataWithoutTitles.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import com.hp.hpl.ccs.util.DateUtility;
import com.hp.hpl.helper.json.JsonHelper;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JsonTask {

	private long taskId;
	private long resourceId;
	private String filePath;
	private String title;
	private String userIP;
	private String isBatchOrContent="content";
	private int status=-1;
	private int priority;
	private String slice1;
	private String slice2;
	
	/**
	 * pdf, epub, kf8, html, html5zip, none
	 * 
	 */
	private String dataType ;
	/**
	 * Initialised to an empty map so getOptions does not return null unless setOptions(null) is
	 * called.
	 */
	private Map<String,String> options = new HashMap<String,String>();
	private String pageRanges;
	
	private String subResourceId;
	private Map metadata;



	public static final String PDF_SIZE="pdfSize";
	/**
	 * Key under which metadata holds the title list; getTitles expects its value to be an
	 * ArrayList.
	 */
	public static final String TITLES="titles";
	public static final String PAGE_COUNT="pageCount";
	public static final String IMAGE_INFOS="imageInfos";
	/**
	 * Parsed forms of startTime and endTime, filled by those string setters; they can also be set
	 * directly without changing the strings.
	 */
	private Timestamp startTimeStamp;
	private Timestamp endTimeStamp;
	private String startTime;
	private String endTime;
	private Timestamp articleDate;
	/**
	 * Boxed, so it stays null until set rather than defaulting to 0.
	 */
	private Integer tryTimes;
	/**
	 * Both id lists start empty and their getters hand out the live lists, so callers can add ids
	 * in place; the setters replace the list reference.
	 */
	private List<Long> candidateFeedItemIds=new ArrayList<Long>();
	private List<Long> selectedFeedItemIds=new ArrayList<Long>();
	private String contentXmlFileUrl;
	private String reqData;
	private List<String> messages=new ArrayList<String>();
	

	public List<Long> getCandidateFeedItemIds() {
		return candidateFeedItemIds;
	}
	public void setCandidateFeedItemIds(List<Long> candidateFeedItemIds) {
		this.candidateFeedItemIds = candidateFeedItemIds;
	}
	public List<Long> getSelectedFeedItemIds() {
		return selectedFeedItemIds;
	}
	public void setSelectedFeedItemIds(List<Long> selectedFeedItemIds) {
		this.selectedFeedItemIds = selectedFeedItemIds;
	}
	public String getSlice1() {
		return slice1;
	}
	public void setSlice1(String slice1) {
		this.slice1 = slice1;
	}
	public String getSlice2() {
		return slice2;
	}
	public void setSlice2(String slice2) {
		this.slice2 = slice2;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getUserIP() {
		return userIP;
	}
	public void setUserIP(String userIP) {
		this.userIP = userIP;
	}

	public Timestamp getArticleDate() {
		return articleDate;
	}
	public void setArticleDate(Timestamp articleDate) {
		this.articleDate = articleDate;
	}
	public long getResourceId() {
		return resourceId;
	}
	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}
	public long getTaskId() {
		return taskId;
	}
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getIsBatchOrContent() {
		return isBatchOrContent;
	}
	public void setIsBatchOrContent(String isBatchOrContent) {
		this.isBatchOrContent = isBatchOrContent;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
		
		// Parses only non-empty text: a null or empty startTime leaves any earlier startTimeStamp
		// in place, and a parse failure is printed and also keeps the old timestamp, so the string
		// and timestamp can disagree.
		try {
			if(StringUtils.isNotEmpty(startTime)){
				this.setStartTimeStamp(DateUtility.datetimeStr2Timestamp(startTime));
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
		
		// Same handling as setStartTime: empty text or a failed parse keeps the previous
		// endTimeStamp.
		try {
			if(StringUtils.isNotEmpty(endTime)){
				this.setEndTimeStamp(DateUtility.datetimeStr2Timestamp(endTime));
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public Timestamp getStartTimeStamp() {
		return startTimeStamp;
	}
	public void setStartTimeStamp(Timestamp startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}
	public Timestamp getEndTimeStamp() {
		return endTimeStamp;
	}
	public void setEndTimeStamp(Timestamp endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}
	
	/**
	 * Demo entry point: prints a parsed sample timestamp, then the JSON of a task with only
	 * contentXmlFileUrl and dataType set, showing how the defaults serialise.
	 */
	public static void main(String[] args) throws IllegalArgumentException, ParseException{
		
		System.out.println(DateUtility.datetimeStr2Timestamp("2012-04-25 12:22:34"));
		
		JsonTask obj = new JsonTask();
		obj.setContentXmlFileUrl("http://");
		obj.setDataType("pdf");
		System.out.println(obj.toJsonStr());
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public String getPageRanges() {
		return pageRanges;
	}
	public void setPageRanges(String pageRanges) {
		this.pageRanges = pageRanges;
	}
	public String getSubResourceId() {
		return subResourceId;
	}
	public void setSubResourceId(String subResourceId) {
		this.subResourceId = subResourceId;
	}
	public Map<String, String> getOptions() {
		return options;
	}
	public void setOptions(Map<String, String> options) {
		this.options = options;
	}
	public String getContentXmlFileUrl() {
		return contentXmlFileUrl;
	}
	public void setContentXmlFileUrl(String contentXmlFileUrl) {
		this.contentXmlFileUrl = contentXmlFileUrl;
	}
	@Override
	public String toString() {
		// Lists every field, then the same values again through their getters, plus the class,
		// identity hash code and Object.toString result.
		return "JsonTask [articleDate=" + articleDate
				+ ", candidateFeedItemIds=" + candidateFeedItemIds
				+ ", contentXmlFileUrl=" + contentXmlFileUrl + ", dataType="
				+ dataType + ", endTime=" + endTime + ", endTimeStamp="
				+ endTimeStamp + ", filePath=" + filePath
				+ ", isBatchOrContent=" + isBatchOrContent + ", metadata="
				+ metadata + ", options=" + options + ", pageRanges="
				+ pageRanges + ", priority=" + priority + ", resourceId="
				+ resourceId + ", selectedFeedItemIds=" + selectedFeedItemIds
				+ ", slice1=" + slice1 + ", slice2=" + slice2 + ", startTime="
				+ startTime + ", startTimeStamp=" + startTimeStamp
				+ ", status=" + status + ", subResourceId=" + subResourceId
				+ ", taskId=" + taskId + ", title=" + title + ", userIP="
				+ userIP + ", getArticleDate()=" + getArticleDate()
				+ ", getCandidateFeedItemIds()=" + getCandidateFeedItemIds()
				+ ", getContentXmlFileUrl()=" + getContentXmlFileUrl()
				+ ", getDataType()=" + getDataType() + ", getEndTime()="
				+ getEndTime() + ", getEndTimeStamp()=" + getEndTimeStamp()
				+ ", getFilePath()=" + getFilePath()
				+ ", getIsBatchOrContent()=" + getIsBatchOrContent()
				+ ", getOptions()=" + getOptions() + ", getPageRanges()="
				+ getPageRanges() + ", getPriority()=" + getPriority()
				+ ", getResourceId()=" + getResourceId()
				+ ", getSelectedFeedItemIds()=" + getSelectedFeedItemIds()
				+ ", getSlice1()=" + getSlice1() + ", getSlice2()="
				+ getSlice2() + ", getStartTime()=" + getStartTime()
				+ ", getStartTimeStamp()=" + getStartTimeStamp()
				+ ", getStatus()=" + getStatus() + ", getSubResourceId()="
				+ getSubResourceId() + ", getTaskId()=" + getTaskId()
				+ ", getTitle()=" + getTitle() + ", getUserIP()=" + getUserIP()
				+ ", getClass()=" + getClass() + ", hashCode()=" + hashCode()
				+ ", toString()=" + super.toString() + "]";
	}
	public Map getMetadata() {
		return metadata;
	}
	public void setMetadata(Map metadata) {
		this.metadata = metadata;
	}
	
	public String[] getTitles(){
		// Returns an empty array when metadata or its TITLES entry is null; otherwise the entry is
		// cast to ArrayList, so another List type causes ClassCastException and a non-String
		// element causes ArrayStoreException during toArray.
		if(this.getMetadata()!=null&&this.getMetadata().get(TITLES)!=null){
			return (String[])((ArrayList)this.getMetadata().get(TITLES)).toArray(new String[0]);
		}else
		return new String[0];
	}
	
	public Map getMetaDataWithoutTitles(){
		// Builds a new shallow copy, so removing TITLES never touches the stored metadata; a null
		// metadata yields an empty map.
		Map noTitlesMap = new HashMap();
		if(this.getMetadata()!=null){
			noTitlesMap.putAll(this.getMetadata());
			noTitlesMap.remove(TITLES);
		}
		return noTitlesMap;
	}
	public String getReqData() {
		return reqData;
	}
	public void setReqData(String reqData) {
		this.reqData = reqData;
	}
	public List<String> getMessages() {
		return messages;
	}
	
	public String getMessageStr() {
		StringBuilder messageSb = new StringBuilder();
		
		// Appends CRLF after each message, including the last: messages "a" and "b" give
		// "a\r\nb\r\n", and a null or empty list gives an empty string.
		if(this.getMessages()!=null&&this.getMessages().size()>0){
			for(String message:this.getMessages()){
				messageSb.append(message).append("\r\n");
			}
		}
		return messageSb.toString();
	}
	public void setMessages(List<String> messages) {
		this.messages = messages;
	}
	public Integer getTryTimes() {
		return tryTimes;
	}
	public void setTryTimes(Integer tryTimes) {
		this.tryTimes = tryTimes;
	}
	
	public String toJsonStr(){
		// Delegates entirely to JsonHelper, passing JsonTask.class and null; nothing is prepared
		// or filtered beforehand.
		String jsonStr = JsonHelper.toJsonString(this, JsonTask.class,null);
		return jsonStr;
	}
	
}
