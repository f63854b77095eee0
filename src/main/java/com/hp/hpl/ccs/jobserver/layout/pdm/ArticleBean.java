/*
 * Extends Article with an article type string, defaulting to main_articles, and derives a
 * human-readable label for that type whenever the label is read.
 */
package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;

public class ArticleBean extends Article {
	
	private String articleType = "main_articles";
	
	private String articleTypeLabel = "Main Article";
	
	/**
	 * @return the articleType
	 */
	public String getArticleType() {
		return articleType;
	}

	/**
	 * @param articleType
	 */
	public void setArticleType(String articleType) {
		this.articleType = articleType;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article#getArticleTypeLabel()
	 */
	@Override
	public String getArticleTypeLabel() {
		// The label is recomputed on every call by a case-insensitive match on three known types,
		// so a label set through setArticleTypeLabel survives only while the type is none of them;
		// e.g. type "fpbriefsbar" returns "First Sidebar's Article". A null type throws
		// NullPointerException here.
		if (this.getArticleType().equalsIgnoreCase("main_articles")) {
			this.articleTypeLabel = "Main Article";
		} else if (this.getArticleType().equalsIgnoreCase("FPBriefsBar")) {
			this.articleTypeLabel = "First Sidebar's Article";
		} else if (this.getArticleType().equalsIgnoreCase("LPBriefsBar")) {
			this.articleTypeLabel = "Last Sidebar's Article";
		}
		return articleTypeLabel;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article#setArticleTypeLabel(java.lang.String)
	 */
	@Override
	public void setArticleTypeLabel(String articleTypeLabel) {
		this.articleTypeLabel = articleTypeLabel;
	}

}
