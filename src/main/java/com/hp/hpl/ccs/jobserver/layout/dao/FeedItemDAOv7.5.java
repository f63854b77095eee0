package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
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
 * Best-selection step that picks an article and its images for each article rule of a report
 * component, and handles a PDM-selected sidebar rule separately.
 */
public class FeedItemDAOv7 extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv7.class);

	/**
	 * Static and shared by all instances; when true, the sidebar duplicate image check runs
	 * whatever the subresource.
	 */
	private static boolean mustChkImag = true; // if chkImag, remove duplicate
												// images between sidebar

	public boolean findBestSelection(Map<Long, Article> ruleMap, Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<Long, List<FeedItemVOv2>> candidateArticleMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap, ReportComponent reportComponent,
			List<TaskImageVO> oldTaskImages, Map<Long, List<FeedItemImageVO>> feedItemImageMap,
			boolean isAllowDuplicate, ContentRules systemRule) throws DBException {

		boolean isFoundMatchedArticles = true;
		Long articleRuleIndex = 0L;
		int candidateArticleIndexOfHigh = -1;
		int candidateArticleIndexOfLow = 0;
		Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();
		Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();

		// handle the fake sidebar article
		Article fakeSidebarArticle = null;
		Long fakeSidebarArticleIndex = -1L;
		List<FeedItemVOv2> canidatesForSidebar = null;
		// The sidebar rule is taken to be the highest key, size minus one, which holds only while
		// keys run from 0 to size-1. With six rules it is key 5.
		if (null != ruleMap && ruleMap.size() > 0) {
			long rawIndex = ruleMap.size() - 1;
			fakeSidebarArticleIndex = new Long(rawIndex);
			fakeSidebarArticle = ruleMap.get(fakeSidebarArticleIndex);
			log.info("===================== fakeSidebarArticleIndex ======1111111=======" + fakeSidebarArticleIndex
					+ ", taskId->" + reportComponent.getTaskId());
			// A PDM-selected sidebar rule and its candidates are pulled out so findProperArticle
			// fills only the regular rules; both are put back once the search is done. Any other
			// last rule stays in place as an ordinary rule.
			if (null != fakeSidebarArticle && fakeSidebarArticle.isSelectByPDM()) {
				ruleMap.remove(fakeSidebarArticleIndex);
				canidatesForSidebar = candidateArticleMap.get(fakeSidebarArticleIndex);
				candidateArticleMap.remove(fakeSidebarArticleIndex);
			} else {
				fakeSidebarArticle = null;
			}
		}

		findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh, ruleMap,
				finalSelectionArticleMap, finalSelectionImageMap, candidateArticleMap, candidateImageMap,
				articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages,
				feedItemImageMap, isAllowDuplicate);

		boolean isNotSelected = false;
		// Every remaining key from 0 to size-1 must have a non-null selection. A gap or a size
		// mismatch leaves the sidebar unfilled.
		if (ruleMap.size() == finalSelectionArticleMap.size()) {
			for (int i = 0; i < ruleMap.size(); i++) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(new Long(i));
				if (null == feedItem) {
					isNotSelected = true;
					break;
				}
			}
		} else {
			isNotSelected = true;
		}
		if (null != fakeSidebarArticle) {
			ruleMap.put(fakeSidebarArticleIndex, fakeSidebarArticle);
			candidateArticleMap.put(fakeSidebarArticleIndex, canidatesForSidebar);
		}
		/**
		 * remove the duplicate articles for SidebarArticles
		 */
		if (!isNotSelected && null != fakeSidebarArticle) {
			ruleMap.put(new Long(fakeSidebarArticleIndex.longValue()), fakeSidebarArticle);
			log.info("===================== fakeSidebarArticleIndex ======222222222=======" + fakeSidebarArticleIndex
					+ ", taskId->" + reportComponent.getTaskId());

			List<FeedItemVOv2> candidateSidebarArticles = candidateArticleMap.get(fakeSidebarArticleIndex);
			Map<Long, FeedItemVOv2> candidateArticleStatusMapForSidebarArticles = new HashMap<Long, FeedItemVOv2>();
			// Keeps the first candidate per feed item id, so duplicate flags set below land on
			// that object.
			if (null != candidateSidebarArticles && candidateSidebarArticles.size() > 0) {
				for (FeedItemVOv2 element : candidateSidebarArticles) {
					if (!candidateArticleStatusMapForSidebarArticles.containsKey(element.getFeedItemId())) {
						candidateArticleStatusMapForSidebarArticles.put(element.getFeedItemId(), element);
					}
				}
			}

			ReportCalcLogVO logVo = null;
			if (reportComponent.isUseTextSimilarityCalc()) {
				TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
				tlogVo.setTaskId(reportComponent.getTaskId());
				tlogVo.setClientId(reportComponent.getClientId());
				tlogVo.setResourceId(reportComponent.getResourceId() + "");

				removeDuplicateForSidebarArticles(candidateArticleStatusMapForSidebarArticles, finalSelectionArticleMap,
						finalSelectionImageMap, candidateImageMap, tlogVo, reportComponent);
				insertTextSimilarityLogToDB(tlogVo);

				logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				// A today threshold of zero or more overrides the default; here it is only written
				// into the log text.
				double threshold = (reportComponent.getTodayThreshold() != null
						&& reportComponent.getTodayThreshold().doubleValue() >= 0)
								? reportComponent.getTodayThreshold().doubleValue()
								: TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;

				logVo.setStepCommentsStr("Calc text similarity with sidebar canidate articles. The feeditem ids are "
						+ (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList())
						+ ". Threshold-" + threshold);
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
			} else {
				// Exact matching: a sidebar candidate is flagged as duplicate when its trimmed
				// headline or its id matches a selected article or an earlier accepted candidate.
				// Which of two matching candidates survives depends on HashMap iteration order,
				// not list order.
				HashMap<String, String> selectedArticleTitleMap = new HashMap<String, String>();
				HashMap<Long, Long> selectedArticleIdMap = new HashMap<Long, Long>();
				if (null != finalSelectionArticleMap && finalSelectionArticleMap.size() > 0) {
					Iterator<Long> finalSelectionArticleMapKeyIt = finalSelectionArticleMap.keySet().iterator();
					while (finalSelectionArticleMapKeyIt.hasNext()) {
						Long ruleIndex = finalSelectionArticleMapKeyIt.next();
						FeedItemVOv2 selectedArticle = finalSelectionArticleMap.get(ruleIndex);
						if (null != selectedArticle) {
							selectedArticleTitleMap.put(selectedArticle.getFeedItemHeadline().trim(),
									selectedArticle.getFeedItemHeadline().trim());
							selectedArticleIdMap.put(selectedArticle.getFeedItemId(), selectedArticle.getFeedItemId());
						}
					}
				}
				if (null != candidateArticleStatusMapForSidebarArticles
						&& candidateArticleStatusMapForSidebarArticles.size() > 0) {
					Iterator<Long> sidebarArticleIdIt = candidateArticleStatusMapForSidebarArticles.keySet()
							.iterator();
					while (sidebarArticleIdIt.hasNext()) {
						FeedItemVOv2 sidebarArticle = candidateArticleStatusMapForSidebarArticles
								.get(sidebarArticleIdIt.next());
						if (null != sidebarArticle) {
							if (!selectedArticleTitleMap.containsKey(sidebarArticle.getFeedItemHeadline().trim())
									&& !selectedArticleIdMap.containsKey(sidebarArticle.getFeedItemId())) {
								selectedArticleTitleMap.put(sidebarArticle.getFeedItemHeadline().trim(),
										sidebarArticle.getFeedItemHeadline().trim());
								selectedArticleIdMap.put(sidebarArticle.getFeedItemId(),
										sidebarArticle.getFeedItemId());
							} else {
								sidebarArticle.setDuplicateWithOtherCandidates(true);
							}
						}
					}

				}
			}

			List<FeedItemVOv2> uniqueList = new ArrayList<FeedItemVOv2>();
			if (null != candidateSidebarArticles && candidateSidebarArticles.size() > 0) {
				for (FeedItemVOv2 element : candidateSidebarArticles) {
					// Only candidates clear of all three duplicate flags remain, in the order of
					// the original candidate list.
					if (!element.isDuplicateWithOldTaskArticles()
							&& !element.isDuplicateWithRelevantSubresourceTaskArticles()
							&& !element.isDuplicateWithOtherCandidates()) {
						uniqueList.add(element);
					}
				}
			}
			// The key is ruleMap.size(), which, with the sidebar rule back in place, is one past
			// the sidebar index.
			candidateArticleMap.put(new Long(ruleMap.size()), uniqueList);

			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < uniqueList.size(); i++) {
				ids.append(uniqueList.get(i).getFeedItemId());
				if (i != uniqueList.size() - 1) {
					ids.append(",");
				}
			}
			logVo = new ReportCalcLogVO();
			logVo.setTaskId(reportComponent.getTaskId());
			logVo.setClientId(reportComponent.getClientId());
			logVo.setResourceId(reportComponent.getResourceId() + "");
			logVo.setStepCommentsStr("Sidebar Articles. Best Selection->Acutal candidate articles - " + ids.toString());
			logVo.setCreateDatetime(DateHelper.now());
			DataHelper2.insertReportCalcLogToDB(logVo);

			List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();

			List<FeedItemImageVO> sidebarCanidateImages = new ArrayList<FeedItemImageVO>();
			// Candidate images are keyed "ruleIndex-feedItemId", e.g. "5-1234". Only the first
			// image wider and taller than 100 px is kept per article, so each sidebar article gets
			// at most one.
			for (int i = 0; i < uniqueList.size(); i++) {
				List<FeedItemImageVO> candidateImagesForEachSidebarArticle = candidateImageMap
						.get(fakeSidebarArticleIndex + "-" + uniqueList.get(i).getFeedItemId());
				if (null != candidateImagesForEachSidebarArticle && candidateImagesForEachSidebarArticle.size() > 0) {
					for (int j = 0; j < candidateImagesForEachSidebarArticle.size(); j++) {
						if (candidateImagesForEachSidebarArticle.get(j).getImageHeight().intValue() > 100L
								&& candidateImagesForEachSidebarArticle.get(j).getImageWidth().intValue() > 100L) {
							sidebarCanidateImages.add(candidateImagesForEachSidebarArticle.get(j));
							break;
						}
					}
				}
			}
			// Only the four listed subresource ids set this flag.
			boolean isNeedChkDupImage = true;
			// 1055, 1053 ; 1070, 1071
			if (null != reportComponent.getSubResourceId()
					&& (reportComponent.getSubResourceId().longValue() == 1055L
							|| reportComponent.getSubResourceId().longValue() == 1053L
							|| reportComponent.getSubResourceId().longValue() == 1070L
							|| reportComponent.getSubResourceId().longValue() == 1071L)) {
				isNeedChkDupImage = true;
			} else {
				isNeedChkDupImage = false;
			}

			// While mustChkImag is true, the duplicate image check runs for every subresource and
			// isNeedChkDupImage has no effect.
			if (mustChkImag || isNeedChkDupImage) {
				checkDuplicateImagesForFakeSidebar(oldTaskImages, finalSelectionImageMap, sidebarCanidateImages,
						jnaDuplicateTaskImageMap, jnaDuplicateImageMap, uniqueImageList, reportComponent);
			} else {
				uniqueImageList = sidebarCanidateImages;
			}

			Map<Long, FeedItemImageVO> uniqueSidebarImagesMap = new HashMap<Long, FeedItemImageVO>();
			if (null != uniqueImageList && uniqueImageList.size() > 0) {
				for (int i = 0; i < uniqueImageList.size(); i++) {
					uniqueSidebarImagesMap.put(uniqueImageList.get(i).getFeedItemId(), uniqueImageList.get(i));
				}
			}
			Long ruleIndex = new Long(fakeSidebarArticleIndex.longValue());
			log.info("===================== fakeSidebarArticleIndex ====3333333333333========="
					+ fakeSidebarArticleIndex + ", taskId->" + reportComponent.getTaskId());
			// Expands the one sidebar rule into up to maxArticleCount rules at consecutive keys
			// from the sidebar index. With the sidebar at 5, a maximum of 3 and 4 unique
			// candidates, rules 5, 6 and 7 are written, and the first replaces the original
			// sidebar rule in ruleMap.
			for (int m = 0; m < uniqueList.size() && m < fakeSidebarArticle.getMaxArticleCount(); m++) {
				Article newArticleRule = new Article();
				newArticleRule.setSelectByPDM(fakeSidebarArticle.isSelectByPDM());
				newArticleRule.setMaxArticleCount(fakeSidebarArticle.getMaxArticleCount());
				newArticleRule.setOptional_fig(fakeSidebarArticle.getOptional_fig());
				newArticleRule.setId(ruleIndex.intValue());
				newArticleRule.setUsedFeedItemId(uniqueList.get(m).getFeedItemId());
				finalSelectionArticleMap.put(ruleIndex, uniqueList.get(m));
				// Only articles whose image survived the duplicate check get usedImageUrls and an
				// entry in the image map.
				if (uniqueSidebarImagesMap.containsKey(uniqueList.get(m).getFeedItemId())) {
					newArticleRule.setUsedImageUrls(new String[] {
							uniqueSidebarImagesMap.get(uniqueList.get(m).getFeedItemId()).getImageUrl() });
					// fill into img map
					List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
					selectedImages.add(uniqueSidebarImagesMap.get(uniqueList.get(m).getFeedItemId()));
					finalSelectionImageMap.put(uniqueList.get(m).getFeedItemId(), selectedImages);
				}
				ruleMap.put(ruleIndex, newArticleRule);
				ruleIndex++;
			}
		}

		// First pass: records the chosen article per rule, using the local image path when an
		// image URL is empty.
		Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator();
		while (ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (null != feedItem) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());

					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (null != selectedImages && selectedImages.size() > 0) {
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath()
									: image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i++;
						}
						articleRule.setUsedImageUrls(usedImageUrls);
					}
					log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId()
							+ ", finalSelection: articleRuleIndex->" + ruleMapKey + ", feeditemId->"
							+ articleRule.getUsedFeedItemId() + ", images->"
							+ ((null != articleRule.getUsedImageUrls() && articleRule.getUsedImageUrls().length > 0)
									? articleRule.getUsedImageUrls()[0] : "")
							+ ", title->" + articleRule.getUsedArticleTitle());
				} else {
					log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId()
							+ ", finalSelection: articleRuleIndex->" + ruleMapKey + ", proper article not found.");
				}

			}
		}

		// Second pass: fills the full article data and decides the result. A rule without a
		// selection, or with a null one, makes the result false. Its usedImageUrls replace those
		// from the first pass and use getImageUrl with no local path fallback.
		Iterator<Long> ruleMapKeyIt = ruleMap.keySet().iterator();
		while (ruleMapKeyIt.hasNext()) {
			Long ruleMapKey = ruleMapKeyIt.next();
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (null != feedItem) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleCharCount(feedItem.getCharCount().intValue());
					articleRule.setUsedArticleWordCount(feedItem.getWordCount().intValue());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					articleRule.setPublishDateStr(
							DateHelper.toString(feedItem.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					articleRule.setPageSemanticsInfo(
							PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(feedItem.getTextNodeData());
					articleRule.getPageSemanticsInfo().setPageSemantics(feedItem.getFeedItemData());
					articleRule.setFound(true);
					/**
					 * PageSemanticsMeta
					 */
					PageSemanticsMeta psm = new PageSemanticsMeta(feedItem.getFeedItemId().longValue(),
							feedItem.getFeedItemData());
					psm.setCharCount(feedItem.getCharCount());
					psm.setMiscOptions(new MiscOptions());
					psm.setTitle(feedItem.getFeedItemHeadline());
					psm.setItemDate(feedItem.getPublishDatetime());
					psm.setUrl(feedItem.getFeedItemUrl());
					// Articles without feed info get feed id 0.
					psm.setFeedId(feedItem.getFeedInfo() != null ? feedItem.getFeedInfo().getFeedId().longValue() : 0);
					psm.setLastUpdateDateTime(feedItem.getLastUpdateDatetime());
					psm.setWordCount(feedItem.getWordCount());
					articleRule.setPsm(psm);
				} else {
					isFoundMatchedArticles = false;
				}
				if (null != feedItem && finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) {
					/**
					 * image min/max rule info
					 */
					int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null
							? articleRule.getMaxRequiredFig().intValue() : 0;
					int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null
							? articleRule.getMaxOptionalFig().intValue() : 0;
					int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null
							? articleRule.getMaxInlineFig().intValue() : 0;
					int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null
							? articleRule.getMinRequiredFig().intValue() : 0;
					int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null
							? articleRule.getMinOptionalFig().intValue() : 0;
					int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null
							? articleRule.getMinInlineFig().intValue() : 0;
					int requiredFigCount = 0;
					int optionalFigCount = 0;
					int inlineFigCount = 0;
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (null != selectedImages && selectedImages.size() > 0) {
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i++;
						}
						articleRule.setUsedImageUrls(usedImageUrls);
						List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
						for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
							if (selectedImageMap.containsKey(imageInfo.getSrc())) {
								FeedItemImageVO tmpImage = selectedImageMap.get(imageInfo.getSrc());
								// PDM-selected rules take every matched image as optional, with no
								// cap and no ratio check.
								if (articleRule.isSelectByPDM()) {
									imageInfo.setImageType(1);
									imageInfo.setFloatingImageType("optional");
									selectedImageInfoList.add(imageInfo);
									optionalFigCount++;
								} else {
									/**
									 * required, then optional, then inline;
									 * a required image must reach the
									 * float figure width/height ratio
									 */
									if (articleRuleMinRequiredFigCount > 0
											&& articleRuleMaxRequiredFigCount > requiredFigCount) {
										// If required slots are still open but the ratio falls
										// short, the image is dropped. It is not tried as optional
										// or inline, because the else-if chain has already taken
										// the required branch.
										if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
											imageInfo.setImageType(1);
											imageInfo.setFloatingImageType("required");
											selectedImageInfoList.add(imageInfo);
											requiredFigCount++;
										}
									} else if (articleRuleMinOptionalFigCount > 0
											&& articleRuleMaxOptionalFigCount > optionalFigCount) {
										imageInfo.setImageType(1);
										imageInfo.setFloatingImageType("optional");
										selectedImageInfoList.add(imageInfo);
										optionalFigCount++;
									} else if (articleRuleMinInlineFigCount > 0
											&& articleRuleMaxInlineFigCount > inlineFigCount) {
										imageInfo.setImageType(2);
										imageInfo.setFloatingImageType("");
										selectedImageInfoList.add(imageInfo);
										inlineFigCount++;
									}
								}
							}
						}
						articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
						log.info("taskId->" + reportComponent.getTaskId() + ", articleRule-index -> "
								+ articleRule.getId() + ", image count->" + selectedImageInfoList.size());
						// The minimums are checked only as a sum, not per type. With min required
						// 1, min optional 1 and min inline 0, any two classified images pass.
						if (selectedImageInfoList.size() < articleRuleMinRequiredFigCount
								+ articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount) {
							isFoundMatchedArticles = false;
						}

					}
				} else {
					// With no selected images, the page semantics carry an empty image list.
					if (null != articleRule.getPageSemanticsInfo()) {
						articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
					}
				}
			} else {
				isFoundMatchedArticles = false;
			}
		}

		// Only a fully matched selection is written into the first sidebar of systemRule.
		if (isFoundMatchedArticles && null != fakeSidebarArticle) {
			List<Article> fakeSidebarArticles = new ArrayList<Article>();
			Long ruleIndex = new Long(fakeSidebarArticleIndex.longValue());
			// Collects the expanded sidebar rules. Keys run on from the sidebar index, so with
			// regular rules 0 to 4 and sidebar rules 5 to 7, ruleMap.size() is 8 and keys 5, 6 and
			// 7 are gathered.
			while (ruleIndex < ruleMap.size()) {
				fakeSidebarArticles.add(ruleMap.get(ruleIndex));
				ruleIndex++;
			}
			((Sidebar) systemRule.getSidebars().getSidebar().get(0)).setArticle(fakeSidebarArticles);
		}
		// True only when every rule has a non-null selection and, where images were selected,
		// their classified count meets the summed minimum.
		return isFoundMatchedArticles;
	}
}
