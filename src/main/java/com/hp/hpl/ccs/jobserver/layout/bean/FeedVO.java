/*
 * Describes one feed: its title, URL, an availability flag, the parsed ROME SyndFeed object and a
 * list of FeedItemVO entries.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import com.sun.syndication.feed.synd.SyndFeed;

import java.util.List;

public class FeedVO {
    /**
     * False until set, so a new FeedVO reads as unavailable.
     */
    private boolean available;

    private String title;

    private String url;

    private SyndFeed syndFeed;
    
    /**
     * Null until set; toString reports a count of 0 for null, the same as for an empty list.
     */
    private List<FeedItemVO> feedItemVOs;

    public List<FeedItemVO> getFeedItemVOs() {
        return feedItemVOs;
    }

    public void setFeedItemVOs(List<FeedItemVO> feedItemVOs) {
        this.feedItemVOs = feedItemVOs;
    }

    public SyndFeed getSyndFeed() {
        return syndFeed;
    }

    public void setSyndFeed(SyndFeed feed) {
        this.syndFeed = feed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String feedTitle) {
        this.title = feedTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String feedURL) {
        this.url = feedURL;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Prints the number of items rather than the items, which keeps the output short.
     */
    public String toString() {
        return new StringBuilder().
        				append("[FeedVO").
        				append(", title->"  ).append(title).
        				append(",url->"     ).append(url).
        				append(",avaliable->").append(available).
        				append(",feedItemVOs->").append(feedItemVOs == null ? 0 : feedItemVOs.size()).toString();
    }


}
