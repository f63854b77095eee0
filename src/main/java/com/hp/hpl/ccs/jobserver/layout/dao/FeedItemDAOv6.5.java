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
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Chooses one article per rule by depth-first search with backtracking. It rejects text duplicates
 * and articles without enough unique images.
 */
public class FeedItemDAOv6 extends FeedItemDAO {

	private static final Log	log = LogFactory.getLog(FeedItemDAOv6.class);

	/**
	 * Evaluated once at class load from images.basedir (default "tmp") with a "duplicate"
	 * subfolder. It is passed to the JNA duplicate image check.
	 */
	public static String		IMAGE_FOLDER	= FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"), "duplicate");

	private static boolean		mustChkImag		= true;

	private void deleteLastTimeLog(Long taskId) {
		if (log.isDebugEnabled()) {
			log.debug(":::[deleteLastTimeLog] fired...");
		}
		try {
			QH2.executeUpdate(SQLHelper.deleteLastTimeLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
				@Override
				public void setParameters(PreparedStatement stmt) throws SQLException {
					stmt.setLong(1, taskId);
				}
			});
		} catch (DBException e) {
			e.printStackTrace();
		}
		// Each delete has its own try, so a failure of the first does not stop the second.
		try {
			QH2.executeUpdate(SQLHelper.deleteLastTimeImageCheckLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
				@Override
				public void setParameters(PreparedStatement stmt) throws SQLException {
					stmt.setLong(1, taskId);
				}
			});
		} catch (DBException e) {
			e.printStackTrace();
		}
	}

	private void deleteLastTimeArticleSelectionLog(Long taskId) {
		try {
			QH2.executeUpdate(SQLHelper.deleteArticleSelectionLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
				@Override
				public void setParameters(PreparedStatement stmt) throws SQLException {
					stmt.setLong(1, taskId);
				}
			});
		} catch (DBException e) {
			e.printStackTrace();
		}

	}

	/**
	 * find proper articles and images for each article rule
	 * 
	 * @param rId
	 *            article rule index
	 * @param low
	 *            current level article index
	 * @param high
	 *            parent article index
	 * @param ruleMap
	 *            rule map
	 * @param selectionMap
	 *            result final selection map
	 * @param selectionImageMap
	 *            result final selection image map
	 * @param candidateArticleMap
	 *            candidate article reuslt map
	 * @param candidateImageMap
	 *            candidate image reuslt map
	 * @param indexMap
	 *            key is article rule index, value is selected candidate article
	 *            index
	 * @throws DBException
	 */
	private void findProperArticle(Long rId,
									int low,
									int high,
									Map<Long, Article> ruleMap,
									Map<Long, FeedItemVOv2> selectionMap,
									Map<Long, List<FeedItemImageVO>> selectionImageMap,
									Map<Long, List<FeedItemVOv2>> candidateArticleMap,
									Map<String, List<FeedItemImageVO>> candidateImageMap,
									Map<Long, Integer> indexMap,
									Map<Long, List<FeedItemImageVO>> nonUsedFinalSelectionImageMap,
									ReportComponent component,
									List<TaskImageVO> oldTaskImages,
									Map<Long, List<FeedItemImageVO>> feedItemImageMap,
									boolean isAllowDuplicate) throws DBException {
		Long articleRuleIndex = rId;
		int currentLevelArticleIndex = low;
		int parentArticleIndex = high;

		// Rules are keyed 0 to ruleMap.size()-1. An out-of-range rule or index, or an empty
		// candidate list, ends this branch of the search, and the picks of earlier rules stay in
		// selectionMap. This check also stops the call made past the last rule and a backtrack to
		// an index past the previous rule's list.
		if (articleRuleIndex < ruleMap.size() && candidateArticleMap.get(rId) != null && candidateArticleMap.get(rId).size() != 0 && currentLevelArticleIndex < candidateArticleMap.get(rId).size()) {
			// Clears this rule's earlier pick before a new candidate is tried, so the duplicate
			// check below does not compare against the article being replaced. The image entry is
			// set to null, not removed.
			if (selectionMap.get(rId) != null) {
				FeedItemVOv2 feedItemVo = selectionMap.get(rId);
				if (feedItemVo != null) {
					if (selectionImageMap.containsKey(feedItemVo.getFeedItemId()))
						selectionImageMap.put(feedItemVo.getFeedItemId(), null);

				}
				selectionMap.put(rId, null);
			}
			Article article = ruleMap.get(rId);
			List<FeedItemVOv2> articlelist = candidateArticleMap.get(rId);
			FeedItemVOv2 candidateArticle = articlelist.get(currentLevelArticleIndex);

			// check duplicate between candidate article and today selected
			// article
			TextSimilarityLogVO tlogVo = new TextSimilarityLogVO();
			tlogVo.setTaskId(component.getTaskId());
			tlogVo.setClientId(component.getClientId());
			tlogVo.setResourceId(component.getResourceId() + "");
			boolean isDuplicateArticle = isDuplicateArticle(selectionMap, candidateArticle, tlogVo, component);

			// insert the log to db;
			try {
				// Log write failures are printed and swallowed so the search goes on.
				insertTextSimilarityLogToDB(tlogVo);
				if (tlogVo != null && !StringHelper.isEmpty(tlogVo.getFeedItemIdList()) && tlogVo.isNeedLog()) {
					ReportCalcLogVO logVo = new ReportCalcLogVO();
					logVo.setTaskId(component.getTaskId());
					logVo.setClientId(component.getClientId());
					logVo.setResourceId(component.getResourceId() + "");
					logVo.setStepCommentsStr("Calc text similarity with the selected task articles." + " The feeditem ids are "
							+ (StringHelper.isEmpty(tlogVo.getFeedItemIdList()) ? "none" : tlogVo.getFeedItemIdList()) + ". Threshold-"
							+ TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES);
					logVo.setCreateDatetime(DateHelper.now());
					DataHelper2.insertReportCalcLogToDB(logVo);
				}
			} catch (DBException e2) {
				e2.printStackTrace();
			}
			log.info("[BestSelection-findProperArticle]articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->" + currentLevelArticleIndex + ", parentArticleIndex->"
					+ parentArticleIndex + "candidateArticleFeedItemId->" + candidateArticle.getFeedItemId() + ", title->" + candidateArticle.getFeedItemHeadline());

			boolean isValidDuplicateArticle = false;

			// A duplicate may still be taken when group duplicates are allowed and one more stays
			// within the limit. For example, with limit 2 and actual 1, 2 <= 2 is allowed; with
			// actual 2, 3 > 2 is refused.
			if (isAllowDuplicate && candidateArticle.isDuplicateWithRelevantSubresourceTaskArticles() && component.isAllowGroupDuplicate() && component.getActualGroupExceedNum() + 1 <= component.getGroupAllowExceedNum()) {
				isValidDuplicateArticle = true;
			}

			if (isDuplicateArticle && !isValidDuplicateArticle) {
				// if exist duplicate
				moveToNext(articleRuleIndex,
							currentLevelArticleIndex,
							parentArticleIndex,
							ruleMap,
							selectionMap,
							selectionImageMap,
							candidateArticleMap,
							candidateImageMap,
							articlelist,
							indexMap,
							nonUsedFinalSelectionImageMap,
							component,
							oldTaskImages,
							feedItemImageMap,
							isAllowDuplicate);
			} else if (article.getTotalMinFigCount().intValue() > 0) {
				// if exist image rule for article
				List<FeedItemImageVO> uniqueImage = new ArrayList<FeedItemImageVO>();
				Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
				Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
				boolean isNeedChkDupImage = true;
				// Duplicate images are checked only for the listed sub-resource ids; a null id
				// skips the check.
				if (null == component.getSubResourceId() || !(component.getSubResourceId() == 1055 || component.getSubResourceId() == 1053 || component.getSubResourceId() == 1070 || component.getSubResourceId() == 1071)) {
					isNeedChkDupImage = false;
				}

				// While mustChkImag is true the else branch always runs, whatever
				// isNeedChkDupImage says. Otherwise the first candidate image is taken unchecked.
				if (!mustChkImag && !isNeedChkDupImage) {
					List<FeedItemImageVO> candiateImageLst = candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId());
					if (null != candiateImageLst && candiateImageLst.size() > 0)
						uniqueImage.add(candiateImageLst.get(0));

				} else {
					// reuse the cached images of the candidate, or check them against the old task images
					if (feedItemImageMap.containsKey(candidateArticle.getFeedItemId())) {
						uniqueImage = feedItemImageMap.get(candidateArticle.getFeedItemId());
					} else {
						checkDuplicateImagesWithTaskImages(oldTaskImages, candidateImageMap.get(articleRuleIndex + "-" + candidateArticle.getFeedItemId()), jnaDuplicateTaskImageMap, uniqueImage, component);
						feedItemImageMap.put(candidateArticle.getFeedItemId(), uniqueImage);
					}

					// find unique images
					jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
					uniqueImage = new ArrayList<FeedItemImageVO>();
					findUnqiueImages(selectionImageMap, feedItemImageMap.get(candidateArticle.getFeedItemId()), jnaDuplicateImageMap, uniqueImage, component);
				}

				// A missing limit counts as 0.
				int ruleMaxRequiredFig = null != article.getMaxRequiredFig() ? article.getMaxRequiredFig() : 0;
				int ruleMaxOptionalFig = null != article.getMaxOptionalFig() ? article.getMaxOptionalFig() : 0;
				int ruleMaxInlineFig = null != article.getMaxInlineFig() ? article.getMaxInlineFig() : 0;
				int ruleMinRequiredFig = null != article.getMinRequiredFig() ? article.getMinRequiredFig() : 0;
				int ruleMinOptionalFig = null != article.getMinOptionalFig() ? article.getMinOptionalFig() : 0;
				int ruleMinInlineFig = null != article.getMinInlineFig() ? article.getMinInlineFig() : 0;

				int floatingFigCount = 0;
				int candidateRequiredFigCount = 0;
				int candidateOptionalFigCount = 0;
				int candidateInlineFigCount = 0;
				boolean restUniqueImageEnough = false;
				List<FeedItemImageVO> proUniqueImage = new ArrayList<FeedItemImageVO>();
				List<FeedItemImageVO> nonUsedUniqueImage = new ArrayList<FeedItemImageVO>();
				// Images fill the floating slots first, then the inline slots. Example: max
				// required 1, max optional 1, max inline 1, float ratio 1.2, aspect ratios 0.5,
				// 1.5, 2.0, 1.0, 3.0. Here 0.5 is skipped, 1.5 and 2.0 float, 1.0 goes inline and
				// 3.0 goes to the unused list. While floating slots are open, narrower images land
				// in neither list.
				for (FeedItemImageVO imageVo : uniqueImage) {
					// make PDM's decision
					// 1: floating fig
					// 2: inline fig
					if (ruleMaxRequiredFig + ruleMaxOptionalFig > floatingFigCount) {
						if (imageVo.getAspectRatio() != null && imageVo.getAspectRatio() >= article.getFloatFigWHRatioValue()) {
							imageVo.setPdmImageType(1);
							imageVo.setPdmImageOption("");
							proUniqueImage.add(imageVo);
							++floatingFigCount;
						}
					} else if (ruleMaxInlineFig > candidateInlineFigCount) {
						imageVo.setPdmImageType(2);
						imageVo.setPdmImageOption("");
						proUniqueImage.add(imageVo);
						++candidateInlineFigCount;
					} else {
						nonUsedUniqueImage.add(imageVo);
					}
				}

				// The flag turns true when a minimum is not met, and that rejects this candidate.
				if (ruleMinRequiredFig + ruleMinOptionalFig > floatingFigCount) {
					restUniqueImageEnough = true;
				}
				if (ruleMinInlineFig > candidateInlineFigCount) {
					restUniqueImageEnough = true;
				}

				if (restUniqueImageEnough) {
					// do not find enough unique images
					log.info("[BestSelection-findProperArticle]taskId->" + component.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->"
							+ currentLevelArticleIndex + ",  not found ENOUGH unique images->imageCount->" + uniqueImage.size() + ", title->" + candidateArticle.getFeedItemHeadline());

					moveToNext(articleRuleIndex,
								currentLevelArticleIndex,
								parentArticleIndex,
								ruleMap,
								selectionMap,
								selectionImageMap,
								candidateArticleMap,
								candidateImageMap,
								articlelist,
								indexMap,
								nonUsedFinalSelectionImageMap,
								component,
								oldTaskImages,
								feedItemImageMap,
								isAllowDuplicate);
				} else {
					// found enough unique images
					log.info("[BestSelection-findProperArticle]taskId->" + component.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + ", currentLevelArticleIndex->"
							+ currentLevelArticleIndex + ",  found unique images->" + proUniqueImage.get(0) + ", title->" + candidateArticle.getFeedItemHeadline());
					// The pick and its index are recorded before recursing, because backtracking
					// reads indexMap to resume.
					selectionMap.put(articleRuleIndex, candidateArticle);
					selectionImageMap.put(candidateArticle.getFeedItemId(), proUniqueImage);
					nonUsedFinalSelectionImageMap.put(candidateArticle.getFeedItemId(), nonUsedUniqueImage);
					indexMap.put(articleRuleIndex, currentLevelArticleIndex);

					// GroupAllowExceed
					if (isValidDuplicateArticle) {
						// The counter grows only here, when the accepted duplicate has an image
						// rule.
						component.setActualGroupExceedNum(component.getActualGroupExceedNum() + 1);
					}
					// There is no last-rule test here; the range check at the top of the next call
					// ends the search.
					findProperArticle(articleRuleIndex + 1,
										0,
										currentLevelArticleIndex,
										ruleMap,
										selectionMap,
										selectionImageMap,
										candidateArticleMap,
										candidateImageMap,
										indexMap,
										nonUsedFinalSelectionImageMap,
										component,
										oldTaskImages,
										feedItemImageMap,
										isAllowDuplicate);
				}
			} else {
				// current candidate article is valid article for current rule id
				selectionMap.put(articleRuleIndex, candidateArticle);
				indexMap.put(articleRuleIndex, currentLevelArticleIndex);
				// The last rule is filled, so the selection is complete.
				if (articleRuleIndex + 1 >= ruleMap.size()) {
					return;
				} else {
					findProperArticle(articleRuleIndex + 1,
										0,
										currentLevelArticleIndex,
										ruleMap,
										selectionMap,
										selectionImageMap,
										candidateArticleMap,
										candidateImageMap,
										indexMap,
										nonUsedFinalSelectionImageMap,
										component,
										oldTaskImages,
										feedItemImageMap,
										isAllowDuplicate);
				}
			}

		} else {
			// do not found proper one at this rule
			log.info("[BestSelection-findProperArticle]taskId->" + component.getTaskId() + ", articleRuleIndex->" + articleRuleIndex + " not found proper article");
			return;
		}

	}

	/**
	 * Advances the search after a candidate is rejected. It tries the next candidate of the same
	 * rule. When this rule's list is used up, it returns to the previous rule at the index after
	 * the one that rule had chosen. Every retry and backtrack is a further nested call, so call
	 * depth grows with the number of candidates tried.
	 */
	private void moveToNext(Long rId,
							int low,
							int high,
							Map<Long, Article> ruleMap,
							Map<Long, FeedItemVOv2> selectionMap,
							Map<Long, List<FeedItemImageVO>> selectionImageMap,
							Map<Long, List<FeedItemVOv2>> candidateArticleMap,
							Map<String, List<FeedItemImageVO>> candidateImageMap,
							List<FeedItemVOv2> articlelist,
							Map<Long, Integer> indexMap,
							Map<Long, List<FeedItemImageVO>> nonUsedFinalSelectionImageMap,
							ReportComponent component,
							List<TaskImageVO> oldTaskImages,
							Map<Long, List<FeedItemImageVO>> feedItemImageMap,
							boolean isAllowDuplicate) throws DBException {
		if (low + 1 <= articlelist.size() - 1) {
			// still have next article for current rule id in candidate article
			// list
			findProperArticle(rId,
								low + 1,
								high,
								ruleMap,
								selectionMap,
								selectionImageMap,
								candidateArticleMap,
								candidateImageMap,
								indexMap,
								nonUsedFinalSelectionImageMap,
								component,
								oldTaskImages,
								feedItemImageMap,
								isAllowDuplicate);
		} else {
			// no more article in candidate article list
			if (rId - 1 >= 0) { // not the first rId, back trace to previous
								// rule
				int veryHighArticleIndex = -1;
				// The previous rule's own parent index comes from indexMap, which each rule fills
				// before moving on. The first rule has no parent and gets -1. Example: rule 2 is
				// exhausted while rule 1 had chosen index 3, so rule 1 is retried from index 4
				// with parent indexMap[0].
				if (rId - 2 >= 0) {
					veryHighArticleIndex = indexMap.get(rId - 2);
				}
				findProperArticle(rId - 1,
									high + 1,
									veryHighArticleIndex,
									ruleMap,
									selectionMap,
									selectionImageMap,
									candidateArticleMap,
									candidateImageMap,
									indexMap,
									nonUsedFinalSelectionImageMap,
									component,
									oldTaskImages,
									feedItemImageMap,
									isAllowDuplicate);
			} else {
				// Rule 0 has no more candidates, so the search ends here with its pick cleared.
				// Its image entry keeps the key with a null value.
				FeedItemVOv2 feedItemVo = selectionMap.get(rId);
				if (feedItemVo != null) {
					selectionImageMap.put(feedItemVo.getFeedItemId(), null);
				}
				selectionMap.put(rId, null);
			}
		}
	}

	/**
	 * find unique images between candidate images and final selection images
	 * 
	 * @param finalSelectionImageMap
	 * @param candidateImageList
	 * @param jnaDuplicateImageMap
	 * @param uniqueImageList
	 * @param component
	 */
	private void findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, List<FeedItemImageVO> candidateImageList, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList, ReportComponent component) {
		// uniqueImageList comes in empty and the caller reads it afterwards as the result.
		ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, candidateImageList, jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER, component);
	}

}
