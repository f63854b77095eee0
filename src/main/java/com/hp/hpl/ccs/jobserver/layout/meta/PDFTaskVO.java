/*
 * Records the generation state of one task: its creation time plus a time and an integer status
 * for the PDF step and for the thumbnail step, exposed only through plain accessors.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import java.sql.Timestamp;

public class PDFTaskVO {
	private long taskId;
	private Timestamp createTime;
			
	private Timestamp pdfGenTime;
	/**
	 * Primitive statuses default to 0 and the timestamps to null, so a new instance reports status
	 * 0 before any step has been recorded.
	 */
	private int pdfGenStatus;
	
	private Timestamp thumbnailGenTime;
	private int thumbnailGenStatus;
	
	public int getPdfGenStatus() {
		return pdfGenStatus;
	}
	public void setPdfGenStatus(int pdfGenStatus) {
		this.pdfGenStatus = pdfGenStatus;
	}
	public int getThumbnailGenStatus() {
		return thumbnailGenStatus;
	}
	public void setThumbnailGenStatus(int thumbnailGenStatus) {
		this.thumbnailGenStatus = thumbnailGenStatus;
	}
	public long getTaskId() {
		return taskId;
	}
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
	public Timestamp getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
	public Timestamp getPdfGenTime() {
		return pdfGenTime;
	}
	public void setPdfGenTime(Timestamp pdfGenTime) {
		this.pdfGenTime = pdfGenTime;
	}
	public Timestamp getThumbnailGenTime() {
		return thumbnailGenTime;
	}
	public void setThumbnailGenTime(Timestamp thumbnailGenTime) {
		this.thumbnailGenTime = thumbnailGenTime;
	}
	
	
}
