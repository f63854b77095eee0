/*
 * Bean in which each int code travels with a text description that the bean does not derive; the
 * setters are independent, so a caller must fill both halves of each pair.
 */
package com.hp.hpl.ccs.jobserver.layout.web.page.vo;

/**
 * One row of the task summary page: a group of TASK_INFO rows with the descriptions of its flags.
 */
public class TaskSummaryVO {

	private int pdmProcessFlag;
	private String pdmProcessFlagDesc;
	private int queryFlag;
	private String queryFlagDesc;
	/**
	 * The field name resouceStatus and its accessors are spelled differently from
	 * resourceStatusDesc; bindings must use the accessor names exactly as they stand.
	 */
	private int resouceStatus;
	private String resourceStatusDesc;
	private int resourceType;
	private String resourceTypeDesc;
	/**
	 * The only field without a description partner.
	 */
	private int cnt;

	public int getPdmProcessFlag() {
		return pdmProcessFlag;
	}

	public void setPdmProcessFlag(int pdmProcessFlag) {
		this.pdmProcessFlag = pdmProcessFlag;
	}

	public String getPdmProcessFlagDesc() {
		return pdmProcessFlagDesc;
	}

	public void setPdmProcessFlagDesc(String pdmProcessFlagDesc) {
		this.pdmProcessFlagDesc = pdmProcessFlagDesc;
	}

	public int getQueryFlag() {
		return queryFlag;
	}

	public void setQueryFlag(int queryFlag) {
		this.queryFlag = queryFlag;
	}

	public String getQueryFlagDesc() {
		return queryFlagDesc;
	}

	public void setQueryFlagDesc(String queryFlagDesc) {
		this.queryFlagDesc = queryFlagDesc;
	}

	public int getResouceStatus() {
		return resouceStatus;
	}

	public void setResouceStatus(int resouceStatus) {
		this.resouceStatus = resouceStatus;
	}

	public String getResourceStatusDesc() {
		return resourceStatusDesc;
	}

	public void setResourceStatusDesc(String resourceStatusDesc) {
		this.resourceStatusDesc = resourceStatusDesc;
	}

	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceTypeDesc() {
		return resourceTypeDesc;
	}

	public void setResourceTypeDesc(String resourceTypeDesc) {
		this.resourceTypeDesc = resourceTypeDesc;
	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}
}
