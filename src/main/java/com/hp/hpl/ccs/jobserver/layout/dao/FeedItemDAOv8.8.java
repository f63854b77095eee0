package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up candidate feed articles for fake sidebar slots, and offers static
 * duplicate-checking helpers that delegate to the previous version's class.
 */
public class FeedItemDAOv8 extends FeedItemDAO {
    private static final Log log = LogFactory.getLog(FeedItemDAOv8.class);

    private List<FeedItemVOv2> findCandidateArticlesForFakeSideBarArticles(
        final ReportComponent reportComponent, Article fakeSidebarArticle, String contentFeedInfoIds,
        final MiscOptions miscOptions
    ) throws DBException{
        // Requests up to twice the sidebar slot's max article count, because rows rejected by the
        // content check below are dropped, so the returned list can still be shorter than that.
        Object resultList = QH2.executeQuery(
            SQLHelper.findCandidateArticles(contentFeedInfoIds, fakeSidebarArticle, true, fakeSidebarArticle.getMaxArticleCount()*2),
            new ProxoolPoolHelper.QueryCallbackFunc() {
            public Object processResultSet(ResultSet rs) throws SQLException {
                List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
                FeedItemVOv2 element = null;
                while (rs.next()) {
                    element = new FeedItemVOv2();
                    // Columns are read by position, so this order must match the select list built
                    // by SQLHelper.findCandidateArticles.
                    int columnIndex = 1;
                    element.setFeedItemId(rs.getLong(columnIndex++));
                    element.setFeedItemData(rs.getBytes(columnIndex++));
                    element.setFeedItemHeadline(rs.getString(columnIndex++));
                    element.setPublishDatetime(rs.getTimestamp(columnIndex++));
                    element.setFeedItemUrl(rs.getString(columnIndex++));
                    FeedInfo f = new FeedInfo();
                    f.setFeedId(rs.getLong(columnIndex++));
                    element.setFeedInfo(f);
                    element.setCharCount(rs.getLong(columnIndex++));
                    element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
                    element.setWordCount(rs.getLong(columnIndex++));
                    element.setTextNodeData(rs.getBytes(columnIndex++));
                    element.setCategory(rs.getString(columnIndex++));

                    // The author is not a column; it comes from the page-semantics markup stored
                    // in the feed item data.
                    PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(element.getFeedItemData());
                    // An article is kept only if headline, author and text node all pass
                    // isAllowedContent; failing any one drops it with a log line.
                    if (reportComponent.isAllowedContent(element.getFeedItemHeadline())
                        && reportComponent.isAllowedContent(psInfo.getAuthor())
                        && reportComponent.isAllowedContent(element.getTextNode())) {
                        log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFakeSideBarArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->"+element.getFeedItemId());
                        resultList.add(element);
                    } else {
                        log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFakeSideBarArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->"+element.getFeedItemId()+", title->"+element.getFeedItemHeadline()+", invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
                    }
                }
                return resultList;
            }
            public void setParameters(PreparedStatement stmt) throws SQLException {
                int i = 0;
                // Start and end datetimes bind to the first and second placeholders in that order,
                // passed as strings; a null datetime becomes the text "null".
                stmt.setString(++i, reportComponent.getDataSelectOptions().getStartDatetime() + "");
                stmt.setString(++i, reportComponent.getDataSelectOptions().getEndDatetime() + "");
            }
        });
        // The cast relies on processResultSet always returning a list of FeedItemVOv2, empty when
        // no row passes.
        return (List<FeedItemVOv2>)resultList;
    }

    public static Map<String, Boolean> checkDuplicateArticle(List<TaskArticleVO> oldTaskArticles,
    List<TaskArticleVO> relevantSubResourceTaskArticles, List<FeedItemVOv2> candidateArticles, boolean isUseTextSimilarityCalc,
    boolean isCheckSameTitle, Double oldArticlesThreshold, Double todayThreshold, Double groupThreshold,
    ReportComponent reportComponent, Integer groupAllowExceedNum) {
      // Passes every argument through unchanged to the previous version.
      return FeedItemDAOv7.checkDuplicateArticle(oldTaskArticles, relevantSubResourceTaskArticles, candidateArticles,
        isUseTextSimilarityCalc,
        isCheckSameTitle,   oldArticlesThreshold,   todayThreshold,
       groupThreshold,  reportComponent,  groupAllowExceedNum);
    }

    public static boolean isDuplicate(Map<String, Boolean> similarityMap, FeedItemVOv2 candidateA,
    FeedItemVOv2 candidateB){
      return FeedItemDAOv7.isDuplicate(similarityMap, candidateA, candidateB);
    }
}
