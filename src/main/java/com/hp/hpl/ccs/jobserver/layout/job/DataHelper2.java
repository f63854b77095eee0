/*
 * Reads pending report tasks, builds a ReportComponent for each through the feed-item DAO, and
 * writes generation results, retry state, PDM JSON and step logs back through the generic-report
 * DAO or direct SQL. Both DAO instances are created once in static fields and shared by all
 * callers. When a component carries page-semantics documents, normalizePageSemanticsInList writes
 * each one to disk, has normalizePageSemantics rewrite its image references as inline base64, and
 * parses the result into a PageSemantics object. readGenericReportComponents also keeps a
 * per-thread backlog in AbstractReportGenRequestJob so that a long batch can be split across
 * calls. Most wrappers turn a DBException into a log entry plus false, 0, null or an empty
 * collection instead of throwing.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskPdmJsonLogVO;
import com.hp.hpl.ccs.jobserver.layout.dao.FeedItemDAO;
import com.hp.hpl.ccs.jobserver.layout.dao.FeedItemDAOv8;
import com.hp.hpl.ccs.jobserver.layout.dao.GenericReportDAO;
import com.hp.hpl.ccs.jobserver.layout.dao.QH2;
import com.hp.hpl.ccs.jobserver.layout.dao.SQLHelper;
import com.hp.hpl.ccs.jobserver.layout.helper.IOHelper;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedSubTask;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedTask;
import com.hp.hpl.ccs.jobserver.layout.service.ITaskDuplicatedArticleImageService;
import com.hp.hpl.ccs.jobserver.layout.web.page.vo.TaskSummaryVO;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.Base64Helper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Holds no instance state; every member is static, so all threads share the two DAO fields below.
 */
public class DataHelper2 
{
	private static final Log log = LogFactory.getLog(DataHelper2.class);
	/**
	 * Kept with its concrete type; getFeedItemDAO hands out this same object under the FeedItemDAO
	 * type.
	 */
	private static FeedItemDAOv8 feedItemDAO = new FeedItemDAOv8();
	private static GenericReportDAO genericReportDAO = new GenericReportDAO();
	
	private static FeedItemDAO getFeedItemDAO()
	{
		return feedItemDAO;
	}
	
	public static GenericReportDAO getGenericReportDAO()
	{
		return genericReportDAO;
	}
	
	/**
	 * Reads the configured feed.ids value and passes it unchanged to the DAO lookup. A database
	 * failure yields an empty map rather than an exception, so callers cannot tell a failure from
	 * having no feeds.
	 */
	public static Map<Long, String> findFeedInfo()
	{
		String feedIds = ConfigProperties.getInstance().getString("feed.ids");
		
		try 
		{
			return getFeedItemDAO().findFeedInfo(feedIds);
		} 
		catch (DBException e) 
		{
			log.error(":::[findFeedInfo]msg->" + e.getMessage());
			return new HashMap<Long, String>();
		}
	}
	
	
	
  
   
