/*
 * Downloads the PDF named by each report component's first page-semantics entry and records the
 * outcome in the resource table. composeBatchRequests passes the component list through unchanged,
 * and sendBatchRequests casts it back before it downloads and updates the rows. The static
 * volatile runningStatus is shared by every instance of this class: setExclusiveFlag and
 * clearExclusiveFlag toggle it, and continueProcessing reports false while it is set. run only
 * delegates to the inherited execute.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.service.ITaskDuplicatedArticleImageService;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.List;

public class InboundpdfGenRequestJob extends AbstractReportGenRequestJob{
	private static int EXPIREDMILLISECONDS = -1700327296;
	private static volatile boolean runningStatus=false;
	
	public InboundpdfGenRequestJob() {
		super();
	}
	
	@Override
	public String getJobName() {
		return this.getClass().getName();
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
	public boolean continueProcessing() {
		return !runningStatus;
	}
	
	@Override
	public Object composeBatchRequests(List<ReportComponent> reportComponents) {
		log.info("@@@@@@@@@@@@@@@@@@In the composeBatchRequests composeBatchRequests.size="+reportComponents.size());
		// The list is returned as is, so sendBatchRequests can cast the same object back to
		// List<ReportComponent>.
		return reportComponents;
	}

	@Override
	public String getOutputType() {
		return CommonConsts.OUTPUT_FLAG.INBOUNDPDF.v();
	}

	@Override
	public boolean sendBatchRequests(Object requests) {
		@SuppressWarnings("unchecked")
		List<ReportComponent> reportComponents=(List<ReportComponent>)requests;
		log.info("@@@@@@@@@@@@@@@@@@In the sendBatchRequests sendBatchRequests.size="+reportComponents.size());
		// The start time is taken once per batch, so every component in the batch records the same
		// start time, while the end time is taken per component.
		String pdmTaskStartTime=DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S");
		String pdmTaskEndTime=null;
		Timestamp generatedTime=null;
		String taskTitle=null;
		for(ReportComponent reportComponent:reportComponents){
			String pdfUrl="";
			long pdfFileSize=0;
			if(reportComponent.getPageSemanticsMetas()!=null 
					&& reportComponent.getPageSemanticsMetas().size()>0){
	        	// The first entry's bytes hold the PDF URL as UTF-8 text, and its url field is
	        	// stored temporarily as the task title.
	        	byte[] ps=reportComponent.getPageSemanticsMetas().get(0).getBytes();
	        	taskTitle=reportComponent.getPageSemanticsMetas().get(0).getUrl();//temporary store the pdf url to the title
	        	generatedTime=reportComponent.getPageSemanticsMetas().get(0).getItemDate();
	        	if(ps!=null && ps.length>0){
	        		try{
	        			pdfUrl=new String(ps,"utf-8").trim();
	        		}catch(UnsupportedEncodingException e){
	        			log.info("@@@@@@@@@@@@@@@@@@In the sendBatchRequests convert pageSemantics into String, error ->"+e);
	        		}
	        		log.info("@@@@@@@@@@@@@@@@@@In the sendBatchRequests PDF URL ->"+pdfUrl);
	        		// Only a non-empty URL ending in ".pdf", in any case, is downloaded; any other
	        		// URL is still written to the row, but with size 0.
	        		if(!StringHelper.isEmpty(pdfUrl) && pdfUrl.toLowerCase().endsWith(".pdf")){
	        			//download to a local path
	        			String pdfFileName=FilePathUtil.getFileNameFromURL(pdfUrl);
	        			String pdfLocalPath=FilePathUtil.generateLocalTmpPdfFileAbsolutePath(pdfFileName);
	        			boolean flag=false;
	        			try{
	        				if(ConfigProperties.enableProxy){
	        					flag=WebServiceHelper.download(pdfUrl,pdfLocalPath, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
	        				}else{
	        					flag=WebServiceHelper.download(pdfUrl,pdfLocalPath);
	        				}
	        			}catch(Exception e){
	        				//may got terminated so proceed for next	
							log.error(":::[execute()]download error occur ->"+pdfUrl+" from s3 to "+pdfLocalPath);	
	        			}
	        			if(!flag){
	        				//may got terminated so proceed for next	
	        				log.error(":::[execute()]download error occur ->"+pdfUrl+" from s3 to "+pdfLocalPath);
	        			}else{
	        				//record the size of the downloaded pdf file
	        				pdfFileSize=(new File(pdfLocalPath)).length();	        				
	        			}
	        		}
	        	}
			}
			// Example: a 52000-byte download gives status 1, while a failed download, a non-PDF
			// URL or missing page semantics leaves the size at 0 and gives status 2.
			int generateStatus=(pdfFileSize>0)?1:2;		
			pdmTaskEndTime=DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S");
	//update the pdf url to table resource
				DataHelper2.updateResourceURLAndGendateTimeByTaskId(reportComponent.getTaskId(),pdfUrl,
						generateStatus,pdmTaskStartTime,pdmTaskEndTime,pdfFileSize,CoreConsts.PDM_PROCESS_FLAG.COMPLETE.v() ,
						taskTitle,null,generatedTime);			
		}
		// Returns true even when some or all downloads failed; failures show only in the logs and
		// in each row's status.
		return true;
	}


	@Override
	public String getTaskIds() {
		return null;
	}
	
	@Override
	public void run(){
		execute();
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public ITaskDuplicatedArticleImageService getTaskArticleImageService() {
		return null;
	}


}
