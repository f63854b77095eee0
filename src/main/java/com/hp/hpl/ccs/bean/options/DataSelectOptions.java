/*
 * Holds the time window and size bounds that pick the data a task uses, filled through the setters
 * by JSON parsing. Fields the JSON leaves out keep their initializers: the article count bounds
 * start at 1..Integer.MAX_VALUE and the page-semantics byte bounds at 0..Long.MAX_VALUE. Only the
 * lower article bound is therefore not fully open. Nothing here checks that a minimum stays below
 * its maximum.
 */
package com.hp.hpl.ccs.bean.options;

/**
 * Data selection options, parsed by JsonHelper from TASK_INFO.DATA_SELECT_OPTIONS. The datetimes are epoch
 * milliseconds; SQLHelper reads startDatetime and endDatetime straight out of the JSON text.
 */
public class DataSelectOptions {

	/**
	 * 0 when the JSON omits it, as for every long field here without an initializer.
	 */
	private long startDatetime;
	private long endDatetime;
	private long timeSet;
	/**
	 * Starts at 1, not 0, so unless the JSON says otherwise at least one article is the lower
	 * bound.
	 */
	private int minTotalArticleCount = 1;
	private int maxTotalArticleCount = Integer.MAX_VALUE;
	private long minTotalPageSemanticsBytes;
	/**
	 * Long.MAX_VALUE leaves the upper byte bound open, so any total passes unless the JSON sets a
	 * lower value.
	 */
	private long maxTotalPageSemanticsBytes = Long.MAX_VALUE;

	public long getStartDatetime() {
		return startDatetime;
	}

	public void setStartDatetime(long startDatetime) {
		this.startDatetime = startDatetime;
	}

	public long getEndDatetime() {
		return endDatetime;
	}

	public void setEndDatetime(long endDatetime) {
		this.endDatetime = endDatetime;
	}

	public long getTimeSet() {
		return timeSet;
	}

	public void setTimeSet(long timeSet) {
		this.timeSet = timeSet;
	}

	public int getMinTotalArticleCount() {
		return minTotalArticleCount;
	}

	public void setMinTotalArticleCount(int minTotalArticleCount) {
		this.minTotalArticleCount = minTotalArticleCount;
	}

	public int getMaxTotalArticleCount() {
		return maxTotalArticleCount;
	}

	public void setMaxTotalArticleCount(int maxTotalArticleCount) {
		this.maxTotalArticleCount = maxTotalArticleCount;
	}

	public long getMinTotalPageSemanticsBytes() {
		return minTotalPageSemanticsBytes;
	}

	public void setMinTotalPageSemanticsBytes(long minTotalPageSemanticsBytes) {
		this.minTotalPageSemanticsBytes = minTotalPageSemanticsBytes;
	}

	public long getMaxTotalPageSemanticsBytes() {
		return maxTotalPageSemanticsBytes;
	}

	public void setMaxTotalPageSemanticsBytes(long maxTotalPageSemanticsBytes) {
		this.maxTotalPageSemanticsBytes = maxTotalPageSemanticsBytes;
	}

}
