/*
 * Collects the results of one article-processing pass: how many articles were valid, their total
 * size in bytes, and whether all of them finished processing.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

public class YahooArticleProcessInfo {
	private int validArticleCount = 0;
	/**
	 * Starts true and stays so until a caller sets it false.
	 */
	private boolean articlesAreProcessComplete = true;
	/**
	 * A long holds byte totals beyond the int range.
	 */
	private long validArticleTotalBytes = 0;
	
	public long getValidArticleTotalBytes() {
		return validArticleTotalBytes;
	}
	public void setValidArticleTotalBytes(long validArticleTotalBytes) {
		this.validArticleTotalBytes = validArticleTotalBytes;
	}
	public int getValidArticleCount() {
		return validArticleCount;
	}
	public void setValidArticleCount(int validArticleCount) {
		this.validArticleCount = validArticleCount;
	}
	public boolean isArticlesAreProcessComplete() {
		return articlesAreProcessComplete;
	}
	public void setArticlesAreProcessComplete(boolean articlesAreProcessComplete) {
		this.articlesAreProcessComplete = articlesAreProcessComplete;
	}
	
}
