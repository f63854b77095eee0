/*
 * Plain holder for one generated PDF's listing data: the owning task id, a title, the PDF and
 * thumbnail file paths and an article date, each set and read through a matching accessor with no
 * checks.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import java.sql.Timestamp;

public class PDFInfo {
	/**
	 * Boxed Long, so it is null until set.
	 */
	private Long pdfTaskId;
	private String title;
	private String thumbnailFilePath;
	private String pdfFilePath;
	private Timestamp articleDate;
	
	public Timestamp getArticleDate() {
		return articleDate;
	}
	public void setArticleDate(Timestamp articleDate) {
		this.articleDate = articleDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getThumbnailFilePath() {
		return thumbnailFilePath;
	}
	public void setThumbnailFilePath(String thumbnailFilePath) {
		this.thumbnailFilePath = thumbnailFilePath;
	}
	public String getPdfFilePath() {
		return pdfFilePath;
	}
	public void setPdfFilePath(String pdfFilePath) {
		this.pdfFilePath = pdfFilePath;
	}
	public Long getPdfTaskId() {
		return pdfTaskId;
	}
	public void setPdfTaskId(Long pdfTaskId) {
		this.pdfTaskId = pdfTaskId;
	}
}
