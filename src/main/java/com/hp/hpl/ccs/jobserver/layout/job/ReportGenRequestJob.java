/*
 * Turns queued report components into PDF-generation tasks and posts them to a PDM service.
 * composeBatchRequests handles each component in turn. It can run user-defined rules through a
 * Drools session, writes a content.xml and picks a template. It may split that file, zips it with
 * its images, uploads the zip and builds a JsonTask. sendBatchRequests serializes those tasks,
 * posts them in one request and records a process flag for each task. The static runningStatus
 * flag keeps runs exclusive. The static SEQ_NO numbers content.xml file names and is shared with
 * separateContent.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.I18nHelper;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.job.JobResource;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskPdmJsonLogVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Specials;
import com.hp.hpl.ccs.jobserver.layout.meta.JsonTask;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.meta.ReqData;
import com.hp.hpl.ccs.jobserver.layout.pdm.PDFArticle;
import com.hp.hpl.ccs.jobserver.layout.pdm.PDFContent;
import com.hp.hpl.ccs.jobserver.layout.pdm.PDMConverter;
import com.hp.hpl.ccs.jobserver.layout.pdm.PdmContentXmlUtil;
import com.hp.hpl.ccs.jobserver.layout.service.ITaskDuplicatedArticleImageService;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.rule.model.RuleEngineArticle;
import com.hp.hpl.ccs.rule.model.RuleEngineCalcResult;
import com.hp.hpl.ccs.rule.model.UserDefinedRule;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.ccs.util.UdrUtil;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.drools.logger.KnowledgeRuntimeLogger;
import org.drools.logger.KnowledgeRuntimeLoggerFactory;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.StatelessKnowledgeSession;

/**
 * report generation job
 *
 */
public class ReportGenRequestJob extends AbstractReportGenRequestJob {
	/**
	 * Sequence number passed to ResourceHelper.getContentXMLFileName. It is static, so all
	 * instances share it. It advances only after a task is built and wraps to 0 before it can
	 * overflow.
	 */
	private static int SEQ_NO = 0;

	private static String CHINESE_TEMPLATE_SUFFIX = "_ZH";

	/**
	 * Static so every instance sees one flag, and volatile so a flag set on one thread is read on
	 * another; setExclusiveFlag, clearExclusiveFlag and continueProcessing all go through it.
	 */
	private static volatile boolean runningStatus = false;
	/**
	 * Injected by bean name and used only by statefulRengine, which disposes the session at the
	 * end of its run.
	 */
	@Resource(name = "tdrStatefulKSession")
	private StatefulKnowledgeSession tdrStatefulKSession;  //if auto-populate is ON, calculate and set article words count
	
	/**
	 * Used by composeBatchRequests; its three globals are replaced with fresh lists before every
	 * execute, so results never carry over between components.
	 */
	@Resource(name = "tdrStatelessKSession")
	private StatelessKnowledgeSession tdrStatelessKSession;//if auto-populate is ON, calculate and set article words count
	
	@Resource(name="taskDuplicatedArticleImageService")
	private ITaskDuplicatedArticleImageService taskDuplicatedArticleImageService;
	
	@Override
	public ITaskDuplicatedArticleImageService getTaskArticleImageService(){
		return taskDuplicatedArticleImageService;
	}
	
	@Override
	public boolean continueProcessing() {
		// True only while no run has set the exclusive flag.
		return !runningStatus;
	}

	@Override
	public void setExclusiveFlag() {
		runningStatus = true;
	}

	@Override
	public void clearExclusiveFlag() {
		runningStatus = false;
	}

	@Override
	public String getOutputType() {
		return CommonConsts.OUTPUT_FLAG.PDF.v();
	}
	
	/**
	 * Decide the current template name based on default english template
	 * @param pdfContent
	 * @param baseTemplateName
	 * @return
	 */
	private String getCurrentTemplateName(final PDFContent pdfContent,
			String baseTemplateName) {
		// Builds the name from the base name without ".xml", then a language tag, a column count
		// and "_banner.xml". For example, "Report.xml" with column "2" and English titles gives
		// "Report_EN_2col_banner.xml". Chinese titles with no column give
		// "Report_ZH_3col_banner.xml". The base name must contain ".xml", or lastIndexOf returns
		// -1 and substring throws. The caller must set generate options on pdfContent first.
		boolean isChinesePDF = isChinesePDF(pdfContent);
		int index = baseTemplateName.lastIndexOf(".xml");
		String fileName = baseTemplateName.substring(0, index);
		StringBuilder templateName = new StringBuilder();
		templateName.append(fileName).append("_");
		if (isChinesePDF) {
			templateName.append("ZH");
		} else if(!templateName.toString().toLowerCase().contains("_sp") ){ //if the base template contains _sp, don't include EN
			templateName.append("EN");
		}
		// Only matters when no language tag was added; otherwise a separator goes between the tag
		// and the column part.
		if (!templateName.toString().endsWith("_")) {
			templateName.append("_");
		}
		if (!StringHelper.isEmpty(pdfContent.getGenerateOptions().getColumn())) {
			templateName.append(pdfContent.getGenerateOptions().getColumn()).append(
					"col");
		} else {
			templateName.append("3col");
		}
		templateName.append("_").append("banner");
		templateName.append(".xml");
		return templateName.toString(); 
	}
	
