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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv6 extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv6.class);
	/**
	 * Nothing in this class assigns this flag after initialisation. While it is true, both
	 * first-image shortcuts below are skipped and the full duplicate-image checks always run.
	 */
	private static boolean mustChkImag = true;

	/*
	 * Fills the article rules with the best candidate articles and their selected images,
	 * and then records the resulting page semantics for the report component.
	 */
	private boolean populateArticlesWithAllCandidates(Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap, 
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, 
			ReportComponent reportComponent, String feedInfoIds, ContentRules systemRule,  
			List<TaskArticleVO> oldTaskArticles, List<TaskImageVO> oldTaskImages, 
			Map<Long, FeedItemVOv2> candidateArticleStatusMap)
	throws DBException {
		// Returns true if at least one rule got an article. ruleMap, both final-selection maps and
		// reportComponent are changed in place.
		boolean isFound = false;
		ReportCalcLogVO rlogVo = new ReportCalcLogVO();
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() + "");
		// Priority 0 is logged as auto, any other value as manual.
		rlogVo.setStepCommentsStr("Start to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);

		List<FeedItemVOv2> candidateArticles = this.findAllCandidateArticles(reportComponent, feedInfoIds);
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = this.findCandidateImages(reportComponent, candidateArticles, 0); //figSourceColoration

		//1. Populate article rules with eligible candidates according to auto established rules.
		Map<Long, FeedItemVOv2> tmpArticleMap = new HashMap<Long, FeedItemVOv2>();
		
		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		Long articleIndex = 0L;
		if (mainArticleList != null) {
			for(Article mainTargetArticle: mainArticleList) {
				ruleMap.put(articleIndex++, mainTargetArticle);
			}
		}

		//add the sidebar article rules, one article of each sidebar per round
		if (systemRule.getSidebars() != null && systemRule.getSidebars().getSidebar() != null && systemRule.getSidebars().getSidebar().size() > 0) {
			boolean isNeedStop = false;
			// Sidebar rules are added round-robin after the main rules: sidebar A with 3 articles
			// and B with 1 give A0, B0, A1, A2. maxIndex is the largest article index seen. If no
			// sidebar has articles it stays at MIN_VALUE and the loop stops after one round.
			int maxIndex = Integer.MIN_VALUE;
			int index = 0;
			while(! isNeedStop) {
				for(int i=0;i<systemRule.getSidebars().getSidebar().size();i++) {
					if ( ((Sidebar) systemRule.getSidebars().getSidebar().get(i)).getArticle() != null 
							&& ((Sidebar) systemRule.getSidebars().getSidebar().get(i)).getArticle().size() > 0 ) {
						
						if (index < ((Sidebar) systemRule.getSidebars().getSidebar().get(i)).getArticle().size() ) {
							ruleMap.put(articleIndex++, ((Sidebar) systemRule.getSidebars().getSidebar().get(i)).getArticle().get(index));
							
							log.info(":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]TaskId->"+reportComponent.getTaskId() + ", articleType->Sidebar Article, sidebar->"+ ((Sidebar) systemRule.getSidebars().getSidebar().get(i)).getName());
							
							if (maxIndex < ((Sidebar) systemRule.getSidebars().getSidebar().get(i)).getArticle().size() -1 ) {
								maxIndex = ((Sidebar) systemRule.getSidebars().getSidebar().get(i)).getArticle().size() -1;
							}
						}
					}
				}
				
				//need to stop loop (also when no sidebar has any article)
				if (maxIndex <= index) {
					isNeedStop = true;
				}
				
				index++;
			}

		}


		if (candidateArticles != null && candidateArticles.size() > 0 && ruleMap.size() > 0) {
			// Assumes rule keys run 0..size-1 without gaps, as filled above.
			int maxArticleRuleIndex = ruleMap.size()-1;
			Long articleRuleIndex = 0L;
			FeedItemVOv2 candidateArticle = null;
			for(int i=0;i<candidateArticles.size();i++) {
				candidateArticle = candidateArticles.get(i);
				// A candidate fills the next unfilled rule only when accepted, so rejected
				// candidates never advance articleRuleIndex. The loop ends once every rule has an
				// article or the candidates run out.
				if (articleRuleIndex > maxArticleRuleIndex) {
					break;
				}
				Article articleRule = ruleMap.get(articleRuleIndex);
				
				boolean isValidArticle = false;
				// A group duplicate passes only if group duplicates are allowed and one more would
				// stay within the allowance. Example: actual 2, allowed 3 gives 3 <= 3, accepted.
				if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() && 
						reportComponent.isAllowGroupDuplicate() && 
						(reportComponent.getActualGroupExceedNum() +1 <= reportComponent.getGroupAllowExceedNum() ) ) {
					isValidArticle = true;
				} else if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() == false) {
					isValidArticle = true;
				}
				
				TextSimilarityLogVO logVo = new TextSimilarityLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				//2.1 exam against OldTaskArticles
				TaskArticleVO duplicateTaskArticle = null;
				boolean isDuplicateWithOldArticles = false;
				
				// A candidate already in the status map is not re-checked or logged again. If it
				// is flagged as a duplicate of old task articles it is skipped; otherwise it goes
				// on as non-duplicate.
				if (candidateArticleStatusMap.containsKey(candidateArticle.getFeedItemId())) {
					if(candidateArticleStatusMap.get(candidateArticle.getFeedItemId()).isDuplicateWithOldTaskArticles() )
					{
						continue;
					}
				} else {
					isDuplicateWithOldArticles = isDuplicateArticle(oldTaskArticles, candidateArticle, logVo, candidateArticleStatusMap);
					this.insertTextSimilarityLogToDB(logVo);
					
				}
				
				if (! (isDuplicateWithOldArticles == false && isValidArticle == true) ) {
					continue;
				}
				
				//2.2 check if it is duplicate with finalselection ?
				logVo = new TextSimilarityLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId()+"");
				
				boolean isDuplicateArticle = this.isDuplicateArticle(finalSelectionArticleMap, candidateArticle, logVo, reportComponent);

				this.insertTextSimilarityLogToDB(logVo);

				log.info("[BestSelection-findProperArticle][populateArticlesWithAllCandidates]taskId->"+reportComponent.getTaskId() + ", articleRuleIndex->"+articleRuleIndex + 
						"candidateArticleFeedItemId->"+candidateArticle.getFeedItemId()+", title->"+candidateArticle.getFeedItemHeadline());

				// A duplicate of an already chosen article leaves this rule unfilled, and the next
				// candidate is tried for the same rule.
				if (isDuplicateArticle == false) {
					articleRule.setUsedFeedItemId(	candidateArticle.getFeedItemId() );
					articleRule.setUsedArticleCharCount( candidateArticle.getCharCount().intValue()  );
					articleRule.setUsedArticleWordCount(candidateArticle.getWordCount().intValue());
					articleRule.setUsedArticleTitle( candidateArticle.getFeedItemHeadline() );
					articleRule.setPublishDateStr(DateHelper.toString(candidateArticle.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					
					articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics( candidateArticle.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(candidateArticle.getTextNodeData());
					articleRule.getPageSemanticsInfo().setPageSemantics(candidateArticle.getFeedItemData());
					
					articleRule.setFound(true);

					//PageSemanticsMeta
					PageSemanticsMeta psm = new PageSemanticsMeta(candidateArticle.getFeedItemId().longValue(), candidateArticle.getFeedItemData());
					psm.setCharCount(candidateArticle.getCharCount());
					psm.setMiscOptions(new MiscOptions() );
					psm.setTitle(candidateArticle.getFeedItemHeadline());
					psm.setItemDate(candidateArticle.getPublishDatetime());
					psm.setUrl(candidateArticle.getFeedItemUrl());
					// Feed id falls back to 0 when the article has no feed info.
					psm.setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle.getFeedInfo().getFeedId() : 0L);
					psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
					psm.setWordCount(candidateArticle.getWordCount());
					articleRule.setPsm( psm );
					
					// Images are chosen only when the rule asks for at least one figure.
					if(articleRule.getTotalMinFigCount() > 0) {
						
						//here we should check if some image has been used by TaskImage. If yes, remove it from uniqueImageList;
						
						Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap 
						= new HashMap<FeedItemImageVO, TaskImageVO>();
						
						List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
						
						//check Rule, if need chk dup image Or not
						boolean isNeedChkDupImage = true;
						
						// The null test must stay first, because the comparisons below unbox the
						// id and would throw on null. Only these four sub-resource ids ask for the
						// duplicate-image check.
						if (   null == reportComponent.getSubResourceId()
								|| 
								(
										reportComponent.getSubResourceId() != 1055L &&
										reportComponent.getSubResourceId() != 1053L &&
										reportComponent.getSubResourceId() != 1070L &&
										reportComponent.getSubResourceId() != 1071L 
								)
								
							) {
							isNeedChkDupImage = false;
						}
						
						if( !mustChkImag && !isNeedChkDupImage  ) {
							//limit the images, only use the first one
							List<FeedItemImageVO> candiateImageLst = 
								candidateImageListMap.get(candidateArticle.getFeedItemId());
							
							if( null != candiateImageLst
								&& candiateImageLst.size() > 0 ) {
								uniqueImageList.add( candiateImageLst.get(0) );
							}
							
						} else {
							checkDuplicateImagesWithTaskImages(
									oldTaskImages,
									
									candidateImageListMap.get(candidateArticle.getFeedItemId()),
									
									jnaDuplicateImageMap,
									
									uniqueImageList,
									
									reportComponent
									);
						}
							
						
						
                        //log the old duplicate images
						Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
						tmpTaskImageVOMap = this.logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);
						
						
						//log duplicate image
						Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
						tmpFeedItemImageVoMap = this.logTmpFeedItemImage(
								tmpFeedItemImageVoMap, candidateImageListMap.get(candidateArticle.getFeedItemId()));
						
                        //use uniqueImageList to update the candidateImageListMap
						candidateImageListMap.put( 
								candidateArticle.getFeedItemId(),
								new ArrayList<FeedItemImageVO>());

						if( uniqueImageList.size() > 0 ) {
							for(FeedItemImageVO uniqueImage : uniqueImageList ) {
									candidateImageListMap.get(candidateArticle.getFeedItemId()).add(
											uniqueImage);
							}
						}

						
						// -------------------------------------------------------------------
						//here we should check if some image has been used by FeedImage.
						uniqueImageList = new ArrayList<FeedItemImageVO>();
						
						Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem 
						= new HashMap<FeedItemImageVO, FeedItemImageVO>();
						
                        //check Rule, if need chk dup image Or not
						isNeedChkDupImage = true;
						
						if (   null == reportComponent.getSubResourceId()
								|| 
								(
										reportComponent.getSubResourceId() != 1055L &&
										reportComponent.getSubResourceId() != 1053L &&
										reportComponent.getSubResourceId() != 1070L &&
										reportComponent.getSubResourceId() != 1071L 
								)
								
							) {
							isNeedChkDupImage = false;
						}
						
						if( !mustChkImag && !isNeedChkDupImage ) {
							//limit the images, only use the first one
							List<FeedItemImageVO> candiateImageLst = 
								candidateImageListMap.get(candidateArticle.getFeedItemId());
							
							if( null != candiateImageLst
								&& candiateImageLst.size() > 0 ) {
								uniqueImageList.add( candiateImageLst.get(0) );
							}
							
						} else {
							findUnqiueImages(
									finalSelectionImageMap,
									candidateImageListMap.get(candidateArticle.getFeedItemId()),
									jnaDuplicateImageMapFeedItem,
									uniqueImageList,
									reportComponent
									);
						}
						
						// -------------------------------------------------------------------
						

						int articleRuleMaxRequiredFigCount = (articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0); 
						int articleRuleMaxOptionalFigCount = (articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0);
						int articleRuleMaxInlineFigCount = (articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0);

						int articleRuleMinRequiredFigCount = (articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0); 
						int articleRuleMinOptionalFigCount = (articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0);
						int articleRuleMinInlineFigCount = (articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0);

						int floatingFigCount = 0;
						int requiredFigCount = 0;
						int optionalFigCount = 0;
						int inlineFigCount = 0;
						
						boolean isNotFoundEnoughImages = false;
						
						List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
						List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();
						
						//fill the floating figures first, then the inline figures
						for(FeedItemImageVO imageVo : uniqueImageList ) {
							if (articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount > floatingFigCount) {
								if (imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
									imageVo.setPdmImageType(Integer.valueOf(1));
									imageVo.setPdmImageOption("");
									selectedImages.add(imageVo);
									floatingFigCount++;
								}
							} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
								imageVo.setPdmImageType(Integer.valueOf(2));
								imageVo.setPdmImageOption("");
								selectedImages.add(imageVo);
								inlineFigCount++;
							} else {
								nonUsedImages.add(imageVo);
							}							
						}
						
						// The pick is stored before the next candidate is tried, so the check
						// against the final selection also rejects repeats within this run.
						// Articles are keyed by rule index and images by feed item id.
						finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
						finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);
						
						if (selectedImages != null && selectedImages.size() > 0) {
							Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
							// If two selected images share a URL, the later one wins in
							// selectedImageMap.
							String[] usedImageUrls = new String[selectedImages.size()];
							int ii = 0;
							for(FeedItemImageVO image : selectedImages) {
								usedImageUrls[ii] = image.getImageUrl();
								selectedImageMap.put(usedImageUrls[ii], image);
								ii++;
							}
							articleRule.setUsedImageUrls(usedImageUrls);
													
							List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
							
							// Images are walked in page-semantics order, not selection order. Only
							// images whose src matches a selected URL get a role: required first,
							// then optional, then inline. An image that falls into the required
							// branch but misses the ratio is dropped; it is not tried as optional.
							// Optional images get no ratio check.
							for(ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList() ){
								if(selectedImageMap.containsKey(imageInfo.getSrc())) {
									FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
									
									//populate the selected images into the page semantics info
									
									if (articleRuleMinRequiredFigCount > 0 
											&& articleRuleMaxRequiredFigCount > requiredFigCount) 
									{
										if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue() )
										{
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("required");
											
											selectedImageInfoList.add(imageInfo);
											requiredFigCount++;
										}
									} else if (   articleRuleMinOptionalFigCount > 0
											   && articleRuleMaxOptionalFigCount > optionalFigCount) 
									{
										{
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("optional");
	
											selectedImageInfoList.add(imageInfo);
											optionalFigCount++;
										}
									} else if (   articleRuleMinInlineFigCount > 0 
											   && articleRuleMaxInlineFigCount > inlineFigCount) 
									{
										imageInfo.setImageType(2);
										imageInfo.setFloatingImageType("");
										
										selectedImageInfoList.add(imageInfo);
										inlineFigCount++;
									}
									   
								}
							}
																		
							// The page semantics keep only the images placed above.
							articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
						} else {
							articleRule.getPageSemanticsInfo().setImageList( new ArrayList<ImageInfo>() );
						}
					} else {
						// A rule without figures records the article but adds no
						// finalSelectionImageMap entry.
						finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
						articleRule.getPageSemanticsInfo().setImageList( new ArrayList<ImageInfo>() );
					}
					
					articleRuleIndex++;

				}

			}

		}
		
		// Only rules with a page-semantics meta count as filled. Metas are added in ruleMap's
		// iteration order. The feed item map lookup works because ruleMap and
		// finalSelectionArticleMap share rule-index keys.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while(ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (articleRule.getPsm() != null) {
				isFound = true;

				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
				// Keeps selected feed item ids free of repeats.
				if ( !reportComponent.getSelectedFeedItemIds().contains(articleRule.getUsedFeedItemId()) ) {
					reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				}
				
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		
		// The same log object is written a second time with the end marker.
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() +"");
		rlogVo.setStepCommentsStr("End to populate aritcles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"));
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);
		
		return isFound;
	}


}
