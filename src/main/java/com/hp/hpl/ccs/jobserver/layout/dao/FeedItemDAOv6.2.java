package com.hp.hpl.ccs.jobserver.layout.dao;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.FigSource;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.pdm.PdmContentXmlUtil;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv6 extends FeedItemDAO {

	private static final Log log = LogFactory.getLog(FeedItemDAOv6.class);
	
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;


	/**
	 * Writes the text of the candidate articles into local files, zips them,
	 * uploads the zip to the cloud and returns its URL.
	 */
	private static String generateZipUrl(List<FeedItemVOv2> candidateArticles) {
		// With the flag off, nothing is written and "" is returned, even for a non-empty list.
		if (!IS_NEED_GENERATE_ZIPFILE) return "";
		String zipUrl = "";
		if (candidateArticles != null && candidateArticles.size() > 0) {
			String[] fileContents = new String[candidateArticles.size()];
			String[] filePaths = new String[candidateArticles.size()];
			List<String> filesList = new ArrayList<String>();
			String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-" + UUID.randomUUID() + ".zip");
			for (int i = 0; i < candidateArticles.size(); i++) {
				fileContents[i] = candidateArticles.get(i).getTextNode();
				filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), candidateArticles.get(i).getFeedItemId() + ".txt");
				//write into file
				if (IS_NEED_GENERATE_ZIPFILE) {
					ConverterHelper.writeFile(fileContents[i], filePaths[i]);
				}
				// Two articles with the same feed item id share one path, so the later text
				// overwrites the earlier file and the zip holds that path once.
				if (!filesList.contains(filePaths[i])) filesList.add(filePaths[i]);
			}
			//package as zip file
			boolean isZipFileReady = false;
			isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, null);
			//upload to s3
			if (isZipFileReady) {
				int expiredMilliseconds = -1702967296;
				try {
					zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//remove all the local temp files
			for (int i = 0; i < filePaths.length; i++) {
				File file = new File(filePaths[i]);
				if (file.exists()) file.delete();
			}
			File file = new File(zipFilePath);
			if (file.exists()) file.delete();
		}
		return zipUrl;
	}


	/**
	 * Joins the ids of the known element types into a comma list, keeping first-seen order and
	 * dropping repeats and nulls. Other element types are skipped. For example, [3, 5, 3] gives
	 * "3,5", and a null or empty list gives "".
	 */
	private static String getIds(List list) {
		StringBuilder ids = new StringBuilder();
		HashMap<Long, Long> idMap = new HashMap<Long, Long>();
		if (list != null && list.size() > 0) {
			Long id = null;
			for (int i = 0; i < list.size(); i++) {
				id = null;
				if (list.get(i) instanceof TaskImageVO) id = ((TaskImageVO)list.get(i)).getTaskImageId();
				else if (list.get(i) instanceof TaskArticleVO) id = ((TaskArticleVO)list.get(i)).getTaskArticleId();
				else if (list.get(i) instanceof FeedItemImageVO) id = ((FeedItemImageVO)list.get(i)).getFeedItemImageId();
				else if (list.get(i) instanceof TaskInfo) id = ((TaskInfo)list.get(i)).getTaskId();
				else if (list.get(i) instanceof FeedItemVOv2) id = ((FeedItemVOv2)list.get(i)).getFeedItemId();
				else if (list.get(i) instanceof Long) id = (Long)list.get(i);
				if (id != null && !idMap.containsKey(id)) {//avoid duplicated ids
					ids.append(id).append(",");
					idMap.put(id, id);
				}
			}
		}
		// Drops the trailing comma left by the loop.
		if (ids.toString().endsWith(",")) {
			return ids.substring(0, ids.length() - 1);
		}
		return ids.toString();
	}

	
	
	
	/**
	 * Expects getFigSourceList() to hold at least one FigSource. Only the first one is matched and
	 * filled.
	 */
	private void findProperFigSourceImages(ReportComponent reportComponent, 
			List<TaskImageVO> oldTaskImages, 
			Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap) {

		boolean isFoundFigSource = false;
		boolean isSkipFigSourceImageDuplicateChecking = true;

		//step 1: combine all the candidate images
		List<FeedItemImageVO> figSourceCandidateImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageMap != null && figSourceCandidateImageMap.keySet() != null && !figSourceCandidateImageMap.keySet().isEmpty()) {
			Iterator<String> keyIt = figSourceCandidateImageMap.keySet().iterator();
			while (keyIt.hasNext()) {
				figSourceCandidateImageList.addAll(figSourceCandidateImageMap.get(keyIt.next()));
			}
		}
		
		List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageList.size() > 0) {

			/*************

			  The first time dup. checking

			 *************/
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();

			checkDuplicateImagesWithTaskImages(oldTaskImages, figSourceCandidateImageList, jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);

			// This replaces the entry under the first fig source's id with the images left after
			// the task-image check. Other keys keep their original lists.
			figSourceCandidateImageMap.put(((FigSource) reportComponent.getFigSourceList().get(0)).getId(), uniqueImageList);
			
			/*************

			  The second time dup. checking

			 *************/
			jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			uniqueImageList = new ArrayList<FeedItemImageVO>();
			// The flag is always true, so the second check never runs: the combined list from step
			// 1 is used as is, and finalSelectionImageMap is not consulted.
			if (isSkipFigSourceImageDuplicateChecking) {
				uniqueImageList = figSourceCandidateImageList;
			} else {
				findUnqiueImages(finalSelectionImageMap, figSourceCandidateImageMap.get(((FigSource) reportComponent.getFigSourceList().get(0)).getId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
			}

			//put the unique of unique images into report component for later iframe rendering
			if (uniqueImageList != null && uniqueImageList.size() > 0) {
				
				//assign image based fig-source id mapping
				((FigSource) reportComponent.getFigSourceList().get(0)).setImage(uniqueImageList.get(0));

				if (reportComponent.getGenerateOptions() != null && reportComponent.getGenerateOptions().getExtraMap() != null) {
					Map<String, Special> extraMap = reportComponent.getGenerateOptions().getExtraMap();
					Iterator<String> extraKey = extraMap.keySet().iterator();
					String mappingKey = null;
					String rawKey = null;
					Special mappingValue = null;
					while (extraKey.hasNext()) {
						mappingKey = extraKey.next();
						rawKey = PdmContentXmlUtil.findRawKey(mappingKey);
						mappingValue = PdmContentXmlUtil.convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
						
						//check fig-source
						if (!StringHelper.isEmpty(mappingKey)) {
							log.info("=========================================================");
							log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ",mappingKey->" + mappingKey + ", figSourceUrl->" + mappingValue.getFigSourceUrl());
							log.info("=========================================================");
							// Only "fig" entries with a non-empty figSourceUrl and an id equal to
							// the first fig source's id (ignoring case) get their src set to the
							// chosen image.
							if (mappingValue.getType().equalsIgnoreCase("fig") && !StringHelper.isEmpty(mappingValue.getFigSourceUrl()) && (mappingValue.getId().equalsIgnoreCase(((FigSource) reportComponent.getFigSourceList().get(0)).getId()))) {
								mappingValue.setSrc(((FigSource) reportComponent.getFigSourceList().get(0)).getImage().getImageUrl());
								// This replaces the value of a key already present. That is not a
								// structural change, so the key iterator over a standard map stays
								// valid.
								extraMap.put(mappingKey, mappingValue);
								isFoundFigSource = true;
								log.info("=========================================================");
								log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ", ====REALLY=== find FigSourceImage[" + mappingKey + "]=" + ((FigSource) reportComponent.getFigSourceList().get(0)).getImage().getImageUrl());
								log.info("=========================================================");
							}
						}
					}
				}
			}
		}
		// This is also logged when there were no candidates, or no extra-map entry matched.
		if (!isFoundFigSource) {
			log.info("=========================================================");
			log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ", not find FigSourceImage[" + ((FigSource) reportComponent.getFigSourceList().get(0)).getId() + "]");
			log.info("[findProperFigSourceImages]figSourceCandidateImageList.size->" + figSourceCandidateImageList.size() + ", uniqueImageList.size->" + uniqueImageList.size());
			log.info("=========================================================");
		}
	}
	
	
	/**
	 * fig-source related articles fetching
	 * @param reportComponent
	 * @return
	 * @throws DBException
	 */
	private List<FeedItemVOv2> findCandidateArticlesForFigSource(final ReportComponent reportComponent, String figSourceFeedIds) throws DBException {
		
		String sqlStr = SQLHelper.findCandidateArticlesForFigSource(figSourceFeedIds);

		Object resultList = QH2.executeQuery(sqlStr, 
				new ProxoolPoolHelper.QueryCallbackFunc() {
			// The start date and end date are bound in this order to the first two placeholders of
			// the generated SQL.
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;
				stmt.setString(++i, reportComponent.getStartDateStr());
				stmt.setString(++i, reportComponent.getEndDateStr());
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
				FeedItemVOv2 element = null;
				while (rs.next()) {
					element = new FeedItemVOv2();
					// Columns are read by position, so this order must match the SELECT list built
					// by SQLHelper.
					int columnIndex = 1;
					element.setFeedItemId(rs.getLong(columnIndex++)); //FEED_ITEM_ID
					element.setFeedItemData(rs.getBytes(columnIndex++)); //FEED_ITEM_DATA
					element.setFeedItemHeadline(rs.getString(columnIndex++));//HEADLINE
					element.setPublishDatetime(rs.getTimestamp(columnIndex++));//PUBLISH_DATETIME
					element.setFeedItemUrl(rs.getString(columnIndex++));//FEED_ITEM_URL

					FeedInfo f = new FeedInfo();
					f.setFeedId(rs.getLong(columnIndex++));
					element.setFeedInfo(f);

					element.setCharCount(rs.getLong(columnIndex++)); //CHAR_COUNT
					element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++)); //LAST_UPDATE_DATETIME
					element.setWordCount(rs.getLong(columnIndex++)); //WORD_COUNT
					element.setTextNodeData(rs.getBytes(columnIndex++));//TEXT_NODE_DATA

					log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFigSource]taskId->" + reportComponent.getTaskId() + ", find a candidate article(FeedItemId->" + element.getFeedItemId());
					resultList.add(element);
				}
				return resultList;
			}
		});
		return (List<FeedItemVOv2>)resultList;
	}	
	
	/**
	 * fig-source related tasks fetching
	 * @param reportComponent
	 * @return
	 * @throws DBException
	 */
	private List<TaskInfo> findRelevantTasksForToday(final ReportComponent reportComponent) throws DBException {
		
		// Returns null, not an empty list, when there is no relevant subresource id, so callers
		// must check for null.
		if (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId())) return null;
		
		Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasksForToday(reportComponent.getRelevantSubresourceId()), 
				new ProxoolPoolHelper.QueryCallbackFunc() {
			// The bind order must match the placeholders in the SQL: client id, task id, day
			// start, day end. The two times are bound as "yyyy-MM-dd HH:mm:ss" strings.
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;
				stmt.setString(++i, reportComponent.getClientId());
				stmt.setLong(++i, reportComponent.getTaskId());
				// Adding zero days keeps the creation time. The query window is the start to the
				// end of the day the task was created.
				Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), Calendar.DAY_OF_YEAR, 0);
				stmt.setString(++i, DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss"));
				stmt.setString(++i, DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
				log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + reportComponent.getTaskId() + ", dayStart->" + DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss") + ", dayEnd->" + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<TaskInfo> taskList = new ArrayList<TaskInfo>();
				TaskInfo task = null;
				while (rs.next()) {
					// Columns are read by position: task id, resource id, subresource id, create
					// time.
					int columnIndex = 1;
					task = new TaskInfo();
					task.setTaskId(rs.getLong(columnIndex++)); //TASK_ID
					task.setResourceId(rs.getString(columnIndex++)); //RESOURCE_ID
					task.setSubResourceId(rs.getString(columnIndex++)); //SUBRESOURCE_ID
					task.setCreateDatetime(rs.getTimestamp(columnIndex++));//CREATE_DATETIME
					log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + task.getTaskId());
					taskList.add(task);
				}
				return taskList;
			}
		});
		return (List<TaskInfo>)taskList;
	}


}