	/**
	 * Judge whether the pdf is a chinese  news paper which contains the description
	 * other languages are judged as the english pdf template
	 * the function will only return true while one of 
	 * the articles' title has chinese characters
	 * @param pdfContent
	 * @return
	 */
	public static boolean isChinesePDF(final PDFContent pdfContent) {
		// Returns true at the first article whose title, or whose first paragraph when the title
		// is empty, contains Chinese characters as judged by I18nHelper. Articles with neither a
		// title nor paragraphs are skipped, and an empty article list gives false.
		boolean isChinesePDF = false;
		String tmpStr = null;
		for (PDFArticle article : pdfContent.getArticles()) {
			tmpStr = null;
			if(null == article.getTitle() || StringUtils.isEmpty(article.getTitle()))
			{
				if(article.getParas().size() >0)
				{
					tmpStr = article.getParas().get(0); //use the first paragraph instead
				}
				//for no title articles
				log.info("@@@@@@@@@@@@@@@@@@@@@@@@@ in the ReportGenRequestJob, article's title is empty and paras's size = 0 ");
			}
			else
			{
				tmpStr = article.getTitle();
			}
			if(null == tmpStr)
				continue;
			// Overwritten for each article, but the break below stops at the first true, so any
			// matching article decides the result.
			isChinesePDF = I18nHelper.containChineseString(tmpStr);
			log.info("@@@@@@@@@@@@@@@@@@@@@@@@@ in the ReportGenRequestJob, title is " + tmpStr + " has chinese?" + isChinesePDF );
			if (isChinesePDF) {
				break;
			}
		}
		return isChinesePDF;
	}


