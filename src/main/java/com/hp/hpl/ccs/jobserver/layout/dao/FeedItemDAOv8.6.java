package com.hp.hpl.ccs.jobserver.layout.dao;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.FigSource;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.pdm.PdmContentXmlUtil;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
import com.hp.hpl.ccs.model.TaskInfo;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Image-selection and article-selection helpers for feed items: picking figure-source images,
 * querying related tasks, articles and images, logging similarity results, and
 * stepping through candidate articles by rule level.
 */
public class FeedItemDAOv8 extends FeedItemDAO
{
	private static final Log log = LogFactory.getLog(FeedItemDAOv8.class);
	
	/**
	 * Read once when the class loads, from "images.basedir" with "tmp" as the fallback, plus the
	 * "duplicate" subfolder. Both findUnqiueImages overloads hand this folder to ImageJNAUtil.
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"),"duplicate");

	
	
	
	/**
	 * Produces one line per duplicate pair, or "None.\n" for a null or empty map. Every key must
	 * map to a non-null TaskImageVO, or the append throws.
	 */
	private String getDuplicateImageInfo(Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap) 
	{
		StringBuilder duplicateInfo = new StringBuilder();
		
		if (jnaDuplicateTaskImageMap != null && jnaDuplicateTaskImageMap.size() > 0) 
		{
			FeedItemImageVO feedItemImageVO = null;
			TaskImageVO taskImageVO = null;
			Iterator<FeedItemImageVO> feedItemImageVOIt = jnaDuplicateTaskImageMap.keySet().iterator();
			while (feedItemImageVOIt.hasNext()) 
			{
				feedItemImageVO = feedItemImageVOIt.next();
				taskImageVO = jnaDuplicateTaskImageMap.get(feedItemImageVO);
				
				duplicateInfo.append("Candidate Image[")
				.append("FeedItemImageId->").append(feedItemImageVO.getFeedItemImageId())
				.append(", FeedItemId->").append(feedItemImageVO.getFeedItemId())
				.append(", URL->").append(feedItemImageVO.getImageUrl())
				.append("] is Duplicate with ")
				.append("Task Image[")
				.append("TaskImageId->").append(taskImageVO.getTaskImageId())
				.append(", TaskId->").append(taskImageVO.getTaskId())
				.append(", URL->").append(taskImageVO.getImageUrl())
				.append("]\n");
			}
		}
		else
		{
			duplicateInfo.append("None.\n");
		}
		
		return duplicateInfo.toString();
	}
	
	
	private void findProperFigSourceImages(ReportComponent reportComponent, List<TaskImageVO> oldTaskImages, Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap)
	{
		boolean isFoundFigSource = false;
		boolean isSkipFigSourceImageDuplicateChecking = true;
		
		List<FeedItemImageVO> figSourceCandidateImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageMap != null && figSourceCandidateImageMap.keySet() != null && !figSourceCandidateImageMap.keySet().isEmpty())
		{
			Iterator<String> keyIt = figSourceCandidateImageMap.keySet().iterator();
			while (keyIt.hasNext())
			{
				// Every value in figSourceCandidateImageMap must be a non-null list, because
				// addAll(null) throws. Images listed under several keys appear once per key.
				figSourceCandidateImageList.addAll(figSourceCandidateImageMap.get(keyIt.next()));
			}
		}
		
