package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.ImageJNAUtil;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.model.FeedInfo;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAOv6 extends FeedItemDAO
{
	private static final Log log = LogFactory.getLog(FeedItemDAOv6.class);
	
	/**
	 * A separate named logger, so similarity traces can be routed apart from the class log.
	 */
	private static Log textLog = LogFactory.getLog("acw.text"); 
	
	/**
	 * Computed once at class load as the "duplicate" folder under images.basedir, which defaults
	 * to "tmp".
	 */
	public static String IMAGE_FOLDER = FileHelper.combinePath(ConfigProperties.getInstance().getString("images.basedir", "tmp"), "duplicate");

	/**
	 * A mutable static shared by every instance. While it is false, no text files or zip are
	 * written or uploaded.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;

	/**
	 * Checks a candidate against the articles already chosen. A matching feed item id or a
	 * matching trimmed headline (case ignored) returns true at once, with no similarity run and no
	 * step row. Otherwise text similarity decides, and one step row is written. A null or empty
	 * finalSelection returns false and records nothing.
	 */
	private boolean isDuplicateArticle(Map<Long, FeedItemVOv2> finalSelection, FeedItemVOv2 candidateArticle, TextSimilarityLogVO logVo, final ReportComponent reportComponent) throws DBException
	{
		boolean isDuplicate = false;		
		
		if (finalSelection != null && finalSelection.size() > 0)
		{
			ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
			
			stepVo.setStartTime(System.currentTimeMillis());

			// Slot 0 holds the candidate and slots 1..n hold the selected articles. Null map
			// values fill no slot, so trailing slots may stay null.
			String[] fileContents = new String[finalSelection.size() + 1];
			String[] filePaths = new String[fileContents.length];		
			
			List<String> filesList = new ArrayList<String>();			
			
			String zipFilePath = FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");			

			List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>();
			List<FeedItemVOv2> articleOut = new ArrayList<FeedItemVOv2>();
							
			articleIn.add(candidateArticle);
			
			fileContents[0] = candidateArticle.getTextNode();
					
			// i is the next free slot. After the loop it equals the number of filled slots, and
			// the cleanup loop relies on that.
			int i = 1;
			
			StringBuffer feedItemIdStr = new StringBuffer();
			
			feedItemIdStr.append(candidateArticle.getFeedItemId()).append(",");
			
			for (Iterator<Long> keyIt = finalSelection.keySet().iterator(); keyIt.hasNext();)
			{
				FeedItemVOv2 existArticle = finalSelection.get(keyIt.next());
			
				if (existArticle != null && (existArticle.getFeedItemId().longValue() == candidateArticle.getFeedItemId().longValue() ||
                      existArticle.getFeedItemHeadline().trim().equalsIgnoreCase(candidateArticle.getFeedItemHeadline().trim())))
				{
					isDuplicate = true;
					break;
				}
				
				if (existArticle != null)
				{
					feedItemIdStr.append(existArticle.getFeedItemId()).append(",");
					
					fileContents[i] = existArticle.getTextNode();
					
					filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), existArticle.getFeedItemId() + ".txt");
					
					if (IS_NEED_GENERATE_ZIPFILE)
					{
						ConverterHelper.writeFile(fileContents[i], filePaths[i]);
					}
					
					// Prevents the same path entering the zip twice when two entries share a feed
					// item id.
					if ((!filesList.contains(filePaths[i])))
					{
						filesList.add(filePaths[i]);
					}					
				
					articleIn.add(existArticle);
					// articleOut lists only the existing articles, meaning the candidate is
					// dropped. It is replaced by articleIn below when the candidate is kept.
					articleOut.add(existArticle);
					
					i++;
				}
			}
			
			if (isDuplicate)
			{
				return isDuplicate;
			}
			
			// The candidate id appears twice in this line, because feedItemIdStr already begins
			// with it.
			textLog.info("Calc Similarity -> feeditemId list ->" + candidateArticle.getFeedItemId() + "," + feedItemIdStr.toString());
			
			// Drops the trailing comma. The buffer always starts with the candidate id and a
			// comma, so it is never empty here. For example, "5,7,9," becomes "5,7,9".
			logVo.setFeedItemIdList(feedItemIdStr.substring(0, feedItemIdStr.length() - 1));
			
			logVo.setStartTime(System.currentTimeMillis());
			
			// The report's own threshold applies only when it is set and not negative. A null or a
			// value such as -1 falls back to the default.
			double threshold = (reportComponent.getTodayThreshold()!=null && reportComponent.getTodayThreshold() >=0.0d) ?  reportComponent.getTodayThreshold() : TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES;
			
			logVo.setReportComponent(reportComponent);

			isDuplicate = TextSimilarityUtil.isDuplicate(fileContents, threshold, logVo);
			
			if (!isDuplicate)
			{
				articleOut = articleIn;
			}
			
			// Stays empty unless zip generation is on and the zip was built.
			String zipUrl = "";
			
			if (IS_NEED_GENERATE_ZIPFILE)
			{
				boolean isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, logVo.getRealMatrix()!=null ? logVo.getRealMatrix().toString() : "");
				
				if (isZipFileReady) 
				{
					int expiredMilliseconds = - 1702967296;
					
					zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
				}
			}
			
			//remove temp files
			for (int mm=0; mm<i; mm++)
			{
				if (filePaths[mm] != null)
				{
					File file = new File(filePaths[mm]);
					
					if (file.exists())
					{
						file.delete();
					}				
				}			
			}

			// Deleted whether or not a zip was generated, since the path is always computed.
			File file = new File(zipFilePath);
			
			if (file.exists()) 
			{

				file.delete();
			}
			
			stepVo.setTaskId(reportComponent.getTaskId());
			stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
			stepVo.setPublication(reportComponent.getGenerateOptions().getTitle()+" (templateName: "+reportComponent.getGenerateOptions().getTemplateName()+")");
			stepVo.setClientId(reportComponent.getClientId());
			stepVo.setResourceId(reportComponent.getResourceId()+"");
			stepVo.setCreateDatetime(DateHelper.now());
			
			stepVo.setEndTime(System.currentTimeMillis());
			
			stepVo.setDuration(stepVo.getEndTime() - stepVo.getStartTime());
			
			String algorithm = "";
			
			if (TextSimilarityUtil.IS_USE_TOPIC)
			{
				algorithm = "Topic Similarity";
			}
			else
			{
				algorithm = "Term Similarity";
			}
			
			algorithm = algorithm + "(within edition)";
			
			// An encoding failure only prints a stack trace. The step row is still inserted with
			// the fields set before the failure.
			try
			{
				stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));
				stepVo.setParameters(("Threshold: " + threshold).getBytes(ConfigProperties.charset));				
				stepVo.setArticleIn(getIds(articleIn).getBytes(ConfigProperties.charset));		
				stepVo.setArticleOut(getIds(articleOut).getBytes(ConfigProperties.charset));
				stepVo.setFeedItemIdList((logVo.getFeedItemIdList() !=null ? logVo.getFeedItemIdList() : "").getBytes(ConfigProperties.charset));
				stepVo.setScore(logVo.getScore());
				stepVo.setZipUrl(zipUrl);
				stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));		
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			DataHelper2.insertArticleSelectionStepToDB(stepVo);			
		}
		return isDuplicate;
	}
	
	/**
	 * Delegates to ImageJNAUtil, which works under IMAGE_FOLDER. Results are returned through
	 * duplicateImageMap and uniqueImageList.
	 */
	private void checkDuplicateImagesWithTaskImages(List<TaskImageVO> oldTaskImages,
	      List<FeedItemImageVO> feedItemImageVOList,
	      Map<FeedItemImageVO, TaskImageVO> duplicateImageMap,
	      List<FeedItemImageVO> uniqueImageList,
	      ReportComponent reportComponent)
   {
	   ImageJNAUtil.checkDuplicateImages(oldTaskImages, feedItemImageVOList, duplicateImageMap, uniqueImageList, IMAGE_FOLDER, reportComponent);
   }

	/**
	 * Only asks whether the element's id is already a key in candidateArticleStatusMap.
	 * oldTaskArticles and the text are not consulted. On a hit it also turns off logging for
	 * logVo.
	 */
	private boolean isDuplicateArticle(List<TaskArticleVO> oldTaskArticles, 
	      FeedItemVOv2 element, TextSimilarityLogVO logVo,
	      Map<Long, FeedItemVOv2> candidateArticleStatusMap)
   {
	   
		if (candidateArticleStatusMap!=null && candidateArticleStatusMap.containsKey(element.getFeedItemId()))
		{			
			FeedItemVOv2 feedItem = candidateArticleStatusMap.get(element.getFeedItemId());

			logVo.setNeedLog(false);				
			
			return true;
		}
		

		
	   return false;
   }

	/**
    * Finds candidate articles for the target article:
    * (1) if image preference is on and totalMaxFigCount>0, candidate articles with images are queried first.
    * (2) then candidate articles are queried either by closeness of char count or by char count range.
    */
	private List<FeedItemVOv2> findCandidateArticles(final ReportComponent reportComponent, final Article targetArticle, final String feedInfoIds, final MiscOptions miscOptions) throws DBException
	{
		
	   List<FeedItemVOv2> finalResultList = new ArrayList<FeedItemVOv2>();
		
		boolean isNeedImagePerferrable = false;
		
		// Defaults to true, which selects Approach B (closeness of char count).
		final boolean isUseCharCountClose = ConfigProperties.getInstance().getBoolean("jobserver.articleSelection.useCharCountClose", true);
		
		String sqlStr =  "";

		if (isNeedImagePerferrable && targetArticle.getTotalMaxFigCount()>0)
		{
			sqlStr = SQLHelper.findCandidateArticlesWithImages(feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());

			Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {

				public void setParameters(PreparedStatement stmt) throws SQLException
				{
					int i=0;
					stmt.setString(++i, reportComponent.getStartDateStr());
					stmt.setString(++i, reportComponent.getEndDateStr());
				}

				public Object processResultSet(ResultSet rs) throws SQLException
				{
					List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
					
					FeedItemVOv2 element = null;
					
					while(rs.next())
					{
						element = new FeedItemVOv2();
						
						// Column reads must follow the SELECT order produced by SQLHelper.
						int columnIndex = 1;
						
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
																					
						// Rows whose headline contains an exclusion keyword are logged and left
						// out of the result.
						if (reportComponent.isAllowedContent(element.getFeedItemHeadline()))
						{
						   log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->"+element.getFeedItemId());
							resultList.add(element);
						}
						else
						{
						   log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->"+element.getFeedItemId()+", title->"+element.getFeedItemHeadline()+", invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
						}
						
						// closeCharCount exists only in the Approach B query, as the column after
						// the text node data. It is read for every row, whether or not the row
						// passed the headline filter.
						if (isUseCharCountClose)
						{
							element.setCloseCharCount(rs.getInt(columnIndex++));
						}
					}
					return resultList;
				}
				
			});
			
			// executeQuery returns Object, so the list is cast here.
			if (((List)resultList).size() > 0 )
			{
				finalResultList.addAll((List)resultList);
			}
		}

		if (isUseCharCountClose)
		{
			//Approach B.	
			sqlStr = SQLHelper.findCandidateArticlesWithCharCountClose(feedInfoIds, targetArticle, targetArticle.getMiddleCharCount());
		}
		else
		{
			//Approach A.
			sqlStr = SQLHelper.findCandidateArticles(feedInfoIds, targetArticle, false, 0);
		}
		
		Object resultList = QH2.executeQuery(sqlStr, new ProxoolPoolHelper.QueryCallbackFunc() {

			// Placeholder order must match the SQL built above. Both queries take the start date
			// and end date. Approach A also takes a minimum and a maximum char count.
			public void setParameters(PreparedStatement stmt) throws SQLException
			{
				int i=0;
				stmt.setString(++i, reportComponent.getStartDateStr());
				stmt.setString(++i, reportComponent.getEndDateStr());
				
				if (!isUseCharCountClose)
				{	
					stmt.setInt(++i, targetArticle.getMinCharCount());
					
					if (targetArticle.isNeedTrim())
					{
						// When the article needs trimming, a large fixed cap replaces the maximum
						// char count, so longer articles still qualify.
						stmt.setInt(++i, 10000000);
					}
					else
					{
						stmt.setInt(++i, targetArticle.getMaxCharCount());
					}
				}
			}

			public Object processResultSet(ResultSet rs) throws SQLException
			{
				List<FeedItemVOv2> resultList = new ArrayList<FeedItemVOv2>();
				
				FeedItemVOv2 element = null;
				
				while(rs.next())
				{
					element = new FeedItemVOv2();
					
					int columnIndex = 1;
					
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
					
               if (reportComponent.isAllowedContent(element.getFeedItemHeadline()))
               {
                  log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", find a candidate article(FeedItemId->"+element.getFeedItemId());
                  resultList.add(element);
               }
               else
               {
                  log.info(":::[autopopulate][ForBestSelection-findCandidateArticles]taskId->"+reportComponent.getTaskId()+", a candidate article(FeedItemId->"+element.getFeedItemId()+", title->"+element.getFeedItemHeadline()+", invalid because contains bad keywords/phase("+reportComponent.getTitleExclusionKeywords()+").");
               }
					
					if (isUseCharCountClose)
					{
						element.setCloseCharCount(rs.getInt(columnIndex++));
					}
				}
				return resultList;
			}
			
		});
		
		if (((List)resultList).size() > 0 )
		{
			finalResultList.addAll((List)resultList);
		}

		return finalResultList;
	}
	
	private List<TaskImageVO> findRelevantTaskImages(StringBuilder relevantTaskIds) throws DBException
	{
		// An empty id list returns null, not an empty list, so callers must check for null.
		if (StringHelper.isEmpty(relevantTaskIds.toString()))
		{
			return null;
		}
		
		Object resultList = QH2.executeQuery(SQLHelper.findRelevantTaskImages(relevantTaskIds), new ProxoolPoolHelper.QueryCallbackFunc() {

			// No bind parameters are set, because the task ids are built into the SQL text.
			public void setParameters(PreparedStatement stmt) throws SQLException
			{

			}

			public Object processResultSet(ResultSet rs) throws SQLException
			{
				List<TaskImageVO> resultList = new ArrayList<TaskImageVO>();
				
				TaskImageVO element = null;
				
				while(rs.next())
				{
					// Column reads must follow the SELECT order produced by
					// SQLHelper.findRelevantTaskImages.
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
					
					log.info(":::[autopopulate][ForBestSelection-findRelevantTaskImages]taskId->"+element.getTaskId()+", feeditemId->"+element.getFeedItemId());

					resultList.add(element);
													
				}
				return resultList;
			}
			
		});
	
		return (List)resultList;
	}
	
	private List<TaskArticleVO> findRelevantTaskArticles(StringBuilder relevantTaskIds) throws DBException
	{
		if (StringHelper.isEmpty(relevantTaskIds.toString()))
		{
			return null;
		}
		
		Object resultList = QH2.executeQuery(SQLHelper.findRelevantTaskArticles(relevantTaskIds), new ProxoolPoolHelper.QueryCallbackFunc() {

			public void setParameters(PreparedStatement stmt) throws SQLException
			{

			}

			public Object processResultSet(ResultSet rs) throws SQLException
			{
				List<TaskArticleVO> resultList = new ArrayList<TaskArticleVO>();
				
				TaskArticleVO element = null;
				
				while(rs.next())
				{
					// Column reads must follow the SELECT order produced by
					// SQLHelper.findRelevantTaskArticles.
					int columnIndex = 1;
					
					element = new TaskArticleVO();
					
					element.setTaskArticleId(rs.getLong(columnIndex++));
					element.setTaskId(rs.getLong(columnIndex++));
					element.setPagesemanticsUrl(rs.getString(columnIndex++));
					element.setContent(rs.getBytes(columnIndex++));
					element.setPagesemantics(rs.getBytes(columnIndex++));
					element.setTitle(rs.getString(columnIndex++));
					element.setCreateDatetime(rs.getTimestamp(columnIndex++));
					element.setLastUpdateDatetime(rs.getTimestamp(columnIndex++));
					element.setFeedItemId(rs.getLong(columnIndex++));
					
					log.info(":::[autopopulate][ForBestSelection-findRelevantTaskArticles]taskId->"+element.getTaskId()+", feeditemId->"+element.getFeedItemId());
					resultList.add(element);
													
				}
				return resultList;
			}
			
		});
	
		return (List)resultList;
	}
	
	
}