	@Override
	public Object composeBatchRequests(List<ReportComponent> reportComponents) {
		// Taken once, so every content.xml name in this batch shares one timestamp and differs
		// only by SEQ_NO.
		Date now = DateHelper.now();
		PDFContent eachReportPdfContent = null;
		String contentXMLPath = null;

		String slice1LocalAddress = null;
		String slice2LocalAddress = null;
		boolean downloadFlag = false;
		// Never changed, so every task gets task id 0; the component's own id goes into the
		// resource id through setAdditionalInfoForYahooReport.
		long _id = 0;
		ReqData reqData = null;
		List<JsonTask> jsonTasks = new ArrayList<JsonTask>();

		List<String> localFilesList = null;
		String zipPath = null;
		int expiredMilliseconds = -1702967296;
		String s3Url = null;
		// Each component yields at most one JsonTask. The component is skipped when no content
		// exists and it is not yet timed out, and also when content.xml generation fails.
		for (ReportComponent reportComp : reportComponents) {
			
			//record the start step in the report calc log
			try {
				ReportCalcLogVO reportCalcLogVO = new ReportCalcLogVO();
				reportCalcLogVO.setTaskId(reportComp.getTaskId());
				reportCalcLogVO.setClientId(reportComp.getClientId());
				reportCalcLogVO.setResourceId(reportComp.getResourceId()+"");
				reportCalcLogVO.setStepCommentsStr("Start Generate Content.xml" + reportComp.getTriggerType()) ;
				reportCalcLogVO.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(reportCalcLogVO);
			} catch (DBException e1) {
				e1.printStackTrace();
			}
			
			// isNeedGenPdf decides whether the built task is queued or the resource is marked as
			// having no valid articles; isGeneratedForRuleEngine is copied onto the PDF content.
			boolean isNeedGenPdf = false;
			boolean isGeneratedForRuleEngine = false;
			final List<String> messagesForTask = new ArrayList<String>();

			/*  --auto-populate feature --- */
			if(!StringHelper.isEmpty(reportComp.getGenerateOptions().getUserDefinedRule())) {
				log.info(":::[autopopulate][ReportGenRequestJob]===================================");
				log.info(":::[autopopulate][ReportGenRequestJob]The user defined rule - " + reportComp.getGenerateOptions().getUserDefinedRule());
				log.info(":::[autopopulate][ReportGenRequestJob]===================================");

				// A rule value starting with "http", in any case, is downloaded to a temporary
				// file; anything else is read as a local file path.
				List<UserDefinedRule> udrs = null;
				
				if(reportComp.getGenerateOptions().getUserDefinedRule().toLowerCase().startsWith("http")){
					// A random UUID name in the working directory keeps concurrent downloads
					// apart. The file is deleted whether or not the download worked.
					File tempRuleFile = new File(UUID.randomUUID() + ".xml"); 
					boolean isDownloaded = false;
					try {
						if(com.hp.hpl.ccs.helper.ConfigProperties.enableProxy){
							isDownloaded = WebServiceHelper.download(reportComp.getGenerateOptions().getUserDefinedRule(),
							     tempRuleFile.getAbsolutePath(),
								com.hp.hpl.ccs.helper.ConfigProperties.proxyHost, com.hp.hpl.ccs.helper.ConfigProperties.proxyPort);
						}
						else{
							isDownloaded = WebServiceHelper.download(reportComp.getGenerateOptions().getUserDefinedRule(), tempRuleFile.getAbsolutePath());
						}
					} catch (Exception e) {
						
						log.info(":::[autopopulate][ReportGenRequestJob]===================================");
						log.info(":::[autopopulate][ReportGenRequestJob]fail to download user defined rule whose link is " + reportComp.getGenerateOptions().getUserDefinedRule());
						log.info(":::[autopopulate][ReportGenRequestJob]===================================");
						e.printStackTrace();
					}
					// When the download fails, udrs stays null and the engine is skipped.
					// isNeedGenPdf then stays false, so any task built later is not queued and the
					// resource is marked as having no valid articles.
					if(isDownloaded)
					{
						udrs = UdrUtil.readFromLocalFile(tempRuleFile.getAbsolutePath());
					}
					tempRuleFile.delete();
				}
				else
				{
					udrs  = UdrUtil.readFromLocalFile(reportComp.getGenerateOptions().getUserDefinedRule());
				}
				if(udrs != null && udrs.size()>0)
				{
					log.info(":::[autopopulate][ReportGenRequestJob]===================================");
					log.info(":::[autopopulate][ReportGenRequestJob] start to calculate with rule engine ");
					log.info(":::[autopopulate][ReportGenRequestJob]===================================");
					
					// The fact list holds the usable rules, one RuleEngineArticle per page
					// semantics meta numbered from 0 with its word count, and one empty result
					// object.
					List<Object> factList = new ArrayList<Object>();
					for(UserDefinedRule udr : udrs){
						// Rules with definition errors pass their errors into the task messages.
						// Disabled or hidden rules are dropped silently.
						if(udr.isDefinitionError()){
							messagesForTask.addAll(udr.getErrorList());
							continue;
						}
						if(!udr.isEnabled()){
							continue;
						}
						if(udr.isNotShown()) {
							continue;
						}
						log.info(":::[autopopulate][ReportGenRequestJob]udr, arg1->" + udr.getArg1() + ", arg2->" + udr.getArg2());
						factList.add(udr);
					}
					
					int articleSeq = 0;
					for (PageSemanticsMeta psm : reportComp
							.getPageSemanticsMetas()) {
						RuleEngineArticle rea = new RuleEngineArticle(
								articleSeq++, psm.getWordCount());
						log.info(":::[autopopulate][ReportGenRequestJob]RuleEngineArticle, articleSeq->" + rea.getSequence() + ", wordCount->" + rea.getWordCount());
						factList.add(rea);
					}
					List<String> messages = new ArrayList<String>();
					List<RuleEngineArticle> matchedArticleList = new ArrayList<RuleEngineArticle>();
					List<RuleEngineArticle> articleList = new ArrayList<RuleEngineArticle>();
					// Globals must be set before execute so the rules have lists to write messages
					// and matches into.
					tdrStatelessKSession.setGlobal("messages", messages);
					tdrStatelessKSession.setGlobal("matchedArticleList",
							matchedArticleList);
					tdrStatelessKSession.setGlobal("allArticleList", articleList);

					RuleEngineCalcResult calculateResult = new RuleEngineCalcResult();
					factList.add(calculateResult);

					tdrStatelessKSession.execute(factList);
					messagesForTask.addAll(messages);
					// Set whenever the engine ran; nothing in this method reads matchedArticleList
					// or calculateResult afterwards.
					isNeedGenPdf = true ;
					log.info(":::[autopopulate][ReportGenRequestJob]isNeedGenPdf->" + isNeedGenPdf);
					log.info(":::[autopopulate][ReportGenRequestJob]===================================");
					log.info(":::[autopopulate][ReportGenRequestJob] end to calculate with rule engine ");
					log.info(":::[autopopulate][ReportGenRequestJob]===================================");
				}
				else {
					log.info(":::[autopopulate][ReportGenRequestJob] skip to calculate with rule engine because no rule is found.");
				}
				isGeneratedForRuleEngine = true ;
			}
			else{
				// Without a user-defined rule, every component that gets a task is queued.
				isNeedGenPdf = true ;
			}
			//build content.xml
			boolean isContentXmlGenerated = false;
			// SEQ_NO changes only after a task is built, so a component that yields no task leaves
			// the same name for the next one.
			contentXMLPath = ResourceHelper.getContentXMLFileName(now, SEQ_NO);			
			if(!StringHelper.isEmpty(reportComp.getGenerateOptions().getUserDefinedRule()))
			{
				log.info("[autopopulate]TaskId->" + reportComp.getTaskId() + ", templateName->" + reportComp.getGenerateOptions().getTemplateName() +  ", use rule to populate content.xml --->" + contentXMLPath);
				// The rule-driven writer produces content.xml directly; a true result later
				// bypasses PDMHelper.generateContentXML.
				isContentXmlGenerated = PdmContentXmlUtil.writeToContentXmlFile(reportComp.getSystemRules(), reportComp.getCandidateFeedItemMap(), 
						contentXMLPath, reportComp.getGenerateOptions(), reportComp);
				//--auto-populate feature -- 
				if(reportComp.getGenerateOptions()!=null && reportComp.getGenerateOptions().getExtraMap()!= null &&
						reportComp.getGenerateOptions().getExtraMap().size()>0)
				{
					// Runs after content.xml was written, so the specials built here change only
					// the system rules object, not that file.
					if(!reportComp.getGenerateOptions().getExtraMap().keySet().isEmpty())
					{
						Iterator<String> specailKeyIt = reportComp.getGenerateOptions().getExtraMap().keySet().iterator();
						List<Special> specials = new ArrayList<Special>();
						while(specailKeyIt.hasNext())
						{
							specials.add(PdmContentXmlUtil.convertMorphDynaBeanToSpecial(reportComp.getGenerateOptions().getExtraMap().get(specailKeyIt.next())));
						}
						Specials specialsObj = new Specials();
						specialsObj.setSpecial(specials);
						reportComp.getSystemRules().setSpecials(specialsObj);
					}
				}
				log.info("[autopopulate]TaskId->" + reportComp.getTaskId() + ", templateName->" + reportComp.getGenerateOptions().getTemplateName()  
						+  ", use rule to populate content.xml ---- DONE --> " + contentXMLPath);
			}
			
			reqData = new ReqData();

			log.info(":::[ReportGenRequestJob-populateJsonTask-START]ReportId->" + reportComp.getTaskId() + ", ProjectId:" + reportComp.getClientId() + ",TaskId:" + reportComp.getTaskNo()+ ",Time:" + DateHelper.toString(System.currentTimeMillis(), 
			"yyyy-MM-dd HH:mm:ss.S"));
			// Only the first PDFContent in the result is used below.
			List<PDFContent> pdfs = PDMConverter.composePDFContent(reportComp.getPageSemanticsMetas(),
															Integer.MAX_VALUE - 1,
															Integer.MAX_VALUE - 1,
															1024,
															reportComp);
			log.info(":::[ReportGenRequestJob]pdfs.size->" + pdfs.size());
			// Work goes on if page content exists or the rule path already wrote content.xml. In
			// the latter case, with no pages, a fixed-size empty PDFContent stands in.
			if ((pdfs != null && pdfs.size() > 0)
					|| isContentXmlGenerated) {
				if( pdfs.size() == 0){
					eachReportPdfContent = new PDFContent(1000,1000);//placeholder
				}else{
					eachReportPdfContent = pdfs.get(0);
				}
				
				// populate chart.png path
				String imageDir = FileHelper.extractDir(contentXMLPath);
				// Both chart paths sit in the content.xml directory under random names; they are
				// filled only on the default-template path.
				slice1LocalAddress = new File(imageDir, UUID
						.randomUUID() + ".png").getAbsolutePath();
				
				slice2LocalAddress = new File(imageDir, UUID
						.randomUUID() + ".png").getAbsolutePath();
				eachReportPdfContent.setImageDir(imageDir);
				eachReportPdfContent.setGeneratedForRuleEngine(isGeneratedForRuleEngine);//if not auto-populate, it is false 

				log.info(":::[ReportGenRequestJob]templateName->" + reportComp.getGenerateOptions().getTemplateName());
				
				// With no template name, a configured template is chosen by whether the content
				// has images. Otherwise the name is derived, after setting generate options, which
				// getCurrentTemplateName reads.
				if (StringHelper.isEmpty(reportComp.getGenerateOptions().getTemplateName())) { // default logic
					if (eachReportPdfContent.getImageCount() > 0) {
						eachReportPdfContent.setTemplateName(ConfigProperties
								.getInstance()
								.getString(
										"pdm.service.template.yahooReport.image"));
					} else {
						eachReportPdfContent
								.setTemplateName(ConfigProperties
										.getInstance()
										.getString(
												"pdm.service.template.yahooReport.non-image"));
					}
				} else { // derive the template from the base template name
					
					String baseTmplate = reportComp.getGenerateOptions().getTemplateName();
					eachReportPdfContent.setGenerateOptions(reportComp
							.getGenerateOptions());
					String currentTemplate = getCurrentTemplateName(
							eachReportPdfContent, baseTmplate);
					log.info("@@@@@@@@@@@@@@@@@@@@@@@@ current Template is " + currentTemplate);
					eachReportPdfContent.setTemplateName(currentTemplate);
				}
				eachReportPdfContent.setPageRanges(reportComp.getGenerateOptions().getPageRanges());
				boolean ret = false;
				// PDMHelper writes content.xml only when the rule path did not; ret is its
				// success.
				if (!isContentXmlGenerated) {
					ret = PDMHelper.generateContentXML(eachReportPdfContent,
							contentXMLPath);
				}else {
					ret = true;
				}
				
				log.info(":::[ReportGenRequestJob]generateContentXML.returnValue->" + ret);
				/*
				 * Separate Content.xml
				 */
				String newContentXmlUrl = "";
				localFilesList = new ArrayList<String>();
		
				// Splitting happens only when main articles name a library. The paths are joined
				// with commas, as in "a.xml,b.xml,c.xml". If separateContent throws, the error is
				// logged, newContentXmlUrl stays empty and the task falls back to the single
				// content.xml.
				if(reportComp.getSystemRules() != null && reportComp.getSystemRules().getMainArticles() != null
						&& !StringHelper.isEmpty(reportComp.getSystemRules().getMainArticles().getLibrary())){
					try {
						List<String> contentPaths = separateContent(contentXMLPath);
						
						for (String contentPath : contentPaths) {
							if (!StringHelper.isEmpty(contentPath)){
								if (newContentXmlUrl.equals("")){
									newContentXmlUrl = contentPath;
								}else {
									newContentXmlUrl = newContentXmlUrl + "," + contentPath;
								}
							}
						}
																			
						log.info(":::[ReportGenRequestJob]taskId->" + reportComp.getTaskId() +", separate contentxml->" + newContentXmlUrl);	
					}catch (Exception e) {
						log.error(">>><<<separateContent Exception ->" +e);
					}	
					
				}
				
				// When generation failed, nothing is queued or recorded for this component and
				// SEQ_NO is not advanced.
				if (ret) {
										
					JsonTask task = new JsonTask();
					
					task.setMessages(messagesForTask);
					
					// A null sub-resource id becomes an empty string.
					task.setSubResourceId((reportComp.getSubResourceId()!=null?reportComp.getSubResourceId()+"":""));

					task.setPriority(reportComp.getPriority());					
					
					/*
					 * If SystemRules and MainArticles with a library are set and the content.xml was separated,
					 * set newContentXmlUrl to FilePath
					 * */
					if(reportComp.getSystemRules() != null && reportComp.getSystemRules().getMainArticles() != null
							&& !StringHelper.isEmpty(reportComp.getSystemRules().getMainArticles().getLibrary())
							&& !StringHelper.isEmpty(newContentXmlUrl)){
				
						task.setFilePath(newContentXmlUrl);
						log.info(":::[autopopulate][ReportGenRequestJob]generate file->" + newContentXmlUrl + " - done");
	
					}else{ 					
						task.setFilePath(contentXMLPath);
						log.info(":::[autopopulate][ReportGenRequestJob]generate file->" + contentXMLPath + " - done");
					}
					
					log.info(":::[autopopulate][ReportGenRequestJob]contentXML is generated. ReportId->"
									   + reportComp.getTaskId()
									   + ", ProjectId:"
									   + reportComp.getClientId() + ",TaskId:"
									   + reportComp.getTaskNo()+
									   ",Time:" + DateHelper.toString(System.currentTimeMillis(), 
								 "yyyy-MM-dd HH:mm:ss.S"));
					
					// Page ranges go into the task field, the options map under "pagesranges" and
					// reqData. The PDM option map is merged afterwards, so its own "pagesranges"
					// key would win.
					task.setPageRanges(eachReportPdfContent.getPageRanges());
					task.getOptions().put("pagesranges", eachReportPdfContent.getPageRanges());
					reqData.setFinalPageRanges(eachReportPdfContent.getPageRanges());
					task.getOptions().putAll(
							reportComp.getGenerateOptions().getPdmOptionMap());

					task.setCandidateFeedItemIds(reportComp
							.getCandidateFeedItemIds());
					task.setSelectedFeedItemIds(reportComp
							.getSelectedFeedItemIds());
					reqData.setSelectedFeedItems(reportComp
                            .getSelectedFeedItemIds());
					// reqData is serialized here; it is not changed later in this loop.
					task.setReqData(JsonHelper.toJsonString(reqData, ReqData.class, new String[0]));
					
					// Charts are fetched only for the default template. A failed download just
					// leaves its slice unset. An exception in the first download also skips the
					// second, and the task is sent without charts.
					if (StringHelper.isEmpty(reportComp.getGenerateOptions()
							.getTemplateName())) {
						try {
						
						if (com.hp.hpl.ccs.helper.ConfigProperties.enableProxy){
							downloadFlag= WebServiceHelper.download(reportComp.getMarketIndicatorChartUrl(), 
									 slice1LocalAddress, com.hp.hpl.ccs.helper.ConfigProperties.proxyHost, com.hp.hpl.ccs.helper.ConfigProperties.proxyPort);
						}
                        else{
                        	downloadFlag = WebServiceHelper.download(reportComp.getMarketIndicatorChartUrl(), slice1LocalAddress);
						}
					    log.info(":::[ReportGenRequestJob]download getMarketIndicator->"
							    		   + (downloadFlag ? "success" : "failure"));
					    
					    if (downloadFlag) {
							task.setSlice1(slice1LocalAddress);
						}
						    
                            if (com.hp.hpl.ccs.helper.ConfigProperties.enableProxy){
	                            downloadFlag = WebServiceHelper.download(
										reportComp.getStockChartUrl(),
										slice2LocalAddress,
										com.hp.hpl.ccs.helper.ConfigProperties.proxyHost,
										com.hp.hpl.ccs.helper.ConfigProperties.proxyPort);
                            }
                            else{
                            	downloadFlag = WebServiceHelper
								.download(
										reportComp.getStockChartUrl(),
										slice2LocalAddress);
                            }
						log.info(":::[ReportGenRequestJob]download StockChart->"
								+ (downloadFlag ? "success" : "failure"));
						if (downloadFlag) {
							task.setSlice2(slice2LocalAddress);
						}
						
						} catch (Exception e) {
							// just don't add chart image into it
						}
					}
					// The raw template name, possibly empty, not the derived one.
					task.setDataType(reportComp.getGenerateOptions().getTemplateName());
					log.info(":::[autopopulate][ReportGenRequestJob]yahooReportComp->"
							+ reportComp);
					this.setAdditionalInfoForYahooReport(task,
							eachReportPdfContent, reportComp.getTaskId());
					task.setTaskId(_id);
					
					//build zip package
					zipPath = contentXMLPath.substring(0, contentXMLPath.lastIndexOf(".xml")) + ".zip";
					localFilesList.addAll(PdmContentXmlUtil.getImagePathList(contentXMLPath));
					// A comma in the path means separated files: the first path is taken, then the
					// rest split on commas, which together yields every separated file.
					if (task.getFilePath().contains(",")) {
						int separIndex = task.getFilePath().indexOf(",");
						if (separIndex > -1) {
							localFilesList.add(task.getFilePath().substring(0, separIndex));
							localFilesList.addAll(Arrays.asList(task.getFilePath().substring(separIndex + 1).split(",")));
						}
					} else {
						localFilesList.add(contentXMLPath);
					}
					
					// generateZipComment returns the task JSON, so the zip comment carries the
					// task as it stands before the upload URL and retry count are set.
					boolean isZipFileReady = ZipUtil.generateZip(localFilesList, zipPath, generateZipComment(task, reportComp));
					//upload zip package to S3
					if (isZipFileReady) {
							s3Url = CloudUtil.uploadFileToCloud(zipPath,
							ResourceHelper.getDefaultBucket(),
							ResourceHelper.getS3ContentXmlDir(),
							expiredMilliseconds,
							"application/zip");
					}
					
					log.info(":::[autopopulate][ReportGenRequestJob]contentXMLS3Url->" + s3Url + " - done");
					
					if(reportComp.getSystemRules() != null && reportComp.getSystemRules().getMainArticles() != null
							&& !StringHelper.isEmpty(reportComp.getSystemRules().getMainArticles().getLibrary())
							&& !StringHelper.isEmpty(newContentXmlUrl)){
						
						task.setContentXmlFileUrl(s3Url);
						
					}else{
						task.setContentXmlFileUrl(s3Url);
					}

					// task.getMessages() is messagesForTask, so this line joins the rule messages
					// and definition errors.
					task.getMessages().add(
							String.format("Content.xml zip file address is %s",
									task.getContentXmlFileUrl()));
					task.setTryTimes(reportComp.getTryTimes());
					// Queued tasks get their content.xml time updated and their JSON stored; a
					// storage failure is only printed. Other tasks mark the resource as having no
					// valid articles, with a not-started flag and the collected messages.
					if(isNeedGenPdf)
					{
						jsonTasks.add(task);
						
						/* Store JSON string for PDF */
						String dateTime = DateHelper.toString(System.currentTimeMillis(),
							     "yyyy-MM-dd HH:mm:ss.S");
						DataHelper2.updateContentXmlGenDateTimeByTaskId(reportComp.getTaskId(), dateTime);
						TaskPdmJsonLogVO pdmJsonLogVo = new TaskPdmJsonLogVO();
						pdmJsonLogVo.setTaskId(reportComp.getTaskId());
						pdmJsonLogVo.setPdmJson(task.toJsonStr());
						try {
							DataHelper2.storePdmJsonToDB(pdmJsonLogVo);
						} catch (Exception e1) {
							e1.printStackTrace();
						}						
						/* Store JSON string for PDF */
					}
					else{
						String dateTime = DateHelper.toString(System.currentTimeMillis(),
							     "yyyy-MM-dd HH:mm:ss.S");
						int notFoundValidArticlesStr = CoreConsts.COMMON_RETURN_FLAG.NOT_FOUND_VALID_ARTICLES.getValue();
						DataHelper2.updateResourceURLByTaskId(reportComp.getTaskId(),
								"",
								notFoundValidArticlesStr,
								dateTime,
								dateTime,
								0L,
								CoreConsts.PDM_PROCESS_FLAG.NOT_START.v(),
								null,
								null ,
								task.getMessageStr());
						log.info(":::[autopopulate][ReportGenRequestJob]TaskId->" + reportComp.getTaskId() + ", it doesn't satisfy the rule.");
					}
					
					// Wraps at Integer.MAX_VALUE - 2, so the increment can never overflow.
					SEQ_NO++;
					if (SEQ_NO >= Integer.MAX_VALUE - 2) {
						SEQ_NO = 0;
					}
					
				}
			} else if(new Timestamp(System.currentTimeMillis()).after(new Timestamp(
					reportComp.getCreateDatetime().getTime() + 3600000L * ConfigProperties.getInstance().getLong("pdm.service.report.generation.timeout",2L))))
			{
				// Reached only when there is no content and the component is older than the
				// timeout in hours (config, default 2). For example, a component created at 10:00
				// is marked after 12:00. Before then it is left untouched in this pass.
				String dateTime = DateHelper.toString(System.currentTimeMillis(),
					     "yyyy-MM-dd HH:mm:ss.S");
				int notFoundValidArticlesStr = CoreConsts.COMMON_RETURN_FLAG.NOT_FOUND_VALID_ARTICLES.getValue();
				DataHelper2.updateResourceURLByTaskId(reportComp.getTaskId(),
						"",
						notFoundValidArticlesStr,
						dateTime,
						dateTime,
						0L,
						CoreConsts.PDM_PROCESS_FLAG.NOT_START.v(),
						null,
						null ,
						"Valid articles not found");
				log.info(":::[autopopulate][ReportGenRequestJob]TaskId->" + reportComp.getTaskId() + ", it doesn't have valid articles.");
			}

			log.info(":::[autopopulate][ReportGenRequestJob-populateJsonTask-END]ReportId->"
					+ reportComp.getTaskId()
					+ ", ProjectId:"
					+ reportComp.getClientId()+ ",TaskId:"
					   + reportComp.getTaskNo()+
					   ",Time:" + DateHelper.toString(System.currentTimeMillis(), 
				 "yyyy-MM-dd HH:mm:ss.S"));
			
			// Written for every component, whichever branch ran, pairing with the start entry.
			try {
				ReportCalcLogVO reportCalcLogVO = new ReportCalcLogVO();
				reportCalcLogVO.setTaskId(reportComp.getTaskId());
				reportCalcLogVO.setClientId(reportComp.getClientId());
				reportCalcLogVO.setResourceId(reportComp.getResourceId()+"");
				reportCalcLogVO.setStepCommentsStr("End Generate Content.xml" + reportComp.getTriggerType()) ;
				reportCalcLogVO.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(reportCalcLogVO);
			} catch (DBException e1) {
				e1.printStackTrace();
			}
		}
		
		// Returned as Object; sendBatchRequests casts it back to List<JsonTask>.
		return jsonTasks;
	}
	
