package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Variant of FeedItemDAO whose method here fills a report's article rule slots from all candidate
 * articles and picks images for each filled slot.
 */
public class FeedItemDAOv7 extends FeedItemDAO {


    private final static Log log = LogFactory.getLog(FeedItemDAOv7.class);

    /**
     * Static, so shared by every instance. While true, both image duplicate checks run for every
     * sub-resource, and the first-image fallbacks never run.
     */
    private static boolean mustChkImag = true;

    /**
     * Fills ruleMap with rule slots keyed from 0: main articles first, then sidebar slots.
     * Candidates are assigned to slots in list order, unfilled slots are trimmed, and the chosen
     * articles are added to reportComponent. Existing ruleMap entries from key 0 up are
     * overwritten. finalSelectionArticleMap, finalSelectionImageMap and candidateArticleStatusMap
     * are written too. Returns true only if at least one slot received an article.
     */
    private boolean populateArticlesWithAllCandidates(
            Map<Long, Article> ruleMap,
            Map<Long, FeedItemVOv2> finalSelectionArticleMap,
            Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, ReportComponent reportComponent, String feedInfoIds,
            ContentRules systemRule, List<TaskArticleVO> oldTaskArticles, List<TaskImageVO> oldTaskImages, Map<Long, FeedItemVOv2> candidateArticleStatusMap)
            throws DBException {
        boolean isFound = false;

        // The start row is logged before any lookup. Priority 0 is labelled auto and any other
        // priority manual.
        ReportCalcLogVO rlogVo = new ReportCalcLogVO();
        rlogVo.setTaskId(reportComponent.getTaskId());
        rlogVo.setClientId(reportComponent.getClientId());
        rlogVo.setResourceId(reportComponent.getResourceId() + "");
        rlogVo.setStepCommentsStr("Start to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
        rlogVo.setCreateDatetime(DateHelper.now());
        DataHelper2.insertReportCalcLogToDB(rlogVo);

        List<FeedItemVOv2> candidateArticles = findAllCandidateArticles(reportComponent, feedInfoIds);

        Map<Long, List<FeedItemImageVO>> candidateImageListMap = findCandidateImages(
                reportComponent, candidateArticles, 0);

        Map<Long, FeedItemVOv2> articleRuleMaps = new HashMap<Long, FeedItemVOv2>();

        List<com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article> mainArticleList =
                systemRule.getMainArticles().getArticle();

        Long articleIndex = new Long(0);
        if (mainArticleList != null) {
            for (com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article mainTargetArticle : mainArticleList) {
                ruleMap.put(articleIndex++, mainTargetArticle);
            }
        }

        // collect sidebar articles
        long fakeSidebarArticleIndex = -1;
        if (systemRule.getSidebars() != null && systemRule.getSidebars().getSidebar() != null
                && systemRule.getSidebars().getSidebar().size() > 0) {
            boolean isNeedStop = false;
            int maxIndex = Integer.MIN_VALUE;
            // Sidebar slots are taken round-robin: pass `index` takes article `index` from each
            // sidebar in turn. Sidebars of 2 and 3 articles give s1[0], s2[0], s1[1], s2[1],
            // s2[2]. A PDM sidebar adds one fake slot on every pass.
            for (int index = 0; !isNeedStop; index++) {
                for (int i = 0; i < systemRule.getSidebars().getSidebar().size(); i++) {
                    if (!StringHelper.isEmpty(systemRule.getSidebars().getSidebar().get(i)
                            .getSelect_article_by_pdm())
                            && systemRule.getSidebars().getSidebar().get(i).getSelect_article_by_pdm()
                            .equalsIgnoreCase("true")) { // auto select article for the sidebar
                        // All PDM fake slots share one start key, the first key given to a fake
                        // slot. It marks where the fake slots begin when they are handed back to
                        // the sidebar.
                        if (fakeSidebarArticleIndex == -1) {
                            fakeSidebarArticleIndex = articleIndex;
                        }

                        int maxSideBarArticleCount = 50;
                        // A missing or non-numeric max_article_count keeps the default of 50.
                        // Integer.parseInt throws NumberFormatException for null as well.
                        try {
                            maxSideBarArticleCount = Integer.parseInt(
                                    systemRule.getSidebars().getSidebar().get(i).getMax_article_count());
                        } catch (NumberFormatException e) {
                            // use default
                        }
                        Article fakeSidebarArticle = new Article();
                        fakeSidebarArticle.setSelectByPDM(true);
                        // Ids are 1-based, one above the map key.
                        fakeSidebarArticle.setId(articleIndex.intValue() + 1);
                        fakeSidebarArticle.setMaxArticleCount(maxSideBarArticleCount);
                        // The optional figure spec is "0 <max>", for example "0 50".
                        fakeSidebarArticle.setOptional_fig((new StringBuilder()).append("0 ")
                                .append(maxSideBarArticleCount).toString());
                        ruleMap.put(articleIndex, fakeSidebarArticle);
                        // Counts the fake slots written so far. The slot just written stays in the
                        // map even when this test fails, so one slot more than the limit exists.
                        // Example: start key 5, max 2. Keys 5 and 6 advance; key 7 is written, 3 >
                        // 2, and the loop stops. That trailing slot is dropped after selection if
                        // it stays empty.
                        if ((articleIndex - fakeSidebarArticleIndex + 1) <= maxSideBarArticleCount) {
                            articleIndex++;
                        } else {
                            isNeedStop = true;
                        }
                    } else if (systemRule.getSidebars().getSidebar().get(i).getArticle() != null
                            && systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0
                            && index < systemRule.getSidebars().getSidebar().get(i).getArticle().size()) {
                        ruleMap.put(articleIndex,
                                systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
                        articleIndex++;

                        log.info(
                                ":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]"
                                        + "TaskId->" + reportComponent.getTaskId() + ", articleType->"
                                        + "Sidebar Article" + ", sidebar->"
                                        + systemRule.getSidebars().getSidebar().get(i).getName());

                        if (maxIndex < systemRule.getSidebars().getSidebar().get(i).getArticle().size()
                                - 1) {
                            maxIndex =
                                    systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1;
                        }
                    }
                }
                // maxIndex is the last index of the longest non-PDM sidebar list. The loop ends
                // after the pass that reaches it.
                if (maxIndex == index) {
                    isNeedStop = true;
                }
            }
        }


        if (candidateArticles != null && candidateArticles.size() > 0) {
            FeedItemVOv2 candidateArticle = null;
            Article articleRule = null;

            // Slots must be keyed 0..size-1 without gaps. The walk, the trimming and the
            // trailing-slot removal all treat size-1 as the last key.
            if (ruleMap.size() > 0) {
                int maxArticleRuleIndex = ruleMap.size() - 1;
                Long articleRuleIndex = new Long(0);

                for (int i = 0; i < candidateArticles.size(); i++) {
                    candidateArticle = candidateArticles.get(i);

                    // All slots are filled and the remaining candidates are ignored. Because
                    // candidates are taken in list order, the first acceptable one fills the
                    // lowest open slot.
                    if (articleRuleIndex > ruleMap.size() - 1) {
                        break;
                    }

                    articleRule = ruleMap.get(articleRuleIndex);

                    boolean isValidArticle = false;

                    // Check if exceed allow group duplicate w/ subresource task
                    if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles()) {
                        if (reportComponent.isAllowGroupDuplicate()
                                && (reportComponent.getActualGroupExceedNum() + 1) <= reportComponent
                                .getGroupAllowExceedNum()) {
                            isValidArticle = true;
                        }
                    } else {
                        isValidArticle = true;
                    }

                    TextSimilarityLogVO logVo = new TextSimilarityLogVO();
                    logVo.setTaskId(reportComponent.getTaskId());
                    logVo.setClientId(reportComponent.getClientId());
                    logVo.setResourceId(reportComponent.getResourceId() + "");

                    TaskArticleVO duplicateTaskArticle = null;
                    boolean isDuplicateWithOldArticles = false;
                    /////////// Check if the candidate duplicate to old articles begin///////////
                    if (candidateArticleStatusMap.containsKey(candidateArticle.getFeedItemId())) {
                        if (candidateArticleStatusMap.get(candidateArticle.getFeedItemId()).isDuplicateWithOldTaskArticles()) {
                            continue;
                        }
                    } else {
                        isDuplicateWithOldArticles = false;
                        if (reportComponent.isUseTextSimilarityCalc()) { // calculate text
                            // similarity
                            isDuplicateWithOldArticles = isDuplicateArticle(oldTaskArticles,
                                    candidateArticle, logVo, candidateArticleStatusMap);
                            insertTextSimilarityLogToDB(logVo);
                        }
                    }

                    /////////// Check if the candidate duplicate to old articles end///////////
                    if (!isDuplicateWithOldArticles && isValidArticle) {
                        // A fresh log object keeps this second check's row, against articles
                        // already picked in this run, free of fields from the first check.
                        logVo = new TextSimilarityLogVO();
                        logVo.setTaskId(reportComponent.getTaskId());
                        logVo.setClientId(reportComponent.getClientId());
                        logVo.setResourceId(reportComponent.getResourceId() + "");

                        boolean isDuplicateArticle = false;

                        if (reportComponent.isUseTextSimilarityCalc()) {// calculate text
                            // similarity
                            isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap,
                                    candidateArticle, logVo, reportComponent);
                            insertTextSimilarityLogToDB(logVo);
                        } else {
                            // Without text similarity, a duplicate means the same feed item id, or
                            // the same headline ignoring case and surrounding whitespace, as any
                            // article picked so far.
                            FeedItemVOv2 tmpFeedItemVo = null;
                            if (finalSelectionArticleMap != null
                                    && finalSelectionArticleMap.size() > 0) {
                                Iterator<Long> keyIt = finalSelectionArticleMap.keySet()
                                        .iterator();
                                while (keyIt.hasNext()) {
                                    tmpFeedItemVo = finalSelectionArticleMap.get(keyIt.next());
                                    if (tmpFeedItemVo != null
                                            && (tmpFeedItemVo.getFeedItemId().longValue() == candidateArticle
                                            .getFeedItemId().longValue() || tmpFeedItemVo
                                            .getFeedItemHeadline()
                                            .trim()
                                            .equalsIgnoreCase(
                                                    candidateArticle
                                                            .getFeedItemHeadline()
                                                            .trim()))) {
                                        isDuplicateArticle = true;
                                        break;
                                    }
                                }
                            }
                        }

                        log.info(
                                "[BestSelection-findProperArticle][populateArticlesWithAllCandidates]"
                                        + "taskId->"
                                        + reportComponent.getTaskId()
                                        + ", articleRuleIndex->"
                                        + articleRuleIndex
                                        + "candidateArticleFeedItemId->"
                                        + candidateArticle.getFeedItemId()
                                        + ", title->"
                                        + candidateArticle.getFeedItemHeadline());
                        // Only an accepted candidate is written into the slot and advances
                        // articleRuleIndex. A rejected one leaves the slot open for the next
                        // candidate.
                        if (!isDuplicateArticle) {

                            // Add system article info.
                            articleRule.setUsedFeedItemId(candidateArticle.getFeedItemId());
                            articleRule.setUsedArticleCharCount(candidateArticle.getCharCount()
                                    .intValue());
                            articleRule.setUsedArticleWordCount(candidateArticle.getWordCount()
                                    .intValue());
                            articleRule.setUsedArticleTitle(candidateArticle
                                    .getFeedItemHeadline());
                            articleRule
                                    .setPublishDateStr(DateHelper.toString(
                                            candidateArticle.getPublishDatetime(),
                                            "yyyy-MM-dd HH:mm:ss"));
                            articleRule
                                    .setPageSemanticsInfo(PagesemanticsUtil
                                            .getHtmlElementsFromPageSemantics(candidateArticle
                                                    .getFeedItemData()));
                            articleRule.getPageSemanticsInfo().setContent(
                                    candidateArticle.getTextNodeData());
                            articleRule.getPageSemanticsInfo().setPageSemantics(
                                    candidateArticle.getFeedItemData());
                            articleRule.setFound(true);

                            // record feeditem content.
                            PageSemanticsMeta psm =
                                    new PageSemanticsMeta(candidateArticle.getFeedItemId(),
                                            candidateArticle.getFeedItemData());

                            psm.setCharCount(candidateArticle.getCharCount());
                            psm.setMiscOptions(new MiscOptions());
                            psm.setTitle(candidateArticle.getFeedItemHeadline());
                            psm.setItemDate(candidateArticle.getPublishDatetime());
                            psm.setUrl(candidateArticle.getFeedItemUrl());
                            // feedId is 0 when the candidate has no feed info.
                            psm
                                    .setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle
                                            .getFeedInfo().getFeedId()
                                            : 0);
                            psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
                            psm.setWordCount(candidateArticle.getWordCount());
                            articleRule.setPsm(psm);

                            // A rule that asks for no figures takes the article with an empty
                            // image list and skips all image checks.
                            if (articleRule.getTotalMinFigCount() > 0) {

                                Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap =
                                        new HashMap<FeedItemImageVO, TaskImageVO>();
                                List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();

                                boolean isNeedChkDupImage = true;

                                // isNeedChkDupImage is true only for the four listed sub-resource
                                // ids. A null sub-resource id counts as not listed.
                                if (null == reportComponent.getSubResourceId()
                                        || (reportComponent.getSubResourceId().longValue() != 1055
                                        && reportComponent.getSubResourceId().longValue() != 1053
                                        && reportComponent.getSubResourceId().longValue() != 1070 && reportComponent
                                        .getSubResourceId().longValue() != 1071)) {
                                    isNeedChkDupImage = false;
                                }
                                if (mustChkImag || isNeedChkDupImage) {

                                    // uniqueImageList is empty here and is read afterwards as the
                                    // images that passed the check.
                                    checkDuplicateImagesWithTaskImages(oldTaskImages,
                                            candidateImageListMap.get(candidateArticle
                                                    .getFeedItemId()), jnaDuplicateImageMap,
                                            uniqueImageList, reportComponent);
                                } else {

                                    // Keeps only the first candidate image, unchecked.
                                    List<FeedItemImageVO> candiateImageLst = candidateImageListMap
                                            .get(candidateArticle.getFeedItemId());
                                    if (null != candiateImageLst && candiateImageLst.size() > 0) {
                                        uniqueImageList.add(candiateImageLst.get(0));
                                    }

                                }
                                Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>() ;
                                tmpTaskImageVOMap= logTmpTaskImage(tmpTaskImageVOMap,oldTaskImages);
                                
                                Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO> ();
                                tmpFeedItemImageVoMap= logTmpFeedItemImage(tmpFeedItemImageVoMap,candidateImageListMap.get(candidateArticle
                                        .getFeedItemId()));
                                

                                // The candidate's image list is replaced by the survivors of the
                                // first check. The second check therefore sees only those images.
                                candidateImageListMap
                                        .put(candidateArticle.getFeedItemId(), new ArrayList<FeedItemImageVO>());
                                if (uniqueImageList.size() > 0) {
                                    for (FeedItemImageVO uniqueImage : uniqueImageList) {
                                        candidateImageListMap.get(candidateArticle.getFeedItemId())
                                                .add(uniqueImage);
                                    }
                                }

                                // further check duplication in feed item level.
                                uniqueImageList = new ArrayList<FeedItemImageVO>();

                                Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem =
                                        new HashMap<FeedItemImageVO, FeedItemImageVO>();
                                isNeedChkDupImage = true;
                                if (null == reportComponent.getSubResourceId()
                                        || (reportComponent.getSubResourceId().longValue() != 1055
                                        && reportComponent.getSubResourceId().longValue() != 1053
                                        && reportComponent.getSubResourceId().longValue() != 1070 && reportComponent
                                        .getSubResourceId().longValue() != 1071)) {
                                    isNeedChkDupImage = false;
                                }

                                if (mustChkImag || isNeedChkDupImage) {

                                    // Compares against finalSelectionImageMap, which holds the
                                    // images of articles picked earlier in this run.
                                    findUnqiueImages(
                                            finalSelectionImageMap,
                                            candidateImageListMap.get(candidateArticle
                                                    .getFeedItemId()),
                                            jnaDuplicateImageMapFeedItem,
                                            uniqueImageList,
                                            reportComponent);
                                } else {

                                    List<FeedItemImageVO> candiateImageLst = candidateImageListMap
                                            .get(candidateArticle.getFeedItemId());
                                    if (null != candiateImageLst && candiateImageLst.size() > 0) {
                                        uniqueImageList.add(candiateImageLst.get(0));
                                    }

                                }

                                // A missing limit counts as 0, which disables that kind of figure.
                                int articleRuleMaxRequiredFigCount =
                                        articleRule.getMaxRequiredFig() == null ? 0 : articleRule
                                                .getMaxRequiredFig();
                                int articleRuleMaxOptionalFigCount =
                                        articleRule.getMaxOptionalFig() == null ? 0 : articleRule
                                                .getMaxOptionalFig();
                                int articleRuleMaxInlineFigCount =
                                        articleRule.getMaxInlineFig() == null ? 0 : articleRule
                                                .getMaxInlineFig();

                                int articleRuleMinRequiredFigCount =
                                        articleRule.getMinRequiredFig() == null ? 0 : articleRule
                                                .getMinRequiredFig();
                                int articleRuleMinOptionalFigCount =
                                        articleRule.getMinOptionalFig() == null ? 0 : articleRule
                                                .getMinOptionalFig();
                                int articleRuleMinInlineFigCount =
                                        articleRule.getMinInlineFig() == null ? 0 : articleRule
                                                .getMinInlineFig();

                                int floatingFigCount = 0;
                                int requiredFigCount = 0;
                                int optionalFigCount = 0;
                                int inlineFigCount = 0;

                                boolean isNotFoundEnoughImages = false;

                                List<FeedItemImageVO> selectedImages =
                                        new ArrayList<FeedItemImageVO>();
                                List<FeedItemImageVO> nonUsedImages =
                                        new ArrayList<FeedItemImageVO>();

                                // Dispatch candidate images: 1 = floating, 2 = inline.
                                for (FeedItemImageVO imageVo : uniqueImageList) {
                                    if ((articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount) > floatingFigCount) {
                                        if (imageVo.getAspectRatio() != null
                                                && imageVo.getAspectRatio() >= articleRule
                                                .getFloatFigWHRatioValue()) {
                                            imageVo
                                                    .setPdmImageType(1);
                                            imageVo.setPdmImageOption("");
                                            selectedImages.add(imageVo);
                                            floatingFigCount++;
                                        }
                                    } else if (articleRuleMaxInlineFigCount > inlineFigCount) {
                                        imageVo
                                                .setPdmImageType(2);
                                        imageVo.setPdmImageOption("");
                                        selectedImages.add(imageVo);
                                        inlineFigCount++;
                                    } else {
                                        // Just record images.
                                        nonUsedImages.add(imageVo);
                                    }
                                }
                                // The article is stored under its slot key and its images under
                                // its feed item id. Later candidates' images are checked against
                                // this image map.
                                finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
                                finalSelectionImageMap
                                        .put(candidateArticle.getFeedItemId(), selectedImages);

                                if (selectedImages != null && selectedImages.size() > 0) {
                                    // Keyed by URL so page images can be matched by src. If two
                                    // selected images share a URL, the later one wins.
                                    Map<String, FeedItemImageVO> selectedImageMap =
                                            new HashMap<String, FeedItemImageVO>();
                                    String[] usedImageUrls = new String[selectedImages.size()];
                                    int ii = 0;
                                    for (FeedItemImageVO image : selectedImages) {
                                        usedImageUrls[ii] = image.getImageUrl();
                                        selectedImageMap.put(usedImageUrls[ii], image);
                                        ii++;
                                    }
                                    articleRule.setUsedImageUrls(usedImageUrls);

                                    List<ImageInfo> selectedImageInfoList =
                                            new ArrayList<ImageInfo>();
                                    // Rebuilds the page image list in page order, keeping only
                                    // images whose src was selected. Each goes to the first kind
                                    // with room: required (when min > 0, and only if its ratio
                                    // reaches the float ratio), then optional, then inline. A
                                    // narrow image that reaches the required branch is dropped,
                                    // not tried as optional.
                                    for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo()
                                            .getImageList()) {

                                        if (selectedImageMap.containsKey(imageInfo.getSrc())) {
                                            FeedItemImageVO tmpImage =
                                                    selectedImageMap.get(imageInfo.getSrc());

                                            if (articleRuleMinRequiredFigCount > 0
                                                    && articleRuleMaxRequiredFigCount > requiredFigCount) {
                                                if (imageInfo.getRatio() >= articleRule
                                                        .getFloatFigWHRatioValue()) {
                                                    imageInfo
                                                            .setImageType(1);
                                                    imageInfo.setFloatingImageType("required");
                                                    selectedImageInfoList.add(imageInfo);
                                                    requiredFigCount++;
                                                }
                                            } else if (articleRuleMinOptionalFigCount > 0
                                                    && articleRuleMaxOptionalFigCount > optionalFigCount) {
                                                imageInfo
                                                        .setImageType(1);
                                                imageInfo.setFloatingImageType("optional");
                                                selectedImageInfoList.add(imageInfo);
                                                optionalFigCount++;
                                            } else if (articleRuleMinInlineFigCount > 0
                                                    && articleRuleMaxInlineFigCount > inlineFigCount) {
                                                imageInfo
                                                        .setImageType(2);
                                                imageInfo.setFloatingImageType("");
                                                selectedImageInfoList.add(imageInfo);
                                                inlineFigCount++;
                                            }
                                        }
                                    }
                                    articleRule.getPageSemanticsInfo().setImageList(
                                            selectedImageInfoList);
                                } else {
                                    // No image was selected, so the page keeps no images.
                                    articleRule.getPageSemanticsInfo().setImageList(
                                            new ArrayList<ImageInfo>());
                                }
                            } else {
                                finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
                                articleRule.getPageSemanticsInfo().setImageList(
                                        new ArrayList<ImageInfo>());
                            }

                            articleRuleIndex++;
                        }
                    }

                }

                // Unfilled slots are removed. The size is captured first because each removal
                // shrinks the map.
                if (articleRuleIndex <= ruleMap.size() - 1) {
                    for (long maxCount = ruleMap.size(), key = articleRuleIndex; key < maxCount; key++) {
                        ruleMap.remove(key);
                    }
                }
            }
        }

        // remove last fake article for sidebar
        if (ruleMap.size() > 0) {
            Article fakeArticle = ruleMap.get(new Long(ruleMap.size() - 1));
            if (fakeArticle.isSelectByPDM()
                    && fakeArticle.getPsm() == null) {
                ruleMap.remove(new Long(ruleMap.size() - 1));
            }

            // Fake slots from the first fake key to the end become the article list of the first
            // sidebar, whichever sidebar asked for PDM selection.
            if (fakeSidebarArticleIndex != -1) {
                List<Article> fakeSidebarArticles = new ArrayList<Article>();
                Long ruleIndex = new Long(fakeSidebarArticleIndex);
                while (ruleIndex < ruleMap.size()) {
                    fakeSidebarArticles.add(ruleMap.get(ruleIndex));
                    ruleIndex++;
                }

                systemRule.getSidebars().getSidebar().get(0).setArticle(fakeSidebarArticles);
            }
        }

        // Add final selected articles to report component.
        Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
        while (ruleMapKeyIt.hasNext()) {
            Long ruleMapKey = ruleMapKeyIt.next();
            Article articleRule = ruleMap.get(ruleMapKey);
            if (articleRule.getPsm() != null) {
                isFound = true;
                reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());

                if (!reportComponent.getSelectedFeedItemIds().contains(
                        articleRule.getUsedFeedItemId())) {
                    reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
                }

                reportComponent
                        .getCandidateFeedItemMap()
                        .put(articleRule.getUsedFeedItemId(),
                                finalSelectionArticleMap.get(ruleMapKey));
            }
        }

        // Reuses the start log object with the end comment.
        rlogVo.setTaskId(reportComponent.getTaskId());
        rlogVo.setClientId(reportComponent.getClientId());
        rlogVo.setResourceId(reportComponent.getResourceId() + "");
        rlogVo.setStepCommentsStr("End to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
        rlogVo.setCreateDatetime(DateHelper.now());
        DataHelper2.insertReportCalcLogToDB(rlogVo);

        return isFound;
    }

}
