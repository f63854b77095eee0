/*
 * Each method is one SQL statement through a JdbcTemplate built once from the DataSource. The
 * intended cycle is: find rows whose CHAR_COUNT is NULL, update them with their counts, then
 * delete the live rows whose count is below the limit.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.model.FeedItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * FEED_ITEM through Spring's JdbcTemplate. Every reader takes only the live items (DELETE_FLAG = -1);
 * short items are deleted. CHAR_COUNT is NULL until counted.
 */
public class FeedItemServiceImpl implements IFeedItemService {

	private final JdbcTemplate jdbcTemplate;

	public FeedItemServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public int deleteSmallFeedItems(long minCharCount) {
		// Rows with CHAR_COUNT NULL are never matched, because NULL < ? is not true in SQL, so
		// items that have not been counted yet survive the delete.
		return jdbcTemplate.update("DELETE FROM FEED_ITEM WHERE DELETE_FLAG = -1 AND CHAR_COUNT < ?", minCharCount);
	}

	@Override
	public List<FeedItem> findUncalculateItems(int maxCount) {
		// Ordering by id makes repeated batches take the oldest rows first, and the limit caps the
		// batch at maxCount. Only the id and the data are loaded; every other FeedItem field stays
		// null.
		return jdbcTemplate.query("SELECT FEED_ITEM_ID, FEED_ITEM_DATA FROM FEED_ITEM WHERE DELETE_FLAG = -1 AND CHAR_COUNT IS NULL "
				+ "AND FEED_ITEM_DATA IS NOT NULL ORDER BY FEED_ITEM_ID LIMIT ?", new RowMapper<FeedItem>() {
					public FeedItem mapRow(ResultSet rs, int rowNum) throws SQLException {
						FeedItem feedItem = new FeedItem();
						feedItem.setFeedItemId(rs.getLong(1));
						feedItem.setFeedItemData(rs.getBytes(2));
						return feedItem;
					}
				}, maxCount);
	}

	@Override
	public boolean updateCharCountByFeedItemId(Long feedItemId, Long charCount, Long wordCount, byte[] imageNodeData) {
		// Has no DELETE_FLAG filter; the method returns true when at least one row matched the id.
		return jdbcTemplate.update("UPDATE FEED_ITEM SET CHAR_COUNT = ?, WORD_COUNT = ?, IMAGE_NODE = ? WHERE FEED_ITEM_ID = ?",
				charCount, wordCount, imageNodeData, feedItemId) > 0;
	}
}