	/**
	 * separate source content.xml into local content.xml files, return their paths
	 * @param contentPath
	 * @return List<String> contentPaths
	 * @throws Exception 
	 */
	public static List<String> separateContent(String contentPath) throws Exception{
		// Elements named "root" directly under the document root each become their own file, with
		// an XML declaration, and are removed. The rest of the document is written last, so its
		// path is always the final entry. Names come from getContentXMLFileName with the current
		// time and SEQ_NO, which is not advanced here. A document with two "root" children and one
		// other child yields three paths.
		Date now = DateHelper.now();
		List<String> contentPaths = new ArrayList<String>();
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(new File(contentPath));
		Element root = document.getRootElement();
		
		List<Element> childElements = root.elements();
		for (Element child : childElements) {
			if (child.getName().equals("root")){ 
				String contentXmlFilePath = ResourceHelper.getContentXMLFileName(now, SEQ_NO);
				String newRoot = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + child.asXML();
				ReportGenRequestJob.writeToContentXmlFile(newRoot, contentXmlFilePath);
				root.remove(child);
				contentPaths.add(contentXmlFilePath);
			}
			//child content to new contentFile
		}
		String contentXmlFilePath = ResourceHelper.getContentXMLFileName(now, SEQ_NO);
		ReportGenRequestJob.writeToContentXmlFile(root.asXML(), contentXmlFilePath);
		contentPaths.add(contentXmlFilePath);
		return contentPaths;
	}
	
