package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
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

public class FeedItemDAOv7 extends FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAOv7.class);
	
	/**
	 * Global switch read on every call; while it is false, generateZipUrl writes, uploads and
	 * deletes nothing and always returns an empty string.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;	
	
	private List<FeedItemVOv2> findCandidateArticlesForFakeSideBarArticles(final ReportComponent reportComponent, final Article fakeSidebarArticle, String contentFeedInfoIds, MiscOptions miscOptions) throws DBException {
		// The row limit is twice the sidebar's max article count. Rows whose headline fails
		// isAllowedContent are dropped below, so the result can be shorter.
		String sqlStr = SQLHelper.findCandidateArticles(contentFeedInfoIds, fakeSidebarArticle, true, fakeSidebarArticle.getMaxArticleCount() * 2);
		Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) 
		    	 throws SQLException {
				int i = 0;
				//datetime range				
				i++;
				// Concatenating with "" turns a null datetime into the text "null" instead of
				// throwing. The placeholder order here (start, then end) must match the generated
				// SQL.
				stmt.setString(i, reportComponent.getDataSelectOptions().getStartDatetime() + "");
				i++;
				stmt.setString(i, reportComponent.getDataSelectOptions().getEndDatetime() + "");
			}
				 
			public Object processResultSet(ResultSet rs) 
		     	 throws SQLException {	
				   List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
			       FeedItemVOv2 element = null;
			       
			       while (rs.next()) {
				      element = new FeedItemVOv2();
				      int columnIndex = 1;
				      
				      // Columns are read by position, so this order must follow the SELECT column
				      // order built by SQLHelper.
				      element.setFeedItemId(rs.getLong(columnIndex++));
			    	  element.setFeedItemData(rs.getBytes(columnIndex++));
			    	  element.setFeedItemHeadline(rs.getString(columnIndex++));
			    	  element.setPublishDatetime(rs.getTimestamp(columnIndex++));   
			    	  element.setFeedItemUrl(rs.getString(columnIndex++));
			    	  FeedInfo f = new FeedInfo();
			    	  f.setFeedId(rs.getLong(columnIndex++));
			    	  element.setFeedInfo(f);
			    	  element.setCharCount(rs.getLong(columnIndex++));
			    	  element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
			    	  element.setWordCount(rs.getLong(columnIndex++));
			    	  element.setTextNodeData(rs.getBytes(columnIndex++));
			    	  
						if (reportComponent.isAllowedContent(element.getFeedItemHeadline())) {
				    		  //this candidate article is good after checking banned keywords/phases
			    			log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->" + reportComponent.getTaskId() + ", find a candidate article(FeedItemId->" + element.getFeedItemId());
			    			resultList.add(element);
				    	  } else {
				    		  //just for information
				    		  log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->" + reportComponent.getTaskId() + ", a candidate article(FeedItemId->" + element.getFeedItemId() + ", title->" + element.getFeedItemHeadline() + ", invalid because contains bad keywords/phase(" + reportComponent.getTitleExclusionKeywords() + ").");
				    	  }
			       }
			    	   
			    	return resultList;
			 } //processResultSet
		});
		
		// The cast holds because processResultSet above always returns a List of FeedItemVOv2.
		return (List<FeedItemVOv2>)resultList;
	}
	
	/**
	 * Returns "" when the flag is off, the list is null or empty, the zip fails, or the upload
	 * throws. In every case the text files and zip are deleted afterwards.
	 */
	private static String generateZipUrl(List<FeedItemVOv2> candidateArticles) {
		if (!IS_NEED_GENERATE_ZIPFILE) {
			return "";			
		}
		
		String zipUrl = "";
		if (candidateArticles != null && candidateArticles.size() > 0) {
		
		String[] fileContents = new String[candidateArticles.size()];
		String[] filePaths = new String[candidateArticles.size()];
		List<String> filesList = new ArrayList<String>();;
		
		// The random UUID gives each call its own zip name in the shared base directory.
		String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-" + UUID.randomUUID() + ".zip");
		for (int i=0; i< candidateArticles.size(); i++) {
			fileContents[i] = candidateArticles.get(i).getTextNode();
			filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), candidateArticles.get(i).getFeedItemId() + ".txt");
			if (IS_NEED_GENERATE_ZIPFILE) {
				ConverterHelper.writeFile(fileContents[i], filePaths[i]);
			}
			// Articles with the same feed item id map to the same text file, which is added to the
			// zip only once. A later article overwrites the earlier file's content.
			if (!filesList.contains(filePaths[i])) {
				filesList.add(filePaths[i]);
			}
		}
		
		boolean isZipFileReady = false;
		isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, null);
	
		if (isZipFileReady) {
			int expiredMilliseconds = -1702967296;
			try {
				zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		//delete text files
		for (int i=0; i< filePaths.length; i++) {
			File file = new File(filePaths[i]);
			if (file.exists()) {
				file.delete();
			}
		}
		
		//delete zip file
		File file = new File(zipFilePath);
		if (file.exists()) {
			file.delete();
		}	
		
		}//if
		
		return zipUrl;
	}
	
	/**
	 * gets the distinct ids of TaskImageVO, TaskArticleVO, FeedItemImageVO, TaskInfo, FeedItemVOv2 or Long elements as a comma-separated string
	 */
	private static String getIds(List list) {
		// The result lists distinct ids in order of first appearance, without a trailing comma.
		// For example [3L, 5L, 3L] gives "3,5". Elements of other types and null ids are skipped.
		// A null or empty list gives "". All supported types share one id set, so a TaskInfo id 3
		// and a Long 3 collapse into one entry.
		StringBuilder ids = new StringBuilder();
		HashMap<Long, Long> idMap = new HashMap<Long, Long>();
		
		if (list != null && list.size() > 0) {
			Long id = null;
			for (int i=0; i< list.size(); i++) {
				id = null;
				if (list.get(i) instanceof TaskImageVO) {
					id = ((TaskImageVO)list.get(i)).getTaskImageId();
				} else if (list.get(i) instanceof TaskArticleVO) {
					id = ((TaskArticleVO)list.get(i)).getTaskArticleId();
				} else if (list.get(i) instanceof FeedItemImageVO) {
					id = ((FeedItemImageVO)list.get(i)).getFeedItemImageId();
				} else if (list.get(i) instanceof TaskInfo) {
					id = ((TaskInfo)list.get(i)).getTaskId();
				} else if (list.get(i) instanceof FeedItemVOv2) {
					id = ((FeedItemVOv2)list.get(i)).getFeedItemId();
				} else if (list.get(i) instanceof Long) {
					id = (Long)list.get(i);
				}
				
				if (id != null) {
					if (!idMap.containsKey(id)) {
						ids.append(id).append(",");
						idMap.put(id, id);
					}
				}
			}
		}
		
		if (ids.toString().endsWith(",")) {
			return ids.substring(0, ids.length()-1);
		} else {
			return ids.toString();
		}
	}
	
	/**
	 * This method try to find proper FigSourceImage for the Report
	 * @param reportComponent
	 * @param oldTaskImages
	 * @param figSourceCandidateImageMap
	 * @param finalSelectionImageMap
	 */
	private void findProperFigSourceImages(ReportComponent reportComponent, List<TaskImageVO> oldTaskImages, Map<String, List<FeedItemImageVO>> figSourceCandidateImageMap, Map<Long, List<FeedItemImageVO>> finalSelectionImageMap) {
		// Expects getFigSourceList() to be non-empty: element 0 is read unconditionally, including
		// in the not-found log at the end.
		boolean isFoundFigSource = false;
		
		/*
		 * if true, all fig source candidate images are used without checking them for duplicates against the final selection images.
		 */
		boolean isSkipFigSourceImageDuplicateChecking = true;
		
		List<FeedItemImageVO> figSourceCandidateImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageMap != null && figSourceCandidateImageMap.keySet() != null && !figSourceCandidateImageMap.keySet().isEmpty()) {
			Iterator<String> keyIt = figSourceCandidateImageMap.keySet().iterator();
			while (keyIt.hasNext()) {
				// Every map value must be non-null, since addAll throws on a null list.
				figSourceCandidateImageList.addAll(figSourceCandidateImageMap.get(keyIt.next()));
			}
		}
		
		List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>();
		if (figSourceCandidateImageList.size() > 0) {
			Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
			
			checkDuplicateImagesWithTaskImages(oldTaskImages, figSourceCandidateImageList, jnaDuplicateTaskImageMap, uniqueImageList, reportComponent);			
			// Overwrites the caller's map entry for the first fig source with only the candidates
			// that survived the old-task-image check, so the caller sees this change.
			figSourceCandidateImageMap.put(((FigSource) reportComponent.getFigSourceList().get(0)).getId(), uniqueImageList);							
			
			jnaDuplicateImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
			uniqueImageList = new ArrayList<FeedItemImageVO>();
			// With this flag true, the first fig source gets the first image of the full combined
			// candidate list, not the list filtered against old task images just above.
			if (isSkipFigSourceImageDuplicateChecking) {
				uniqueImageList = figSourceCandidateImageList;
			} else {
				findUnqiueImages(finalSelectionImageMap, figSourceCandidateImageMap.get(((FigSource) reportComponent.getFigSourceList().get(0)).getId()), jnaDuplicateImageMap, uniqueImageList, reportComponent);
			}
			if (uniqueImageList != null && uniqueImageList.size() > 0) {
				((FigSource) reportComponent.getFigSourceList().get(0)).setImage(uniqueImageList.get(0));
				if (reportComponent.getGenerateOptions() != null && reportComponent.getGenerateOptions().getExtraMap() != null) {
					Map<String, Special> extraMap = reportComponent.getGenerateOptions().getExtraMap();
					Iterator<String> extraKey = extraMap.keySet().iterator();
					String mappingKey=null, rawKey=null;
					Special mappingValue=null;
					
					while (extraKey.hasNext()) {
						mappingKey = extraKey.next();
						rawKey = PdmContentXmlUtil.findRawKey(mappingKey);
						mappingValue = PdmContentXmlUtil.convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
						
						//here should check mappingValue is a fig type with valid figSourceUrl and also get correct reportFigSourceUrl
						if (!StringHelper.isEmpty(mappingKey)) {
							log.info("=========================================================");
							log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ",mappingKey->" + mappingKey + ", figSourceUrl->" + mappingValue.getFigSourceUrl());
							log.info("=========================================================");
							// Three conditions must all hold: type "fig" in any case, a non-empty
							// figSourceUrl, and an id equal to the first fig source's id. Several
							// keys may match; each gets the same image URL.
							if (mappingValue.getType().equalsIgnoreCase("fig") && !StringHelper.isEmpty(mappingValue.getFigSourceUrl()) && mappingValue.getId().equalsIgnoreCase(((FigSource) reportComponent.getFigSourceList().get(0)).getId())) {
								mappingValue.setSrc(((FigSource) reportComponent.getFigSourceList().get(0)).getImage().getImageUrl());
								// The converted Special is written back under the same key, so
								// after a match the map holds the converted form. Replacing a
								// value under an existing key adds no key, so the key iteration
								// carries on.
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
			
		if (!isFoundFigSource) {
			log.info("=========================================================");
			log.info("[findProperFigSourceImages]taskId->" + reportComponent.getTaskId() + ", not find FigSourceImage[" + ((FigSource) reportComponent.getFigSourceList().get(0)).getId() + "]");
			log.info("[findProperFigSourceImages]figSourceCandidateImageList.size->" + figSourceCandidateImageList.size() + ", uniqueImageList.size->" + uniqueImageList.size());
			log.info("=========================================================");
		}
	}
	
	/**
	 * This method finds candidate feed articles for Pdm Figure Source
	 * @param reportComponent
	 * @param figSourceFeedIds
	 * @return
	 * @throws DBException
	 */
	private List<FeedItemVOv2> findCandidateArticlesForFigSource(final ReportComponent reportComponent, String figSourceFeedIds) throws DBException {
		String sqlStr = SQLHelper.findCandidateArticlesForFigSource(figSourceFeedIds);
		Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) 
		    	 throws SQLException {
				int i = 0;
				
				//datetime range
				i++;
				stmt.setString(i, reportComponent.getStartDateStr());
				i++;
				stmt.setString(i, reportComponent.getEndDateStr());
			}
				 
			public Object processResultSet(ResultSet rs) 
		     	 throws SQLException {	
				   List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
			       FeedItemVOv2 element = null;
			       
			       while (rs.next()) {
				      element = new FeedItemVOv2();
				      int columnIndex = 1;
				      
				      // Same positional column order as the sidebar query, but no headline check:
				      // every row is kept.
				      element.setFeedItemId(rs.getLong(columnIndex++));
			    	  element.setFeedItemData(rs.getBytes(columnIndex++));
			    	  element.setFeedItemHeadline(rs.getString(columnIndex++));
			    	  element.setPublishDatetime(rs.getTimestamp(columnIndex++));   
			    	  element.setFeedItemUrl(rs.getString(columnIndex++));
			    	  FeedInfo f = new FeedInfo();
			    	  f.setFeedId(rs.getLong(columnIndex++));
			    	  element.setFeedInfo(f);
			    	  element.setCharCount(rs.getLong(columnIndex++));
			    	  element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
			    	  element.setWordCount(rs.getLong(columnIndex++));
			    	  element.setTextNodeData(rs.getBytes(columnIndex++));
			    	  
		    		     log.info(":::[autopopulate][ForBestSelection-findCandidateArticlesForFigSource]taskId->" + reportComponent.getTaskId() + ", find a candidate article(FeedItemId->" + element.getFeedItemId());
		    			 resultList.add(element);
			       }
			    	   
			    	return resultList;
			 } //processResultSet
		});
		
		return (List<FeedItemVOv2>)resultList;
	}
	
	/**
	 * This method finds the relevant tasks of the report's client created on the same day for the relevant sub resource id
	 * @param reportComponent
	 * @return null if the report has no relevant sub resource id
	 * @throws DBException
	 */
	private List<TaskInfo> findRelevantTasksForToday(final ReportComponent reportComponent) throws DBException {
		// Returns null, not an empty list, when there is no relevant sub resource id, so callers
		// must check for null.
		if (StringHelper.isEmpty(reportComponent.getRelevantSubresourceId())) {
			return null;
		}
		Object taskList = QH2.executeQuery(SQLHelper.findRelevantTasksForToday(reportComponent.getRelevantSubresourceId()), new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 0;				 
				i++;
				// Placeholder order is client id, task id, day start, day end, and must match
				// SQLHelper.findRelevantTasksForToday.
				stmt.setString(i, reportComponent.getClientId());
				i++;
				stmt.setLong(i, reportComponent.getTaskId());
				
				// Adding zero days means "today" is the day the report was created, not the
				// current date. The window runs from that day's start to its end.
				Timestamp today = DateHelper.add(reportComponent.getCreateDatetime(), Calendar.DAY_OF_YEAR, 0);
				i++;
				stmt.setString(i, DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss"));
				i++;
				stmt.setString(i, DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));
				log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + reportComponent.getTaskId() + ", dayStart->" + DateHelper.toString(DateHelper.dayStart(today), "yyyy-MM-dd HH:mm:ss") + ", dayEnd->" + DateHelper.toString(DateHelper.dayEnd(today), "yyyy-MM-dd HH:mm:ss"));	 
			}
				 
			public Object processResultSet(ResultSet rs) throws SQLException {
				   int columnIndex=1;
				   List<TaskInfo> taskList = new ArrayList<TaskInfo>();
			       TaskInfo task = null;			    		   
			       while (rs.next()) {
				    	  // Reset for each row so that every row is read from its first column.
				    	  columnIndex=1;
				    	  task = new TaskInfo();
				    	  task.setTaskId(rs.getLong(columnIndex++));
				    	  task.setResourceId(rs.getString(columnIndex++));
				    	  task.setSubResourceId(rs.getString(columnIndex++));
				    	  task.setCreateDatetime(rs.getTimestamp(columnIndex++));
				    	  
				    	  log.info(":::[autopopulate][ForBestSelection-findRelevantTasksForToday]taskId->" + task.getTaskId());
				    	  
				    	  taskList.add(task);
			       } //while
				    
			       return taskList;
			 } //processResultSet
		});
		
		return (List<TaskInfo>)taskList;
	}
	
	
}
