/*
 * Generates HTML documents for report tasks and uploads them to cloud storage, plugging into the
 * shared run loop of its parent. composeBatchRequests turns each report component's page semantics
 * into a DocumentVO. sendBatchRequests renders each one through a creator chosen by template name,
 * uploads the file and records the URL, status, times and size against the task. A static volatile
 * flag shared by this class and its subclasses lets continueProcessing refuse a run while the flag
 * is set. Task ids and image service are null and priority is 0 here; subclasses override these.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.DocumentVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVO;
import com.hp.hpl.ccs.jobserver.layout.bean.Types;
import com.hp.hpl.ccs.jobserver.layout.factory.CreatorFactory;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.service.ICreator;
import com.hp.hpl.ccs.jobserver.layout.service.ITaskDuplicatedArticleImageService;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.helper.misc.DateHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HTMLGenRequestJob extends
		AbstractReportGenRequestJob {
	private static int EXPIREDMILLISECONDS = -1700327296;
	/**
	 * Static, so set and cleared by any instance, including subclasses that override
	 * continueProcessing to ignore it.
	 */
	private static volatile boolean runningStatus = false;

	/**
	 * get job name
	 * 
	 * @return
	 */
	public String getJobName() {
		return this.getClass().getName();
	}

	/**
	 * set exclusive flag
	 */
	public void setExclusiveFlag() {
		this.runningStatus = true;
	}

	/**
	 * clear exclusive flag
	 */
	public void clearExclusiveFlag() {
		this.runningStatus = false;
	}

	/**
	 * continue processing flag
	 * 
	 * @return
	 */
	public boolean continueProcessing() {
		// True only while no run has the flag set.
		return runningStatus==false;
	}

	/**
	 * compose batch requests
	 * 
	 * @param reportComponents
	 */
	public Object composeBatchRequests(List<ReportComponent> reportComponents) {

		log.info("@@@@@@@@@@@@@@@@@@In the composeBatchRequests composeBatchRequests.size="+reportComponents.size());
		
		// Every document in the batch gets the LETTER template type.
		Types.TemplateType templateType = Types.TemplateType.LETTER;
		List<DocumentVO> vos = new ArrayList<DocumentVO>();
		DocumentVO docVO = null;

		for (ReportComponent reportComponent : reportComponents) { // ps in report

			List<PageSemanticsMeta> pses = reportComponent
					.getPageSemanticsMetas();

			// Components without page semantics are logged and left out, so the returned list can
			// be shorter than the input or empty. It is never null, and the caller still sends it.
			if ((pses != null) && (pses.size() > 0)) {

				log.info(":::[composeBatchRequests]TaskId:"+reportComponent.getTaskId()+",ps count:"+pses.size());

				docVO = new DocumentVO();
				docVO.setTaskId(reportComponent.getTaskId());
				for (PageSemanticsMeta ps : pses) {
				
					// One FeedItemVO per page semantics entry, built from its URL, title and
					// bytes; the third argument is always null.
					FeedItemVO itemVO = new FeedItemVO(ps.getUrl(),ps.getTitle(), null, ps.getBytes());
					docVO.addFeedItemVO(itemVO);
				}
				// Each document gets a fresh random UUID as its file path value.
				docVO.setFilePath(UUID.randomUUID().toString());
				docVO.setTemplateType(templateType);
				docVO.setStartDatetime(reportComponent.getDataSelectOptions()
						.getStartDatetime());
				docVO.setEndDatetime(reportComponent.getDataSelectOptions()
						.getEndDatetime());
				docVO.setDocumentTitle(reportComponent.getGenerateOptions().getTitle());
				
				vos.add(docVO);

			} else {
				log.warn(":::[composeBatchRequests]TaskId:"+reportComponent.getTaskId()+",ps count:0");
			}
		}

		return vos;
	}

	/**
	 * send batch requests
	 * 
	 * @param obj
	 * @return
	 */
	public boolean sendBatchRequests(Object obj) {
		
		String templateName;
		// The HTML output type picks the html_template setting; any other output type from an
		// overriding subclass picks mobile_template.
		if(this.getOutputType().equals(CommonConsts.OUTPUT_FLAG.HTML.v()))
		{
			templateName = ConfigProperties.getInstance().getString("html_template");
		}else{
			templateName = ConfigProperties.getInstance().getString("mobile_template");
		}
		
		log.info("@@@@@@@@@@@@@@@@@@In the sendBatchRequests: template = "+templateName);
		CreatorFactory creatorFactory = CreatorFactory.getInstance();
		ICreator creator = creatorFactory.getCreator(templateName);

		// Unchecked cast: obj must be the list built by composeBatchRequests.
		List<DocumentVO> vos = (List<DocumentVO>) obj;
		log.info("@@@@@@@@@@@@@@@@@@In the sendBatchRequests sendBatchRequests.size="+vos.size());

		String s3Url = null;
		
		File localFile = null;
		// The start time is taken once for the whole batch, while each document gets its own end
		// time after its upload.
		String pdmTaskStartTime = DateHelper.toString(System.currentTimeMillis(),
				"yyyy-MM-dd HH:mm:ss.S");
		String pdmTaskEndTime = null;
		for (DocumentVO vo : vos) {
			try {

				// Only ServiceException is handled per document. Any other exception leaves the
				// method, skipping the rest of the batch, and is caught by the outer handler in
				// execute.
				String path = creator.process(vo, templateName);
				
				localFile = new File(path);
				long fileSize =localFile.length(); 
				log.info("@@@@@@@@@@@@@@@@@@In the sendBatchRequests HTML Path->"+path);
				s3Url = CloudUtil.uploadFileToCloud(path,
						ResourceHelper.getDefaultBucket(),
						ResourceHelper.getS3HTMLDir(), EXPIREDMILLISECONDS,
						"text/html");
				log.info("@@@@@@@@@@@@@@@@@@In the sendBatchRequests HTML S3 URL ->"+s3Url);
				// files of 1000 bytes or less count as failed
				int generateStatus = fileSize>1000?1:2;
				pdmTaskEndTime = DateHelper.toString(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss.S");
		        // Records the upload URL, status 1 or 2, the batch start time, this document's end
		        // time and the file size for the task.
		        DataHelper2.updateResourceURLByYahooReportId(vo.getTaskId(),s3Url,
		        		generateStatus,pdmTaskStartTime, pdmTaskEndTime, fileSize, 
		        		CoreConsts.PDM_PROCESS_FLAG.NOT_START.v(),vo.getDocumentTitle(),null);
				
			} catch (ServiceException e) {
				log.error("@@@@@@@@@@@@@@@@@@In the sendBatchRequests HTML Path faild!");
				e.printStackTrace();
				// Failure is recorded as status 3 with no URL, times or size.
				DataHelper2.updateResourceURLByYahooReportId(vo.getTaskId(),null, 3,
						null, null,0L,
						CommonConsts.COMMON_FLAG.DEFAULT.v(),null,null);
			}
		}

		// Always true, even if every document in the batch failed.
		return true;
	}

	/**
	 * get task IDs
	 * 
	 * @return
	 */
	public String getTaskIds() {

		// Null task ids, priority 0 and a null image service are passed unchanged to the report
		// read in execute.
		return null;
	}

	@Override
	public void run() {

		execute();
	}


	@Override
	public int getPriority() {

		return  0 ;
	}


	@Override
	public ITaskDuplicatedArticleImageService getTaskArticleImageService() {
		return null;
	}

    /**
     * get output type
     *
     * @return
     */
    @Override
    public String getOutputType() {
        return CommonConsts.OUTPUT_FLAG.HTML.v();
    }

}
