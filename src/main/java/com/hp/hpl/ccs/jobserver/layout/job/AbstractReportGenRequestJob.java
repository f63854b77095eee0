/*
 * Defines the shared run loop for report generation jobs. execute checks and sets an exclusive
 * flag, reads report components for the subclass's task ids, priority and output type, then splits
 * them into batches that the subclass composes into a request object and sends. After each batch,
 * the task ids of its components are removed from the static runningSet. A per-thread list of
 * unprocessed tasks decides whether reading repeats, and it is emptied when the run fails.
 * Subclasses supply the flag handling, the read parameters and the compose and send steps; once
 * the flag is set, a finally block clears it on every path.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedTask;
import com.hp.hpl.ccs.jobserver.layout.service.ITaskDuplicatedArticleImageService;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractReportGenRequestJob implements Runnable {
	/**
	 * running set
	 */
	public static final ConcurrentSkipListSet<Long> runningSet = new ConcurrentSkipListSet<Long>();
	/**
	 * search article timing limit
	 */
	public static final long SEARCH_ARTICLE_TIMING_LIMIT = 1000 * 120;
	/**
	 * unprocessed task list
	 */
	public static final ThreadLocal<List<UnprocessedTask>> myUnprocessedTaskList = new ThreadLocal<List<UnprocessedTask>>();

	/**
	 * log instance
	 */
	protected static Log log = LogFactory
			.getLog(AbstractReportGenRequestJob.class);

	/**
	 * get job name
	 * 
	 * @return
	 */
	public abstract String getJobName();

	/**
	 * continue processing flag
	 * 
	 * @return
	 */
	public abstract boolean continueProcessing();

	/**
	 * set exclusive flag
	 */
	public abstract void setExclusiveFlag();

	/**
	 * clear exclusive flag
	 */
	public abstract void clearExclusiveFlag();

	public abstract ITaskDuplicatedArticleImageService getTaskArticleImageService();

	/**
	 * compose batch requests
	 * 
	 * @param reportComponents
	 * @return
	 */
	public abstract Object composeBatchRequests(
			List<ReportComponent> reportComponents);

	/**
	 * send batch requests
	 * 
	 * @param obj
	 * @return
	 */
	public abstract boolean sendBatchRequests(Object obj);

	/**
	 * get task IDs
	 * 
	 * @return
	 */
	public abstract String getTaskIds();

	/**
	 * get priority
	 * 
	 * @return
	 */
	public abstract int getPriority();

	/**
	 * execute the report generate job
	 */
	public void execute() {
		// The output type is read once and used for every read in the loop below.
		String outputType = getOutputType();
		log.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\t\t\t"+outputType);
		// When the subclass reports the job as already running, the method returns before the flag
		// is set, so the finally block that clears it is not reached either.
		if (!continueProcessing()) // job is running
		{
			log.info(":::[" + getJobName() + "]job is running, return");
			return;
		} else {
			this.setExclusiveFlag();
		}

		log.info(":::["
				+ getJobName()
				+ "]Start Time:"
				+ DateHelper.toString(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss.S"));

		// Any return inside this try, including the empty-read exit, still runs the finally block
		// that clears the flag, but skips the End Time log.
		try {
			// find the latest priority tasks
			List<UnprocessedTask> myLeftUnpTaskList = myUnprocessedTaskList
					.get();
			// With no leftover tasks in the thread-local list, the loop keeps reading and
			// processing until a read returns nothing, and that read's return is its only exit.
			// When the list holds tasks at the end of a pass, the loop ends after the leftover
			// message.
			do {
				// Task ids, priority, output type and image service all come from the subclass; a
				// null or empty result ends the whole run, not just this pass.
				List<ReportComponent> genericReportComponents = DataHelper2
						.readGenericReportComponents(getTaskIds(),
								getPriority(), outputType,
								getTaskArticleImageService());
				// check if there are reports to be generated
				if ((genericReportComponents == null)
						|| (genericReportComponents.size() == 0)) {
					log.warn(":::[" + getJobName()
							+ "][autopopulate]no genericReportComponents found");
					return;
				}
				log.info(":::[" + getJobName() + "][autopopulate]"
						+ genericReportComponents.size()
						+ " reportComponents found.");
				log.info(":::["
						+ getJobName()
						+ "][autopopulate]processing _genericReportComponents:"
						+ genericReportComponents.size());

				int totalCount = genericReportComponents.size();
				int batchSize = ConfigProperties.getMonitorJobBatchSize();
				// Ceiling division: 120 components with batch size 50 give 2 full batches plus 1
				// for the remainder, 3 in all.
				int batchCount = totalCount / batchSize;
				if (totalCount % batchSize != 0) {
					batchCount++;
				}
				for (int i = 0; i < batchCount; i++) {
					int startIndex = i * batchSize;
					// Inclusive end index, clamped to the last element. For the third of those
					// batches it goes from 149 down to 119, then the increment makes it 120, the
					// exclusive end that subList expects.
					int lastIndex = (i + 1) * batchSize - 1;
					if (lastIndex > totalCount - 1) {
						lastIndex = totalCount - 1;
					}
					lastIndex++;
					Object obj = this
							.composeBatchRequests(genericReportComponents
									.subList(startIndex, lastIndex));
					// A null request skips sending, but the ids of this batch are still released
					// below.
					if (obj != null) {
						// A failing send is logged and does not stop later batches or the id
						// release that follows.
						try {
							this.sendBatchRequests(obj);
						} catch (Exception e1) {
							e1.printStackTrace();
							log.error("::: [sendBatchRequests] failed, error message is:"
									+ e1.getMessage());
						}
					}
					// release the processed task ids
					for (ReportComponent obj2 : genericReportComponents
							.subList(startIndex, lastIndex)) {
						// Ids leave runningSet after each batch whatever the send outcome,
						// including those of components the compose step left out.
						runningSet.remove(obj2.getTaskId());
					}
				}
				if ((null != myLeftUnpTaskList)
						&& (myLeftUnpTaskList.size() != 0)) {
					log.info(":::[" + getJobName()
							+ "][autopopulate] have some left tasks["
							+ myLeftUnpTaskList.size() + "] need to process.");
				}

			} while ((null == myLeftUnpTaskList)
					|| (myLeftUnpTaskList.size() == 0));
		} catch (Exception e) {
			// Failures in reading, composing or id release land here rather than in the per-send
			// catch above, and the remaining batches of the run are abandoned.
			e.printStackTrace();
			// On error, clear the unprocessed tasks left in the thread local
			// so that they are never processed again.
			List<UnprocessedTask> myLeftUnpTaskList = myUnprocessedTaskList
					.get();
			if (myLeftUnpTaskList != null) {
				log.info("Will clear left [" + myLeftUnpTaskList.size()
						+ "] unprocessTask in the thread local!");
				myLeftUnpTaskList.clear();
			}
		} finally {
			// Runs on normal exit, on the empty-read return and after the catch, so the flag is
			// cleared on each of these paths.
			this.clearExclusiveFlag();
		}
		log.info(":::["
				+ getJobName()
				+ "]End Time:"
				+ DateHelper.toString(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss.S"));
	}

	/**
	 * (obsolete) process left unprocessed task list
	 */
	@Deprecated
	private void processLeftUnprocessedTaskList() {
		// Performs one pass of the execute loop, but only when the thread-local list holds tasks,
		// and without the per-send catch. A send failure therefore propagates to the caller with
		// the remaining batches unsent and their ids still in runningSet.
		List<UnprocessedTask> myLeftUnpTaskList = myUnprocessedTaskList
				.get();
		if ((null != myLeftUnpTaskList) && (myLeftUnpTaskList.size() != 0)) {
			log.info(":::[" + getJobName()
					+ "][autopopulate] process left unprocessed tasks, size is "
					+ myLeftUnpTaskList.size());

			String outputType = getOutputType();
			List<ReportComponent> genericReportComponents = DataHelper2
					.readGenericReportComponents(getTaskIds(), getPriority(),
							outputType, getTaskArticleImageService());
			// check if there are reports to be generated
			if ((genericReportComponents == null)
					|| (genericReportComponents.size() == 0)) {
				log.warn(":::[" + getJobName()
						+ "][autopopulate]no genericReportComponents found");
				return;
			}

			log.info(":::[" + getJobName() + "][autopopulate]"
					+ genericReportComponents.size()
					+ " reportComponents found.");
			log.info(":::["
					+ getJobName()
					+ "][autopopulate]processing _genericReportComponents:"
					+ genericReportComponents.size());

			// start compose batch requests
			int totalCount = genericReportComponents.size();
			int batchSize = ConfigProperties.getMonitorJobBatchSize();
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
				Object obj = this.composeBatchRequests(genericReportComponents
						.subList(startIndex, lastIndex));
				if (obj != null) {
					this.sendBatchRequests(obj);
				}
				// release the processed task ids
				for (ReportComponent obj2 : genericReportComponents.subList(
						startIndex, lastIndex)) {
					runningSet.remove(obj2.getTaskId());
				}
			}

		} else {
			log.info(":::[" + getJobName()
					+ "][autopopulate] have no unprocessed tasks.");
		}

	}
	/**
	 * get output type
	 * 
	 * @return
	 */
	public abstract String getOutputType();

}
