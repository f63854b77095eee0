/*
 * Single-method contract; MemcachedQueryImpl appends the title to the list already stored for the
 * report.
 */
package com.hp.hpl.ccs.memcached.service;

import java.sql.Timestamp;

/**
 * Titles of the reports published for a subscription, kept in memcached.
 */
public interface IMemcachedQuery {

	public void addTitle(long subscriptionId, String title, String type, long resourceId, Timestamp startTime);
}
