/*
 * Carries the options that shape a generated report: template, heading texts, page ranges, rules
 * and flags, plus per-element overrides and PDM options. Every flag is a String, so the defaults
 * "false" of useTextSimilarityCalc and checkSameArticleTitle must be compared as text, not as
 * booleans. extraMap starts null while pdmOptionMap starts as an empty HashMap, so a caller can
 * put into pdmOptionMap without a null check but must test extraMap first.
 */
package com.hp.hpl.ccs.bean.options;

import java.util.HashMap;
import java.util.Map;

/**
 * Report generation options, parsed by JsonHelper from TASK_INFO.GENERATE_OPTIONS; the JSON keys are
 * the property names. extraMap values come back from JSON as MorphDynaBean.
 */
public class GenerateOptions {

	private String templateName;
	private String title;
	private String date;
	private String copyright;
	private String column;
	private String pageRanges;
	private String userDefinedRule;
	private String pdmOptionContentClippingFlag;
	private String useTextSimilarityCalc = "false";
	private String checkSameArticleTitle = "false";
	/**
	 * Because of type erasure the map holds whatever JSON parsing put there; assigning an entry to
	 * a Special variable throws ClassCastException when it is a MorphDynaBean, so read such
	 * entries as Object.
	 */
	private Map<String, Special> extraMap;
	/**
	 * setPdmOptionMap replaces this map wholesale and can set it to null, which removes the
	 * empty-map default.
	 */
	private Map<String, String> pdmOptionMap = new HashMap<String, String>();
	/**
	 * 0 when the JSON omits it; MiscOptions keeps its own priority, which starts at 1 instead.
	 */
	private int priority;

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getPageRanges() {
		return pageRanges;
	}

	public void setPageRanges(String pageRanges) {
		this.pageRanges = pageRanges;
	}

	public String getUserDefinedRule() {
		return userDefinedRule;
	}

	public void setUserDefinedRule(String userDefinedRule) {
		this.userDefinedRule = userDefinedRule;
	}

	public String getPdmOptionContentClippingFlag() {
		return pdmOptionContentClippingFlag;
	}

	public void setPdmOptionContentClippingFlag(String pdmOptionContentClippingFlag) {
		this.pdmOptionContentClippingFlag = pdmOptionContentClippingFlag;
	}

	public String getUseTextSimilarityCalc() {
		return useTextSimilarityCalc;
	}

	public void setUseTextSimilarityCalc(String useTextSimilarityCalc) {
		this.useTextSimilarityCalc = useTextSimilarityCalc;
	}

	public String getCheckSameArticleTitle() {
		return checkSameArticleTitle;
	}

	public void setCheckSameArticleTitle(String checkSameArticleTitle) {
		this.checkSameArticleTitle = checkSameArticleTitle;
	}

	public Map<String, Special> getExtraMap() {
		return extraMap;
	}

	public void setExtraMap(Map<String, Special> extraMap) {
		this.extraMap = extraMap;
	}

	public Map<String, String> getPdmOptionMap() {
		return pdmOptionMap;
	}

	public void setPdmOptionMap(Map<String, String> pdmOptionMap) {
		this.pdmOptionMap = pdmOptionMap;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
