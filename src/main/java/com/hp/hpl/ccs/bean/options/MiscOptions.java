/*
 * Holds per-sub-task limits on floating images, article length and image byte size and width, plus
 * a priority and a requireComplete flag, all set from JSON through the setters. Each min/max pair
 * starts as 0..MAX_VALUE of its type, so a range the JSON does not give accepts every value.
 * priority alone starts at 1. Nothing here checks that a minimum does not exceed its maximum.
 */
package com.hp.hpl.ccs.bean.options;

/**
 * Miscellaneous sub-task options, parsed by JsonHelper from SUBTASK_INFO.MISC_OPTIONS. Unset maximums do
 * not limit anything.
 */
public class MiscOptions {

	private int priority = 1;
	/**
	 * An int, not a boolean; 0 when the JSON omits it.
	 */
	private int requireComplete;
	private int minFloatingImageCount;
	private int maxFloatingImageCount = Integer.MAX_VALUE;
	/**
	 * The character limits are long, so Long.MAX_VALUE as the default maximum lets any article
	 * length through.
	 */
	private long minArticleCharCount;
	private long maxArticleCharCount = Long.MAX_VALUE;
	/**
	 * The size limits are long like ImageInfo's size, while the width limits below are int like
	 * its width.
	 */
	private long minImageSize;
	private long maxImageSize = Long.MAX_VALUE;
	private int minImageWidth;
	private int maxImageWidth = Integer.MAX_VALUE;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getRequireComplete() {
		return requireComplete;
	}

	public void setRequireComplete(int requireComplete) {
		this.requireComplete = requireComplete;
	}

	public int getMinFloatingImageCount() {
		return minFloatingImageCount;
	}

	public void setMinFloatingImageCount(int minFloatingImageCount) {
		this.minFloatingImageCount = minFloatingImageCount;
	}

	public int getMaxFloatingImageCount() {
		return maxFloatingImageCount;
	}

	public void setMaxFloatingImageCount(int maxFloatingImageCount) {
		this.maxFloatingImageCount = maxFloatingImageCount;
	}

	public long getMinArticleCharCount() {
		return minArticleCharCount;
	}

	public void setMinArticleCharCount(long minArticleCharCount) {
		this.minArticleCharCount = minArticleCharCount;
	}

	public long getMaxArticleCharCount() {
		return maxArticleCharCount;
	}

	public void setMaxArticleCharCount(long maxArticleCharCount) {
		this.maxArticleCharCount = maxArticleCharCount;
	}

	public long getMinImageSize() {
		return minImageSize;
	}

	public void setMinImageSize(long minImageSize) {
		this.minImageSize = minImageSize;
	}

	public long getMaxImageSize() {
		return maxImageSize;
	}

	public void setMaxImageSize(long maxImageSize) {
		this.maxImageSize = maxImageSize;
	}

	public int getMinImageWidth() {
		return minImageWidth;
	}

	public void setMinImageWidth(int minImageWidth) {
		this.minImageWidth = minImageWidth;
	}

	public int getMaxImageWidth() {
		return maxImageWidth;
	}

	public void setMaxImageWidth(int maxImageWidth) {
		this.maxImageWidth = maxImageWidth;
	}

}