		List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageList.size() > 0)
		{
			// 1. check figure candidate image is not duplicate with relevant Task images
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
			checkDuplicateImagesWithTaskImages(oldTaskImages, figSourceCandidateImageList, jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);
			// This overwrites the caller's map entry for the first FigSource id with only the
			// images that passed the task-image check. Every use of get(0) in this method requires
			// getFigSourceList() to be non-empty, including the log on the not-found path.
			figSourceCandidateImageMap.put(((FigSource) reportComponent.getFigSourceList().get(0)).getId(), uniqueImageList);
			
			// 2. if not duplicate with Task images
			// 3. check figure candidate image is not duplicate with other figure candidate images of current task
			jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			uniqueImageList = new ArrayList<FeedItemImageVO>();
			if (isSkipFigSourceImageDuplicateChecking)
			{
				uniqueImageList = figSourceCandidateImageList;
			}
			else
			{
				findUnqiueImages(finalSelectionImageMap, figSourceCandidateImageMap.get(((FigSource) reportComponent.getFigSourceList().get(0)).getId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
			}
			
			// The first surviving image becomes the FigSource image. The extra map is updated only
			// when at least one image survives.
			if (uniqueImageList != null && uniqueImageList.size() > 0)
			{
				((FigSource) reportComponent.getFigSourceList().get(0)).setImage(uniqueImageList.get(0));
				
				// WRITE TO generateOptions
				if (reportComponent.getGenerateOptions() != null && reportComponent.getGenerateOptions().getExtraMap() != null)
				{
					Map<String, Special> extraMap = reportComponent.getGenerateOptions().getExtraMap();
					Iterator<String> extraKey = extraMap.keySet().iterator();
					String mappingKey = null, rawKey = null;
					Special mappingValue = null;
					while (extraKey.hasNext())
					{
						mappingKey = extraKey.next();
						rawKey = PdmContentXmlUtil.findRawKey(mappingKey);
						mappingValue = PdmContentXmlUtil.convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
						if (!StringHelper.isEmpty(mappingKey))
						{
							log.info("=========================================================");
							log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ",mappingKey->" + mappingKey + ", figSourceUrl->" + mappingValue.getFigSourceUrl());
							log.info("=========================================================");
						
							// An extra-map entry is updated only when three things hold: its type
							// is "fig" (ignoring case), it has a non-empty figSourceUrl, and its
							// id matches the first FigSource's id. When several entries match,
							// each one gets the same chosen image URL.
							if (mappingValue.getType().equalsIgnoreCase("fig") 
									&& !StringHelper.isEmpty(mappingValue.getFigSourceUrl()) 
									&& mappingValue.getId().equalsIgnoreCase(((FigSource) reportComponent.getFigSourceList().get(0)).getId()))
							{
								// WRITE LATEST FIGSOURCE TO EXTRA MAP FOR LATER USE
								mappingValue.setSrc(((FigSource) reportComponent.getFigSourceList().get(0)).getImage().getImageUrl());
								// The converted Special is written back so that later readers of
								// the extra map see the new src. The key is already present, so
								// put replaces its value without adding a key to the set being
								// iterated.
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
		
		// This log runs whenever no extra-map entry was updated. That covers having no candidates,
		// having no surviving image, and finding no matching "fig" entry.
		if (!isFoundFigSource)
		{
			log.info("=========================================================");
			log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ", not find FigSourceImage[" + ((FigSource) reportComponent.getFigSourceList().get(0)).getId() + "]");
			log.info("[findProperFigSourceImages]figSourceCandidateImageList.size->" + figSourceCandidateImageList.size() + ", uniqueImageList.size->" + uniqueImageList.size());
			log.info("=========================================================");
		}
	}
	
	/**
	 * Returns null rather than an empty list when no ids are given. The ids go into the SQL text
	 * built by SQLHelper, so setParameters binds nothing.
	 */
	private List<TaskArticleVO> findRelevantTaskArticles(final StringBuilder relevantTaskIds)
	throws DBException
	{
		if (StringHelper.isEmpty(relevantTaskIds.toString()))
		{
			return null;
		}
		
		Object resultList =
				QH2.executeQuery(SQLHelper.findRelevantTaskArticles(relevantTaskIds),
                                                       new ProxoolPoolHelper.QueryCallbackFunc()
                                      {
		      @Override
		      public Object processResultSet (ResultSet rs)
		      throws SQLException
		      {
			     List<TaskArticleVO> resultList = new ArrayList<TaskArticleVO>();
			     TaskArticleVO element = null;
			     while (rs.next())
			     {
				    // Columns are read by position and must follow the select order of
				    // SQLHelper.findRelevantTaskArticles, which is nine columns ending with the
				    // feed item id.
				    int columnIndex = 1;
				    element = new TaskArticleVO();
				    element.setTaskArticleId(rs.getLong(columnIndex++));
				    element.setTaskId(rs.getLong(columnIndex++));
				    element.setPagesemanticsUrl(rs.getString(columnIndex++));
				    element.setContent(rs.getBytes(columnIndex++));
				    element.setPagesemantics(rs.getBytes(columnIndex++));
				    element.setTitle (rs.getString(columnIndex++));
				    element.setCreateDatetime(rs.getTimestamp(columnIndex++));
				    element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
				    element.setFeedItemId(rs.getLong(columnIndex++));
				    log.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->" + element.getTaskId() + ", feeditemId->" + element.getFeedItemId());
				    resultList.add(element);
			     }
			     return resultList;
		      }		
		
		      @Override
		      public void setParameters (PreparedStatement stmt)
		      throws SQLException
		      {
		      }
	       });
		
		return (List<TaskArticleVO>) resultList;
	}
	
	/**
	 * Returns null rather than an empty list when no ids are given. The ids are part of the SQL
	 * text, so no parameters are bound.
	 */
	private List<TaskImageVO> findRelevantTaskImages(final StringBuilder relevantTaskIds)
	throws DBException
	{
		if (StringHelper.isEmpty(relevantTaskIds.toString()))
		{
			return null;
		}
		
		Object resultList =
				QH2.executeQuery(SQLHelper.findRelevantTaskImages(relevantTaskIds),
                                                       new ProxoolPoolHelper.QueryCallbackFunc()
                                      {
		      @Override
		      public Object processResultSet (ResultSet rs)
		      throws SQLException
		      {
			     List<TaskImageVO> resultList = new ArrayList<TaskImageVO>();
			     TaskImageVO element = null;
			     while (rs.next())
			     {
				    // Columns are read by position and must follow the select order of
				    // SQLHelper.findRelevantTaskImages, which is eleven columns.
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
				    element.setCreateDatetime(rs.getTimestamp(columnIndex++));
				    element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
				    log.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->" + element.getTaskId() + ", feeditemId->" + element.getFeedItemId());
				    resultList.add(element);
			     }
			     return resultList;
		      }		
		
		      @Override
		      public void setParameters (PreparedStatement stmt)
		      throws SQLException
		      {
		      }
	       });
		
		return (List<TaskImageVO>) resultList;
	}
	
	private List<TaskInfo> findRelevantTasks (final ReportComponent reportComponent) throws DBException 
	{
		Object taskList = QH2.executeQuery(
				SQLHelper.findRelevantTasks(), 
				new ProxoolPoolHelper.QueryCallbackFunc() 
				{
					
					public void setParameters(PreparedStatement stmt) throws SQLException 
					{
						// The bind order must match the query's placeholders: client id, task id,
						// sub-resource id, relevant start time, then the component's creation time
						// formatted as "yyyy-MM-dd HH:mm:ss".
						int i = 0;
						stmt.setString(++i, reportComponent.getClientId());
						stmt.setLong(++i, reportComponent.getTaskId());
						stmt.setLong(++i, reportComponent.getSubResourceId());
						stmt.setString(++i, reportComponent.getRelevantTaskStartDateTime());
						stmt.setString(++i, DateHelper.toString(reportComponent.getCreateDatetime(), "yyyy-MM-dd HH:mm:ss"));
					}

					public Object processResultSet(ResultSet rs) throws SQLException 
					{
						List<TaskInfo> taskList = new ArrayList<TaskInfo>();
						TaskInfo task = null;
						while (rs.next()) 
						{
							int columnIndex = 1;
							task = new TaskInfo();
							task.setTaskId(rs.getLong(columnIndex++));
							task.setResourceId(rs.getString(columnIndex++));
							task.setSubResourceId(rs.getString(columnIndex++));
							task.setCreateDatetime(rs.getTimestamp(columnIndex++));

							log.info(":::[autopopulate][ForBestSelection-findRelevantTasks]reportComponent.taskId->" + reportComponent.getTaskId() + ", relevantTaskId->" + task.getTaskId());

							taskList.add(task);
						}
						return taskList;
					}
				});
		return (List<TaskInfo>) taskList;
	}
	
	/**
	 * Returns null when there is no relevant sub-resource id. That id is placed in the SQL text,
	 * not bound as a parameter.
	 */
	private List<TaskInfo> findRelevantTasksForToday (final ReportComponent reportComponent)
	throws DBException
	{
		if (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId()))
		{
			return null;
		}
		
		Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasksForToday(reportComponent.getRelevantSubresourceId()), new ProxoolPoolHelper.QueryCallbackFunc()
		{
			@Override
			public void setParameters (PreparedStatement stmt)
			throws SQLException
			{
				int i = 0;
				stmt.setString(++i, reportComponent.getClientId());
				stmt.setLong(++i, reportComponent.getTaskId());
				Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), 6, 0);
				
				// The query window is from the start of the computed day to the end of that day,
				// both bound as "yyyy-MM-dd HH:mm:ss" strings.
				stmt.setString(++i, DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss"));
				stmt.setString(++i, DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
				log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + reportComponent.getTaskId() + ", dayStart->" + DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss") + ", dayEnd->" + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
			}

			@Override
			public Object processResultSet (ResultSet rs) throws SQLException
			{
				List<TaskInfo> taskList = new ArrayList<TaskInfo>();
				TaskInfo task = null;
				
				while (rs.next ())
				{
					int columnIndex = 1;
					task = new TaskInfo();
					task.setTaskId(rs.getLong(columnIndex++));
					task.setResourceId(rs.getString(columnIndex++));
					task.setSubResourceId(rs.getString(columnIndex++));
					task.setCreateDatetime(rs.getTimestamp(columnIndex++));
					
					log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + task.getTaskId());
					
					taskList.add(task);
				}
				
				return taskList;
			}
		});
		
		return (List<TaskInfo>) taskList;
	}
	
	
	/**
	 * Candidates are compared against the images already in finalSelectionImageMap. The results
	 * are written into jnaDuplicateImageMap and uniqueImageList, which the caller supplies.
	 */
	private void findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, List<FeedItemImageVO> candidateImageList, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent)
	{
		ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, candidateImageList, jnaDuplicateImageMap, uniqueImageList, FeedItemDAOv8.IMAGE_FOLDER, reportComponent);
		return ;
	}
	

	/**
	 * This overload has no candidate list and returns the map produced by ImageJNAUtil.
	 */
	private Map<Long, List<FeedItemImageVO>> findUnqiueImages(Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap, List<FeedItemImageVO> uniqueImageList, ReportComponent reportComponent)
	{
		return ImageJNAUtil.checkDuplicateImages(finalSelectionImageMap, jnaDuplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
	}
	
	/**
	 * Nothing is written when logVo is null, when its feed item id list is empty, or when needLog
	 * is false. Otherwise the end time, the duration and the creation time are stamped on logVo
	 * itself before the insert.
	 */
	public static void insertTextSimilarityLogToDB(final TextSimilarityLogVO logVo) throws DBException {

		if (log.isDebugEnabled()) {
			log.debug(":::[insertTextSimilarityLogToDB] fired...");
		}

		if (logVo==null ||
				StringHelper.isEmpty(logVo.getFeedItemIdList()) ||
				!logVo.isNeedLog() ){
			return ;
		}
		logVo.setEndTime(System.currentTimeMillis());
		// The duration is in milliseconds because both ends come from System.currentTimeMillis().
		// For example, a start of 1000 and an end of 1350 give 350.
		logVo.setDuration(logVo.getEndTime()-logVo.getStartTime());
		logVo.setCreateDatetime(DateHelper.now());

		QH2.executeUpdate(SQLHelper.insertTextSimilarLog(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt) throws SQLException {
						// The bind order must match the placeholders in
						// SQLHelper.insertTextSimilarLog(): task id, client id, resource id, feed
						// item id list, score bytes, creation time, duration.
						int index = 0;
						stmt.setLong(++index, logVo.getTaskId());
						stmt.setString(++index, logVo.getClientId());
						stmt.setString(++index, logVo.getResourceId());
						stmt.setString(++index, logVo.getFeedItemIdList());
						stmt.setBytes(++index, logVo.getScore());
						stmt.setTimestamp(++index, logVo.getCreateDatetime());
						stmt.setLong(++index, logVo.getDuration());
					}
				}
		);
	}


	/**
	 * Entries are keyed by feed item image id, so a later image with the same id replaces an
	 * earlier one. When the map passed in is null a new one is created, so callers must use the
	 * returned map.
	 */
	private Map<Long, FeedItemImageVO> logTmpFeedItemImage (Map<Long, FeedItemImageVO> tmpFeedItemImageVoMap, List<FeedItemImageVO> list)
	{
		if (tmpFeedItemImageVoMap == null)
		{
			tmpFeedItemImageVoMap = new HashMap<Long, FeedItemImageVO>();
		}
		if (list != null)
		{
			for (FeedItemImageVO feedItemImageVO : list)
			{
				tmpFeedItemImageVoMap.put(feedItemImageVO.getFeedItemImageId(), feedItemImageVO);
			}
		}
		return tmpFeedItemImageVoMap;
	}
	
	
	/**
	 * Entries are keyed by task image id, so a later duplicate id replaces the earlier entry. A
	 * null map is replaced by a new one, which only the return value carries.
	 */
	private Map<Long, TaskImageVO> logTmpTaskImage (Map<Long, TaskImageVO> tmpTaskImageVOMap, List<TaskImageVO> oldTaskImages)
	{
		if (tmpTaskImageVOMap == null)
		{
			tmpTaskImageVOMap = new HashMap<Long, TaskImageVO>();
		}
		if (oldTaskImages != null)
		{
			for (TaskImageVO taskImageVO : oldTaskImages)
			{
				tmpTaskImageVOMap.put(taskImageVO.getTaskImageId(), taskImageVO);
			}
		}
		return tmpTaskImageVOMap;
	}
	
	
	

	/**
	 * Tries the next candidate article at the current rule level; when none is left,
	 * backtracks to the parent rule level, or drops the root selection if there is no parent.
	 */
	private void moveToNext (Long articleRuleIndex, int candidateArticleIndexOfLow, int candidateArticleIndexOfHigh, Map<Long, Article> ruleMap,
							 Map<Long, FeedItemVOv2> finalSelectionArticleMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, Map<Long, List<FeedItemVOv2>> candidateArticleMap,
							 Map<String, List<FeedItemImageVO>> candidateImageMap, List<FeedItemVOv2> candidateArticles, Map<Long, Integer> articleRuleSelectedIndexMap, Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap,
							 ReportComponent reportComponent, List<TaskImageVO> oldTaskImages, Map<Long, List<FeedItemImageVO>> feedItemImageMap, boolean isAllowDuplicate, Map<String, Boolean> similarityMap, 
							 Map<Long, FeedItemVOv2> candidateArticleStatusMap, boolean isLooseRule, StringBuilder selectionProcessDesc) 
	throws DBException
	{
		// The bound is checked against candidateArticles. A further candidate exists only while
		// low + 1 is still a valid index, and in that case the same level is retried with the same
		// upper bound.
		if (candidateArticleIndexOfLow + 1 <= candidateArticles.size() - 1)
		{
			findProperArticle(articleRuleIndex, candidateArticleIndexOfLow + 1, candidateArticleIndexOfHigh, ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
							  candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);
		}
		else
		{
			// When this level has no candidates left but a parent level exists, selection
			// backtracks one level instead of giving up. The parent resumes one past
			// candidateArticleIndexOfHigh. Its own upper bound is the index selected two levels
			// up, or -1 when the parent is the root. For example, at articleRuleIndex 2 with
			// candidateArticleIndexOfHigh 4, level 1 restarts at candidate 5 with the index
			// selected at level 0 as its bound.
			if (articleRuleIndex - 1L >= 0L)
			{
				int veryHighLevelIndex = -1;
				
				if (articleRuleIndex - 2L >= 0L)
				{
					// This unboxes an Integer, so articleRuleSelectedIndexMap must already hold an
					// entry for articleRuleIndex - 2. A missing key throws NullPointerException
					// here.
					veryHighLevelIndex = articleRuleSelectedIndexMap.get(articleRuleIndex - 2L);
				}
				
				selectionProcessDesc.append("The last choice for articleRuleIndex ").append(articleRuleIndex).append(", need to try parent level\n");
				findProperArticle(articleRuleIndex - 1L, candidateArticleIndexOfHigh + 1, veryHighLevelIndex, ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
						candidateArticleMap, candidateImageMap, articleRuleSelectedIndexMap, nonUsedValidFeedItemImagesMap, reportComponent, oldTaskImages, feedItemImageMap, isAllowDuplicate, similarityMap, candidateArticleStatusMap, isLooseRule, selectionProcessDesc);
			}
			else
			{
				// At the root with nothing left to try, the root's article is dropped from
				// finalSelectionArticleMap. The images of that article are dropped from
				// finalSelectionImageMap too, so neither map keeps a partial selection.
				selectionProcessDesc.append("The last choice for root(articleRuleIndex ").append(articleRuleIndex).append("), no candidates to try.");
				// no suitable article found
				FeedItemVOv2 feedItemVo = finalSelectionArticleMap.get(articleRuleIndex);
				if (feedItemVo != null)
				{
					finalSelectionImageMap.remove(feedItemVo.getFeedItemId());
				}
				finalSelectionArticleMap.remove(articleRuleIndex);
			}
		}
	}


}
