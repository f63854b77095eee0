/*
 * Each addTitle reads the stored list, appends to it and writes it back, waiting for memcached to
 * confirm the write. Every failure is raised as IllegalStateException. One client instance is
 * shared by all calls until shutdown.
 */
package com.hp.hpl.ccs.memcached.service.impl;

import com.hp.hpl.ccs.memcached.service.IMemcachedQuery;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the titles of each published report in memcached (servers from the setting
 * memcached.servers): key "&lt;type&gt;_&lt;subscriptionId&gt;_&lt;resourceId&gt;", value the
 * ArrayList of the report's titles.
 */
public class MemcachedQueryImpl implements IMemcachedQuery {
	private static final Log log = LogFactory.getLog(MemcachedQueryImpl.class);

	private final MemcachedClient client;

	public MemcachedQueryImpl(String servers) throws IOException {
		// servers uses AddrUtil's format of space-separated host:port entries.
		this.client = new MemcachedClient(AddrUtil.getAddresses(servers));
	}

	@Override
	public void addTitle(long subscriptionId, String title, String type, long resourceId, Timestamp startTime) {
		String key = type + "_" + subscriptionId + "_" + resourceId;
		// A missing key returns null, so the first title starts a new list.
		List<String> titles = (List<String>) client.get(key);
		if (titles == null) {
			titles = new ArrayList<String>();
		}
		titles.add(title);
		boolean stored;
		try {
			// Expiry 0 stores the value with no expiry; get() blocks until the server answers.
			stored = client.set(key, 0, titles).get();
		} catch (Exception e) {
			throw new IllegalStateException("Fail to store " + key, e);
		}
		if (!stored) {
			throw new IllegalStateException("memcached did not store " + key);
		}
		log.info(":::[addTitle]key->" + key + ", title->" + title + ", startTime->" + startTime);
	}

	public void shutdown() {
		// Closes the client's connections; the instance is unusable afterwards.
		client.shutdown();
	}
}
