/*
 * Fills in character count, word count and image data for the feed items returned by
 * findUncalculateItems, after first deleting feed items below a character threshold. execute
 * deletes the small items, fetches a bounded list from the injected feed item service and hands it
 * in batches to composeBatchRequests. That method derives the values from each item's page
 * semantics and writes them back through the service. sendBatchRequests only returns true. A
 * static flag is set before the work and cleared in a finally block, though continueProcessing
 * allows every run.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemUpdateJob implements Runnable {
	/**
	 * log
	 */
	protected static Log log = LogFactory.getLog(FeedItemUpdateJob.class);

	/**
	 * FeedItemService
	 */
	@Resource(name = "feedItemService")
	private IFeedItemService feedItemService;
	
		
	/**
	 * Static, so shared by every instance; written by the flag methods but not consulted by
	 * continueProcessing.
	 */
	private static volatile boolean runningStatus = false;

	/**
	 * continue processing flag
	 * @return
	 */
	public boolean continueProcessing() {
		// Always true, so execute proceeds whatever the flag holds.
		return true;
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
	 * compose batch requests 
	 * @param feedItems
	 */
	public Object composeBatchRequests(List<FeedItem> feedItems) {
		
		//process each feedItem
		Long successCount = 0l;
		for(FeedItem feedItem: feedItems)
		{
			// Both counts and the image list come from parsing the item's stored page semantics
			// data.
			PageSemanticsInfo ps = PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData());
			feedItem.setCharCount(ps.getTotalCharCount());
			feedItem.setWordCount(ps.getTotalWordCount());
            try {
                // The image list is serialized to JSON with the names data and imageType passed
                // along, then encoded in the configured charset. If that charset is unsupported,
                // the stack trace is printed and the item's image data is left as it was, while
                // the update below still runs.
                feedItem.setImageNodeData(JsonHelper.toJsonString(ps.getImageList(),ImageInfo.class, new String[]{"data","imageType"}).getBytes(ConfigProperties.charset));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Only updates the service reports as successful are counted; a false result is not
            // retried or logged per item.
            if(feedItemService.updateCharCountByFeedItemId(feedItem.getFeedItemId(), feedItem.getCharCount(), feedItem.getWordCount(),feedItem.getImageNodeData()))
			{
				successCount++;
			}
		}
		log.info(":::["+getJobName()+"]successCount->"+successCount);
		// The count is returned boxed and never null, so execute calls sendBatchRequests for each
		// batch.
		return successCount;
		
				
	}
	
	
	/**
	 * send batch requests
	 * @param obj
	 * @return
	 */
	public boolean sendBatchRequests(Object obj)
	{
		return true;
	}
	

	/**
	 * get job name
	 * 
	 * @return
	 */
	public String getJobName() {
		return this.getClass().getName();
	}

	
	/**
	 * get task IDs
	 * 
	 * @return
	 */
	public String getTaskIds() {

		return  null ;
	}

	@Override
	public void run() {
		
		execute();
	}

	/**
	 *execute generating feed items report
	 */
	public void execute() {

		if (!continueProcessing()) // job is running
		{
			log.info(":::["+getJobName()+"]job is running, return");
			return;
		}else{
			this.setExclusiveFlag();
		}

		log.info(":::["+getJobName()+"]Start Time:"+DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S"));
		
		try {
			
			// delete articles with fewer than this many characters
            long miniArticleCharCount = 100l;
            // Deletion runs on every invocation before any counting, even when no uncalculated
            // items are found afterwards.
            int updateCount = feedItemService.deleteSmallFeedItems(miniArticleCharCount);
            log.info(":::["+getJobName()+"]Delete Small Article - updateCount->"+updateCount);

            // Caps the fetch at the configured batch size, 50 when unset. The batching below uses
            // getMonitorJobBatchSize, so the fetched list can still split into several batches if
            // the two settings differ.
            int  maxResultCount = ConfigProperties.getInstance().getInt(
					"jobserver.monitor.job.batchSize", 50);

			List<FeedItem>  unCalculateFeedItems = feedItemService.findUncalculateItems(maxResultCount);
			if ((unCalculateFeedItems == null)|| (unCalculateFeedItems.size() == 0)) 
			{
				log.warn(":::["+getJobName()+"]no unCalculateFeedItems found");
				return;
			}

			log.info(":::["+getJobName()+"]" + unCalculateFeedItems.size()+ " unCalculateFeedItems found.");
			log.info(":::["+getJobName()+"]processing unCalculateFeedItems:" + unCalculateFeedItems.size());

			// start compose batch requests
			int totalCount = unCalculateFeedItems.size();
			int batchSize = ConfigProperties.getMonitorJobBatchSize();
			// Ceiling division with an exclusive end index, the same scheme as the report jobs: 7
			// items with batch size 5 give batches [0,5) and [5,7).
			int batchCount = totalCount / batchSize;
			if (totalCount % batchSize != 0) {
				batchCount++;
			}
			for (int i = 0; i < batchCount; i++) {
				int startIndex = i * batchSize;
				int lastIndex = (i + 1) * batchSize - 1;
				if (lastIndex > totalCount - 1) {
					lastIndex = totalCount - 1;
				}
				lastIndex++;
				Object obj = this.composeBatchRequests(unCalculateFeedItems.subList(startIndex, lastIndex));
				if (obj != null) {
					this.sendBatchRequests(obj);
				}
				
			}

		} finally {
			// There is no catch here: an exception from the service or the parsing still clears
			// the flag, then leaves run.
			this.clearExclusiveFlag();
		}
		log.info(":::["+getJobName()+"]End Time:"+DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S"));
	}


}
