/*
 * Holds a list of text filters and an int lastCharRange for a feed, set through the setters by
 * JSON parsing; textFilters stays null when the JSON omits it, so test it before iterating.
 */
package com.hp.hpl.ccs.bean.options;

import java.util.List;

/**
 * Text filter options of a feed, parsed by JsonHelper from SUBTASK_INFO.TEXT_FILTER_OPTIONS.
 */
public class TextFilterOptions {

	private int lastCharRange;
	private List<String> textFilters;

	public int getLastCharRange() {
		return lastCharRange;
	}

	public void setLastCharRange(int lastCharRange) {
		this.lastCharRange = lastCharRange;
	}

	public List<String> getTextFilters() {
		return textFilters;
	}

	public void setTextFilters(List<String> textFilters) {
		this.textFilters = textFilters;
	}

}
