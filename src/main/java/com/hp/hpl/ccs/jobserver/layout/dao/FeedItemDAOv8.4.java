package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv8 extends FeedItemDAO {

    private static final Log log = LogFactory.getLog(FeedItemDAOv8.class);
    
    /**
     * Working folder for image duplicate checks: the "duplicate" subfolder under images.basedir,
     * or under "tmp" when that property is unset. It is passed to every ImageJNAUtil check below.
     */
    public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"), "duplicate");
    
    /**
     * Copy the template fake sidebar article and setting the index id
     * @param ruleIndex
     * @return
     */
    private Article copyFakeSidebarArticle(Long ruleIndex, Article templateFakeSidebarArticle){
        // Only the fields set here are copied from the template; every other field keeps the value
        // a new Article starts with. The id comes from ruleIndex, which must not be null, and is
        // narrowed to int.
        Article newArticleRule = new Article();
        newArticleRule.setSelectByPDM(templateFakeSidebarArticle.isSelectByPDM());
        newArticleRule.setType(templateFakeSidebarArticle.getType());
        newArticleRule.setArticleTypeLabel(templateFakeSidebarArticle.getArticleTypeLabel());
        newArticleRule.setMaxArticleCount(templateFakeSidebarArticle.getMaxArticleCount());
        newArticleRule.setRequired_fig(templateFakeSidebarArticle.getRequired_fig());
        newArticleRule.setOptional_fig(templateFakeSidebarArticle.getOptional_fig());
        newArticleRule.setInline_fig(templateFakeSidebarArticle.getInline_fig());
        newArticleRule.setId(ruleIndex.intValue());
        return newArticleRule;
    }
    
    /**
     * Get the information of image associated with a candidate feed item
     * @param finalSelectionImageMap
     * @return
     */
    private Object getFeedItemImageInfo(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap){
        StringBuilder sidebarCandidateImageIds = new StringBuilder();
        if(finalSelectionImageMap != null && finalSelectionImageMap.size() > 0){
            List<FeedItemImageVO> imageAllList = new ArrayList<FeedItemImageVO>();  
            for(Iterator<Long> keyIt = finalSelectionImageMap.keySet().iterator();keyIt.hasNext();){
                List<FeedItemImageVO> imageList = finalSelectionImageMap.get(keyIt.next());
                if(imageList != null && imageList.size() > 0){
                    imageAllList.addAll(imageList);
                }
            }
            return getFeedItemImageInfo(imageAllList);  
        }else{
            sidebarCandidateImageIds.append("None.\n");
        }
        return sidebarCandidateImageIds;
    }
    
    /**
     * Get the information of images to be checked for duplication
     * @param sidebarCanidateImages  the list of images to be checked
     * @return
     */
    private StringBuilder getFeedItemImageInfo(List<FeedItemImageVO> sidebarCanidateImages){
        StringBuilder sidebarCandidateImageIds = new StringBuilder();
        if(sidebarCanidateImages != null && sidebarCanidateImages.size() > 0){
            for(int i=0;i<sidebarCanidateImages.size();i++){
                // One line per image: feed item id, image id and URL.
                sidebarCandidateImageIds.append("FeedItemId->").append(sidebarCanidateImages.get(i).getFeedItemId())
                                        .append(", FeedItemImageId->").append(sidebarCanidateImages.get(i).getFeedItemImageId())
                                        .append(", ").append(sidebarCanidateImages.get(i).getImageUrl());
                sidebarCandidateImageIds.append("\n");
            }
        }else{
            sidebarCandidateImageIds.append("None.\n");
        }
        return sidebarCandidateImageIds;
    }
    
    /**
     * Get the information of images in task_image table to be checked for duplication
     * @param taskImages  task_image records to be checked
     * @return
     */
    private StringBuilder getTaskImageInfo(List<TaskImageVO> taskImages ){
        StringBuilder taskImageInfos = new StringBuilder();
        if(taskImages != null && taskImages.size() > 0){
            for(int i=0;i<taskImages.size();i++){
                // One line per task image: task image id, task id, feed item id and URL. A null or
                // empty list prints "None.\n".
                taskImageInfos.append("TaskImageId->").append(taskImages.get(i).getTaskImageId())
                              .append(", TaskId->").append(taskImages.get(i).getTaskId())
                              .append(", FeedItemId->").append(taskImages.get(i).getFeedItemId())
                              .append(", ").append(taskImages.get(i).getImageUrl());
                taskImageInfos.append("\n");
            }
        }else{
            taskImageInfos.append("None.\n");
        }
        return taskImageInfos;
    }
    
    
    /**
     * Check the duplications for the image list of fake sidebar article
     * @param oldTaskImages
     * @param finalSelectionImageMap
     * @param sidebarCanidateImages
     * @param jnaDuplicateTaskImageMap
     * @param jnaDuplicateSelectedImageMap
     * @param uniqueImageList
     * @param reportComponent
     */
    private void checkDuplicateImagesForFakeSidebar(List<TaskImageVO> oldTaskImages, 
            Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
            List<FeedItemImageVO> sidebarCanidateImages, 
            Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap, 
            Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateSelectedImageMap, 
            List<FeedItemImageVO> uniqueImageList, 
            ReportComponent reportComponent){
    	// Passes IMAGE_FOLDER as the working folder; results go into the two duplicate maps and
    	// the unique list supplied by the caller.
    	ImageJNAUtil.checkDuplicateImagesForFakeSidebar(oldTaskImages, finalSelectionImageMap, sidebarCanidateImages,jnaDuplicateTaskImageMap,jnaDuplicateSelectedImageMap,uniqueImageList,IMAGE_FOLDER,reportComponent);
    }
    
    /**
     * Check the duplications for a list of images and a list of images in task_image table
     * @param oldTaskImages
     * @param feedItemImageVOList
     * @param duplicateImageMap
     * @param uniqueImageList
     * @param reportComponent
     */
    private void checkDuplicateImagesWithTaskImages(List<TaskImageVO> oldTaskImages, List<FeedItemImageVO> feedItemImageVOList,
            Map<FeedItemImageVO, TaskImageVO> duplicateImageMap, List<FeedItemImageVO> uniqueImageList,ReportComponent reportComponent){
        // Fills duplicateImageMap and uniqueImageList supplied by the caller, using IMAGE_FOLDER
        // as the working folder.
        ImageJNAUtil.checkDuplicateImages(oldTaskImages,feedItemImageVOList,duplicateImageMap,uniqueImageList,IMAGE_FOLDER,reportComponent);
    }
    
    
    /**
     * Delete the last run's log of article selections for the same task at the same datetime 
     * @param taskId
     */
    private void deleteLastTimeArticleSelectionLog(final Long taskId){
        try {
            // A DBException is printed and swallowed, so a failed delete does not stop the run.
            QH2.executeUpdate(SQLHelper.deleteArticleSelectionLog(), new ProxoolPoolHelper.UpdateCallbackFunc(){
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);    // task id     
                }});
        } catch (DBException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Delete the last run's logs for the same task at the same datetime  
     * @param taskId 
     */
    private void deleteLastTimeLog(final Long taskId){
        if (log.isDebugEnabled()) {
            log.debug(":::[deleteLastTimeLog] fired...");
        }
        // delete last time's log
        try {
            // Each delete has its own try block, so the image check log is still cleared when this
            // first delete fails.
            QH2.executeUpdate(SQLHelper.deleteLastTimeLog(), new ProxoolPoolHelper.UpdateCallbackFunc(){
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);    // task id     
                }});
        } catch (DBException e) {
            e.printStackTrace();
        }
        try {
            QH2.executeUpdate(SQLHelper.deleteLastTimeImageCheckLog(), new ProxoolPoolHelper.UpdateCallbackFunc(){
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);    // task id     
                }});
        } catch (DBException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Find out all the candidate feed items for the loosen rule based on the feed sources and master report periods.
     * @param reportComponent
     * @param feedInfoIds the primary keys from feed_info tables
     * @return
     * @throws DBException
     */
    private List<FeedItemVOv2> findAllCandidateArticles(final ReportComponent reportComponent,String feedInfoIds) throws DBException{

        String sqlStr = SQLHelper.findAllCandidateArticles(feedInfoIds);
        Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
            public Object processResultSet(ResultSet rs) throws SQLException {
                List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
                FeedItemVOv2 element = null;
                while (rs.next()) {
                    element = new FeedItemVOv2();
                    // Columns are read by position, so this order must match the SELECT list built
                    // by SQLHelper for this query.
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
                    // No content filter is applied here; every row in the date range from the
                    // given feeds becomes a candidate.
                    log.info(":::[autopopulate][ForBestSelection-findAllCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article For loosen rule (FeedItemId->" + element.getFeedItemId());
                    resultList.add(element);
                }
                return resultList;
            }
            
            // Two parameters, start then end date string, in the order the query's placeholders
            // expect.
            public void setParameters(PreparedStatement stmt) throws SQLException {	
                int i = 0;
                stmt.setString(++i, reportComponent.getStartDateStr());
                stmt.setString(++i, reportComponent.getEndDateStr());
            }
        });

        // processResultSet always returns a List of FeedItemVOv2, so this cast holds.
        return (List<FeedItemVOv2>)resultList;
    }
    
    /**
     * Collects candidate articles for one article rule from the given feeds. When close char count
     * is on, the query works from the rule's middle char count; otherwise it filters by min and
     * max char count. Rows are then dropped by the report's content exclusion check.
     */
    private List<FeedItemVOv2> findCandidateArticles(final ReportComponent reportComponent, final Article targetArticle, String feedInfoIds, MiscOptions miscOptions) throws DBException {
        List<FeedItemVOv2> finalResultList = new ArrayList<FeedItemVOv2>();
        boolean isNeedImagePerferrable = false;   
        String sqlStr = null;        
        if (isNeedImagePerferrable && targetArticle.getTotalMaxFigCount() > 0) {
            // If "need image prefer" is set as true and one or more images required by the rule,
            //   first, considering the ones with both images and close char counts. 
            sqlStr = SQLHelper.findCandidateArticlesWithImages(feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());    	
            Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
                public Object processResultSet(ResultSet rs) throws SQLException {
                    List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
                    FeedItemVOv2 element = null;
                    while (rs.next()) {
                        element = new FeedItemVOv2();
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
                        
                        //Filter with title exclusion keyword/phase
                        PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(element.getFeedItemData());
                        if(reportComponent.isAllowedContent(element.getFeedItemHeadline()) && reportComponent.isAllowedContent(psInfo.getAuthor()) &&
                                reportComponent.isAllowedContent(element.getTextNode())){
                            log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->" + element.getFeedItemId());
                            resultList.add(element);
                        }else{
                            log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->" + element.getFeedItemId()+", title[author]content->" + element.getFeedItemHeadline()+"["+psInfo.getAuthor()+"], invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
                        }
                        if (!StringHelper.isEmpty(targetArticle.getUseCloseCharCount()) && targetArticle.getUseCloseCharCount().equalsIgnoreCase("true")) {
                            element.setCloseCharCount(rs.getInt(columnIndex++));
                        }
                        element.setCategory(rs.getString(columnIndex++));
                    }
                    return resultList;
                }
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    int i = 0;
                    stmt.setString(++i, reportComponent.getStartDateStr());
                    stmt.setString(++i, reportComponent.getEndDateStr());
                }
            });
            if (((List<FeedItemVOv2>)resultList).size() > 0) {
                finalResultList.addAll((List<FeedItemVOv2>)resultList);
            }
        }
        
        //if the auto candidate auto selection based on the close char count
        if(!StringHelper.isEmpty(targetArticle.getUseCloseCharCount()) && targetArticle.getUseCloseCharCount().equalsIgnoreCase("true")){
        	sqlStr = SQLHelper.findCandidateArticlesWithCharCountClose(feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());
        }else{
        	sqlStr = SQLHelper.findCandidateArticles(feedInfoIds, targetArticle,false,0);
        }
        
        Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
            public Object processResultSet(ResultSet rs) throws SQLException {
                List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
                FeedItemVOv2 element = null;
                while (rs.next()) {
                    element = new FeedItemVOv2();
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
                    // The close char count and its rate are read only when close char count is on
                    // and the middle char count is neither null nor zero, so the query must add
                    // those two columns under exactly the same condition. Otherwise the category
                    // read below lands on the wrong column.
                    if(!StringHelper.isEmpty(targetArticle.getUseCloseCharCount()) && targetArticle.getUseCloseCharCount().equalsIgnoreCase("true") && targetArticle.getMiddleCharCount() != null && targetArticle.getMiddleCharCount() != 0){
	                    element.setCloseCharCount(rs.getInt(columnIndex++));
	                    element.setCloseCharCountRate(rs.getDouble(columnIndex++));
                    }
                    element.setCategory(rs.getString(columnIndex++));
                    
                    //Filter with title exclusion keyword/phase
                    PageSemanticsInfo psInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(element.getFeedItemData());
                    // A row is kept only if its headline, the author parsed from its page
                    // semantics and its text node all pass the content check. Rejected rows are
                    // logged with the exclusion keywords and dropped.
                    if(reportComponent.isAllowedContent(element.getFeedItemHeadline()) && reportComponent.isAllowedContent(psInfo.getAuthor()) &&
                            reportComponent.isAllowedContent(element.getTextNode())){
                        log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->" + element.getFeedItemId());
                        resultList.add(element);
                    }else{
                        log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->" + element.getFeedItemId()+", title->" + element.getFeedItemHeadline()+", invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
                    }
                    
                }
                return resultList;
            }
            public void setParameters(PreparedStatement stmt) throws SQLException {
                int i = 0;
                // These datetimes come from the data select options, not from the start and end
                // date strings used by the other queries in this class.
                stmt.setString(++i, reportComponent.getDataSelectOptions().getStartDatetime() + "");
                stmt.setString(++i, reportComponent.getDataSelectOptions().getEndDatetime() + "");
                // Min and max char count are bound only when close char count is off. The close
                // char count query takes just the start and end datetimes, so the placeholder
                // count must match whichever SQL was chosen above.
                if(StringHelper.isEmpty(targetArticle.getUseCloseCharCount()) || !targetArticle.getUseCloseCharCount().equalsIgnoreCase("true")){
	                stmt.setInt(++i, targetArticle.getMinCharCount());
	                if(targetArticle.isTrimContentInJobserver()){
	                    // When content is trimmed later in the job server, the upper bound is
	                    // raised to 10000000 so long articles still qualify instead of being cut
	                    // by the rule's max char count.
	                    stmt.setInt(++i, 10000000);
	                }else{
	                    stmt.setInt(++i, targetArticle.getMaxCharCount());
	                }
                }
            }
        });
        // Rows from this query are appended after any rows already in the final list, so the
        // earlier query's results stay first.
        if (((List<FeedItemVOv2>)resultList).size() > 0) {
            finalResultList.addAll((List<FeedItemVOv2>)resultList);
        }
        return finalResultList;
    }

    
    /**
     * Candidates from the figure source feeds within the report's date range, without char count
     * or content filtering.
     */
    private List<FeedItemVOv2> findCandidateArticlesForFigSource(final ReportComponent reportComponent, String figSourceFeedIds) throws DBException{
        String sqlStr = SQLHelper.findCandidateArticlesForFigSource(figSourceFeedIds);
        Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
            public Object processResultSet(ResultSet rs) throws SQLException {
                List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
                FeedItemVOv2 element = null;
                while (rs.next()) {
                    element = new FeedItemVOv2();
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
                    log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFigSource]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->" + element.getFeedItemId());
                    resultList.add(element);
                }
                return resultList;
            }
            public void setParameters(PreparedStatement stmt) throws SQLException {
                int i = 0;
                stmt.setString(++i, reportComponent.getStartDateStr());
                stmt.setString(++i, reportComponent.getEndDateStr());
            }
        });
        return (List<FeedItemVOv2>)resultList;
    }
    
    /**
     * Find the images of the candidate articles, filtered by the rule's minimum image size and by caption and credit
     * @param reportComponent
     * @param candidateArticles
     * @param figSourceColoration
     * @param articleRule
     * @return images grouped by feed item id, or null when there are no candidate articles
     * @throws DBException
     */
    private Map<Long, List<FeedItemImageVO>> findCandidateImages(final ReportComponent reportComponent, final List<FeedItemVOv2> candidateArticles, final int figSourceColoration, final Article articleRule) throws DBException {
        // Returns null rather than an empty map when there are no candidates, so callers must
        // check for null.
        if (candidateArticles == null || candidateArticles.size() == 0) {
            return null;
        }
        // Builds a comma-separated id list for the IN clause with no trailing comma, e.g. ids 12,
        // 15 and 20 give "12,15,20".
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < candidateArticles.size(); i++) {
            FeedItemVOv2 element = candidateArticles.get(i);
            ids.append(element.getFeedItemId());
            if (i != candidateArticles.size() - 1) {
                ids.append(",");
            }
        }
        // The column order read below must match the SELECT list built by
        // SQLHelper.findCandidateImages.
        Object results = QH2.executeQuery(SQLHelper.findCandidateImages(ids, figSourceColoration), new ProxoolPoolHelper.QueryCallbackFunc() {
            public Object processResultSet(ResultSet rs) throws SQLException {
                Map<Long, List<FeedItemImageVO>> results = new HashMap<Long, List<FeedItemImageVO>>();
                FeedItemImageVO element = null;
                while (rs.next()) {
                    element = new FeedItemImageVO();
                    int columnIndex = 1;
                    element.setFeedItemImageId(rs.getLong(columnIndex++));
                    element.setFeedItemId(rs.getLong(columnIndex++));
                    element.setImageUrl(rs.getString(columnIndex++));
                    element.setImageWidth(rs.getInt(columnIndex++));
                    element.setImageHeight(rs.getInt(columnIndex++));
                    element.setAspectRatio(rs.getFloat(columnIndex++));
                    element.setImageSize(rs.getLong(columnIndex++));
                    element.setImageType(rs.getString(columnIndex++));
                    element.setImageData(rs.getBytes(columnIndex++));
                    element.setCreateDatetime(rs.getTimestamp(columnIndex++));
                    element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
                    element.setColoration(rs.getInt(columnIndex++));
                    element.setImageCaption(rs.getString(columnIndex++));
                    log.info(":::[autopopulate][ForBestSelection-findCandidateImages]taskId->"+reportComponent.getTaskId()+", feeditemId->" + element.getFeedItemId() + ", feedItemImageId->" + element.getFeedItemImageId());
                    
                    //Filter image size: width and height
                    boolean isValidImageSize = false;
                    // With no rule, or with both minimum sizes empty, every image passes the size
                    // check.
                    if(articleRule == null || (StringHelper.isEmpty(articleRule.getImageMinHeight()) && StringHelper.isEmpty(articleRule.getImageMinWidth()))){
                        isValidImageSize = true;
                    }else{
                        int imageMinWidth = 0;
                        int imageMinHeight = 0;
                        // An empty or non-numeric minimum leaves that bound at 0, so only the
                        // other dimension is filtered. For example, min height "200" and min width
                        // "" keep any image at least 200 high.
                        try{
                            imageMinHeight = Integer.parseInt(articleRule.getImageMinHeight());
                        }catch(Exception e){}
                        try{
                            imageMinWidth = Integer.parseInt(articleRule.getImageMinWidth());
                        }catch(Exception e){}
                        if(element.getImageHeight().intValue() >= imageMinHeight && element.getImageWidth().intValue() >= imageMinWidth){
                            isValidImageSize = true;
                        }
                    }
                    
                    //Filter by image caption and image credit
                    boolean isValidImageCaptionAndCredit = false;
                    // Both caption and credit must pass the content check; an image failing either
                    // is left out of the result.
                    if(reportComponent.isAllowedContent(element.getImageCaption()) && reportComponent.isAllowedContent(element.getImageCredit())){
                        isValidImageCaptionAndCredit = true;
                    }
                    
                    if(isValidImageSize && isValidImageCaptionAndCredit){
                        // Images are grouped by feed item id, with each list created on the first
                        // accepted image for that item. Items with no accepted image get no key at
                        // all.
                        if (!results.containsKey(element.getFeedItemId()) || results.get(element.getFeedItemId()) == null) {
                            results.put(element.getFeedItemId(), new ArrayList<FeedItemImageVO>());
                        }
                        results.get(element.getFeedItemId()).add(element);
                    }
                }
                return results;
            }
            public void setParameters(PreparedStatement stmt) throws SQLException {
                // A coloration of 0 binds no parameter, so the SQL built for 0 must contain no
                // placeholder; any other value fills the single one.
                if (figSourceColoration != 0) {
                    stmt.setInt(1, figSourceColoration);
                }
            }
        });
        return (Map<Long, List<FeedItemImageVO>>)results;
    }
    

}
