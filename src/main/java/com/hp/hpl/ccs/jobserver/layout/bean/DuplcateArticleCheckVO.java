/*
 * Gathers the titles, contents and ids of articles from three sources for a duplicate check: old
 * task articles, relevant task articles and current candidates. Each append method adds every
 * article to the combined lists (fileContents, fileTitles, articleIds) and also to that source's
 * own title and id lists. Because of this, the combined lists stay index-aligned: position i in
 * each refers to the same article. The combined lists hold the sources in the order the append
 * methods are called, while each source's own lists hold only that source.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DuplcateArticleCheckVO {
    /**
     * Combined, parallel lists across all sources; contents are kept only here, not per source.
     */
    List<String> fileContents = new ArrayList<String>();
    List<String> fileTitles = new ArrayList<String>();
    List<Long> articleIds = new ArrayList<Long>();

    /**
     * Old-source lists; their indices start at zero for this source and match combined positions
     * only if this source is appended first.
     */
    List<String> oldFileTitles = new ArrayList<String>();
    List<Long> oldArticleIds = new ArrayList<Long>();

    List<String> relevantFileTitles = new ArrayList<String>();
    List<Long> relevantArticleIds = new ArrayList<Long>();

    List<String> currentFileTitles = new ArrayList<String>();
    List<Long> currentArticleIds = new ArrayList<Long>();
    
    
    
    public List<String> getFileContents() {
        return fileContents;
    }

    public void setFileContents(List<String> fileContents) {
        this.fileContents = fileContents;
    }

    public List<String> getFileTitles() {
        return fileTitles;
    }

    public void setFileTitles(List<String> fileTitles) {
        this.fileTitles = fileTitles;
    }

    public List<Long> getArticleIds() {
        return articleIds;
    }

    public void setArticleIds(List<Long> articleIds) {
        this.articleIds = articleIds;
    }

    public List<String> getOldFileTitles() {
        return oldFileTitles;
    }

    public void setOldFileTitles(List<String> oldFileTitles) {
        this.oldFileTitles = oldFileTitles;
    }

    public List<Long> getOldArticleIds() {
        return oldArticleIds;
    }

    public void setOldArticleIds(List<Long> oldArticleIds) {
        this.oldArticleIds = oldArticleIds;
    }

    public List<String> getRelevantFileTitles() {
        return relevantFileTitles;
    }

    public void setRelevantFileTitles(List<String> relevantFileTitles) {
        this.relevantFileTitles = relevantFileTitles;
    }

    public List<Long> getRelevantArticleIds() {
        return relevantArticleIds;
    }

    public void setRelevantArticleIds(List<Long> relevantArticleIds) {
        this.relevantArticleIds = relevantArticleIds;
    }

    public List<String> getCurrentFileTitles() {
        return currentFileTitles;
    }

    public void setCurrentFileTitles(List<String> currentFileTitles) {
        this.currentFileTitles = currentFileTitles;
    }

    public List<Long> getCurrentArticleIds() {
        return currentArticleIds;
    }

    public void setCurrentArticleIds(List<Long> currentArticleIds) {
        this.currentArticleIds = currentArticleIds;
    }



    /**
     * append oldTaskArticles
     * 
     * @param taskArticles
     */
    public void appendOldArticles(List<TaskArticleVO> taskArticles) {
        // Each title must be non-null, because it is trimmed before being stored in both the old
        // and the combined title lists.
        Iterator<TaskArticleVO> articleIt = taskArticles.iterator();
        for (; articleIt.hasNext();) {
            TaskArticleVO existArticle = articleIt.next();
            this.fileContents.add(existArticle.getContentStr());
            this.oldFileTitles.add(existArticle.getTitle().trim());
            this.oldArticleIds.add(existArticle.getFeedItemId());
            this.fileTitles.add(existArticle.getTitle().trim());
            this.articleIds.add(existArticle.getFeedItemId());
        }
    }

    /**
     * append relevant taskArticles
     * 
     * @param taskArticles
     */
    public void appendRelevantArticles(List<TaskArticleVO> taskArticles) {
        // Same as appendOldArticles but records into the relevant-source lists; the combined lists
        // get title, content and id in a different statement order, with one entry each per
        // article.
        Iterator<TaskArticleVO> articleIt = taskArticles.iterator();
        for (; articleIt.hasNext();) {
            TaskArticleVO existArticle = articleIt.next();
            this.fileTitles.add(existArticle.getTitle().trim());
            this.fileContents.add(existArticle.getContentStr());
            this.articleIds.add(existArticle.getFeedItemId());
            this.relevantFileTitles.add(existArticle.getTitle().trim());
            this.relevantArticleIds.add(existArticle.getFeedItemId());
        }
    }

    /**
     * append current taskArticles
     * 
     * @param taskArticles
     */
    public void appendCurrentArticles(List<FeedItemVOv2> taskArticles) {
        // Reads headline, text node and id from each candidate instead of a task article's title
        // and content string.
        Iterator<FeedItemVOv2> articleIt = taskArticles.iterator();
        for (; articleIt.hasNext();) {
            FeedItemVOv2 existArticle = articleIt.next();
            // The combined list gets the headline untrimmed while currentFileTitles gets it
            // trimmed, so the two can differ by surrounding whitespace.
            this.fileTitles.add(existArticle.getFeedItemHeadline());
            this.fileContents.add(existArticle.getTextNode());
            this.articleIds.add(existArticle.getFeedItemId());
            this.currentFileTitles.add(existArticle.getFeedItemHeadline().trim());
            this.currentArticleIds.add(existArticle.getFeedItemId());
        }
    }

    public static void main(String[] args) {

    }
}
