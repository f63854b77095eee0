package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.TaskInfo;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DAO that selects feed items and task records for article selection and checks
 * candidate articles for duplicate content.
 */
public class FeedItemDAOv7 extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv7.class);

	/**
	 * Separate logger for similarity text logs, kept apart from the class logger.
	 */
	private static Log textLog = LogFactory.getLog("acw.text");

	/**
	 * Shared switch for all callers: when true, article texts are written to disk, zipped with the
	 * similarity matrix and uploaded.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;

	/**
	 * Returns candidate feed items whose headlines pass the content filter. Results of every query
	 * run are appended into one list, in query order.
	 */
	private List<FeedItemVOv2> findCandidateArticles(
			final ReportComponent reportComponent, Article targetArticle,
			String feedInfoIds, MiscOptions miscOptions) throws DBException {
		List<FeedItemVOv2> finalResultList = new ArrayList<FeedItemVOv2>();
		boolean isNeedImagePerferrable = false;

		boolean isUseCharCountClose = ConfigProperties.getInstance()
				.getBoolean("jobserver.articleSelection.useCharCountClose",
						false);

		String sqlStr = null;

		if (isNeedImagePerferrable
				&& targetArticle.getTotalMaxFigCount().intValue() > 0) {
			sqlStr = SQLHelper.findCandidateArticlesWithImages(feedInfoIds,
					targetArticle, targetArticle.getMiddleCharCount());

			@SuppressWarnings("unchecked")
			List<FeedItemVOv2> resultList = (List<FeedItemVOv2>) QH2
					.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
						@Override
						public void setParameters(PreparedStatement stmt)
								throws SQLException {
							int i = 0;
							stmt.setString(++i,
									reportComponent.getStartDateStr());
							stmt.setString(++i, reportComponent.getEndDateStr());
						}

						@Override
						public Object processResultSet(ResultSet rs)
								throws SQLException {
							List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();

							FeedItemVOv2 element = null;
							while (rs.next()) {
								element = new FeedItemVOv2();
								// Columns are read by position, so this order must match the
								// SELECT column order built by SQLHelper for the same query.
								int columnIndex = 1;
								element.setFeedItemId(rs
										.getLong(columnIndex++));
								element.setFeedItemData(rs
										.getBytes(columnIndex++));
								element.setFeedItemHeadline(rs
										.getString(columnIndex++));
								element.setPublishDatetime(rs
										.getTimestamp(columnIndex++));
								element.setFeedItemUrl(rs
										.getString(columnIndex++));
								FeedInfo f = new FeedInfo();
								f.setFeedId(rs.getLong(columnIndex++));
								element.setFeedInfo(f);
								element.setCharCount(rs.getLong(columnIndex++));
								element.setLastUpdateDatetime(rs
										.getTimestamp(columnIndex++));
								element.setWordCount(rs.getLong(columnIndex++));
								element.setTextNodeData(rs
										.getBytes(columnIndex++));
								// Rows whose headline fails the exclusion keywords are logged with
								// those keywords and dropped from the result.
								if (reportComponent
										.isAllowedContent(element.getFeedItemHeadline())) {
									log
											.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"
													+ reportComponent
															.getTaskId()
													+ ", find a candidate article(FeedItemId->"
													+ element
															.getFeedItemId());
									resultList.add(element);
								} else {
									log
											.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"
													+ reportComponent
															.getTaskId()
													+ ", a candidate article(FeedItemId->"
													+ element
															.getFeedItemId()
													+ ", title->"
													+ element
															.getFeedItemHeadline()
													+ ", invalid because contains bad keywords/phase("
													+ reportComponent
															.getTitleExclusionKeywords()
													+ ").");
								}

								// The close-char-count column is read after all other columns and
								// only when this option is on. The query built for that option
								// must therefore put it last in its SELECT list.
								if (isUseCharCountClose) {
									element.setCloseCharCount(rs
											.getInt(columnIndex++));
								}
							}

							return resultList;
						}
					});

			if (resultList.size() > 0) {
				finalResultList.addAll(resultList);
			}

		}

		if (isUseCharCountClose) {
			sqlStr = SQLHelper.findCandidateArticlesWithCharCountClose(
					feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());
		} else {
			sqlStr = SQLHelper.findCandidateArticles(feedInfoIds,
					targetArticle, false, 0);
		}

		@SuppressWarnings("unchecked")
		List<FeedItemVOv2> resultList = (List<FeedItemVOv2>) QH2.executeQuery(
				sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;
						// The number and order of parameters must match the placeholders of the
						// SQL chosen above. The close-char-count query takes two date strings; the
						// other query takes start, end, 0 and a maximum char count.
						if (isUseCharCountClose) {
							stmt.setString(++i, reportComponent.getStartDateStr());
							stmt.setString(++i, reportComponent.getEndDateStr());
						} else {
							stmt
									.setString(++i, reportComponent
											.getDataSelectOptions()
											.getStartDatetime()
											+ "");
							stmt.setString(++i, reportComponent
									.getDataSelectOptions().getEndDatetime()
									+ "");
							stmt.setInt(++i, 0);

							boolean pdmOptionContentClippingFlag = false;
							// Only the string "true", in any letter case, enables content
							// clipping.
							if (reportComponent.getGenerateOptions()
											   .getPdmOptionContentClippingFlag()
											   .equalsIgnoreCase("true")) {
								pdmOptionContentClippingFlag = true;
							} else {
								pdmOptionContentClippingFlag = false;
							}

							boolean isAllowAutotrimPropertyInJobserver = ConfigProperties.getInstance()
									.getBoolean("jobserver.pdm.isAllowAutotrimPropertyInJobserver", true);

							boolean isTrimContentInJobserver = false;

							// All three conditions must hold: the clipping flag, the config switch
							// (default true) and the target article needing trimming.
							if (pdmOptionContentClippingFlag
									&& isAllowAutotrimPropertyInJobserver && targetArticle.isNeedTrim()) {
								isTrimContentInJobserver = true;
							}

							// When trimming is done in the jobserver, the large cap keeps
							// candidates from being excluded by length. Otherwise the target
							// article's maximum char count limits them.
							if (isTrimContentInJobserver) {
								stmt.setInt(++i, 10000000);
							} else {
								stmt.setInt(++i, targetArticle.getMaxCharCount());
							}

						}
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
						FeedItemVOv2 element = null;
						while (rs.next()) {
							element = new FeedItemVOv2();
							// Positional reads must follow the SELECT column order of the query
							// chosen above. Rows rejected by the headline filter still have their
							// extra column read before the next row.
							int columnIndex = 1;
							element.setFeedItemId(rs.getLong(columnIndex++));
							element.setFeedItemData(rs.getBytes(columnIndex++));
							element.setFeedItemHeadline(rs
									.getString(columnIndex++));
							element.setPublishDatetime(rs
									.getTimestamp(columnIndex++));
							element.setFeedItemUrl(rs
									.getString(columnIndex++));
							FeedInfo f = new FeedInfo();
							f.setFeedId(rs.getLong(columnIndex++));
							element.setFeedInfo(f);
							element.setCharCount(rs.getLong(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
							element.setWordCount(rs.getLong(columnIndex++));
							element.setTextNodeData(rs.getBytes(columnIndex++));

							// Rows whose headline fails the exclusion keywords are logged with
							// those keywords and dropped from the result.
							if (reportComponent
									.isAllowedContent(element.getFeedItemHeadline())) {
								log
										.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"
												+ reportComponent.getTaskId()
												+ ", find a candidate article(FeedItemId->"
												+ element.getFeedItemId());
								resultList.add(element);
							} else {
								log
										.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"
												+ reportComponent.getTaskId()
												+ ", a candidate article(FeedItemId->"
												+ element.getFeedItemId()
												+ ", title->"
												+ element.getFeedItemHeadline()
												+ ", invalid because contains bad keywords/phase("
												+ reportComponent
														.getTitleExclusionKeywords()
												+ ").");
							}

							if (isUseCharCountClose) {
								element.setCloseCharCount(rs
										.getInt(columnIndex++));
							}
						}

						return resultList;
					}
				});

		if (resultList.size() > 0) {
			finalResultList.addAll(resultList);
		}

		return finalResultList;
	}
	private List<TaskImageVO> findRelevantTaskImages(
			StringBuilder relevantTaskIds) throws DBException {
		// Returns null rather than an empty list when no task ids are given, so callers must check
		// for null.
		if (StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}
		@SuppressWarnings("unchecked")
		List<TaskImageVO> resultList = (List<TaskImageVO>) QH2.executeQuery(
				SQLHelper.findRelevantTaskImages(relevantTaskIds),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<TaskImageVO> resultList = new ArrayList<TaskImageVO>();

						TaskImageVO element = null;
						while (rs.next()) {
							int columnIndex = 1;
							element = new TaskImageVO();
							element.setTaskImageId(rs.getLong(columnIndex++));
							element.setTaskId(rs.getLong(columnIndex++));
							element.setFeedItemId(rs.getLong(columnIndex++));
							element.setImageUrl(rs.getString(columnIndex++));
							element.setImageWidth(rs.getInt(columnIndex++));
							element.setImageHeight(rs.getInt(columnIndex++));
							element.setImageWHRatio(rs.getFloat(columnIndex++));
							element.setImageSize(rs.getLong(columnIndex++));
							element.setImageType(rs.getString(columnIndex++));
							element.setCreateDatetime(rs
									.getTimestamp(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
							log
									.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->"
											+ element.getTaskId()
											+ ", feeditemId->"
											+ element.getFeedItemId());
							resultList.add(element);
						}

						return resultList;
					}
				});
		return resultList;
	}

	private List<TaskArticleVO> findRelevantTaskArticles(
			StringBuilder relevantTaskIds) throws DBException {
		// Returns null rather than an empty list when no task ids are given, so callers must check
		// for null.
		if (StringHelper.isEmpty(relevantTaskIds.toString())) {
			return null;
		}

		@SuppressWarnings("unchecked")
		List<TaskArticleVO> resultList = (List<TaskArticleVO>) QH2
				.executeQuery(SQLHelper
						.findRelevantTaskArticles(relevantTaskIds),
						new ProxoolPoolHelper.QueryCallbackFunc() {
							@Override
							public void setParameters(PreparedStatement stmt)
									throws SQLException {
							}

							@Override
							public Object processResultSet(ResultSet rs)
									throws SQLException {
								List<TaskArticleVO> resultList = new ArrayList<TaskArticleVO>();

								TaskArticleVO element = null;
								while (rs.next()) {
									int columnIndex = 1;
									element = new TaskArticleVO();
									element.setTaskArticleId(rs
											.getLong(columnIndex++));
									element
											.setTaskId(rs.getLong(columnIndex++));
									element.setPagesemanticsUrl(rs
											.getString(columnIndex++));
									element.setContent(rs
											.getBytes(columnIndex++));
									element.setPagesemantics(rs
											.getBytes(columnIndex++));
									element.setTitle(rs
											.getString(columnIndex++));
									element.setCreateDatetime(rs
											.getTimestamp(columnIndex++));
									element.setLastUpdateDatetime(rs
											.getTimestamp(columnIndex++));
									element.setFeedItemId(rs
											.getLong(columnIndex++));
									log
											.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->"
													+ element.getTaskId()
													+ ", feeditemId->"
													+ element.getFeedItemId());
									resultList.add(element);
								}

								return resultList;
							}
						});
		return resultList;
	}

	/**
	 * Loads tasks related to this report component, matched by client, task, subresource and a
	 * create-time window.
	 */
	private List<TaskInfo> findRelevantTasks(final ReportComponent reportComponent)
			throws DBException {
		@SuppressWarnings("unchecked")
		List<TaskInfo> taskList = (List<TaskInfo>) QH2.executeQuery(
				SQLHelper.findRelevantTasks(), new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// Binding order: client id, task id, subresource id, relevant-task start
						// time, then this task's create time formatted as "yyyy-MM-dd HH:mm:ss".
						int i = 0;
						stmt.setString(++i, reportComponent.getClientId());
						stmt.setLong(++i, reportComponent.getTaskId());
						stmt.setLong(++i, reportComponent.getSubResourceId());
						stmt.setString(++i, reportComponent.getRelevantTaskStartDateTime());
						stmt.setString(++i, DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss"));
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<TaskInfo> taskList = new ArrayList<TaskInfo>();
						TaskInfo task = null;
						while (rs.next()) {
							int columnIndex = 1;
							task = new TaskInfo();
							task.setTaskId(rs.getLong(columnIndex++));
							task.setResourceId(rs.getString(columnIndex++));
							task.setSubResourceId(rs.getString(columnIndex++));
							task
									.setCreateDatetime(rs
											.getTimestamp(columnIndex++));
							log
									.info(":::[autopopulate][ForBestSelection-findRelevantTasks]reportComponent.taskId->"
											+ reportComponent.getTaskId()
											+ ", relevantTaskId->"
											+ task.getTaskId());
							taskList.add(task);
						}
						return taskList;
					}
				});
		return taskList;
	}

	/**
	 * Marks candidate articles that duplicate articles of the relevant subresource
	 * tasks, by title or by text similarity, and stores the selection step.
	 * 
	 * @param candidateArticleStatusMap
	 * @param relevantSubResourceTaskArticles
	 * @param logVo
	 * @param reportComponent
	 * @throws DBException
	 */
	public static void isDuplicateWithRelevantSubresourceTaskArticles(
			Map<Long, FeedItemVOv2> candidateArticleStatusMap,
			List<TaskArticleVO> relevantSubResourceTaskArticles,
			TextSimilarityLogVO logVo, ReportComponent reportComponent) throws DBException {
		// There is nothing to compare unless both the candidates and the existing articles are
		// non-empty. This return also ensures the id string below is never empty.
		if (candidateArticleStatusMap == null
				|| candidateArticleStatusMap.size() <= 0
				|| relevantSubResourceTaskArticles == null
				|| relevantSubResourceTaskArticles.size() <= 0) {
			return;
		}

		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setStartTime(System.currentTimeMillis());

		Iterator<Long> candidateArticleStatusMapKeyIt = candidateArticleStatusMap.keySet().iterator();
		List<FeedItemVOv2> candidateArticleStatusList = new ArrayList<FeedItemVOv2>();
		Map<String, String> groupTaskTitles = new HashMap<String, String>();

		// One slot per article: existing articles first, then candidates.
		String[] fileContents = new String[relevantSubResourceTaskArticles.size() + candidateArticleStatusMap.size()];
		String[] filePaths = new String[fileContents.length];
		List<String> filesList = new ArrayList<String>();

		String zipFilePath = FileHelper.combinePath(
				ResourceHelper.getBaseDir(), "text-" + UUID.randomUUID() + ".zip");
		int i = 0;
		StringBuffer taskArticleIdStr = new StringBuffer();
		Iterator<TaskArticleVO> articleIt = relevantSubResourceTaskArticles.iterator();
		while (articleIt.hasNext()) {
			TaskArticleVO existArticle = (TaskArticleVO) articleIt.next();
			// Titles are compared after trimming, with exact case-sensitive key lookup. The map is
			// used only as a set of titles.
			groupTaskTitles.put(existArticle.getTitle().trim(), existArticle.getTitle().trim());

			taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");
			fileContents[i] = existArticle.getContentStr();
			// Files are named by feed item id, so an article present in both lists maps to the
			// same path. filesList keeps that path once for the zip.
			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
			// Text files are written only when zip generation is on. Otherwise the paths are still
			// built and later deletion finds nothing to delete.
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			if (!filesList.contains(filePaths[i])) {
				filesList.add(filePaths[i]);
			}
			// i advances only while a next slot exists, so after the last article it stays on the
			// final index instead of running past the array. With 3 existing and 2 candidate
			// articles the length is 5, and i is 3 when the candidate loop starts.
			if (i + 1 < fileContents.length) {
				i++;
			}

		}

		// Existing articles fill slots 0 to i-1 and candidates start at i. The similarity check
		// compares candidates from this index against the slots before it.
		int newCandidateArticlesStartIndex = i; // 创建新文章起始index

		while (candidateArticleStatusMapKeyIt.hasNext()) {
			Long feedItemId = candidateArticleStatusMapKeyIt.next();
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(feedItemId);
			if (groupTaskTitles.containsKey(feedItem.getFeedItemHeadline().trim())) {
				feedItem.setDuplicateWithRelevantSubresourceTaskArticles(true);
			}
			candidateArticleStatusList.add(feedItem);
			taskArticleIdStr.append(feedItemId).append(",");

			fileContents[i] = feedItem.getTextNode();
			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), feedItem.getFeedItemId() + ".txt");
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			if (!filesList.contains(filePaths[i])) {
				filesList.add(filePaths[i]);
			}

			if (i + 1 < fileContents.length) {
				i++;
			}

		}

		// The early return guarantees at least one id, so the string ends in a comma. That last
		// character is cut off, turning "11,12," into "11,12".
		logVo.setFeedItemIdList(taskArticleIdStr.substring(0,taskArticleIdStr.length() - 1));
		textLog.info("Calc Similarity -> feeditemId list ->"+ taskArticleIdStr.toString());

		logVo.setStartTime(System.currentTimeMillis());

		// A group threshold is used when it is set and not negative, so 0.0 is kept as given. A
		// null or negative value falls back to the default constant.
		double threshold = reportComponent.getGroupThreshold() != null && reportComponent.getGroupThreshold().doubleValue() >= 0.0 ?
				reportComponent.getGroupThreshold().doubleValue() : TextSimilarityUtil.THRESHOLD_WITH_RELEVANT_SUBRESOURCE_ARTICLES;
		logVo.setReportComponent(reportComponent);
		List<Boolean> statusList = TextSimilarityUtil.checkIsDuplicateWithRelevantSubResourceTaskArticles(
				fileContents, threshold, logVo, newCandidateArticlesStartIndex);

		String zipUrl = "";
		if (IS_NEED_GENERATE_ZIPFILE) {
			boolean isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix() != null ? logVo.getRealMatrix().toString() : "");
			if (isZipFileReady) {
				int expiredMilliseconds = -1702967296;
				zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(),
						ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
			}
		}
		// Temporary text files and the zip are removed whether or not the zip was built or
		// uploaded. Only existing files are deleted.
		for (i = 0; i < filePaths.length; i++) {
			File file = new File(filePaths[i]);
			if (file.exists()) {
				file.delete();
			}
		}
		File file = new File(zipFilePath);
		if (file.exists()) {
			file.delete();
		}

		List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>();
		List<FeedItemVOv2> articleOut = new ArrayList<FeedItemVOv2>();

		if (statusList != null && statusList.size() > 0) {
			// statusList is read by candidate position m, so it must follow the order in which
			// candidates were added from the map's key iteration. A title match already set to
			// true is never cleared by a false similarity result.
			for (int m = 0; m < statusList.size(); m++) {
				if (!candidateArticleStatusList.get(m).isDuplicateWithRelevantSubresourceTaskArticles()) {
					candidateArticleStatusList.get(m).setDuplicateWithRelevantSubresourceTaskArticles(statusList.get(m).booleanValue());
				}
			}
		}

		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle() + " (templateName: "
				+ reportComponent.getGenerateOptions().getTemplateName() + ")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId(reportComponent.getResourceId() + "");
		stepVo.setCreateDatetime(DateHelper.now());
		stepVo.setEndTime(System.currentTimeMillis());
		// The duration covers file preparation, the similarity check and the zip upload, all timed
		// from the start of this method.
		stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
		String algorithm = "";
		if (TextSimilarityUtil.IS_USE_TOPIC) {
			algorithm = "Topic Similarity";
		} else {
			algorithm = "Term Similarity";
		}
		algorithm = algorithm + "(across group articles)";
		// If the charset is unsupported, the fields after the failing call stay unset and the step
		// is still inserted below.
		try {
			stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
			stepVo.setParameters(("Threshold: " + threshold).getBytes(ConfigProperties.charset));
			stepVo.setArticleIn(getIds(articleIn).getBytes(ConfigProperties.charset));
			stepVo.setArticleOut(getIds(articleOut).getBytes(ConfigProperties.charset));
			stepVo.setFeedItemIdList((logVo.getFeedItemIdList() != null ? logVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
			stepVo.setScore(logVo.getScore());
			stepVo.setZipUrl(zipUrl);
			stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
	}


}
