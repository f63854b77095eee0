package com.hp.hpl.ccs.jobserver.layout.dao;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv7 extends FeedItemDAO {

	private static final Log log = LogFactory.getLog(FeedItemDAOv7.class);

	/**
	 * Combines the configured images.basedir (default "tmp") with "duplicate". The field is public
	 * and not final, so it can be reassigned at runtime.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance()
			.getString("images.basedir", "tmp"), "duplicate");

	private static boolean mustChkImag = true;

    private void checkDuplicateImagesForFakeSidebar(List<TaskImageVO> oldTaskImages,
                                Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
                                List<FeedItemImageVO> sidebarCanidateImages,
                                Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap,
                                Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateSelectedImageMap,
                                List<FeedItemImageVO> uniqueImageList,
                                ReportComponent reportComponent) {

            ImageJNAUtil.checkDuplicateImagesForFakeSidebar(oldTaskImages, finalSelectionImageMap, sidebarCanidateImages,
                    jnaDuplicateTaskImageMap, jnaDuplicateSelectedImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
	}

    /**
     * The two deletes run independently: a failure in the first is printed and the second still
     * runs, and no error reaches the caller.
     */
    private void deleteLastTimeLog(Long taskId) {
        if (log.isDebugEnabled()) {
            log.debug(":::[deleteLastTimeLog] fired...");
        }
        try {
            QH2.executeUpdate(SQLHelper.deleteLastTimeLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);
                }
            });
        } catch (DBException e) {
            e.printStackTrace();
        }
        try {
            QH2.executeUpdate(SQLHelper.deleteLastTimeImageCheckLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);
                }
            });
        } catch (DBException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed delete is printed and swallowed, so callers proceed as if the old selection log
     * were gone.
     */
    private void deleteLastTimeArticleSelectionLog(Long taskId) {
        try {
            QH2.executeUpdate(SQLHelper.deleteArticleSelectionLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
                public void setParameters(PreparedStatement stmt) throws SQLException {
                    stmt.setLong(1, taskId);
                }
            });
        } catch (DBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a candidate article for the given article rule and recurses to the next rule,
     * backtracking to other candidates or to the previous rule when no proper article fits.
     *
     * @param articleRuleIndex
     *		   index of the article rule
     * @param articleRuleSelectedIndexMap
     *		   articleRuleIndex => selected articleIndex for the article rule
     * @param reportComponent
     *         report component, including resourceId, taskId, etc.
     * @param isAllowDuplicate
     *         whether duplicates with relevant subresource task articles may be accepted
     */
    private void findProperArticle(Long articleRuleIndex, 
				    int candidateArticleIndexOfLow,
				    int candidateArticleIndexOfHigh,
				    Map<Long, Article> ruleMap,
				    Map<Long, FeedItemVOv2> finalSelectionArticleMap,
				    Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
                    Map<Long, List<FeedItemVOv2>> candidateArticleMap,
                    Map<String, List<FeedItemImageVO>> candidateImageMap,
				    Map<Long, Integer> articleRuleSelectedIndexMap,
                    Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
				    ReportComponent reportComponent,
					List<TaskImageVO> oldTaskImages,
					Map<Long, List<FeedItemImageVO>> feedItemImageMap ,
					boolean isAllowDuplicate)	throws DBException {

        // Rule keys are treated as 0..size-1. Going past the last key means every rule has been
        // filled.
        if(articleRuleIndex >= ruleMap.size()) {
            log.info("[BestSelection-findProperArticle]taskId->"+reportComponent.getTaskId()+", articleRuleIndex->" + articleRuleIndex +" doesn't exist. The selection is over.");
            return;
        }
	   	
        // This returns before the clearing below. When a backtrack passes an index past the end of
        // this rule's list, the search stops and the rule keeps whatever it already selected.
        if((candidateArticleMap.get(articleRuleIndex) == null) 
		     || (candidateArticleMap.get(articleRuleIndex).size() == 0)
			 || (candidateArticleIndexOfLow >= candidateArticleMap.get(articleRuleIndex).size())) {
            log.info("[BestSelection-findProperArticle]taskId->"+reportComponent.getTaskId()+", articleRuleIndex->" + articleRuleIndex +" not found proper article");
			return ;
        }		

		// Clears any earlier pick for this rule, and its images, before a new candidate is tried.
		// Otherwise a revisited rule would still count its old article in the duplicate checks.
		// Entries are set to null rather than removed, so later readers must expect null values.
		if(finalSelectionArticleMap.get(articleRuleIndex) != null) {
			FeedItemVOv2 oldSelectionArticle = finalSelectionArticleMap.get(articleRuleIndex);
			if(oldSelectionArticle != null) {
				if(finalSelectionImageMap.containsKey(oldSelectionArticle.getFeedItemId())) {
					finalSelectionImageMap.put(oldSelectionArticle.getFeedItemId(), null);
				}
				finalSelectionArticleMap.put(articleRuleIndex, null);
			}
		}
	
        Article articleRule = ruleMap.get(articleRuleIndex);
        List<FeedItemVOv2> candidateArticles = candidateArticleMap.get(articleRuleIndex);
        FeedItemVOv2 candidateArticle = candidateArticles.get(candidateArticleIndexOfLow);
		
        boolean isDuplicateArticle = false;
            // When text similarity is used, the similarity log row is written for every candidate.
            // The report calculation log is written only when ids were compared and the log marks
            // itself as needed.
            if(reportComponent.isUseTextSimilarityCalc()) { // Not all use text similarity
                TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
                tlogVo.setTaskId(reportComponent.getTaskId());
                tlogVo.setClientId(reportComponent.getClientId());
                tlogVo.setResourceId(reportComponent.getResourceId() + "");

                isDuplicateArticle = isDuplicateArticle(finalSelectionArticleMap, candidateArticle, tlogVo, reportComponent);
                try {
                	insertTextSimilarityLogToDB(tlogVo);
                    if(null!=tlogVo) {
                        if(!StringHelper.isEmpty(tlogVo.getFeedItemIdList()) && tlogVo.isNeedLog()) {
                            ReportCalcLogVO logVo = new ReportCalcLogVO();
                            logVo.setTaskId(reportComponent.getTaskId());
                            logVo.setClientId(reportComponent.getClientId());
                            logVo.setResourceId(reportComponent.getResourceId() + "");
                            logVo.setStepCommentsStr("Calc text similarity with the selected task articles. The feeditem ids are "
                                        + (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList()) + ". "
                                        + "Threshold-" + TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES);
                            logVo.setCreateDatetime(DateHelper.now());
                            DataHelper2.insertReportCalcLogToDB(logVo);
                        }
                    }
                } catch (DBException e) {
                    e.printStackTrace();
                }
            } else if(finalSelectionArticleMap != null && finalSelectionArticleMap.size() > 0) {
                // without text similarity, an article with the same id or headline counts as duplicate
                Iterator<Long> keyIt = finalSelectionArticleMap.keySet().iterator();
                while(keyIt.hasNext()) {
                    FeedItemVOv2 article = finalSelectionArticleMap.get(keyIt.next());
                    // Ids are compared as long values so that boxed Longs are not compared by
                    // reference. Headlines match after trimming, ignoring case.
                    if(null!=article  && (article.getFeedItemId().longValue() == candidateArticle.getFeedItemId().longValue() ||
                            article.getFeedItemHeadline().trim().equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim())) ){
                        isDuplicateArticle = true;
                        break;
                    }
                }
            }

            log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + candidateArticleIndexOfLow +
                    ", parentArticleIndex->" + candidateArticleIndexOfHigh + "candidateArticleFeedItemId->" + candidateArticle.getFeedItemId() + ", title->" + candidateArticle.getFeedItemHeadline());

            boolean isValidDuplicateArticle = false;
            if(isAllowDuplicate) {
                // A duplicate is accepted only if it duplicates a relevant subresource task
                // article, group duplicates are allowed, and one more stays within the limit.
                // Example: limit 2, actual 1 passes (1+1 <= 2); actual 2 fails.
                if(candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() && reportComponent.isAllowGroupDuplicate() && ((reportComponent.getActualGroupExceedNum()+1)<=reportComponent.getGroupAllowExceedNum())) {
                   isValidDuplicateArticle = true;
                }
            }

            if(isDuplicateArticle && !isValidDuplicateArticle){
                moveToNext(articleRuleIndex,
                        candidateArticleIndexOfLow,
                        candidateArticleIndexOfHigh,
                        ruleMap,
                        finalSelectionArticleMap,
                        finalSelectionImageMap,
                        candidateArticleMap,
                        candidateImageMap,
                        candidateArticles,
                        articleRuleSelectedIndexMap,
                        nonUsedValidFeedItemImagesMap,
                        reportComponent,oldTaskImages,feedItemImageMap,isAllowDuplicate);

            }else {
            //check whether existing enough unique images
					if(articleRule.getTotalMinFigCount()>0) { //Check Min Fig Count

		                    // These maps and lists are allocated per candidate, so nothing leaks
		                    // between candidates tried at the same rule.
		                    List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		                    Map<FeedItemImageVO,FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO,FeedItemImageVO>();
		                    Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
		                    
		                    boolean isNeedChkDupImage = true;
		                    // Only these four subresource ids keep isNeedChkDupImage true.
		                    if(null == reportComponent.getSubResourceId()
		            				|| (reportComponent.getSubResourceId().longValue() != 1055L
		            				&& reportComponent.getSubResourceId().longValue() != 1053L
		            				&& reportComponent.getSubResourceId().longValue() != 1070L
		            				&& reportComponent.getSubResourceId().longValue() != 1071L)
		            				) { // no need to check Dup images for other subresources
		            			isNeedChkDupImage = false;
		            		}
		                    // mustChkImag is private and never assigned in this class, so it stays
		                    // true and the duplicate-image path in the else branch always runs,
		                    // whatever the subresource.
		                    if(!FeedItemDAOv7.mustChkImag && !isNeedChkDupImage) {
		                    	List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId());
		                    	if(null != candiateImageLst && candiateImageLst.size() > 0) {
		                    		uniqueImageList.add(candiateImageLst.get(0));
		                    	}
		                    }else { //Need to check duplicate images
		                    	// The result of the task-image check is cached per feed item, so
		                    	// backtracking over the same article does not repeat the
		                    	// comparison. The check against selected images below is redone on
		                    	// every visit, because the selection changes between visits.
		                    	if(feedItemImageMap.containsKey(candidateArticle.getFeedItemId())) {
			                    	uniqueImageList = feedItemImageMap.get(candidateArticle.getFeedItemId());		            		
			                    }else {
		                    		// First check duplicate images with old task images
			                        checkDuplicateImagesWithTaskImages(oldTaskImages,
			                                candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()),
			                                jnaDuplicateTaskImageMap, uniqueImageList,reportComponent);
			                        //Store the images not duplicated with task images for this feed item
			                        feedItemImageMap.put(candidateArticle.getFeedItemId(), uniqueImageList);
			                    }

			                    //Then check the images left after the task image check against the selected images
			                    jnaDuplicateImageMap = new HashMap<FeedItemImageVO,FeedItemImageVO>();
								
								// A fresh list is needed here. uniqueImageList may be the same
								// list object stored in feedItemImageMap, and filling it would add
								// images to the cached entry.
								uniqueImageList = new ArrayList<FeedItemImageVO>();
			                    findUnqiueImages(finalSelectionImageMap,
			                    		feedItemImageMap.get(candidateArticle.getFeedItemId()),
			                    		jnaDuplicateImageMap, uniqueImageList,
			                            reportComponent);
		                    }
		                    // A null rule limit counts as 0, so a rule without limits takes no
		                    // images of that kind and needs none.
		                    int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
		                    int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
		                    int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0;
		                    int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0;
		                    int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0;
		                    int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0;
		                    int floatingFigCount = 0;
		                    int requiredFigCount = 0;
		                    int optionalFigCount = 0;
		                    int inlineFigCount = 0;
		                    boolean isNotFoundEnoughImages = false;

		                    List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
		                    List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();

		                    // Floating slots (maxRequired + maxOptional) are filled first, and
		                    // only by images whose aspect ratio is at least the rule's float
		                    // ratio. While floating slots remain, an image below that ratio is
		                    // dropped: it becomes neither inline nor non-used. Example: max 1+1
		                    // floating, 1 inline, ratio 1.0, images 1.5, 0.5, 1.2, 0.8, 2.0. The
		                    // result is 1.5 and 1.2 floating, 0.5 dropped, 0.8 inline, 2.0
		                    // non-used.
		                    for (FeedItemImageVO imageVo : uniqueImageList) {
		                            if (articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount) {
                                      if(imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {  // check the width/height ratio of the image
                                        // These setters change the image objects themselves, which
                                        // may also sit in feedItemImageMap, so a later visit
                                        // starts from the previously assigned type.
                                        imageVo.setPdmImageType(1);
                                        imageVo.setPdmImageOption("");
                                        selectedImages.add(imageVo);
                                        floatingFigCount++;
                                      }
		                            } else if ( articleRuleMaxInlineFigCount > inlineFigCount) {
		                                    imageVo.setPdmImageType(2);
		                                    imageVo.setPdmImageOption("");
		                                    selectedImages.add(imageVo);
		                                    inlineFigCount++;
		                            } else {
		                                    nonUsedImages.add(imageVo);
		                            }
		                    }
		                    // Minimums are checked only after filling. Example: min 1 required + 1
		                    // optional with a single floating image gives 2 > 1, so the article is
		                    // rejected and the next candidate is tried.
		                    if (articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount > floatingFigCount)
		                    {
		                            isNotFoundEnoughImages = true;
		                    }

		                    if (articleRuleMinInlineFigCount > inlineFigCount)
		                    {
		                            isNotFoundEnoughImages = true;
		                    }

		                    // On too few images, only this candidate is skipped. moveToNext tries
		                    // the next one at this rule, or backtracks when the list is exhausted.
		                    if(isNotFoundEnoughImages){//no enough images, move to the other article in the same level
                            log.info("[BestSelection-findProperArticle]taskId->"+reportComponent.getTaskId()
                                    +", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + candidateArticleIndexOfLow
                                    +",  not found ENOUGH unique images"+"->imageCount->"+uniqueImageList.size()
									+", title->" + candidateArticle.getFeedItemHeadline());
		                        moveToNext(articleRuleIndex,
                                    candidateArticleIndexOfLow,
                                    candidateArticleIndexOfHigh,
									ruleMap,
		                                     finalSelectionArticleMap,
		                                     finalSelectionImageMap,
		                                     candidateArticleMap,
											 candidateImageMap,
		                                     candidateArticles,
		                                     articleRuleSelectedIndexMap,
		                                     nonUsedValidFeedItemImagesMap,
		                                     reportComponent,oldTaskImages,feedItemImageMap,isAllowDuplicate);
		                    } else {
                            log.info("[BestSelection-findProperArticle]taskId->"+reportComponent.getTaskId()
                                    +", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + candidateArticleIndexOfLow
                                    +",  found unique images->"+(selectedImages != null && selectedImages.size() > 0 ? selectedImages.get(0): "none")
									+", title->" + candidateArticle.getFeedItemHeadline());
		                        finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
		                        if (selectedImages != null && selectedImages.size() > 0){
		                            finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
		                        }
		                        if( nonUsedImages != null && nonUsedImages.size() > 0){
		                            nonUsedValidFeedItemImagesMap.put(candidateArticle.getFeedItemId(), nonUsedImages);
		                        }
                                // The selected index is what a backtrack from two rules further on
                                // reads as its "high" bound.
                                articleRuleSelectedIndexMap.put(articleRuleIndex, candidateArticleIndexOfLow);
                                // The exceed counter is raised only on this image-checked path.
                                // The no-minimum branch below selects a valid duplicate without
                                // counting it, and backtracking never lowers the counter.
                                if(isValidDuplicateArticle)
                                    reportComponent.setActualGroupExceedNum(reportComponent.getActualGroupExceedNum()+1);
		                        //search next article rule with next article rule
		                        findProperArticle(articleRuleIndex + 1, 
								                    0,
									     		    candidateArticleIndexOfLow,
												    ruleMap, 
													finalSelectionArticleMap, 
                                                    finalSelectionImageMap, 
                                                    candidateArticleMap, 
													candidateImageMap,
                                                    articleRuleSelectedIndexMap, 
                                                    nonUsedValidFeedItemImagesMap,
                                                    reportComponent,oldTaskImages,feedItemImageMap,isAllowDuplicate);
		                    }
					}else {//No Min Fig Count, so directly to choose it.
						finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
						articleRuleSelectedIndexMap.put(articleRuleIndex, candidateArticleIndexOfLow);
						// This returns directly on the last rule, the same end the size check at
						// the top of the method would reach on the next call.
						if(articleRuleIndex + 1 >= ruleMap.size() ) {
							return;
						    
						}else {
							findProperArticle(articleRuleIndex + 1, 
									0,
									candidateArticleIndexOfLow,
									ruleMap, 
									finalSelectionArticleMap, 
                                    finalSelectionImageMap, 
                                    candidateArticleMap, 
									candidateImageMap,
                                    articleRuleSelectedIndexMap, 
                                    nonUsedValidFeedItemImagesMap,
                                    reportComponent,oldTaskImages,feedItemImageMap,isAllowDuplicate);
						}
						
					}
            }
    }

    private void moveToNext(Long articleRuleIndex,
                            int candidateArticleIndexOfLow,
                            int candidateArticleIndexOfHigh,
							Map<Long, Article> ruleMap,
                            Map<Long, FeedItemVOv2> finalSelectionArticleMap,
                            Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
                            Map<Long, List<FeedItemVOv2>> candidateArticleMap,
                            Map<String, List<FeedItemImageVO>> candidateImageMap,
                            List<FeedItemVOv2> candidateArticles,
                            Map<Long, Integer> articleRuleSelectedIndexMap,
                            Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
                            ReportComponent reportComponent
							,List<TaskImageVO> oldTaskImages
							,Map<Long, List<FeedItemImageVO>>  feedItemImageMap
							,boolean isAllowDuplicate
			)	throws DBException {
		
        // Each retry recurses instead of looping, so stack depth grows with the number of
        // candidates and rules tried in one selection.
        if(candidateArticleIndexOfLow + 1 <= candidateArticles.size()-1) {
            findProperArticle(articleRuleIndex , 
						    candidateArticleIndexOfLow + 1 , 
							candidateArticleIndexOfHigh ,
							ruleMap,
                            finalSelectionArticleMap ,
                            finalSelectionImageMap ,
                            candidateArticleMap , 
							candidateImageMap,
                            articleRuleSelectedIndexMap , 
                            nonUsedValidFeedItemImagesMap, reportComponent,
                            oldTaskImages, feedItemImageMap,isAllowDuplicate
            		);

        } else if( articleRuleIndex-1 >=0) {

            // Backtracking to the previous rule resumes it at its own selected index + 1 (passed
            // in as candidateArticleIndexOfHigh). Its new "high" is the index chosen two rules up,
            // or -1 when there is none. For example, at rule 3 with rules 1 and 2 chosen at 4 and
            // 2, rule 2 is retried from 3 with high = 4.
            int veryHighLevelIndex = -1;
            if(articleRuleIndex - 2 >= 0) {
                // Unboxing here needs an entry for rule articleRuleIndex-2. One exists because the
                // search only reaches this rule after that rule was selected.
                veryHighLevelIndex = articleRuleSelectedIndexMap.get(articleRuleIndex - 2);
            }
			findProperArticle(articleRuleIndex - 1,  
					          candidateArticleIndexOfHigh + 1,
							  veryHighLevelIndex,
							  ruleMap,
                              finalSelectionArticleMap ,
                              finalSelectionImageMap ,
                              candidateArticleMap , 
							  candidateImageMap,
                              articleRuleSelectedIndexMap , 
                              nonUsedValidFeedItemImagesMap, reportComponent,
							  oldTaskImages, feedItemImageMap,isAllowDuplicate
                            );

        } else  { // If No-proper Exist, Set finalSelection to Null
			// There are no candidates left on the first rule, so its selection and images are
			// cleared, ending the search without a pick for rule 0.
			FeedItemVOv2 feedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
			if(null!=feedItemVo ) {
				 finalSelectionImageMap.put(feedItemVo.getFeedItemId(),null);
			}
			finalSelectionArticleMap.put(articleRuleIndex,null);
        }
	}

    /**
     * The caller passes new, empty instances of uniqueImageList and jnaDuplicateImageMap, and
     * reads uniqueImageList afterwards as the images to place.
     */
    private void findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
                                List<FeedItemImageVO> candidateImageList,
                                Map<FeedItemImageVO,FeedItemImageVO> jnaDuplicateImageMap,
                                List<FeedItemImageVO> uniqueImageList,
							  ReportComponent reportComponent

    ) {

            ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, candidateImageList , jnaDuplicateImageMap, 
			    uniqueImageList, IMAGE_FOLDER,reportComponent);

		
	}
}
