package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv7 extends FeedItemDAO {

	private static final Log log = LogFactory.getLog(FeedItemDAOv7.class);

	/**
	 * Images are kept in a "duplicate" folder under the configured image base directory, which
	 * defaults to "tmp".
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(
			ConfigProperties.getInstance()
					.getString("images.basedir", "tmp"), "duplicate");

	@SuppressWarnings("unchecked")
	private List<FeedItemVOv2> findAllCandidateArticles(final ReportComponent reportComponent, final String feedInfoIds) throws DBException {
		
		Object resultList = QH2.executeQuery(
				SQLHelper.findAllCandidateArticles(feedInfoIds),
				new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// The start date must be bound before the end date to match the
						// placeholder order of the query.
						int i = 0;
						stmt.setString(++i, reportComponent.getStartDateStr());
						stmt.setString(++i, reportComponent.getEndDateStr());
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
						FeedItemVOv2 element = null;
						while (rs.next()) {
							element = new FeedItemVOv2();
							// Columns are read by position, so this order must match the select
							// list of the candidate-article query.
							int columnIndex = 1;
							element.setFeedItemId(rs.getLong(columnIndex++));
							element.setFeedItemData(rs.getBytes(columnIndex++));
							element.setFeedItemHeadline(rs
									.getString(columnIndex++));
							element.setPublishDatetime(rs
									.getTimestamp(columnIndex++));
							element.setFeedItemUrl(rs.getString(columnIndex++));
							FeedInfo f = new FeedInfo();
							f.setFeedId(rs.getLong(columnIndex++));
							element.setFeedInfo(f);
							element.setCharCount(rs.getLong(columnIndex++));
							element.setLastUpdateDatetime(rs
									.getTimestamp(columnIndex++));
							element.setWordCount(rs.getLong(columnIndex++));
							element.setTextNodeData(rs.getBytes(columnIndex++));
							log.info(":::[autopopulate][ForBestSelection-findAllCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article For loosen rule (FeedItemId->" + element.getFeedItemId());
							resultList.add(element);
						}
						return resultList;
					}
				});
		return (List<FeedItemVOv2>) resultList;
	}

	public static void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[insertTextSimilarityLogToDB] fired...");
		}
		// Writes nothing when there is no log object, the feed item id list is empty, or logging
		// is not requested.
		if ( logVo == null || StringHelper.isEmpty(logVo.getFeedItemIdList())|| !logVo.isNeedLog()) {
			return;
		}
		
		// The end time must be set before the duration is derived from it, e.g. start 1000 and end
		// 1250 give a duration of 250 ms.
		logVo.setEndTime(System.currentTimeMillis());
		logVo.setDuration(logVo.getEndTime() - logVo.getStartTime());
		logVo.setCreateDatetime(DateHelper.now());

		
		Integer.valueOf(QH2.executeUpdate(SQLHelper.insertTextSimilarLog(), new ProxoolPoolHelper.UpdateCallbackFunc() {
		
			@Override
			public void setParameters(PreparedStatement stmt) throws SQLException {
				// Binding order must match the placeholders of the insert statement: task, client,
				// resource, id list, score, create time, duration.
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

	private Map<Long, List<FeedItemImageVO>> findUnqiueImages(
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap,
			List<FeedItemImageVO> uniqueImageList,
			ReportComponent reportComponent) {
		// Duplicate checking works on files under IMAGE_FOLDER.
		return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, jnaDuplicateImageMap,
				uniqueImageList, IMAGE_FOLDER, reportComponent);
	}

	/**
	 * Deletes the local files recorded in both maps; null or empty maps, blank paths and files
	 * that no longer exist are skipped.
	 */
	private void removeTmpImageFile(Map<Long, TaskImageVO> tmpTaskImageVOMap,
			Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap) {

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
	 * Keyed by image id, so a repeated id keeps only the last image; callers must use the returned
	 * map because a new one is created when null is passed.
	 */
	private Map<Long, FeedItemImageVO> logTmpFeedItemImage(
			Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap,
			List<FeedItemImageVO> list) {
		if (tmpFeedItemImageVoMap == null) {
			tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		}
		if (list != null) {
			for (FeedItemImageVO feedItemImageVO : list) {
				tmpFeedItemImageVoMap.put(
						feedItemImageVO.getFeedItemImageId(), feedItemImageVO);
			}

		}
		return tmpFeedItemImageVoMap;
	}

	/**
	 * Keyed by task image id, so a repeated id keeps only the last entry; callers must use the
	 * returned map because a new one is created when null is passed.
	 */
	private Map<Long, TaskImageVO> logTmpTaskImage(
			Map<Long, TaskImageVO> tmpTaskImageVOMap,
			List<TaskImageVO> oldTaskImages) {
		if (tmpTaskImageVOMap == null) {
			tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		}
		if (oldTaskImages != null) {
			for (TaskImageVO taskImageVO : oldTaskImages) {
				tmpTaskImageVOMap
						.put(taskImageVO.getTaskImageId(), taskImageVO);
			}
		}
		return tmpTaskImageVOMap;
	}

	@SuppressWarnings("unchecked")
	private Map<Long, List<FeedItemImageVO>> findCandidateImages(
			final ReportComponent reportComponent,
			final List<FeedItemVOv2> candidateArticles,
			final int figSourceColoration) throws DBException {
		// Returns null, not an empty map, when there are no candidate articles, so callers must
		// check for null.
		if (candidateArticles == null || candidateArticles.size() == 0) {
			return null;
		}
		StringBuilder ids = new StringBuilder();
		// Builds a comma-separated id list with no trailing comma, e.g. ids 5, 9 and 12 give
		// "5,9,12"; it goes into the SQL text rather than a bound parameter.
		for (int i = 0; i < candidateArticles.size(); i++) {
			FeedItemVOv2 element = candidateArticles.get(i);
			ids.append(element.getFeedItemId());
			if (i != candidateArticles.size() - 1) {
				ids.append(",");
			}
		}

		Object results = QH2.executeQuery(
				SQLHelper.findCandidateImages(ids, figSourceColoration),
				new ProxoolPoolHelper.QueryCallbackFunc() {

					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// the coloration parameter is only bound when a filter is requested
						if (figSourceColoration != 0) {
							stmt.setInt(1, figSourceColoration);
						}

					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						
						Map<Long, List<FeedItemImageVO>> results = new HashMap<Long, List<FeedItemImageVO>>();
						FeedItemImageVO element = null;
						while (rs.next()) {
							element = new FeedItemImageVO();
							// Columns are read by position, so this order must match the select
							// list of the candidate-image query.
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
							log.info(":::[autopopulate][ForBestSelection-findCandidateImages]taskId->"+reportComponent.getTaskId()+", feeditemId->"+element.getFeedItemId()+", feedItemImageId->"+element.getFeedItemImageId());
							// Creates the list on the first image seen for an article, so articles
							// without images get no key at all.
							if (!results.containsKey(element.getFeedItemId()) || results.get(element.getFeedItemId()) == null) {
								results.put(element.getFeedItemId(),
										new ArrayList<FeedItemImageVO>());
							}
							results.get(element.getFeedItemId()).add(element);
						}
						return results;
					}
				});
		return (Map<Long, List<FeedItemImageVO>>) results;
	}

}
