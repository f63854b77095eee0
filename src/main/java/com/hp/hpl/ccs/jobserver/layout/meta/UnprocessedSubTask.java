/*
 * Holds one subtask of a layout job: its ids, feed details and four option groups that each arrive
 * as JSON text. Each string setter keeps the raw text and also parses it into a typed options
 * object. The typed getters then reflect the last string set, unless a typed setter replaced the
 * object afterwards. The priority, completion and image-count accessors read the misc options, and
 * create a default one first when none has been set.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.bean.options.RegionOptions;
import com.hp.hpl.ccs.bean.options.TextFilterOptions;
import com.hp.hpl.ccs.bean.options.WebkitOptions;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.StringHelper;

public class UnprocessedSubTask {

	private Long subTaskId;
	
	private Long taskId;
	
	private String clientId;
	
	private String resourceId;
	
	private Long feedId;
	
	private Integer feedType;
	
	private String feedUrl;

	/**
	 * Raw JSON text for the region options, kept next to the regionOptions object that
	 * setRegionOptionStr derives from it.
	 */
	private String regionOptionStr;
	
	private String webkitOptionStr;
	
	private String miscOptionStr;
	
	private String textFilterOptionsStr;
	
	/**
	 * Typed forms of the four option strings. Each is filled by its string setter or set directly,
	 * and setting it directly leaves the matching string untouched, so the two can disagree.
	 */
	private RegionOptions regionOptions;
	
	private WebkitOptions webkitOptions;
	
	private MiscOptions miscOptions;
	
	private TextFilterOptions textFilterOptions;

	public Long getSubTaskId() {
		return subTaskId;
	}

	public void setSubTaskId(Long subTaskId) {
		this.subTaskId = subTaskId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Long getFeedId() {
		return feedId;
	}

	public void setFeedId(Long feedId) {
		this.feedId = feedId;
	}

	public Integer getFeedType() {
		return feedType;
	}

	public void setFeedType(Integer feedType) {
		this.feedType = feedType;
	}

	public String getRegionOptionStr() {
		return regionOptionStr;
	}
	
	public void setRegionOptionStr(String regionOptionStr) {
		this.regionOptionStr = regionOptionStr;
		// When StringHelper.isEmpty reports the text empty, a default RegionOptions is stored
		// instead of parsing, so callers get an object rather than a parse of nothing.
		if ( StringHelper.isEmpty(this.regionOptionStr)){
			this.setRegionOptions(new RegionOptions());
		}
		else{
			// Non-empty text is parsed by JsonHelper.toBean into a RegionOptions and replaces any
			// object set earlier.
			this.setRegionOptions((RegionOptions) JsonHelper.toBean(this.regionOptionStr,RegionOptions.class));
		}
	}

	public String getWebkitOptionStr() {
		return webkitOptionStr;
	}
	
	public void setWebkitOptionStr(String webkitOptionStr) {
		this.webkitOptionStr = webkitOptionStr;
		// Same rule as the region options: empty text gives default WebkitOptions, and other text
		// is parsed.
		if ( StringHelper.isEmpty(this.webkitOptionStr)){
			this.setWebkitOptions(new WebkitOptions());
		}
		else{
			this.setWebkitOptions((WebkitOptions) JsonHelper.toBean(this.webkitOptionStr,WebkitOptions.class));
		}
	}

	public String getMiscOptionStr() {
		return miscOptionStr;
	}
	
	public void setMiscOptionStr(String miscOptionStr) {
		this.miscOptionStr = miscOptionStr;
		// Empty text gives default MiscOptions, which the priority and completion accessors below
		// then read.
		if ( StringHelper.isEmpty(this.miscOptionStr)){
			this.setMiscOptions(new MiscOptions());
		}
		else{
			this.setMiscOptions((MiscOptions) JsonHelper.toBean(this.miscOptionStr,MiscOptions.class));
		}
	}

	public RegionOptions getRegionOptions() {
		return regionOptions;
	}

	public void setRegionOptions(RegionOptions regionOptions) {
		this.regionOptions = regionOptions;
	}

	public WebkitOptions getWebkitOptions() {
		return webkitOptions;
	}

	public void setWebkitOptions(WebkitOptions webkitOptions) {
		this.webkitOptions = webkitOptions;
	}

	public MiscOptions getMiscOptions() {
		return miscOptions;
	}

	public void setMiscOptions(MiscOptions miscOptions) {
		this.miscOptions = miscOptions;
	}

	/**
	 * Lists ids, feed fields and the region, webkit and misc options in both raw and parsed form.
	 */
	@Override
	public String toString() {
		return "UnprocessedSubTask [clientId=" + clientId + ", feedId="
				+ feedId + ", feedType=" + feedType + ", miscOptionStr="
				+ miscOptionStr + ", miscOptions=" + miscOptions
				+ ", regionOptionStr=" + regionOptionStr + ", regionOptions="
				+ regionOptions + ", resourceId=" + resourceId
				+ ", subTaskId=" + subTaskId + ", taskId=" + taskId
				+ ", webkitOptionStr=" + webkitOptionStr + ", webkitOptions="
				+ webkitOptions + "]";
	}
	
	public int getPriority(){
		// Creates a default MiscOptions when none was set, so this getter writes the field, and
		// later getMiscOptions calls return that same default object.
		if ( this.miscOptions == null)
			this.miscOptions = new MiscOptions();
		return this.miscOptions.getPriority();
	}

	public boolean isRequireComplete(){
		if ( this.miscOptions == null)
			this.miscOptions = new MiscOptions();
		// Only a stored value of exactly 1 counts as required; for example 0 or 2 both give false.
		return this.miscOptions.getRequireComplete() == 1;
	}
	
	public int getMinFloatingImageCount(){
		// Same lazy default as getPriority before reading the image count.
		if ( this.miscOptions == null)
			this.miscOptions = new MiscOptions();
		return this.miscOptions.getMinFloatingImageCount();
	}
	

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}
	
	public String getTextFilterOptionsStr() {
		return textFilterOptionsStr;
	}

	public void setTextFilterOptionsStr(String txtFilterOptionStr) {
		this.textFilterOptionsStr = txtFilterOptionStr;
		// Empty text gives default TextFilterOptions; otherwise JsonHelper.toBean parses it into
		// the typed field.
		if ( StringHelper.isEmpty(this.textFilterOptionsStr)){
			this.setTextFilterOptions(new TextFilterOptions());
		}
		else{
			this.setTextFilterOptions((TextFilterOptions) JsonHelper.toBean(this.textFilterOptionsStr,TextFilterOptions.class));
		}
	}

	public TextFilterOptions getTextFilterOptions() {
		return textFilterOptions;
	}

	public void setTextFilterOptions(TextFilterOptions textFilterOptions) {
		this.textFilterOptions = textFilterOptions;
	}

	
}
