package com.hp.hpl.ccs.jobserver.layout.dao;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.misc.StringHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Chooses one article per rule index by depth-first search. An accepted candidate recurses to the
 * next index, and a rejected one is passed to moveToNext with the same state.
 */
public class FeedItemDAOv8 extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv8.class);
	/**
	 * Static, so the flag is shared by every instance of this DAO.
	 */
	private static boolean mustChkImag = true;

	/**
	 * Fills finalSelectionArticleMap and finalSelectionImageMap in place and appends a readable
	 * trace to selectionProcessDesc. ReportComponent's group exceed count is raised for each
	 * accepted duplicate.
	 */
	private void findProperArticle(Long articleRuleIndex, 
			int currentLevelArticleIndex, 
			int parentArticleIndex, 
			Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			Map<Long, Integer> articleRuleSelectedIndexMap,
			Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
			ReportComponent reportComponent, 
			List<TaskImageVO> oldTaskImages, 
			Map<Long, List<FeedItemImageVO>> feedItemImageMap, 
			boolean isAllowDuplicate, 
			Map<String, Boolean> similarityMap, 
			Map<Long,FeedItemVOv2> candidateArticleStatusMap, 
			boolean isLooseRule,
			StringBuilder selectionProcessDesc) throws DBException {
		
		selectionProcessDesc.append("==============================\n");
		// Rule indices are read as 0 to ruleMap.size() - 1. Passing the last one ends this path of
		// the recursion.
		if (articleRuleIndex >= ruleMap.size()) {
			selectionProcessDesc.append("articleRuleIndex->").append(articleRuleIndex).append(", ").append("it is greater than the max index. ").append("Selection is over.");
			log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + " doesn't exist. The selection is over.");
	        return;
	    }
	    // A missing or empty candidate list, or a position past its end, leaves this rule index
	    // without an article and ends this path.
	    if ((candidateArticleMap.get(articleRuleIndex) == null) || (candidateArticleMap.get(articleRuleIndex).size() == 0) || (currentLevelArticleIndex >= candidateArticleMap.get(articleRuleIndex).size())) {
	    	selectionProcessDesc.append("articleRuleIndex->").append(articleRuleIndex).append(", ").append("not found any proper articles. ").append("Selection is over.");
	    	log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + " not found proper article");
	        return;
	    }
	    // A retry at this rule index first drops the article picked here before, along with its
	    // images. Otherwise the duplicate test and the image comparison below would match the
	    // candidate against its own level's earlier pick.
	    if (finalSelectionArticleMap.get(articleRuleIndex) != null) {
            FeedItemVOv2 oldSelectionArticle = finalSelectionArticleMap.get(articleRuleIndex);
	        if (oldSelectionArticle != null) {
                if (finalSelectionImageMap.containsKey(oldSelectionArticle.getFeedItemId())) {
                    finalSelectionImageMap.remove(oldSelectionArticle.getFeedItemId());
                }
                finalSelectionArticleMap.remove(articleRuleIndex);
	        }
        }
	    Article articleRule = ruleMap.get(articleRuleIndex);
	    List<FeedItemVOv2> candidateArticles = candidateArticleMap.get(articleRuleIndex);
	    FeedItemVOv2 candidateArticle = candidateArticles.get(currentLevelArticleIndex);
	    // candidateArticleStatusMap must hold an entry for every candidate id, since the status
	    // object is dereferenced below without a null check.
	    FeedItemVOv2 candidateArticleWithStatus = candidateArticleStatusMap.get(candidateArticle.getFeedItemId());
	    
	    boolean isDuplicateArticle = false;
	    boolean isValidDuplicateArticle = false;
	    
	    if (finalSelectionArticleMap != null && finalSelectionArticleMap.size() > 0) {
	    	List<FeedItemVOv2> selectionList = new ArrayList<FeedItemVOv2>(finalSelectionArticleMap.values());
	    	StringBuilder selectionids = new StringBuilder();
	    	for (int i=0; i<selectionList.size(); i++) {
	    		if (selectionList.get(i) != null) {
	    			selectionids.append(selectionList.get(i).getFeedItemId());
		    		if (i != selectionList.size()-1) {
		    			selectionids.append(",");
		    		}
	    		}
	    	}
	    	// In loose mode only the four-argument duplicate test decides, and the valid-duplicate
	    	// exemption never applies. In strict mode the three-argument test sets the flag. The
	    	// exemption applies only when the four-argument test finds no duplicate and duplicates
	    	// are allowed.
	    	if (isLooseRule) {
	    		if (isDuplicate(similarityMap, candidateArticleWithStatus, selectionList, true)) {
	    			isDuplicateArticle = true;
	    		}
	    	} else {
	    		isDuplicateArticle = isDuplicate(similarityMap, candidateArticleWithStatus, selectionList);
	    		if (!isDuplicate(similarityMap, candidateArticleWithStatus, selectionList, true) && isAllowDuplicate) {
	    			if (candidateArticleWithStatus.isDuplicateWithRelevantSubresourceTaskArticles()) {
	    				// A duplicate of an article relevant to the current sub resource is accepted
	    				// while the actual group exceed count stays within the allowed number.
	    				if (reportComponent.isAllowGroupDuplicate()) {
	    					// A duplicate is allowed only while one more stays within the group
	    					// limit. Example: with 2 allowed, actual 1 passes (1 + 1 <= 2) and
	    					// actual 2 does not. The count is raised only when the article is
	    					// actually selected.
	    					if (reportComponent.getActualGroupExceedNum() + 1 <= reportComponent.getGroupAllowExceedNum()) {
	    						isValidDuplicateArticle = true;
	    					}
	    				}
	    			}
    			}
	    	}
	    	selectionProcessDesc.append("articleRuleIndex->").append(articleRuleIndex).append(", ").append("isLooseRule->").append(isLooseRule).append(", ")
	    		.append("selectedArticleIds->").append(selectionids.toString()).append(", ")
	    		.append("candidateArticleId->").append(candidateArticleWithStatus.getFeedItemId()).append(", ")
	    		.append("isDuplicateArticle->").append(isDuplicateArticle).append(", ")
	    		.append("isValidDuplicateArticle->").append(isValidDuplicateArticle).append("\n");
	    } else {
	    	// With nothing selected yet, no duplicate test runs and isDuplicateArticle stays
	    	// false. The exemption flag here only decides whether the group exceed count is raised
	    	// on selection.
	    	if (isAllowDuplicate) {
    			if (candidateArticleWithStatus.isDuplicateWithRelevantSubresourceTaskArticles()) {
    				// A duplicate of an article relevant to the current sub resource is accepted
    				// while the actual group exceed count stays within the allowed number.
    				if (reportComponent.isAllowGroupDuplicate()) {
    					if (reportComponent.getActualGroupExceedNum() + 1 <= reportComponent.getGroupAllowExceedNum()) {
    						isValidDuplicateArticle = true;
    					}
    				}
    			}
			}
	    	selectionProcessDesc.append("articleRuleIndex->").append(articleRuleIndex).append(", ").append("isLooseRule->").append(isLooseRule).append(", ")
	    		.append("selectedArticleIds->").append("none").append(", ")
	    		.append("candidateArticleId->").append(candidateArticleWithStatus.getFeedItemId()).append(", ")
	    		.append("isDuplicateArticle->").append(isDuplicateArticle).append(", ")
	    		.append("isValidDuplicateArticle->").append(isValidDuplicateArticle).append("\n");
	    }

	    log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", parentArticleIndex->" + parentArticleIndex + ", candidateArticleFeedItemId->" + candidateArticle.getFeedItemId() + ", title->" + candidateArticle.getFeedItemHeadline());
	    
	    StringBuilder imageCheckingProcess = new StringBuilder();
	    
	    // A candidate is rejected only when it is a duplicate and not covered by the group exceed
	    // allowance.
	    if ((isDuplicateArticle == true) && (isValidDuplicateArticle == false)) {
	    	moveToNext(articleRuleIndex, currentLevelArticleIndex, parentArticleIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, candidateArticles, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);
	        return;
	    }
		// Rules with no figure allowance accept the candidate as is, with no image lookup and no
		// duplicate test.
		if (articleRule.getTotalMaxFigCount() > 0) {
			List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
			boolean isNeedChkDupImage = true;
			
			if (null != reportComponent.getSubResourceId() && (1055 == reportComponent.getSubResourceId() || 1053 == reportComponent.getSubResourceId() ||
			        1070 == reportComponent.getSubResourceId() || 1071 == reportComponent.getSubResourceId())) {
			    // only these sub resources need the duplicate image check
			    isNeedChkDupImage = true;
			} else {
			    isNeedChkDupImage = false;
			}
			
			// mustChkImag is true here, so the full duplicate image check runs for every sub
			// resource. The shortcut of taking only the first candidate image applies only when it
			// is false and the sub resource is outside the list above.
			if (!mustChkImag && !isNeedChkDupImage) {
			    List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId());
			    if (null != candiateImageLst && 0 < candiateImageLst.size()) {
			        uniqueImageList.add(candiateImageLst.get(0));
			    }
			    imageCheckingProcess.append("Not Image Checking, ").append("uniqueImageListCount->").append((uniqueImageList != null ? uniqueImageList.size() : 0)).append("\n");
			    imageCheckingProcess.append("Found Unique Images(main article)->").append(this.getFeedItemImageInfo(uniqueImageList)).append("\n");
			} else {
			    // get the new candidate article image first.
                if (feedItemImageMap.containsKey(candidateArticle.getFeedItemId())) {
                	// feedItemImageMap is keyed by feed item id alone, while candidateImageMap is
                	// keyed by "ruleIndex-feedItemId". Once an item's images have been filtered
                	// against the old task images, the stored list is reused for every later rule
                	// index and retry that meets the same item.
                	uniqueImageList = feedItemImageMap.get(candidateArticle.getFeedItemId());
                	imageCheckingProcess.append("Not Image Checking(Use the current images), ").append("uniqueImageListCount->").append((uniqueImageList != null ? uniqueImageList.size() : 0));
        		}  else {
        		    // get the images that are not duplicated with the old task images.
                    this.checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()), jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);
                    feedItemImageMap.put(candidateArticle.getFeedItemId(), uniqueImageList);
                    imageCheckingProcess.append("Image Checking via MAP with oldTaskImage/relevantTaskImage, ")
                    	.append("old/Relevant TaskImagesCount->").append((oldTaskImages != null && oldTaskImages.size() > 0) ? oldTaskImages.size() : 0).append(", ")
                    	.append("candidateImageCount->").append((candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()) != null) ? (candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()).size()) : (0)).append(", ")
                    	.append("jnaDuplicateTaskImageMapCount->").append((jnaDuplicateTaskImageMap != null) ? jnaDuplicateTaskImageMap.size() : 0).append(",")
                    	.append(" uniqueImageListCount->").append((uniqueImageList != null ? uniqueImageList.size() : 0));
        			if ((candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()) != null) && (candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()).size() > 0)) {
        				imageCheckingProcess.append(".\nThe old/relevant task images->")
        					.append((oldTaskImages != null && oldTaskImages.size() > 0) ? "\n" : "").append(getTaskImageInfo(oldTaskImages)).append("\n")
        					.append("\nCurrent Selection Images->").append(getFeedItemImageInfo(finalSelectionImageMap)).append("\n")
        					.append("\nCandidate Images(main article)->").append(getFeedItemImageInfo(candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()))).append("\n")
        					.append("\nDuplicate Images with old/relevant task images(main article)->").append(getDuplicateImageInfo(jnaDuplicateTaskImageMap)).append("\n")
        					.append("\nFound Unique Images(main article)->").append(getFeedItemImageInfo(uniqueImageList)).append("\n\n");
        			} else {
        				imageCheckingProcess.append("\n").append("\n");
        			}
                }
		
                // compare the candidate images with the images already selected.
                jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
                // This list is rebuilt so the result holds only images that pass both checks. The
                // list stored in feedItemImageMap keeps the old-task-filtered images, not this
                // narrower one.
                uniqueImageList = new ArrayList<FeedItemImageVO>();
                this.findUnqiueImages(finalSelectionImageMap, feedItemImageMap.get(candidateArticle.getFeedItemId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
                imageCheckingProcess.append("Image Checking via MAP with current selected images, ")
                	.append("finalSelectionImageCount->").append((!finalSelectionImageMap.isEmpty()) ? (finalSelectionImageMap.size()) : (0)).append(", ")
                	.append("candidateImageCount->").append(((feedItemImageMap.get(candidateArticle.getFeedItemId()) != null) ? (feedItemImageMap.get(candidateArticle.getFeedItemId()).size()) : (0))).append(", ")
                	.append("jnaDuplicateImageMapCount->").append((jnaDuplicateImageMap != null) ? (jnaDuplicateImageMap.size()) : (0)).append(",")
                	.append(" uniqueImageListCount->").append((uniqueImageList != null ? uniqueImageList.size() : 0));
                if ((feedItemImageMap.get(candidateArticle.getFeedItemId()) != null) &&
                        (feedItemImageMap.get(candidateArticle.getFeedItemId()).size() > 0)) {
                	imageCheckingProcess.append(", Current Selection Images->").append(this.getFeedItemImageInfo(finalSelectionImageMap)).append("\n")
                		.append("\nCandidate Images(main article)->").append(getFeedItemImageInfo(feedItemImageMap.get(candidateArticle.getFeedItemId()))).append("\n")
                		.append("\nDuplicate Images with selected images(main article)->").append(getDuplicateImageInfoWithSelectedImages(jnaDuplicateImageMap)).append("\n")
                		.append("\nFound Unique Images(main article)->").append(getFeedItemImageInfo(uniqueImageList)).append("\n\n");
        		} else {
        			imageCheckingProcess.append("\n").append("\n");
                }
			}
			
			boolean isImageCaptionRequired = false;			
			if (!StringHelper.isEmpty(articleRule.getImageCaptionRequired()) && (articleRule.getImageCaptionRequired().equalsIgnoreCase("true"))) {
				isImageCaptionRequired = true;
				imageCheckingProcess.append("The selected image should contain image caption.\n");
			}
			
			log.info("[BestSelection-findProperArticle]==================after findUnqiueImages=====================");
			log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", " 
					+ "feeditemId->" + candidateArticleWithStatus.getFeedItemId() + ", " + " found unique images->" + ((uniqueImageList != null && uniqueImageList.size() > 0) ? uniqueImageList.get(0) : "none"));

			// should be considered different type image
			int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() == null ? 0 : articleRule.getMaxRequiredFig();
			int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() == null ? 0 : articleRule.getMaxOptionalFig();
			int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() == null ? 0 : articleRule.getMaxInlineFig();		
			int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() == null ? 0 : articleRule.getMinRequiredFig();
			int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() == null ? 0 : articleRule.getMinOptionalFig();
			int articleRuleMinInlineFigCount = articleRule.getMinInlineFig()  == null ? 0 : articleRule.getMinInlineFig();

			int floatingFigCount = 0;
			int inlineFigCount = 0;			
			boolean isNotFoundEnoughImages = false;
			List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
			List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
			// While any floating slot (max required plus max optional) is open, an image is tried
			// only as floating. An image with a null aspect ratio or one below
			// getFloatFigWHRatioValue is skipped and goes into neither list. Example: floating
			// slots 2, inline slots 1, threshold 1.0, ratios 1.5, 0.8, 1.2, 0.9, 2.0. Then 1.5 and
			// 1.2 float, 0.8 is dropped, 0.9 goes inline and 2.0 is non-used.
			for (FeedItemImageVO imageVo : uniqueImageList) {
				if ((articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount) > floatingFigCount) {
					if ((imageVo.getAspectRatio() != null) && (imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue())) {
						// floating image
						imageVo.setPdmImageType(1);
				        imageVo.setPdmImageOption("");
				        selectedImages.add(imageVo);				        
						floatingFigCount++;
					}
				} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
					// inline image
					imageVo.setPdmImageType(2);
			        imageVo.setPdmImageOption("");
			        selectedImages.add(imageVo);
					inlineFigCount++;
				} else {
					nonUsedImages.add(imageVo);
				}
			}
	        
			// The minimums are checked per kind. Example: min required 1 plus min optional 1 needs
			// two floating images, so one floating and one inline image still fails.
			if (((articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount) > floatingFigCount)
					|| (articleRuleMinInlineFigCount > inlineFigCount)) {
				isNotFoundEnoughImages = true;
			}	   
				
			// The loose rule waives the minimum counts only. The image-required test below runs
			// after this and can still reject the article.
			if (isLooseRule) {
				isNotFoundEnoughImages = false;
			}

	        // compare with attribute of feedItemImageUse.isImageRequired. if true, the article and the image are selected together,
	        // that's to say the image is mandatory for the article.
	        if (candidateArticle.isImageRequired() && ((floatingFigCount+inlineFigCount) == 0)) {
	    		isNotFoundEnoughImages = true;
	    		selectionProcessDesc.append("The candidate article and image should be selected together but the valid image is not enough. \n");
	        }

			selectionProcessDesc.append(imageCheckingProcess.toString());
			selectionProcessDesc.append("Selection Image for ").append(candidateArticleWithStatus.getFeedItemId())
	        	.append(", Unqiue Image List size->").append(uniqueImageList.size())
	        	.append(", SELECTED IMAGE COUNT->").append(floatingFigCount+inlineFigCount).append(", ");

	        if (isNotFoundEnoughImages) {
	        	selectionProcessDesc.append("isNotFoundEnoughImages->").append(isNotFoundEnoughImages).append(", move to next candidate\n");
	        	log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", feeditemId->" + candidateArticleWithStatus.getFeedItemId() + ", "
	        			+ " not found ENOUGH unique images->imageCount->" + uniqueImageList.size() + ", title->" + candidateArticle.getFeedItemHeadline());
				moveToNext(articleRuleIndex, currentLevelArticleIndex, parentArticleIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, candidateArticles, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);
	        } else {
	        	selectionProcessDesc.append("isNotFoundEnoughImages->").append(isNotFoundEnoughImages).append(isNotFoundEnoughImages ? "image not enough" : ", image enough\n");
	        	log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", feeditemId->" + candidateArticleWithStatus.getFeedItemId() + ", "
	        			+ " found unique images->" + ((selectedImages != null && selectedImages.size() > 0) ? selectedImages.get(0) : "none") + ", title->" + candidateArticle.getFeedItemHeadline());
		        
	            // An article with no selected images gets no entry in finalSelectionImageMap.
	            // Later image comparisons therefore see only articles that carry images.
	            finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
	            if (selectedImages != null && selectedImages.size() > 0) {
	            	finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);            	
	            }
	            if (nonUsedImages != null && nonUsedImages.size() > 0) {
	            	nonUsedValidFeedItemImagesMap.put(candidateArticle.getFeedItemId(), nonUsedImages);
	            }
	            
	            // Records which candidate position was chosen for this rule index.
	            articleRuleSelectedIndexMap.put(articleRuleIndex, currentLevelArticleIndex);
	            
	            // count the accepted duplicate against the allowed group exceed number.
	            if (isValidDuplicateArticle) {
	            	reportComponent.setActualGroupExceedNum(reportComponent.getActualGroupExceedNum() + 1);
	            }
	            
	            // Descends to the next rule with its first candidate, passing this level's
	            // position as the parent index.
	            findProperArticle(articleRuleIndex + 1, 0, currentLevelArticleIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
	            		candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, 
	            		reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);

	        }	        
		} else {
			finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
	        articleRuleSelectedIndexMap.put(articleRuleIndex, currentLevelArticleIndex);
	        // Stops before recursing past the last rule, so this path appends no "Selection is
	        // over" text.
	        if (articleRuleIndex + 1 >= ruleMap.size()) {
	        	return;
	        }

	        findProperArticle(articleRuleIndex + 1, 0, currentLevelArticleIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, 
			            nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);			
		}

	    return;
	}

    /**
     * Keys are candidate images and values are the already selected images they were matched to. A
     * null or empty map yields "None.\n".
     */
    private Object getDuplicateImageInfoWithSelectedImages(Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap) {
        StringBuilder duplicateInfo = new StringBuilder();
        if (jnaDuplicateImageMap != null && jnaDuplicateImageMap.size() > 0) {
            Iterator<FeedItemImageVO> feedItemImageVOIt = jnaDuplicateImageMap.keySet().iterator();
            while (feedItemImageVOIt.hasNext()) {
            	FeedItemImageVO feedItemImageVO = feedItemImageVOIt.next();
            	FeedItemImageVO candidateFeedItemImageVO = jnaDuplicateImageMap.get(feedItemImageVO);
                duplicateInfo.append("Candidate Image[")
                	.append("FeedItemImageId->").append(feedItemImageVO.getFeedItemImageId())
                	.append(", FeedItemId->").append(feedItemImageVO.getFeedItemId())
                	.append(", URL->").append(feedItemImageVO.getImageUrl()).append("]")
                	.append(" is Duplicate with ")
            		.append("Selected Image[")
                	.append("FeedItemImageId->").append(candidateFeedItemImageVO.getFeedItemImageId())
                	.append(", FeedItemId->").append(candidateFeedItemImageVO.getFeedItemId())
                	.append(", URL->").append(candidateFeedItemImageVO.getImageUrl()).append("]\n");
            }
        } else {
        	duplicateInfo.append("None.\n");
        }
        return duplicateInfo.toString();
    }
	
}
