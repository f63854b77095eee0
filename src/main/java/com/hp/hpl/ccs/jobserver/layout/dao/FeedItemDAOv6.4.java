package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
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

public class FeedItemDAOv6 extends FeedItemDAO {
    private final static Log log = LogFactory.getLog(FeedItemDAOv6.class);
    
    /**
     * Read once at class load: the configured images base dir, or "tmp", plus a "duplicate"
     * subfolder. It is the working folder for the duplicate image check.
     */
    public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"), "duplicate");
    
    /**
     * Candidate articles published between the report's start and end dates. The feed ids go into
     * the SQL text, and only the two dates are bound.
     */
    private List<FeedItemVOv2> findAllCandidateArticles(final ReportComponent reportComponent, String feedInfoIds) throws DBException {
        String SQL = SQLHelper.findAllCandidateArticles(feedInfoIds);
        Object resultList = QH2.executeQuery(SQL, new ProxoolPoolHelper.QueryCallbackFunc() {
            
            @Override
            public void setParameters(PreparedStatement stmt)
                    throws SQLException {
                int i = 0;
                stmt.setString(++i, reportComponent.getStartDateStr());
                stmt.setString(++i, reportComponent.getEndDateStr());
            }
            
            @Override
            public Object processResultSet(ResultSet rs) throws SQLException {
                List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
                FeedItemVOv2 element = null;
                while (rs.next()) {
                    element = new FeedItemVOv2();
                    // Column reads follow the select order of the SQL: id, data, headline, publish
                    // time, URL, feed id, char count, last update, word count, text node data.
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
                    log.info(":::[autopopulate][ForBestSelection-findAllCandidateArticles]taskId->" + reportComponent.getTaskId() + ", find a candidate article For loosen rule (FeedItemId->" + element.getFeedItemId());
                    
                    resultList.add(element);
                }
                return resultList;
            }
        });
        
        return (List<FeedItemVOv2>)resultList;
    }
    
    
    private void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo) throws DBException {
        if (log.isDebugEnabled()) {
            log.debug(":::[insertTextSimilarityLogToDB] fired...");
        }
        // Nothing is written when the log object is absent, has no feed item ids, or is not
        // flagged for logging.
        if (logVo == null || StringHelper.isEmpty(logVo.getFeedItemIdList()) || !logVo.isNeedLog()) {
            return;
        }
        // The end time and duration are set on the object before the insert, so the caller sees
        // them too. Duration is in milliseconds; start 1000 and end 1250 give 250.
        logVo.setEndTime(System.currentTimeMillis());
        logVo.setDuration(logVo.getEndTime() - logVo.getStartTime());
        // The update count is wrapped and discarded.
        Integer.valueOf(QH2.executeUpdate(SQLHelper.insertTextSimilarLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
            
            @Override
            public void setParameters(PreparedStatement stmt) throws SQLException {
                int index = 0;
                stmt.setLong(++index, logVo.getTaskId());
                stmt.setString(++index, logVo.getClientId());
                stmt.setString(++index, logVo.getResourceId());
                stmt.setString(++index, logVo.getFeedItemIdList());
                stmt.setBytes(++index, logVo.getScore());
                stmt.setTimestamp(++index, logVo.getCreateDatetime());
                stmt.setLong(++index, logVo.getDuration());
            }
        }));
    }
    
    /**
     * find unique image list for report
     */
    private Map<Long, List<FeedItemImageVO>> findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent) {
        // The duplicate check gets IMAGE_FOLDER as its working folder.
        return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
    }
    
    
    
    /**
     * Deletes the local files behind both maps. Null or empty maps and entries without a local
     * path are skipped. A failed delete is ignored.
     */
    private void removeTmpImageFile(Map<Long, TaskImageVO> tmpTaskImageVOMap, Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap) {
        if (tmpTaskImageVOMap != null && tmpTaskImageVOMap.size() > 0) {
            for (TaskImageVO taskImage : tmpTaskImageVOMap.values()) {
                if (!StringHelper.isEmpty(taskImage.getImageLocalPath())) {
                    File tmpFile = new File(taskImage.getImageLocalPath());
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }
        }
        if (tmpFeedItemImageVoMap != null && tmpFeedItemImageVoMap.size() > 0) {
            for (FeedItemImageVO feedItemImage : tmpFeedItemImageVoMap.values()) {
                if (!StringHelper.isEmpty(feedItemImage.getImageLocalPath())) {
                    File tmpFile = new File(feedItemImage.getImageLocalPath());
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }
        }
    }
    
    /**
     * Creates the map when null, so callers must keep the returned map. Entries are keyed by image
     * id, and a repeated id keeps the last image.
     */
    private Map<Long, FeedItemImageVO> logTmpFeedItemImage(Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap, List<FeedItemImageVO> list) {
        if (tmpFeedItemImageVoMap == null) {
            tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
        }
        
        if (list != null) {
            for (FeedItemImageVO feedItemImageVO : list) {
                tmpFeedItemImageVoMap.put(feedItemImageVO.getFeedItemImageId(), feedItemImageVO);
            }
        }
        
        return tmpFeedItemImageVoMap;
    }
    
    /**
     * Same as logTmpFeedItemImage, keyed by task image id.
     */
    private Map<Long, TaskImageVO> logTmpTaskImage(Map<Long, TaskImageVO> tmpTaskImageVOMap, List<TaskImageVO> oldTaskImages) {
        if (tmpTaskImageVOMap == null) {
            tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
        }
        
        if (oldTaskImages != null) {
            for (TaskImageVO taskImageVO : oldTaskImages) {
                tmpTaskImageVOMap.put(taskImageVO.getTaskImageId(), taskImageVO);
            }
        }
        
        return tmpTaskImageVOMap;
    }
    
    
    /**
     * Returns null, not an empty map, when there are no candidate articles.
     */
    private Map<Long, List<FeedItemImageVO>> findCandidateImages(final ReportComponent reportComponent, List<FeedItemVOv2> candidateArticles, final int figSourceColoration) throws DBException {
        if (candidateArticles == null || candidateArticles.size() == 0) {
            return null;
        }
        
        StringBuilder ids = new StringBuilder();
        // Ids are comma-joined with no trailing comma; ids 12, 15 and 20 give "12,15,20".
        for (int i = 0; i < candidateArticles.size(); i++) {
            FeedItemVOv2 element = candidateArticles.get(i);
            ids.append(element.getFeedItemId());
            if (i != candidateArticles.size() - 1) {
                ids.append(",");
            }
        }
        
        // The ids are joined into the SQL text, not bound, so they must be numeric feed item ids.
        Object results = QH2.executeQuery(SQLHelper.findCandidateImages(ids, figSourceColoration), new ProxoolPoolHelper.QueryCallbackFunc() {
            
            @Override
            public void setParameters(PreparedStatement stmt) throws SQLException {
                // Binding must stay in step with the SQL built for the same coloration value. With
                // zero, nothing is bound.
                if (figSourceColoration != 0) {
                    stmt.setInt(1, figSourceColoration);
                }
            }
            
            @Override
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
                    
                    log.info(":::[autopopulate][ForBestSelection-findCandidateImages]taskId->" + reportComponent.getTaskId() + ", feeditemId->" + element.getFeedItemId() + ", feedItemImageId->" + element.getFeedItemImageId());
                    // Groups image rows by feed item id, keeping row order within each list.
                    if (!results.containsKey(element.getFeedItemId()) || results.get(element.getFeedItemId()) == null) {
                        results.put(element.getFeedItemId(), new ArrayList<FeedItemImageVO>());
                    }
                    results.get(element.getFeedItemId()).add(element);
                }
                return results;
            }
        });
        
        return (Map<Long, List<FeedItemImageVO>>)results;
    }
    
    /**
     * Runs findProperArticle, then reads finalSelectionArticleMap and finalSelectionImageMap to
     * fill each Article in ruleMap in place. The returned flag says whether every rule was
     * satisfied.
     */
    public boolean findBestSelection(Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<Long, List<FeedItemVOv2>> candidateArticleMap, Map<String, List<FeedItemImageVO>> candidateImageMap, ReportComponent reportComponent, List<TaskImageVO> oldTaskImages, Map<Long, List<FeedItemImageVO>> feedItemImageMap, boolean isAllowDuplicate) throws DBException {
        
        boolean isFoundMatchedArticles = true;
        Long articleRuleIndex = 0L;
        int candidateArticleIndexOfHigh = -1, candidateArticleIndexOfLow = 0;
        Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();
        Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();
        
        findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate);
        
        List<Long> tmpFeedItemImageIdList = new ArrayList<Long>();
        Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
        // First pass records the used article and image URLs for logging. An image with an empty
        // URL is listed by its local path instead.
        Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator();
        while (ruleMapKeyIterator.hasNext()) {
            Long ruleMapKey = ruleMapKeyIterator.next();
            Article articleRule = (Article)ruleMap.get(ruleMapKey);
            if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
                FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
                if (feedItem != null) {
                    articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
                    articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
                    List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
                    if (selectedImages != null && selectedImages.size() > 0) {
                        Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
                        String[] usedImageUrls = new String[selectedImages.size()];
                        int i = 0;
                        for (FeedItemImageVO image : selectedImages) {
                            usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath() : image.getImageUrl();
                            selectedImageMap.put(usedImageUrls[i], image);
                            i++;
                        }
                        articleRule.setUsedImageUrls(usedImageUrls);
                    }
                    log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", finalSelection: articleRuleIndex->" + ruleMapKey + ", feeditemId->" + articleRule.getUsedFeedItemId() + ", images->" + (articleRule.getUsedImageUrls() != null && articleRule.getUsedImageUrls().length > 0 ? articleRule.getUsedImageUrls()[0] : "") + ", title->" + articleRule.getUsedArticleTitle());
                } else {
                    log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", finalSelection: articleRuleIndex->" + ruleMapKey + ", proper article not found.");
                }
            }
        }
        
        // Second pass over the same rules. It fills the full article data and keys selected images
        // by getImageUrl alone, without the local path fallback of the first pass. Matching
        // against page images below relies on these keys.
        Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
        Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
        while (ruleMapKeyIt.hasNext()) {
            Long ruleMapKey = ruleMapKeyIt.next();
            Article articleRule = (Article)ruleMap.get(ruleMapKey);
            if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
                FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
                if (feedItem != null) {
                    articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
                    // Char and word counts are unboxed here, so a selected article must carry
                    // both.
                    articleRule.setUsedArticleCharCount(feedItem.getCharCount().intValue());
                    articleRule.setUsedArticleWordCount(feedItem.getWordCount().intValue());
                    articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
                    articleRule.setPublishDateStr(DateHelper.toString(feedItem.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
                    articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData()));
                    articleRule.getPageSemanticsInfo().setContent(feedItem.getTextNodeData());
                    articleRule.getPageSemanticsInfo().setPageSemantics(feedItem.getFeedItemData());
                    articleRule.setFound(true);
                    
                    //psm
                    PageSemanticsMeta psm = new PageSemanticsMeta(feedItem.getFeedItemId().longValue(), feedItem.getFeedItemData());
                    psm.setCharCount(feedItem.getCharCount());
                    psm.setMiscOptions(new MiscOptions());
                    psm.setTitle(feedItem.getFeedItemHeadline());
                    psm.setItemDate(feedItem.getPublishDatetime());
                    psm.setUrl(feedItem.getFeedItemUrl());
                    // Feed id 0 stands for an article without feed info.
                    psm.setFeedId(feedItem.getFeedInfo() != null ? feedItem.getFeedInfo().getFeedId().longValue() : 0);
                    psm.setLastUpdateDateTime(feedItem.getLastUpdateDatetime());
                    psm.setWordCount(feedItem.getWordCount());
                    
                    articleRule.setPsm(psm);
                } else {
                    // One rule without an article makes the result false, but the loop goes on so
                    // the other rules are still filled in.
                    isFoundMatchedArticles = false;
                }
                
                //find images
                if (feedItem == null || !finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) {
                    if (articleRule.getPageSemanticsInfo() != null) {
                        articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
                    }
                    continue;
                }
                // A null limit counts as 0, and a minimum of 0 closes that figure category
                // entirely.
                int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
                int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
                int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0;
                int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0;
                int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0;
                int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0;
                int requiredFigCount = 0, optionalFigCount = 0, inlineFigCount = 0;
                
                List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
                if (selectedImages != null && selectedImages.size() > 0) {
                    selectedImageMap = new HashMap<String, FeedItemImageVO>();
                    String[] usedImageUrls = new String[selectedImages.size()];
                    int i = 0;
                    for (FeedItemImageVO image : selectedImages) {
                        usedImageUrls[i] = image.getImageUrl();
                        selectedImageMap.put(usedImageUrls[i], image);
                        i++;
                    }
                    
                    articleRule.setUsedImageUrls(usedImageUrls);
                    List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
                    // Page images are walked in page order and only those whose src equals a
                    // selected image URL are kept. The else-if chain fills required slots first,
                    // then optional, then inline. An image that fails the ratio test while
                    // required slots are open is dropped, not offered to optional or inline.
                    // Example: min/max required 1/2, optional 1/1, inline 0/0 with four matching
                    // images of good ratio gives required, required, optional, skipped.
                    for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
                        if (selectedImageMap.containsKey(imageInfo.getSrc())) {
                            FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
                            if (articleRuleMinRequiredFigCount > 0 && articleRuleMaxRequiredFigCount > requiredFigCount) {
                                if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
                                    // Required and optional figures are both type 1 and are told
                                    // apart by the floating type string; inline figures are type 2
                                    // with an empty floating type.
                                    imageInfo.setImageType(1);
                                    imageInfo.setFloatingImageType("required");
                                    selectedImageInfoList.add(imageInfo);
                                    requiredFigCount++;
                                }
                            } else if (articleRuleMinOptionalFigCount > 0 && articleRuleMaxOptionalFigCount > optionalFigCount) {
                                imageInfo.setImageType(1);
                                imageInfo.setFloatingImageType("optional");
                                selectedImageInfoList.add(imageInfo);
                                optionalFigCount++;
                            } else if (articleRuleMinInlineFigCount > 0 && articleRuleMaxInlineFigCount > inlineFigCount) {
                                imageInfo.setImageType(2);
                                imageInfo.setFloatingImageType("");
                                selectedImageInfoList.add(imageInfo);
                                inlineFigCount++;
                            }
                        }
                    }
                    articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
                    log.info("taskId->" + reportComponent.getTaskId() + ", articleRule-index -> " + articleRule.getId() + ", image count->" + selectedImageInfoList.size());
                    // Kept images must reach the sum of all minimums; mins of 1, 1 and 0 need at
                    // least 2 kept. This check runs only when the article has selected images.
                    if (selectedImageInfoList.size() < articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount) {
                        isFoundMatchedArticles = false;
                    }
                }
                
            } else {
                //elements not found!!!
                isFoundMatchedArticles = false;
            }
        }
        
        // True only when every rule has a non-null article and, where images were selected, enough
        // of them kept.
        return isFoundMatchedArticles;
    }
    
}
