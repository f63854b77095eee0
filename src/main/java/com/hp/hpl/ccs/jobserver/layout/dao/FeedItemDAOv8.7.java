package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds rule slots from a system rule and fills them with candidate feed items and their images
 * for one report component.
 */
public class FeedItemDAOv8 extends FeedItemDAO {

	private final static Log log = LogFactory.getLog(FeedItemDAOv8.class);

	/**
	 * While this stays true, both image passes below always run the duplicate checks, whatever the
	 * sub-resource id is.
	 */
	private static boolean mustChkImag = true;

	/***
	 * Populate ruleMap with all candidate articles, Create PageSemantics
	 * 
	 ***/
	@Deprecated
	private boolean populateArticlesWithAllCandidates(final Map<Long, Article> ruleMap, final Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			final Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, final ReportComponent reportComponent, final String feedInfoIds,
			final ContentRules systemRule, final List<TaskArticleVO> oldTaskArticles, final List<TaskImageVO> oldTaskImages,
			final Map<Long, FeedItemVOv2> candidateArticleStatusMap, final Map<String, Boolean> similarityMap) throws DBException {

		// Returns true when at least one rule slot got an article. The caller's maps are filled in
		// place, and ruleMap keys must stay contiguous from 0, because later steps walk them by
		// index.
		boolean isFound = false;
		ReportCalcLogVO rlogVo = new ReportCalcLogVO();
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() + "");
		try {
			// If the charset is not supported, only the stack trace is printed and the log row is
			// still written, without step comments.
			rlogVo.setStepComments(("Start to populate articles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"))
					.getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} // 定义step的内容
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);

		List<FeedItemVOv2> candidateArticles = this.findAllCandidateArticles(reportComponent, feedInfoIds);

		Map<Long, List<FeedItemImageVO>> candidateImageListMap = this.findCandidateImages(reportComponent, candidateArticles, 0, null);

		List<Article> mainArticleList = systemRule.getMainArticles().getArticle();
		// Main articles take keys 0..n-1 in rule order. Sidebar slots continue from n.
		Long articleIndex = 0L;
		if (mainArticleList != null) {
			for (Article mainTargetArticle : mainArticleList) {
				ruleMap.put(articleIndex++, mainTargetArticle);
			}
		}

		// This is the first key used by a PDM-selected sidebar slot, or -1 when there is none. All
		// keys from here on are later handed back to the first sidebar.
		long fakeSidebarArticleIndex = -1;
		if (systemRule.getSidebars() != null && systemRule.getSidebars().getSidebar() != null && systemRule.getSidebars().getSidebar().size() > 0) {
			boolean isNeedStop = false;
			int maxIndex = Integer.MIN_VALUE;
			int index = 0;
			// Each pass takes the index-th article of every sidebar, so sidebars interleave. For
			// example, A with 2 articles and B with 3 gives A0, B0, A1, B1, B2. The passes end
			// once index reaches the largest last article index, or when the PDM slot cap is hit.
			while (!isNeedStop) {
				for (int i = 0; i < systemRule.getSidebars().getSidebar().size(); i++) {
					if (!StringHelper.isEmpty(systemRule.getSidebars().getSidebar().get(i).getSelect_article_by_pdm())
							&& systemRule.getSidebars().getSidebar().get(i).getSelect_article_by_pdm().equalsIgnoreCase("true")) {
						if (fakeSidebarArticleIndex == -1) {
							fakeSidebarArticleIndex = articleIndex;
						}
						// Falls back to 25 when max_article_count is missing or not a number.
						int maxSideBarArticleCount = 25;
						try {
							maxSideBarArticleCount = Integer.parseInt(systemRule.getSidebars().getSidebar().get(i).getMax_article_count());
						} catch (NumberFormatException e) {
						}
						// The position passed is 1-based, one past the map key.
						Article fakeSidebarArticle = this.initialFakeSidebarArticle(articleIndex.intValue() + 1, systemRule.getSidebars().getSidebar()
								.get(i), maxSideBarArticleCount);
						ruleMap.put(articleIndex, fakeSidebarArticle);
						// The slot is put before the cap check. With a cap of 3 and the first PDM
						// key 5, keys 5 to 8 get filled, and articleIndex stops at 8.
						if ((articleIndex - fakeSidebarArticleIndex + 1) <= maxSideBarArticleCount) {
							articleIndex++;
						} else {
							isNeedStop = true;
						}
					} else {
						if (systemRule.getSidebars().getSidebar().get(i).getArticle() != null
								&& systemRule.getSidebars().getSidebar().get(i).getArticle().size() > 0
								&& index < systemRule.getSidebars().getSidebar().get(i).getArticle().size()) {
							ruleMap.put(articleIndex++, systemRule.getSidebars().getSidebar().get(i).getArticle().get(index));
							log.info(":::[autopopulate][ForBestSelection][populateArticlesWithAllCandidates]TaskId->" + reportComponent.getTaskId()
									+ ", articleType->Sidebar Article, sidebar->" + systemRule.getSidebars().getSidebar().get(i).getName());

							if (maxIndex < systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1) {
								maxIndex = systemRule.getSidebars().getSidebar().get(i).getArticle().size() - 1;
							}
						}
					}
				}
				if (maxIndex == index) {
					isNeedStop = true;
				}
				index++;
			}

		}

		if (candidateArticles != null && candidateArticles.size() > 0) {
			if (ruleMap.size() > 0) {

				// The slot index advances only when a candidate is accepted, so skipped candidates
				// do not use up a slot. Candidates fill slots in the order they were found.
				Long articleRuleIndex = 0L;
				for (int i = 0; i < candidateArticles.size(); i++) {
					FeedItemVOv2 candidateArticle = candidateArticles.get(i);
					// Stops once every slot holds an article.
					if (articleRuleIndex > ruleMap.size() - 1) {
						break;
					}
					Article articleRule = ruleMap.get(articleRuleIndex);
					boolean isValidArticle = false;
					if (candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() && reportComponent.isAllowGroupDuplicate()
							&& reportComponent.getActualGroupExceedNum() + 1 <= reportComponent.getGroupAllowExceedNum()) {
						isValidArticle = true;
					} else if (!candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles()) {
						isValidArticle = true;
					}

					boolean isDuplicateWithOldArticles = false;
					// Candidates already flagged as duplicates of the task's old articles are
					// skipped.
					if (candidateArticleStatusMap.containsKey(candidateArticle.getFeedItemId())) {
						isDuplicateWithOldArticles = candidateArticleStatusMap.get(candidateArticle.getFeedItemId()).isDuplicateWithOldTaskArticles();
					}

					if (!isDuplicateWithOldArticles) {

						boolean isDuplicateArticle = false;
						if (finalSelectionArticleMap != null && finalSelectionArticleMap.size() > 0) {
							// Compares the candidate with the articles already chosen in this run.
							isDuplicateArticle = this.isDuplicate(similarityMap, candidateArticle, new ArrayList(finalSelectionArticleMap.values()), true);
						}

						if (!isDuplicateArticle) {

							log.info("[BestSelection-findProperArticle][populateArticlesWithAllCandidates]taskId->" + reportComponent.getTaskId()
									+ ", articleRuleIndex->" + articleRuleIndex + "candidateArticleFeedItemId->" + candidateArticle.getFeedItemId()
									+ ", title->" + candidateArticle.getFeedItemHeadline());
							if (!isDuplicateArticle) {
								articleRule.setUsedFeedItemId(candidateArticle.getFeedItemId());
								// The char and word counts must be non-null here, since they are
								// unboxed directly.
								articleRule.setUsedArticleCharCount(candidateArticle.getCharCount().intValue());
								articleRule.setUsedArticleWordCount(candidateArticle.getWordCount().intValue());
								articleRule.setUsedArticleTitle(candidateArticle.getFeedItemHeadline());
								articleRule.setPublishDateStr(DateHelper.toString(candidateArticle.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
								articleRule.setPublishDatetime(candidateArticle.getPublishDatetime());

								articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics(candidateArticle.getFeedItemData()));
								articleRule.getPageSemanticsInfo().setContent(candidateArticle.getTextNodeData());
								articleRule.getPageSemanticsInfo().setPageSemantics(candidateArticle.getFeedItemData());

								articleRule.setFound(true);

								PageSemanticsMeta psm = new PageSemanticsMeta(candidateArticle.getFeedItemId(), candidateArticle.getFeedItemData());
								psm.setCharCount(candidateArticle.getCharCount());
								psm.setMiscOptions(new MiscOptions());
								psm.setTitle(candidateArticle.getFeedItemHeadline());
								psm.setItemDate(candidateArticle.getPublishDatetime());
								psm.setUrl(candidateArticle.getFeedItemUrl());
								psm.setFeedId(candidateArticle.getFeedInfo() != null ? candidateArticle.getFeedInfo().getFeedId() : 0L);
								psm.setLastUpdateDateTime(candidateArticle.getLastUpdateDatetime());
								psm.setWordCount(candidateArticle.getWordCount());
								articleRule.setPsm(psm);

								// Images are only chosen when the rule asks for at least one
								// figure. Otherwise the article is taken with an empty image list.
								if (articleRule.getTotalMinFigCount() > 0) {
									Map<FeedItemImageVO, TaskImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
									List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();

									boolean isNeedChkDupImage = true;
									// Only the sub-resource ids listed here ask for
									// duplicate-image checks. A null id counts as not listed.
									if (null == reportComponent.getSubResourceId()
											|| (reportComponent.getSubResourceId() != 1055L
													&& reportComponent.getSubResourceId() != 1053L
													&& reportComponent.getSubResourceId() != 1070L && reportComponent
														.getSubResourceId() != 1071L)) {
										isNeedChkDupImage = false;
									}

									if (mustChkImag || isNeedChkDupImage) {
										this.checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageListMap.get(candidateArticle.getFeedItemId()),
												jnaDuplicateImageMap, uniqueImageList, reportComponent);
									} else {
										// Without the check, only the first candidate image is
										// kept.
										List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
										if (null != candiateImageLst && candiateImageLst.size() > 0) {
											uniqueImageList.add(candiateImageLst.get(0));
										}
									}
									Map<Long, TaskImageVO> tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
									tmpTaskImageVOMap = this.logTmpTaskImage(tmpTaskImageVOMap, oldTaskImages);
									Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
									tmpFeedItemImageVoMap = this.logTmpFeedItemImage(tmpFeedItemImageVoMap, candidateImageListMap.get(candidateArticle
											.getFeedItemId()));
									// The article's candidates are replaced by the images that
									// survived the check against old task images. The second pass
									// below sees only these.
									candidateImageListMap.put(candidateArticle.getFeedItemId(), new ArrayList<FeedItemImageVO>());
									if (uniqueImageList.size() > 0) {
										for (FeedItemImageVO uniqueImage : uniqueImageList) {
											candidateImageListMap.get(candidateArticle.getFeedItemId()).add(uniqueImage);
										}
									}

									// The second pass drops images that duplicate ones already
									// chosen for other articles in this run.
									uniqueImageList = new ArrayList<FeedItemImageVO>();
									Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMapFeedItem = new HashMap<FeedItemImageVO, FeedItemImageVO>();

									isNeedChkDupImage = true;
									if (null == reportComponent.getSubResourceId()
											|| (reportComponent.getSubResourceId() != 1055L
													&& reportComponent.getSubResourceId() != 1053L
													&& reportComponent.getSubResourceId() != 1070L && reportComponent
														.getSubResourceId() != 1071L)) {
										isNeedChkDupImage = false;
									}
									if (mustChkImag || isNeedChkDupImage) {
										this.findUnqiueImages(finalSelectionImageMap, candidateImageListMap.get(candidateArticle.getFeedItemId()),
												jnaDuplicateImageMapFeedItem, uniqueImageList, reportComponent);
									} else {
										List<FeedItemImageVO> candiateImageLst = candidateImageListMap.get(candidateArticle.getFeedItemId());
										if (null != candiateImageLst && candiateImageLst.size() > 0) {
											uniqueImageList.add(candiateImageLst.get(0));
										}
									}

									int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig() : 0;
									int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig() : 0;
									int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig() : 0;
									int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig() : 0;
									int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig() : 0;
									int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig() : 0;

									int floatingFigCount = 0;
									int requiredFigCount = 0;
									int optionalFigCount = 0;
									int inlineFigCount = 0;
									List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
									List<FeedItemImageVO> nonUsedImages = new ArrayList<FeedItemImageVO>();

									// 1: floating, 2: inline
									for (FeedItemImageVO imageVo : uniqueImageList) {
										if ((articleRuleMaxRequiredFigCount + articleRuleMaxOptionalFigCount) > floatingFigCount) {
											if (imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= articleRule.getFloatFigWHRatioValue()) {
												imageVo.setPdmImageType(1);
												imageVo.setPdmImageOption("");
												selectedImages.add(imageVo);
												floatingFigCount++;
											}
										} else if (articleRuleMaxInlineFigCount > inlineFigCount) {
											imageVo.setPdmImageType(2);
											imageVo.setPdmImageOption("");
											selectedImages.add(imageVo);
											inlineFigCount++;
										} else {
											nonUsedImages.add(imageVo);
										}
									}

									// The article is recorded even when no image was selected.
									finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
									finalSelectionImageMap.put(candidateArticle.getFeedItemId(), selectedImages);

									if (selectedImages != null && selectedImages.size() > 0) {
										Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();

										String[] usedImageUrls = new String[selectedImages.size()];

										int urlIndex = 0;
										for (FeedItemImageVO image : selectedImages) {
											usedImageUrls[urlIndex] = image.getImageUrl();
											selectedImageMap.put(usedImageUrls[urlIndex], image);
											urlIndex++;
										}
										articleRule.setUsedImageUrls(usedImageUrls);

										List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
										// Page images are matched to chosen images by src against
										// image URL. Each one is tried as required, then optional,
										// then inline. A required-eligible image under the ratio
										// is dropped rather than tried as optional. inlineFigCount
										// still holds the count from the loop above, so only the
										// remaining inline slots are available here.
										for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
											if (selectedImageMap.containsKey(imageInfo.getSrc())) {
												if (articleRuleMinRequiredFigCount > 0 && articleRuleMaxRequiredFigCount > requiredFigCount) {
													if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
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
									} else {
										articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
									}
								} else {
									finalSelectionArticleMap.put(articleRuleIndex, candidateArticle);
									articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
								}
								articleRuleIndex++;
							}
						}
					}
				}
				// Removes the unfilled trailing slots so the keys stay contiguous from 0.
				if (articleRuleIndex <= ruleMap.size() - 1) {
					for (long k = articleRuleIndex, maxCount = ruleMap.size(); k < maxCount; k++) {
						ruleMap.remove(k);
					}
				}

			}
		}

		if (ruleMap.size() > 0) {
			// Only the last slot is checked. An unfilled PDM sidebar slot there is dropped.
			Article fakeArticle = ruleMap.get(new Long((ruleMap.size() - 1)));
			if (fakeArticle.isSelectByPDM() && fakeArticle.getPsm() == null) {
				ruleMap.remove(new Long((ruleMap.size() - 1)));
			}
			if (fakeSidebarArticleIndex != -1) {
				List<Article> fakeSidebarArticles = new ArrayList<Article>();
				for (Long i = new Long(fakeSidebarArticleIndex); i < ruleMap.size(); i++) {
					fakeSidebarArticles.add(ruleMap.get(i));
				}
				// All slots from the first PDM key onward replace the first sidebar's articles,
				// even if they were filled by other sidebars.
				systemRule.getSidebars().getSidebar().get(0).setArticle(fakeSidebarArticles);
			}
		}
		// Copies each filled slot to the report component. Feed item ids are added once each,
		// while page semantics metas are appended per slot.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while (ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (articleRule.getPsm() != null) {
				isFound = true;
				reportComponent.getPageSemanticsMetas().add(articleRule.getPsm());
				if (!reportComponent.getSelectedFeedItemIds().contains(articleRule.getUsedFeedItemId())) {
					reportComponent.getSelectedFeedItemIds().add(articleRule.getUsedFeedItemId());
				}
				reportComponent.getCandidateFeedItemMap().put(articleRule.getUsedFeedItemId(), finalSelectionArticleMap.get(ruleMapKey));
			}
		}
		// The same log object is reused for the end row, so its fields are set again before the
		// insert.
		rlogVo.setTaskId(reportComponent.getTaskId());
		rlogVo.setClientId(reportComponent.getClientId());
		rlogVo.setResourceId(reportComponent.getResourceId() + "");
		try {
			rlogVo.setStepComments(("End to populate articles with loose rule" + (reportComponent.getPriority() == 0 ? "--auto" : "--manual"))
					.getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} // 定义step的内容
		rlogVo.setCreateDatetime(DateHelper.now());
		DataHelper2.insertReportCalcLogToDB(rlogVo);

		return isFound;

	}

	/**
	 * remove temp image file
	 * 
	 * @param tmpTaskImageVOMap
	 * @param tmpFeedItemImageVoMap
	 */
	private void removeTmpImageFile(Map<Long, TaskImageVO> tmpTaskImageVOMap, Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap) {
		// Deletes the local files behind both maps. Null or empty maps and blank paths are
		// skipped, and the result of delete is not checked.
		File tmpFile = null;
		if (tmpTaskImageVOMap != null && tmpTaskImageVOMap.size() > 0) {
			for (TaskImageVO taskImage : tmpTaskImageVOMap.values()) {
				if (!StringHelper.isEmpty(taskImage.getImageLocalPath())) {
					tmpFile = new File(taskImage.getImageLocalPath());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}

		if (tmpFeedItemImageVoMap != null && tmpFeedItemImageVoMap.size() > 0) {
			for (FeedItemImageVO feedItemImage : tmpFeedItemImageVoMap.values()) {
				if (!StringHelper.isEmpty(feedItemImage.getImageLocalPath())) {
					tmpFile = new File(feedItemImage.getImageLocalPath());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		}
	}

}