	public static boolean writeToContentXmlFile(String contentXML,
			String targetContentXmlPath) {
		// Returns false if the write throws, which is logged, or if the file is missing
		// afterwards; true only when the target file exists.
		try {
			ConverterHelper.writeFile(contentXML, targetContentXmlPath);
		} catch (Exception e) {
			log.error(":::[writeToContentXmlFile]msg->" + e.getMessage(), e);
			return false;
		}
		if (new File(targetContentXmlPath).exists()) {
			return true;
		}
		return false;
	}
	/**
	 * Builds the zip comment from the task JSON.
	 * @return
	 */
	private static String generateZipComment(JsonTask updatedTask, ReportComponent reportComp){
		// Wraps the single task in a list and serializes it without the listed fields, giving a
		// string of the form "{tasks:[{...}]}" with an unquoted key; that JSON string is what is
		// returned.
		List<JsonTask> jsonTasks = new ArrayList<JsonTask>();
		jsonTasks.add(updatedTask);
		String[] ignoredFields = { "articleDate",
				"candidateFeedItemIds","selectedFeedItemIds", 
				"startTime", "endTime", "startTimeStamp",
				"endTimeStamp", "titles", "contentXmlFileUrl" };
		String jsonStr = "{tasks:"
				+ JsonHelper.toJsonString(jsonTasks,
						JsonTask.class, ignoredFields) + "}";
		StringBuilder comment = new StringBuilder();
		comment.append("ResourceId: ").append(reportComp.getResourceId()).append("\n");
		comment.append("SubResourceId: ").append(reportComp.getSubResourceId()).append("\n");
		comment.append("JSON String: ").append(reportComp.getSubResourceId()).append("\n");
		comment.append(jsonStr);
		
		return jsonStr;
	}

