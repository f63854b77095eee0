/*
 * Collects the feed items that make up one generated document, along with its file path, template
 * type, tab name, options, task id, timing and title. Items are added one at a time through
 * addFeedItemVO. The readers walk them in list order to gather page-semantics bytes, to find the
 * first item that has such bytes, or to find the first non-null title. getDocumentTitle uses that
 * first item title whenever no explicit title has been set.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentVO {

    private final static Log log = LogFactory.getLog(DocumentVO.class);

    private String filePath;
    private Types.TemplateType templateType;
    private String tabName;
    /**
     * Starts empty and in insertion order; every reader below walks it from the front.
     */
    private List<FeedItemVO> feedItemVOs = new ArrayList<FeedItemVO>();
    /**
     * Starts as a fresh DocumentOption, so getOpt is non-null unless a caller sets null.
     */
    private DocumentOption opt = new DocumentOption();
    private Long taskId;

    private long startDatetime;
    private String documentTitle;
    private long endDatetime;

    /**
     * Synchronized on the instance so that concurrent adds do not interleave; the readers and
     * setFeedItemVOs take no lock.
     */
    public synchronized void addFeedItemVO(FeedItemVO itemVO) {
        feedItemVOs.add(itemVO);
    }

    /**
     * Counts every item, including those without page semantics, so it can exceed the size of
     * getAllPageSemanticsBytes.
     */
    public int getPageSemanticsCount() {
        return feedItemVOs.size();
    }

    /**
     * Skips items whose page semantics are null and logs a warning for each, so with three items
     * where the middle one has none, two arrays come back.
     */
    public List<byte[]> getAllPageSemanticsBytes() {
        List<byte[]> bytes = new ArrayList<byte[]>();
        for (FeedItemVO itemVO : feedItemVOs) {
            if (itemVO.getPageSemantics() != null) {
                bytes.add(itemVO.getPageSemantics());
            } else {
                log.warn(":::[getAllPageSemanticsBytes]feedItem->" + itemVO.getFeedItemId() + " has no pageSemantics!");
            }
        }
        return bytes;
    }

    /**
     * Returns null when no item has page semantics, including when the list is empty.
     */
    public FeedItemVO getFirstValidItemVO() {
        for (FeedItemVO itemVO : feedItemVOs) {
            if (itemVO.getPageSemantics() != null) {
                return itemVO;
            }
        }
        return null;
    }

    /**
     * Only null titles are skipped, so an item with an empty title is still returned; gives ""
     * rather than null when nothing matches.
     */
    public String getFirstTitle() {
        for (FeedItemVO itemVO : feedItemVOs) {
            if (itemVO.getTitle() == null) {
                continue;
            }
            return itemVO.getTitle();
        }
        return "";
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String fileFlag) {
        this.filePath = fileFlag;
    }

    public Types.TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(Types.TemplateType templateType) {
        this.templateType = templateType;
    }

    public DocumentOption getOpt() {
        return opt;
    }

    public void setOpt(DocumentOption docOpt) {
        this.opt = docOpt;
    }

    public List<FeedItemVO> getFeedItemVOs() {
        return feedItemVOs;
    }

    /**
     * Keeps the caller's list itself, so later addFeedItemVO calls add to that same list.
     */
    public void setFeedItemVOs(List<FeedItemVO> feedItems) {
        this.feedItemVOs = feedItems;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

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

    public String getDocumentTitle() {
        if(log.isDebugEnabled() && StringUtils.isEmpty(documentTitle)){
            log.debug("@@@@@@@@@, this html title is empty!");
        }
        // StringUtils.isEmpty treats null and "" alike. With documentTitle "" and item titles null
        // then "A", this returns "A".
        return StringUtils.isEmpty(documentTitle) ? getFirstTitle() : documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

}