	/**
	 * Builds components for tasks whose output flag is NONE. startDate and endDate are forwarded
	 * to the DAO lookup, and endDate also picks the dated directory for page-semantics files.
	 * Returns null when the task query failed, and an empty list when no task produced a
	 * component.
	 */
	public static List<ReportComponent> readYahooReportComponents(long startDate, long endDate)
	{
		List<ReportComponent> yahooReportComponents  = new ArrayList<ReportComponent>();
		
		List<UnprocessedTask> reports = null;
		
		try 
		{
			reports = genericReportDAO.findNeedProcessTask(null, CommonConsts.OUTPUT_FLAG.NONE.key());
		} 
		catch (DBException e) 
		{
			log.error(":::[readYahooReportComponents][genericReportDAO.findNeedProcessTask]msg->" + e.getMessage());
			
			e.printStackTrace();
		}
		
		log.info(":::[readYahooReportComponents]Total Number of Reports to be processed->" + (reports != null ? reports.size() : 0));
		
		if(reports == null) return null;
		
		UnprocessedTask report = null;
		ReportComponent reportComponent = null;
		
		for(int i=0; i < reports.size(); i++)
		{
			report = reports.get(i);
			reportComponent = null;
			
			log.info(":::[readYahooReportComponents-EachReportComponent-START]TaskId->" + report.getTaskId() + ", ClientId:" + report.getClientId() + ",TaskNo:" + report.getTaskNo() 
					+ ",Time:" + DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S"));
			
			try 
			{
				// A DAO failure for one task is only logged. reportComponent stays null and the
				// loop moves on, so one bad task does not stop the batch.
				reportComponent = feedItemDAO.findReadyYahooReportComponents(report.getTaskId(), report.getClientId(), report.getTaskNo(), startDate, endDate);
			} 
			catch (DBException e) 
			{
				log.error(":::[readYahooReportComponents][feedItemDAO.findReadyYahooReportComponents]msg->" + e.getMessage());
				
				e.printStackTrace();
			}
			
			if(reportComponent != null)
			{
				// The lookup is given only the task id, client id, task number and date range, so
				// the task's resource ids, options and retry count are copied onto the result
				// here.
				reportComponent.setTaskId(report.getTaskId());
				reportComponent.setResourceId(report.getResourceId());
				reportComponent.setSubResourceId(report.getSubResourceId());
				reportComponent.setDataSelectOptions(report.getDataSelectOptions());
				reportComponent.setGenerateOptions(report.getGenerateOptions());
				// Runs before the component is queued, so every queued component has had its
				// page-semantics files written under the directory for endDate.
				reportComponent.setPageSemanticsMetas(normalizePageSemanticsInList(endDate, reportComponent.getPageSemanticsMetas()));
				reportComponent.setTryTimes(report.getTryTimes());
				
				yahooReportComponents.add(reportComponent);
			}
			
			log.info(":::[readYahooReportComponents-EachReportComponent-END]TaskId->" + report.getTaskId() + ", ClientId:" + report.getClientId() + ",TaskNo:" + report.getTaskNo() 
					+ ",Time:" + DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S"));
		}//-end of for(int i=0; i < reports.size(); i++)
		
		return yahooReportComponents;
	}
	
	
	/**
	 * Mutates each meta in place and returns the same list reference. A failure for one entry is
	 * logged and leaves that meta's PageSemantics unassigned, while the other entries are still
	 * processed.
	 */
	private static List<PageSemanticsMeta> normalizePageSemanticsInList(long endDate, List<PageSemanticsMeta> psms)
	{
		// Null and empty lists are returned as given, with no file access.
		if(psms == null || psms.size() <= 0) return psms;
		
		String _tmpFilePath = null;
		String _targetFilePath = null;
		
		for(PageSemanticsMeta psm : psms)
		{
			try 
			{
				// Both paths come from the same directory call, keyed by endDate and the resource
				// id, so the raw and normalized files sit side by side.
				_tmpFilePath = ResourceHelper.getPageSemanticsFileDir(new Date(endDate), psm.getResourceId()) + "ps-" + psm.getResourceId() + ".htm";
				_targetFilePath = ResourceHelper.getPageSemanticsFileDir(new Date(endDate), psm.getResourceId()) + "ps-" + psm.getResourceId() + "-normalized.htm";
				
				// Creates the parent directory of the raw file. The normalized file shares that
				// directory, so one call covers both.
				FileHelper.makeSureDirExist(_tmpFilePath);
				
				//write the page semantics bytes to the local file
				IOHelper.writeByte2File(_tmpFilePath, psm.getBytes());
				
				//embed the images as base64
				normalizePageSemantics(_tmpFilePath, _targetFilePath);
				
				log.info(":::[readPageSemanticsFor]pageSemantics file->" + _targetFilePath);
				
				// Parsing reads the normalized copy, so any image inlined there is already
				// embedded in the parsed document.
				PageSemantics ps = new PageSemantics(new File(_targetFilePath));
				
				log.info(":::[readPageSemanticsFor]pageSemantics ->" + ps);
				
				psm.setPageSemantics(ps);
			} 
			catch (Exception e) 
			{
				log.error(":::[readPageSemanticsFor]msg->" + e.getMessage());
			}
		}
		
		return psms;
	}
	
	/**
	 * Copies an HTML file line by line in UTF-8 and handles a single matched image src per line,
	 * turning it into an inline base64 data URI. A remote http or https image is first downloaded
	 * to a randomly named .jpg in the ps image folder. If that fails, the address in the alt
	 * attribute, cut at the ￥ separator, is tried instead. A file is read only when it exists
	 * inside ConfigProperties.imagesBasedir; otherwise the matched src attribute is removed. Every
	 * exception is swallowed, so after a failure the output holds only the lines written before
	 * it, and the caller is not told.
	 */
	public static void normalizePageSemantics(String originalPSFile, String outputFile)
	{
		BufferedReader in = null;
		OutputStreamWriter out = null;
				            
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(originalPSFile), "UTF-8"); 

			in = new BufferedReader(isr);

			OutputStream fout = new FileOutputStream(outputFile);
			OutputStream bout = new BufferedOutputStream(fout);
			out = new OutputStreamWriter(bout, "utf-8");
			
			// data holds the current line without its terminator. readLine returns null at end of
			// file, which ends the loop below.
			String data = in.readLine();
			
			String _filePath = null;
			boolean isUseOriginalImage = false;
			
			// Captures the alt attribute's opening in group 1 and its non-blank value in group 2.
			// Only group 2 is used, as the fallback download address.
			final String regexForImageAlt = "(alt=\")\\s*(\\S+)\"s*"; 
			Matcher mOriginal = null;
			String originalImagePath = "";
			
			// The data-image pattern is tried first because the general src pattern would also
			// match src="data:image,..." and take the whole data value as a path.
			final String regexForDataImage = "(src=\"data:image,)\\s*(\\S+)\"s*";
			final String regexForHttpImage = "(src=\")\\s*(\\S+)\"s*";
			
			String _prefix = null;
			// Every rewritten image is labelled jpg here, which matches the .jpg extension given
			// to downloaded temp files.
			final String base64Prefix = "src=\"data:image/jpg;base64,"; 
			
			Matcher m = null;
			boolean isDataImage = false;
			
			String imageType = "jpg";
			
			// Downloaded images land in this folder. The isInsideFolder check further down accepts
			// a file only if the folder resolves to a place under imagesBasedir.
			String tmpImageFolder = FileHelper.combinePath(ConfigProperties.imagesBasedir, ResourceHelper.getImageSubDir("ps")) ;
			String tmpFilePath = "";
			
			while(data != null)
			{
			    // isDataImage records which pattern matched. Below, it decides whether a leading
			    // space is removed along with the path and whether the image file is deleted
			    // afterwards.
			    m = ConverterHelper.extract(data, regexForDataImage);
			    
			    if(m == null)
			    {
			    	m = ConverterHelper.extract(data, regexForHttpImage);
			    	
			    	if(m != null) isDataImage = false;
			    }
			    else
			    {
			    	isDataImage = true;
			    }
			    
			    // Group 1 is the literal attribute opening that is swapped for the base64 prefix,
			    // and group 2 is the raw path or URL.
			    if(m != null)
			    {
			    	_prefix = m.group(1);
			    	
			    	_filePath = m.group(2);
			    	
			    	if(!StringHelper.isEmpty(_filePath))
			    	{
			    		tmpFilePath = _filePath.trim();
			    		
			    		if(tmpFilePath.toLowerCase().startsWith("http://") || tmpFilePath.toLowerCase().startsWith("https://"))
			    		{
			    			//download the file first
			    			//generate a local temp file for downloading
			    			tmpFilePath = tmpImageFolder + File.separator + UUID.randomUUID() + "." + imageType;
		    			
			    			// flag stays false if a download throws, and the check after the try
			    			// treats that the same as a failed download.
			    			boolean flag = false;
			    			
			    			try
			    			{	    				
			    				if(ConfigProperties.enableProxy)
			    				{
			    					flag = WebServiceHelper.download(_filePath, tmpFilePath, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
			    				}
			    				else
			    				{
			    					flag = WebServiceHelper.download(_filePath, tmpFilePath);
			    				}
			    				
			    				// The alt fallback is reached only when the src download reports
			    				// failure. isUseOriginalImage then tells the later replacement
			    				// step to swap in the alt address.
			    				if(!flag)
			    				{
				    				//try the image path from the alt attribute
				    				isUseOriginalImage = true;
				    				mOriginal = ConverterHelper.extract(data, regexForImageAlt);
				    				
				    				if(mOriginal != null)
				    				{
				    					originalImagePath = mOriginal.group(2);
				    					
				    					if(!StringHelper.isEmpty(originalImagePath))
				    					{
				    						//keep only the part before the separator
				    						int index = originalImagePath.indexOf("￥");
				    						
				    						if(index > 0)
				    						{
				    							originalImagePath = originalImagePath.substring(0, index).trim();
				    						}
				    						else
				    						{
				    							originalImagePath = originalImagePath.trim();
				    						}
				    						
				    						//download
				    						if(ConfigProperties.enableProxy)
						    				{
												flag = WebServiceHelper.download(originalImagePath, tmpFilePath, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
						    				}
						    				else
						    				{
						    					flag = WebServiceHelper.download(originalImagePath, tmpFilePath);
						    				}
				    					}
				    				}
			    				}
			    				else
			    				{
			    					isUseOriginalImage = false;
			    				}
			    			}
			    			catch(Exception e)
			    			{
			    				log.error(":::[readPageSemanticsFor]fail to download image file->" + _filePath);
			    				e.printStackTrace();
			    			}
			    			
			    			if(!flag)
			    			{
			    				//neither image could be downloaded, skip this line
			    				data = in.readLine();
			    				
			    				// The next line must be read before continue, because continue
			    				// bypasses the readLine at the bottom of the loop; without it the
			    				// same line would be retried forever.
			    				continue;
			    			}
			    		}//-end if( (tmpFilePath.startsWith("http://") || tmpFilePath.startsWith("https://")) )
			    		
			    		// For remote images tmpFilePath now names the downloaded temp file; for
			    		// local ones it is the trimmed src value itself.
			    		File f = new File(tmpFilePath);
			    		byte[] bytes = null;
			    		
			    		// isInsideFolder can throw IOException. That lands in the outer catch and
			    		// ends the whole copy.
			    		if(f.exists() && isInsideFolder(f, ConfigProperties.imagesBasedir))
			    		{
			    			bytes = FileHelper.readFileBytes(f.getAbsolutePath());
			    			
			    			// Changes src=" or src="data:image, into the jpg base64 prefix.
			    			// StringUtils.replace changes every occurrence in the line, not only
			    			// the matched one.
			    			data = StringUtils.replace(data, _prefix, base64Prefix);
			    			// For data images the pattern allows whitespace after the comma, so
			    			// one leading space is removed together with the path. For example,
			    			// src="data:image, /img/a.jpg" ends as
			    			// src="data:image/jpg;base64,<encoded>".
			    			data = StringUtils.replace(data, ((isDataImage) ? " " : "") + _filePath, Base64Helper.encode(bytes));
			    			
			    			if(isUseOriginalImage)
			    			{
			    				data = StringUtils.replace(data, _filePath, originalImagePath);
			    			}
			    		    
				    		// Image lines are written without a newline, so the rewritten line
				    		// joins the next one in the output. After writing, the image file is
				    		// deleted whenever the plain src pattern matched; this covers
				    		// downloaded temp files and also local files named by a plain src.
				    		out.write(data);
				    		
				    		//delete the local temp file
				    		if(!isDataImage) f.delete();
			    		}//-end if(f.exists())
			    		else
			    		{
			    			//just replace the invalid image path with empty string
			    			data = StringUtils.replace(data, m.group(), "");
			    			
				    		out.write(data);
			    		}
			    		
			    		bytes = null;
			    	}//-end if(!StringHelper.isEmpty(_filePath))
			    	
			    }//-end if(m != null)
			    else
			    {
			    	// Lines with no image reference keep their content and get back the newline
			    	// that readLine stripped.
			    	out.write(data + "\n");
			    }
			    
				data = in.readLine();
				
			}//-end while
				 
		} catch (Exception e) 
		{
		}
		finally
		{
			try
			{
				// Closing the writer first flushes the buffered output; without it the tail of the
				// file would be lost. Both closes share one try, so a failure closing the writer
				// also skips closing the reader.
				if (out != null) out.close();
				if (in != null) in.close();	
				
			} catch (Exception e) {}
		}
	}
	
	
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the check.
	 * The separator is appended to the base so that a sibling with a longer name does not pass:
	 * with base /data/img, /data/img/a.jpg is inside while /data/img2/a.jpg is not.
	 */
	private static boolean isInsideFolder(File f, String baseDir) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Returns the DAO's boolean, or false when it throws DBException, so false stands for both a
	 * database error and a false result from the DAO.
	 */
	public static boolean updatePDFURLByFeedItemId(Long feedItemId, String pdfURL, int generateStatus)
	{
		try 
		{
			return getFeedItemDAO().updatePDFURLByFeedItemId(feedItemId, pdfURL, generateStatus);
		} catch (DBException e) 
		{
			log.error(":::[updatePDFURLByFeedItemId]msg->" + e.getMessage());
			return false;
		}	
	}
	
	/**
	 * Passes a null message to the generic update; any DBException becomes false.
	 */
	public static boolean updateResourceURLByYahooReportId(Long taskId, String resourceURL, int generateStatus, String pdmTaskStartTime,
			String pdmTaskEndTime, long resourceFileSize, int pdmProcessFlag, String resourceTitle, String pdmMetadata) {
		try {
			return getGenericReportDAO()	
					.updateResourceURLByTaskId(taskId, resourceURL, generateStatus, pdmTaskStartTime, pdmTaskEndTime, resourceFileSize, pdmProcessFlag, resourceTitle, pdmMetadata, null);
		} catch (DBException e) {
			log.error(":::[updatePDFURLByYahooReportId]msg->" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Same update as above but also stores generateTime, again with a null message.
	 */
	public static boolean updateResourceURLAndGendateTimeByTaskId(Long taskId, String resourceURL, int generateStatus, String pdmTaskStartTime,
			String pdmTaskEndTime, long resourceFileSize, int pdmProcessFlag, String resourceTitle, String pdmMetadata, Timestamp generateTime) {

		try {
			return getGenericReportDAO().updateResourceURLAndGendateTimeByTaskId(taskId, resourceURL, generateStatus, pdmTaskStartTime,
					pdmTaskEndTime, resourceFileSize, pdmProcessFlag, resourceTitle, pdmMetadata, null, generateTime);
		} catch (DBException e) {
			log.error(":::[updatePDFURLByYahooReportId]msg->" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * A database error is reported as false, the same as an unsuccessful preparation.
	 */
	public static boolean prepare2RetryTaskByYahooReportId(Long taskId)
	{
		try 
		{
			return getGenericReportDAO().prepare2RetryTaskByYahooReportId(taskId);
		} catch (DBException e) 
		{
			log.error(":::[updatePDFURLByYahooReportId]msg->" + e.getMessage());
			return false;
		}		
	}
	
	/**
	 * A failed check comes back as false, so a database error reads as the task not being
	 * retryable.
	 */
	public static boolean canReTryToGenerateResource(Long taskId)
	{
		try 
		{
			return getGenericReportDAO().canReTryToGenerateResource(taskId);
		} catch (DBException e) 
		{
			log.error(":::[updatePDFURLByYahooReportId]msg->" + e.getMessage());
			return false;
		}		
	}
	
	/**
	 * taskIds is passed through as a single string. 0 is returned on error, which callers cannot
	 * tell apart from a zero result of the DAO.
	 */
	public static int updateTasksPDMProcessFlag(String taskIds, int pdmProcessFlag)
	{
		try 
		{
			return genericReportDAO.updateTasksPDMProcessFlag(taskIds, pdmProcessFlag);
		} catch (DBException e) 
		{
			log.error(":::[updateTasksPDMProcessFlag]msg->" + e.getMessage());
			return 0;
		}
	}
	
	
	/**
	 * Errors give 0, the same value a caller would see if the DAO itself returned 0.
	 */
	public static int updateTaskOnContentXmlUrlAndProcessFlag(long taskId, int pdmProcessFlag, String contentXmlUrl, String reqData, String message, int currentTryTimes)
	{
		try 
		{
			return genericReportDAO.updateTaskOnContentXmlUrlAndProcessFlag(taskId, pdmProcessFlag, contentXmlUrl, reqData, message, currentTryTimes);
		} catch (DBException e) 
		{
			log.error(":::[updateTaskOnContentXmlUrlAndProcessFlag]msg->" + e.getMessage());
			return 0;
		}
	}
	
	
	/**
	 * Errors give 0 here as well; the log tag it uses is the one from the method above.
	 */
	public static int resetTaskOnQueryFlagAndResourceStatus(long taskId)
	{
		try 
		{
			return genericReportDAO.resetTaskOnQueryFlagAndResourceStatus(taskId);
		} catch (DBException e) 
		{
			log.error(":::[updateTaskOnContentXmlUrlAndProcessFlag]msg->" + e.getMessage());
			return 0;
		}
	}
	
	
	/**
	 * Turns the boolean update into 1 or 0 for callers that expect an int; a DBException also
	 * gives 0.
	 */
	public static int updateResourceURLByTaskId(Long taskId, String resourceURL, int generateStatus, String pdmTaskStartTime,
			String pdmTaskEndTime, long resourceFileSize, int pdmProcessFlag, String resourceTitle, String pdmMetaData, String message)
	{
		try 
		{
			return genericReportDAO.updateResourceURLByTaskId(taskId, resourceURL, generateStatus, pdmTaskStartTime, pdmTaskEndTime, 
					resourceFileSize, pdmProcessFlag, resourceTitle, pdmMetaData, message) ? 1 : 0;
		} catch (DBException e) 
		{
			log.error(":::[updateResourceURLByTaskId]msg->" + e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Loads the pending tasks for one output type, unless this thread still has a backlog from an
	 * earlier call. It builds a ReportComponent for each task and returns only those that found
	 * valid articles. Tasks without valid articles get their resource row updated with an empty
	 * URL and a status code instead. priority 0 marks an automatic run and any other value a
	 * manual one, in both the log text and triggerType. Returns null when the task query failed,
	 * and may stop early after two minutes, leaving the rest for the next call on this thread.
	 */
	public static List<ReportComponent> readGenericReportComponents(String taskIds, int priority, String outputType, Object taskDuplicatedArticleImageService)
	{
		List<ReportComponent> reportComponents = new ArrayList<ReportComponent>();
		
		int resourceType = 0;
		
		// An unknown output type throws before any database access, so the caller must pass one of
		// the five flag names; matching ignores case.
		if(outputType.equalsIgnoreCase(CommonConsts.OUTPUT_FLAG.PDF.v()))
		{
			resourceType = CommonConsts.OUTPUT_FLAG.PDF.key();
		}
		else if(outputType.equalsIgnoreCase(CommonConsts.OUTPUT_FLAG.HTML.v()))
		{
			resourceType = CommonConsts.OUTPUT_FLAG.HTML.key();
		}
		else if(outputType.equalsIgnoreCase(CommonConsts.OUTPUT_FLAG.MOBILE.v()))
		{
			resourceType = CommonConsts.OUTPUT_FLAG.MOBILE.key();
		}
		else if(outputType.equalsIgnoreCase(CommonConsts.OUTPUT_FLAG.NONE.v()))
		{
			resourceType = CommonConsts.OUTPUT_FLAG.NONE.key();
		} 
		else if(outputType.equalsIgnoreCase(CommonConsts.OUTPUT_FLAG.INBOUNDPDF.v()))
		{
			resourceType = CommonConsts.OUTPUT_FLAG.INBOUNDPDF.key();
		}
		else
		{
			throw new RuntimeException("Wrong output type :" + outputType);
		}
		
		
		// 如果ThreadLocal中有没处理完的任务，首先先处理这部分，不调用数据库查询.
		List<UnprocessedTask> reports = AbstractReportGenRequestJob.myUnprocessedTaskList.get();
		
		// On the backlog path, taskIds and resourceType are ignored, so backlog tasks keep
		// whatever output type they were loaded with.
		if(null == reports || reports.size() == 0){
			try 
			{
				reports = genericReportDAO.findNeedProcessTask(taskIds, resourceType);
				
			} catch (DBException e) 
			{
				log.error(":::[readGenericReportComponents][genericReportDAO.findNeedProcessTask]msg->" + e.getMessage());
				
				e.printStackTrace();
			}			
		} else {
			AbstractReportGenRequestJob.myUnprocessedTaskList.set(null);   // 清空ThreadLocal中的未处理列表
			log.info(":::[readGenericReportComponents] get unprocessed task from threadlocal .....");
		}
		
		log.info(":::[readGenericReportComponents]Total Number of GenericReports to be processed->" + (reports != null ? reports.size() : 0));
		
		// A failed query leaves reports null and the method returns null, not an empty list. An
		// empty backlog or query result gives an empty list.
		if(reports == null) return null;
		
		UnprocessedTask report = null;
		ReportComponent reportComponent = null;
		
		long startDate = 0;
		long endDate = 0;
		boolean isAddSucesss = false;
		
		long startTime = System.currentTimeMillis();
		
		for(int i=0; i < reports.size(); i++)
		{
			report = reports.get(i);
			reportComponent = null;
			
			// The task id is added to the shared runningSet before any work on it; nothing in this
			// method removes it.
			isAddSucesss = AbstractReportGenRequestJob.runningSet.add(report.getTaskId());
			
			//record the log
			ReportCalcLogVO logVo = new ReportCalcLogVO();
			logVo.setTaskId(report.getTaskId());
			logVo.setClientId(report.getClientId());
			logVo.setResourceId(report.getResourceId() + "");
			logVo.setStepCommentsStr("Start searching reports" + ((priority == 0) ? "--auto" : "--manual"));
			logVo.setCreateDatetime(DateHelper.now());
			
			// A failed log insert is logged and ignored, so logging problems do not block
			// component generation.
			try 
			{
				insertReportCalcLogToDB(logVo);
			}
			catch (DBException e) 
			{
				log.error(":::[readGenericReportComponents][insertReportCalcLogToDB]msg->" + e.getMessage());
				e.printStackTrace();
			}
			
			log.info(":::[autopopulate][readGenericReportComponents-EachReportComponent-START]TaskId->" + report.getTaskId() + ", ClientId:" + report.getClientId() + ",TaskNo:" + report.getTaskNo() 
					+ ",Time:" + DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S"));
			
			// An explicit window is used only when its start time is positive, and its end is then
			// taken as stored. Otherwise the window runs from ConverterHelper.getSomeday(now, -1)
			// to the day end of getSomeday(now, 0).
			if(report.getDataSelectOptions() != null && report.getDataSelectOptions().getStartDatetime() > 0)
			{
				startDate = report.getDataSelectOptions().getStartDatetime();
				endDate = report.getDataSelectOptions().getEndDatetime();
			}
			else
			{
				Date someday = ConverterHelper.getSomeday(System.currentTimeMillis(), -1);
				
				startDate = someday.getTime();
				
				someday = ConverterHelper.getSomeday(System.currentTimeMillis(), 0);
				
				endDate = DateHelper.dayEnd(someday).getTime();
			}
			
			// The chosen window is written back into the task's options, so the lookups below and
			// the component, which receives these same options, see the same dates.
			report.getDataSelectOptions().setStartDatetime(startDate);
			report.getDataSelectOptions().setEndDatetime(endDate);
			
			//get sub tasks
			SortedSet<UnprocessedSubTask> subTasks = null;
			
			try
			{
				// Sub-tasks are attached before the lookup. If loading them fails, the task keeps
				// whatever sub-task set it already had and processing continues.
				subTasks = genericReportDAO.findNeedProcessSubTask(report.getTaskId());
				
				report.setSubTasks(subTasks);
			}
			catch (DBException e) 
			{
				log.error(":::[readGenericReportComponents][genericReportDAO.findNeedProcessSubTask]msg->" + e.getMessage());
				
				e.printStackTrace();
			}
			
			//real start work to generate report component
			if(resourceType == CommonConsts.OUTPUT_FLAG.INBOUNDPDF.key())
			 
			{
				// Inbound PDF tasks skip the template-based choice below and use their own lookup.
				try 
				{
					reportComponent = feedItemDAO.findReadyInboundpdfReportComponents(report);
				} 
				catch (DBException e) 
				{
					log.error(":::[readGenericReportComponents][feedItemDAO.findReadyInboundpdfReportComponents]msg->" + e.getMessage());
					
					e.printStackTrace();
				}
				
				
			}
			else
			{
				//non Inbound PDF
				
				//advanced selection only for the listed templates with a user defined rule
				if(!report.getGenerateOptions().getTemplateName().toLowerCase().contains("tdr") 
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("pdm") 
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("topicselector")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("magictemplate")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("kidtowntemplate")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("worldofwondertemplate")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("youcantemplate")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("nbc-")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("funlandtemplate_")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("lesechos")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("livingspaceadtemplates")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("tododilbertdailytemplates")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("tododilbertsundaytemplates")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("tododilbertweeklytemplates")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("weekofdilberttemplates")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("weekoffbofwtemplates") 
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("weekofgarfieldtemplates")
						&& !report.getGenerateOptions().getTemplateName().toLowerCase().contains("forbesonepagetemplates")     
						|| StringHelper.isEmpty(report.getGenerateOptions().getUserDefinedRule()))
				{
					// Because && binds tighter than ||, the standard lookup runs when the
					// lower-cased template name contains none of the listed markers, or when the
					// user-defined rule is empty. The best-selection branch runs only for a listed
					// template with a non-empty rule. For example, template "PDM-Daily" with rule
					// "x" takes best selection, while the same template with an empty rule stays
					// here.
					try 
					{
						reportComponent = feedItemDAO.findReadyGenericReportComponents(report);
					} 
					catch (DBException e) 
					{
						log.error(":::[readGenericReportComponents][feedItemDAO.findReadyGenericReportComponents]msg->" + e.getMessage());
						
						e.printStackTrace();
					}
				}
				else
				{
					//Use advance select
					log.info("[autopopulate]TaskId->" + report.getTaskId() + ", templateName->" + report.getGenerateOptions().getTemplateName());
					
					try 
					{
						// Unlike the other lookups, this catches every Exception. A failure while
						// saving used articles and images, including a failed cast of the untyped
						// service argument, is logged, and the component already found is still
						// kept.
						reportComponent = feedItemDAO.findReadyGenericReportComponentsForBestSelection(report);
						
						// The service is optional; when it is null, used articles and images are
						// not recorded.
						if(taskDuplicatedArticleImageService != null && reportComponent != null)
						{
							log.info("[autopopulate]TaskId->" + report.getTaskId() + ", saveTask Articles and Images");
							
							((ITaskDuplicatedArticleImageService)taskDuplicatedArticleImageService).saveUsedArticleAndImage(reportComponent.getSystemRules());
						}
						
					} 
					catch (Exception e) 
					{
						log.error(":::[readGenericReportComponents][feedItemDAO.findReadyGenericReportComponentsForBestSelection]msg->" + e.getMessage());
						
						e.printStackTrace();
					}
				}//-end else
			}//-end else
			
			// A task whose lookup failed or found nothing produces no component, no status update
			// and no end log entry.
			if(reportComponent != null)
			{
				reportComponent.setTriggerType((priority == 0) ? "--auto" : "--manual");
				reportComponent.setTaskId(report.getTaskId());
				reportComponent.setDataSelectOptions(report.getDataSelectOptions());
				reportComponent.setPageSemanticsMetas(normalizePageSemanticsInList(endDate, reportComponent.getPageSemanticsMetas()));
				reportComponent.setTryTimes(report.getTryTimes());
				
				// The effective priority is the larger of the caller's and the task's: caller 5
				// with task 3 gives 5, and caller 0 with task 3 gives 3.
				if(report.getGenerateOptions() != null) 
				{
					//only use the larger one
					if(priority > report.getGenerateOptions().getPriority())
					{
						reportComponent.setPriority(priority);
					}
					else
					{
						reportComponent.setPriority(report.getGenerateOptions().getPriority());
					}
				}
				else
				{
					//no generate options, use the given priority
					reportComponent.setPriority(priority);
				}
				
				log.info(":::[autopopulate]TaskId->" + report.getTaskId() + ", raw priority(generationOption)->" + ((report.getGenerateOptions() != null) ? report.getGenerateOptions().getPriority() : null) + 
						", priority(manual)->" + priority + ", priority(final)->" + reportComponent.getPriority());
				
				// Only components that found valid articles are returned; the others are closed
				// out in the database here.
				if(reportComponent.isFoundValidArticlesForPdf())
				{	
					reportComponents.add(reportComponent);
				}
				else
				{
					String dateTime = DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S");
					StringBuilder messages = new StringBuilder();
					
					// Messages are joined with single spaces and no trailing space, so ["a", "b"]
					// becomes "a b".
					if(reportComponent.getMessages() != null && reportComponent.getMessages().size() > 0)
					{
						for(int jj=0; jj < reportComponent.getMessages().size(); jj++)
						{
							messages.append(reportComponent.getMessages().get(jj));
							
							if(jj != (reportComponent.getMessages().size() - 1))
							{
								messages.append(" ");
							}
						}
					}
					
					// The status starts as not-found-valid-articles and becomes
					// no-updated-articles when the DAO's isAllArticleUpdate returns 0.
					int pdfSuccessFlag = CoreConsts.COMMON_RETURN_FLAG.NOT_FOUND_VALID_ARTICLES.getValue();
					try 
					{
						//check the article is updated or not
						if(getFeedItemDAO().isAllArticleUpdate(reportComponent.getTaskId()) == 0 ){
							pdfSuccessFlag = CoreConsts.COMMON_RETURN_FLAG.NO_UPDATE_ARTCLES.getValue();
						}
						
						// Start and end time are set to the same moment and the file size to 0
						// because no resource was produced; the PDM flag is reset to NOT_START.
						getGenericReportDAO().updateResourceURLByTaskId(reportComponent.getTaskId(), "", pdfSuccessFlag, dateTime, dateTime, 0, CoreConsts.PDM_PROCESS_FLAG.NOT_START.v(), null, null, messages.toString());
						
						log.info(":::[autopopulate][readGenericReportComponents-EachReportComponent-END]TaskId->" + report.getTaskId() + ", it doesn't have valid articles.");
						
						
						//record the log
						logVo = new ReportCalcLogVO();
						logVo.setTaskId(reportComponent.getTaskId());
						logVo.setClientId(reportComponent.getClientId());
						logVo.setResourceId(reportComponent.getResourceId() + "");
						logVo.setStepCommentsStr("it doesn't have valid articles." + ((priority == 0) ? "--auto" : "--manual"));
						logVo.setCreateDatetime(DateHelper.now());
						
						insertReportCalcLogToDB(logVo);
						
					} 
					catch (DBException e) 
					{
						log.error(":::[readGenericReportComponents][getGenericReportDAO().updateResourceURLByTaskId]msg->" + e.getMessage());
						
						e.printStackTrace();
					}
				}
				
				//record the log
				logVo = new ReportCalcLogVO();
				// This end entry is written for every non-null component, including ones already
				// closed out for lacking articles, so those tasks get two closing log entries.
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				logVo.setStepCommentsStr("End searching reports" + ((priority == 0) ? "--auto" : "--manual"));
				logVo.setCreateDatetime(DateHelper.now());
				
				try 
				{
					insertReportCalcLogToDB(logVo);
				}
				catch (DBException e) 
				{
					log.error(":::[readGenericReportComponents][insertReportCalcLogToDB]msg->" + e.getMessage());
					e.printStackTrace();
				}
			}//-end if(reportComponent != null)
			
			log.info(":::[autopopulate][readGenericReportComponents-EachReportComponent-END]TaskId->" + report.getTaskId() + ", ClientId:" + report.getClientId() + ",TaskNo:" + report.getTaskNo()
					+ ",Time:" + DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S"));
			
			
			// 如果已经在此过程中超过了2分钟，代表上面的代码中已经有一部分ReportComponent 处理完了。
			// 开始发送给PDF引擎模块
			// 如果没有，则代表上面没有找到任何可用的ReportComponent, 需要进行下一轮loop的查询
			if(i < (reports.size() - 1) && reportComponents.size() > 0 && (System.currentTimeMillis() - startTime) > 2*60*1000 ){
				
				// The budget is 2*60*1000 = 120000 ms, measured from before the first task. The
				// check runs only after a task finishes, so a single slow task can run well past
				// it.
				log.error(":::[autopopulate] timeout, first send " + reportComponents.size() + " to generate PDF...");
				
				// Tasks after index i are copied into a new list that becomes this thread's
				// backlog. With 10 tasks and a break at i = 3, tasks 4 to 9, six in all, wait for
				// the next call.
				int index = i;
				List<UnprocessedTask> leftUnprocessedList = new ArrayList<UnprocessedTask>();
				for(int j = index + 1 ; j <reports.size();j++){
					leftUnprocessedList.add(reports.get(j));
				}
				AbstractReportGenRequestJob.myUnprocessedTaskList.set(leftUnprocessedList);
				break;//直接退出查询上述列表的循环
			}
			
		}//-end for(int i=0; i < reports.size(); i++)
		
		return reportComponents;
	}
	
	/**
	 * Binds five parameters in the order task id, client id, resource id, step comments as bytes
	 * and create time; this order must match the statement from SQLHelper.insertReportCalcLogToDB.
	 * Unlike most wrappers here, errors propagate as DBException.
	 */
	public static void insertReportCalcLogToDB(final ReportCalcLogVO logVo) throws DBException 
	{
		if (log.isDebugEnabled()) 
		{
			log.debug(":::[insertReportCalcLogToDB] fired...");
		}
		
		QH2.executeUpdate(SQLHelper.insertReportCalcLogToDB(),
				new ProxoolPoolHelper.UpdateCallbackFunc() 
				{
					@Override
					public void setParameters(PreparedStatement stmt)throws SQLException 
					{
						int index = 0;
						
						stmt.setLong(++index, logVo.getTaskId());
						stmt.setString(++index, logVo.getClientId());
						stmt.setString(++index, logVo.getResourceId());
						stmt.setBytes(++index, logVo.getStepComments());
						stmt.setTimestamp(++index, logVo.getCreateDatetime());
					}
		});
	}
	
	/**
	 * Returns every log row for the task, or an empty list when there are none. The list is built
	 * inside the result-set callback, and the cast at the end expects executeQuery to hand that
	 * list back.
	 */
	public static List<TaskPdmJsonLogVO> getPdmJsonByTaskId(final Long taskId) throws DBException{
		
		final String sql = "select PDM_JSON_ID , TASK_ID , PDM_JSON from TASK_PDM_JSON_LOG where TASK_ID = ?";
		Object obj = QH2.executeQuery(sql, new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				stmt.setLong(1, taskId);
			}
			
			public Object processResultSet(ResultSet rs) throws SQLException {
				List<TaskPdmJsonLogVO> vos = new ArrayList<TaskPdmJsonLogVO>();
				TaskPdmJsonLogVO vo = null;
				while (rs.next()) {
					vo = new TaskPdmJsonLogVO();
					
					vo.setPdmJsonId(rs.getLong("PDM_JSON_ID"));
					vo.setTaskId(rs.getLong("TASK_ID"));
					vo.setPdmJson(rs.getString("PDM_JSON"));
					
					vos.add(vo);
				}
				log.info(":::[getPdmJsonByTaskId] getPdmJsonByTaskId->" + vos.size() + " would be processed.");
				return vos;
			}
		});
		return (List<TaskPdmJsonLogVO>) obj;
	}
	
	/**
	 * Decides between update and insert by first reading the existing rows. The update rewrites
	 * PDM_JSON on every row with this task id, while the insert adds one row and does not set
	 * PDM_JSON_ID.
	 */
	public static void storePdmJsonToDB(final TaskPdmJsonLogVO logVo) throws DBException 
	{
		if (log.isDebugEnabled()) 
		{
			log.debug(":::[storePdmJsonToDB] fired...");
		}
		
		List<TaskPdmJsonLogVO> existedLogs = DataHelper2.getPdmJsonByTaskId(logVo.getTaskId());
		
		if(null != existedLogs && existedLogs.size() != 0){
			// update
			DataHelper2.updatePdmJsonToDB(logVo);
		}else{
			//insert
			DataHelper2.insertPdmJsonToDB(logVo);
		}
	}
	
	/**
	 * Parameters follow the column list: TASK_ID first, then PDM_JSON.
	 */
	public static void insertPdmJsonToDB(final TaskPdmJsonLogVO logVo) throws DBException {
		final String sql = "INSERT INTO TASK_PDM_JSON_LOG (TASK_ID , PDM_JSON) VALUES (? ,? )";
		QH2.executeUpdate(sql, new ProxoolPoolHelper.UpdateCallbackFunc() 
		{
					@Override
					public void setParameters(PreparedStatement stmt)throws SQLException 
					{
						int index = 0;
						stmt.setLong(++index, logVo.getTaskId());
						stmt.setString(++index, logVo.getPdmJson());
					}
		});
	}
	
	/**
	 * The JSON is bound first and the task id second, following the SET clause and then the WHERE
	 * clause.
	 */
	public static void updatePdmJsonToDB(final TaskPdmJsonLogVO logVo) throws DBException {
		final String sql = "UPDATE TASK_PDM_JSON_LOG set PDM_JSON = ? where TASK_ID = ?";
		QH2.executeUpdate(sql, new ProxoolPoolHelper.UpdateCallbackFunc() 
		{
					@Override
					public void setParameters(PreparedStatement stmt)throws SQLException 
					{
						int index = 0;
						stmt.setString(++index, logVo.getPdmJson());
						stmt.setLong(++index, logVo.getTaskId());
					}
		});
	}
	
	/**
	 * On a database error the initial empty list is returned, so an error looks the same as having
	 * no summaries.
	 */
	public static List<TaskSummaryVO> getTaskSummary(Timestamp queryDate)
	{
		List<TaskSummaryVO> taskSummaryVOs = new ArrayList<TaskSummaryVO>();
		try 
		{
			taskSummaryVOs = genericReportDAO.getTaskSummary(queryDate);
		} 
		catch (DBException e) 
		{
			e.printStackTrace();
		}
		
		return taskSummaryVOs;
	}
	
	
	/**
	 * Manual entry point: normalizes a fixed local file, then parses the result, printing any
	 * parse errors.
	 */
	public static void main(String[] args)
	{
		normalizePageSemantics("d:/newPs.html", "d:/1.html");
		
		try {
			new PageSemantics(new File("d:/1.html"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查article是否已经全部更新，出现异常返回-1;
	 */
	public static int isAllArticleUpdate(Long taskID) 
	{
		// Catches any Exception, not only DBException, so -1 also covers runtime failures inside
		// the DAO.
		try 
		{
			return getFeedItemDAO().isAllArticleUpdate(taskID);
		} 
		catch (Exception e) 
		{
			log.error(":::[isAllArticleUpdate]msg->" + e.getMessage());
			return -1;
		}		
	}
	
	/**
	 * Errors are only logged; callers get no sign of whether the timestamp was stored.
	 */
	public static void updateContentXmlGenDateTimeByTaskId(Long taskId, String dateTime)
	{
		try 
		{
			genericReportDAO.updateContentXmlGenDateTimeByTaskId(taskId, dateTime);
		} 
		catch (DBException e) 
		{
			log.error(":::[updateContentXmlGenDateTimeByTaskId]msg->" + e.getMessage());
		}
	}
	
	/**
	 * Binds fifteen parameters in a fixed order that must match
	 * SQLHelper.insertArticleSelectionStepToDB. The byte-array fields are handed to setBytes as
	 * they are.
	 */
	public static void insertArticleSelectionStepToDB(final ArticleSelectionStepVO stepVo) throws DBException 
	{
		if (log.isDebugEnabled()) 
		{
			log.debug(":::[insertArticleSelectionStepToDB] fired...");
		}
		
		QH2.executeUpdate(SQLHelper.insertArticleSelectionStepToDB(),
				new ProxoolPoolHelper.UpdateCallbackFunc() 
				{
					@Override
					public void setParameters(PreparedStatement stmt)	throws SQLException 
					{
						int index = 0;

						stmt.setInt(++index, stepVo.getStepType());
						stmt.setLong(++index, stepVo.getTaskId());
						stmt.setString(++index, stepVo.getPublication());
						stmt.setString(++index, stepVo.getClientId());
						stmt.setString(++index, stepVo.getResourceId());
						stmt.setTimestamp(++index, stepVo.getCreateDatetime());
						stmt.setBytes(++index, stepVo.getScore());
						// A null duration is stored as 0 rather than SQL NULL, since setLong takes
						// a primitive long.
						stmt.setLong(++index, stepVo.getDuration()!=null?stepVo.getDuration():0L);
						stmt.setBytes(++index, stepVo.getStepComments());
						stmt.setBytes(++index, stepVo.getArticleFilter());
						stmt.setBytes(++index, stepVo.getParameters());
						stmt.setBytes(++index, stepVo.getArticleIn());
						stmt.setBytes(++index, stepVo.getArticleOut());
						stmt.setString(++index, stepVo.getZipUrl());
						stmt.setBytes(++index, stepVo.getFeedItemIdList());
					}
		});
		
	}
}