	@Override
	public boolean sendBatchRequests(Object obj) {
		// The proxy is set before any request in this method.
		ConverterHelper.setProxy();

		String addTasksURL = ConfigProperties.getInstance().getString(
				"pdm.service.addtasks");
		// obj must be the list built by composeBatchRequests.
		List<JsonTask> jsonTasks = (List<JsonTask>) obj;
		String jsonStr = null;
		// A null or empty list sends nothing and still returns true.
		if (jsonTasks != null && jsonTasks.size() > 0) {
			// Same field exclusions as generateZipComment, so the posted JSON and zip comment
			// share one shape.
			String[] ignoredFields = { "articleDate",
					"candidateFeedItemIds","selectedFeedItemIds", 
					"startTime", "endTime", "startTimeStamp",
					"endTimeStamp", "titles", "contentXmlFileUrl" };
			jsonStr = "{tasks:"
					+ JsonHelper.toJsonString(jsonTasks,
							JsonTask.class, ignoredFields) + "}";
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("jsonTasksStr", jsonStr);
			parameters.put("clientId", JobResource.getInstance().getClientId());
			log.info("[autopopulate][ReportGenRequestJob]PDF Service,clientId->" + JobResource.getInstance().getClientId() + ", JSON Request String - " + jsonStr);
			
			// When monitoring is on, one "Start" entry per task is sent before the post.
			if(MonitorUtility.IS_MONITOR_ENABLE) 
			{
				StringBuilder taskIdsStr = new StringBuilder();
				for (JsonTask jsonTask: jsonTasks) {
					taskIdsStr.append(jsonTask.getResourceId()).append(",");
					
					//send log content for the tasks that are sent to PDM
					MonitorUtility.sendLogContent(jsonTask.getResourceId(), 
							jsonTask.getCandidateFeedItemIds().toArray(new Long[0]),
							jsonTask.getCandidateFeedItemIds().toArray(new Long[0]), 
							"PDM", "Start", "Send pdfTasks to PDM Server");
				}
			}
			String pdmResponse = null;
			if (com.hp.hpl.ccs.helper.ConfigProperties.enableProxy) {
				pdmResponse = WebServiceHelper.postJsonRequest(addTasksURL,
						parameters, 2000, 1000
								* 10,
						com.hp.hpl.ccs.helper.ConfigProperties.proxyHost,
						com.hp.hpl.ccs.helper.ConfigProperties.proxyPort);
			} else {
				pdmResponse = WebServiceHelper.postJsonRequest(addTasksURL,
						parameters, 2000, 1000
								* 10);
			}
			log.info("[autopopulate][ReportGenRequestJob]pdmResponse ->" + pdmResponse);
			// A non-null response marks every task in process and a null one marks every task as a
			// start error. The response body itself is not inspected.
			int processStatus = CoreConsts.PDM_PROCESS_FLAG.NOT_START.v();
			if (pdmResponse != null) {
				processStatus =  CoreConsts.PDM_PROCESS_FLAG.IN_PROCESS.v();
			} else {
				processStatus = CoreConsts.PDM_PROCESS_FLAG.START_ERROR.v();
			}
			
			for (JsonTask jsonTask : jsonTasks) {
				// Stores the upload URL, request data and messages, and raises the try count by
				// one for each send attempt.
				DataHelper2.updateTaskOnContentXmlUrlAndProcessFlag(
						jsonTask.getResourceId(),
						processStatus,
						jsonTask.getContentXmlFileUrl(),
						jsonTask.getReqData(),
						jsonTask.getMessageStr(),
						jsonTask.getTryTimes()+1);
			}
			// True even when the post failed; that failure shows only through the start-error flag
			// written above.
			return true;
		} else {
			jsonStr = "{tasks:[]}";
		}
		return true;
	}	
	
