/*
 * Extends a feed item with the outcome of duplicate checks and with image data used in layout.
 * Three independent flags record duplication against old task articles, relevant task articles and
 * other candidates. Only the first two have a companion field holding the matching task article.
 * The close-character count and rate are boxed, so null means they were never set.
 * DuplcateArticleCheckVO reads the headline, text node and id of this item when it is appended as
 * a current article.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.model.TaskArticle;

import java.util.List;

public class FeedItemVOv2 extends FeedItem {

    private static final long serialVersionUID = -8982686375221541492L;

    /**
     * False until a check sets it; setting it does not fill duplicateOldTaskArticle, which has its
     * own setter.
     */
    private boolean isDuplicateWithOldTaskArticles = false;
    /**
     * Null unless the matching old task article has been recorded.
     */
    private TaskArticle duplicateOldTaskArticle;

    /**
     * Independent of the old-article flag; both can be true at once.
     */
    private boolean isDuplicateWithRelevantSubresourceTaskArticles = false;
    private TaskArticle duplicateRelevantTaskArticle;

    /**
     * No initializer, so this is null rather than empty until images are set.
     */
    private List<FeedItemImageVO> feedItemImages;
    /**
     * Boxed so that null can mark an unset count, distinct from a count of 0.
     */
    private Integer closeCharCount;
    /**
     * Boxed as well; null means no rate has been recorded.
     */
    private Double closeCharCountRate;

    /**
     * Has no companion field, so which candidate matched is not kept here.
     */
    private boolean isDuplicateWithOtherCandidates = false;
    /**
     * Defaults to false.
     */
    private boolean isImageRequired = false;

    public List<FeedItemImageVO> getFeedItemImages() {
        return feedItemImages;
    }

    public void setFeedItemImages(List<FeedItemImageVO> feedItemImages) {
        this.feedItemImages = feedItemImages;
    }

    public boolean isDuplicateWithOldTaskArticles() {
        return isDuplicateWithOldTaskArticles;
    }

    public void setDuplicateWithOldTaskArticles(boolean isDuplicateWithOldTaskArticles) {
        this.isDuplicateWithOldTaskArticles = isDuplicateWithOldTaskArticles;

    }

    public boolean isDuplicateWithRelevantSubresourceTaskArticles() {
        return isDuplicateWithRelevantSubresourceTaskArticles;
    }

    public void setDuplicateWithRelevantSubresourceTaskArticles(boolean isDuplicateWithRelevantSubresourceTaskArticles) {
        this.isDuplicateWithRelevantSubresourceTaskArticles = isDuplicateWithRelevantSubresourceTaskArticles;
    }

    public Integer getCloseCharCount() {
        return closeCharCount;
    }

    public void setCloseCharCount(Integer closeCharCount) {
        this.closeCharCount = closeCharCount;
    }

    public boolean isDuplicateWithOtherCandidates() {
        return isDuplicateWithOtherCandidates;
    }

    public void setDuplicateWithOtherCandidates(boolean isDuplicateWithOtherCandidates) {
        this.isDuplicateWithOtherCandidates = isDuplicateWithOtherCandidates;
    }

    public Double getCloseCharCountRate() {
        return closeCharCountRate;
    }

    public void setCloseCharCountRate(Double closeCharCountRate) {
        this.closeCharCountRate = closeCharCountRate;
    }

    /**
     * @return the isImageRequired
     */
    public boolean isImageRequired() {
        return isImageRequired;
    }

    /**
     * @param isImageRequired
     *            the isImageRequired to set
     */
    public void setImageRequired(boolean isImageRequired) {
        this.isImageRequired = isImageRequired;
    }

    public TaskArticle getDuplicateOldTaskArticle() {
        return duplicateOldTaskArticle;
    }

    public void setDuplicateOldTaskArticle(TaskArticle duplicateOldTaskArticle) {
        this.duplicateOldTaskArticle = duplicateOldTaskArticle;
    }

    public TaskArticle getDuplicateRelevantTaskArticle() {
        return duplicateRelevantTaskArticle;
    }

    public void setDuplicateRelevantTaskArticle(TaskArticle duplicateRelevantTaskArticle) {
        this.duplicateRelevantTaskArticle = duplicateRelevantTaskArticle;
    }

}
