/*
 * Four process-wide queues of task ids, one per output, filled by the push methods and drained by
 * the pop methods. Each queue is also its own lock, so a push and a pop on the same queue never
 * interleave, while the four queues never block each other.
 */
package com.hp.hpl.ccs.jobserver.job.data;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Task ids queued by hand for the Custom* jobs, one queue per output. A pop hands out the queued
 * ids as "1,2,3" and empties the queue; "-1", an id no task has, when nothing is queued, since the
 * task query takes every pending task for an empty list.
 */
public class ManualJobData {

	/**
	 * A LinkedHashSet keeps an id pushed twice only once and keeps push order for the join, so
	 * pushing 3, 1, 3 pops "3,1".
	 */
	private static final Set<Long> htmlTaskIds = new LinkedHashSet<Long>();

	private static final Set<Long> inboundpdfTaskIds = new LinkedHashSet<Long>();

	private static final Set<Long> mobileTaskIds = new LinkedHashSet<Long>();

	private static final Set<Long> pdfTaskIds = new LinkedHashSet<Long>();

	public static void pushHtmlTaskId(long taskId) {
		push(htmlTaskIds, taskId);
	}

	public static void pushManualInboundpdfTaskId(long taskId) {
		push(inboundpdfTaskIds, taskId);
	}

	public static void pushMobileTaskId(long taskId) {
		push(mobileTaskIds, taskId);
	}

	public static void pushPdfTaskId(long taskId) {
		push(pdfTaskIds, taskId);
	}

	public static String popHtmlTaskIds() {
		return pop(htmlTaskIds);
	}

	public static String popManualInboundpdfTaskIds() {
		return pop(inboundpdfTaskIds);
	}

	public static String popMobileTaskIds() {
		return pop(mobileTaskIds);
	}

	public static String popPdfTaskIds() {
		return pop(pdfTaskIds);
	}

	private static void push(Set<Long> queue, long taskId) {
		synchronized (queue) {
			queue.add(taskId);
		}
	}

	private static String pop(Set<Long> queue) {
		synchronized (queue) {
			// Joining and clearing under one lock means an id pushed by another thread lands
			// wholly before or wholly after this pop, never lost between the two steps.
			String ids = queue.isEmpty() ? "-1" : StringUtils.join(queue, ",");
			queue.clear();
			return ids;
		}
	}
}
