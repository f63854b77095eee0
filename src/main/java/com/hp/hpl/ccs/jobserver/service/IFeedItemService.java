package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.model.FeedItem;

import java.util.List;

/**
 * Upkeep of the FEED_ITEM rows: short items are removed, new items get their counts.
 */
public interface IFeedItemService {

	/**
	 * @return the number of live items with fewer characters than minCharCount that were deleted
	 */
	public int deleteSmallFeedItems(long minCharCount);

	/**
	 * @return at most maxCount live items whose character count has not been calculated yet
	 */
	public List<FeedItem> findUncalculateItems(int maxCount);

	/**
	 * @return true when the item's row was updated
	 */
	public boolean updateCharCountByFeedItemId(Long feedItemId, Long charCount, Long wordCount, byte[] imageNodeData);
}
