/*
 * Serializable bean holding only the feed id, which stays null until it is set.
 */
package com.hp.hpl.ccs.model;

import java.io.Serializable;

/**
 * Row of FEED_INFO; the DAOs only carry its id.
 */
public class FeedInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long feedId;

	public Long getFeedId() {
		return feedId;
	}

	public void setFeedId(Long feedId) {
		this.feedId = feedId;
	}

}