	public boolean resetTaskQueryFlagAndStatus(List<JsonTask> jsonTasks){

		// Resets each task's query flag and resource status by resource id; always returns true.
		for (JsonTask jsonTask : jsonTasks) {
			DataHelper2.resetTaskOnQueryFlagAndResourceStatus(jsonTask.getResourceId());
		}
		return true;
	}

	protected void setAdditionalInfoForYahooReport(JsonTask task,
			PDFContent pdf, long yahooReportId) {

		// The title comes from the first page semantics meta, then the first article, then "N/A",
		// so a task never leaves here without one.
		if (pdf.getPsMetas() != null && pdf.getPsMetas().size() > 0) {
			task.setTitle(pdf.getPsMetas().get(0).getTitle());
		}
		if (StringHelper.isEmpty(task.getTitle())) {
			if (pdf.getArticles() != null && pdf.getArticles().size() > 0
					&& pdf.getArticles().get(0) != null) {
				task.setTitle(pdf.getArticles().get(0).getTitle());
			}
		}
		if (StringHelper.isEmpty(task.getTitle())) {
			task.setTitle("N/A");
		}
		// The resource id is the component's task id, and sendBatchRequests later updates records
		// by it.
		task.setResourceId(yahooReportId);

	}

	@Override
	public String getJobName() {
		
		// The fully qualified class name,
		// "com.hp.hpl.ccs.jobserver.layout.job.ReportGenRequestJob".
		return this.getClass().getName();
	}

	@Override
	public String getTaskIds() {
		return null;
	}
	@Override
	public void run() {
        // Delegates to execute(), inherited from the base class.
        this.execute();		
	}
	@Override
	public int getPriority() {
		return 0;
	}
	@Deprecated
	public static List<String> getRandomBannerImages() {
		
		
		// Returns two distinct file paths when the folder has more than one entry, and the same
		// path twice when it has one. A missing or empty folder gives an empty list. listFiles
		// also returns subdirectories, so those can be picked.
		List<String> randomBannerImages = new ArrayList<String>();
		String bannerImageFolder = ConfigProperties.getInstance().getString("pdm.service.template.topicSelect.bannerImage.nfsPath");
		
		File folder = new File(bannerImageFolder);// random
		if (folder.exists() && folder.isDirectory()) {
			File[] bannerImages = folder.listFiles();
			if (bannerImages.length > 0) {
				int banner1 = new Random().nextInt(bannerImages.length);
				int banner2 = new Random().nextInt(bannerImages.length);

				// a single image cannot give two different banners
				while (banner1 == banner2 && bannerImages.length > 1) {
					banner2 = new Random().nextInt(bannerImages.length);
				}
				System.out.println(banner1 + "," + banner2);

				randomBannerImages.add(bannerImages[banner1]
						.getAbsolutePath());
				randomBannerImages.add(bannerImages[banner2]
						.getAbsolutePath());
				
			}
		}
		return randomBannerImages;
	}
	public static String randomImagePath(String imageFolder) {
		
	    // Returns the absolute path of one random entry, or null when the folder is missing, not a
	    // directory or empty.
	    File folder = new File(imageFolder);// random
		if (folder.exists() && folder.isDirectory()) {
			File[] bannerImages = folder.listFiles();
			if (bannerImages.length > 0) {
				int banner1 = new Random().nextInt(bannerImages.length);
				

				return bannerImages[banner1]
						.getAbsolutePath();
				
				
			}
		}
		return null;
	}
		
	public static void main(String args[]) {
		// Prints "TopicSelectorsss_ZH_2col.xml". Unlike getCurrentTemplateName, which always
		// appends "_banner", this adds the banner part only in the three-column branch.
		String baseTemplateName = "TopicSelectorsss.xml";
		int index = baseTemplateName.lastIndexOf(".xml");
		String fileName = baseTemplateName.substring(0, index);
		StringBuilder templateName = new StringBuilder();
		templateName.append(fileName).append("_");
		boolean isChinesePDF = true;
		if (isChinesePDF) {
			templateName.append("ZH");
		} else {
			templateName.append("EN");
		}
		templateName.append("_");
		boolean isTwoColumn = true;
		if (isTwoColumn) {
			templateName.append("2col");
		} else {
			templateName.append("3col");
			templateName.append("_").append("banner");
		}
		templateName.append(".xml");
		System.out.println(templateName.toString());
		
	}
	
	/**
	 * stateful rengine
	 * @param messagesForTask
	 * @param udrs
	 * @param reportComp
	 */
	private void statefulRengine(final List<String> messagesForTask,
			List<UserDefinedRule> udrs, final ReportComponent reportComp) {
		// Inserts every rule without a definition error; unlike the stateless path, disabled and
		// hidden rules are not filtered out. It also inserts the articles and a result object,
		// sets the globals before fireAllRules, then disposes the injected session and closes the
		// file logger.
		KnowledgeRuntimeLogger ruleEnginelogger = KnowledgeRuntimeLoggerFactory.newFileLogger(tdrStatefulKSession, "rule-engine");
		for(UserDefinedRule udr : udrs){
			if(udr.isDefinitionError()){
				messagesForTask.addAll( udr.getErrorList() );
				continue;
			}
			tdrStatefulKSession.insert(udr);
		}
		int articleSeq = 0;
		for(PageSemanticsMeta psm : reportComp.getPageSemanticsMetas()){
			RuleEngineArticle rea = new RuleEngineArticle(articleSeq++, psm.getWordCount());
			tdrStatefulKSession.insert(rea);
		}
		List<String> messages = new ArrayList<String>();
		List<RuleEngineArticle> matchedArticleList = new ArrayList<RuleEngineArticle>();
		List<RuleEngineArticle> articleList = new ArrayList<RuleEngineArticle>();
		
		tdrStatefulKSession.setGlobal("messages", messages);
		tdrStatefulKSession.setGlobal("matchedArticleList", matchedArticleList);
		tdrStatefulKSession.setGlobal("allArticleList", articleList);
		RuleEngineCalcResult cal = new RuleEngineCalcResult();
		tdrStatefulKSession.insert(cal);
		tdrStatefulKSession.fireAllRules();
		tdrStatefulKSession.dispose();
		ruleEnginelogger.close();
	}
}
