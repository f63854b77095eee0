/*
 * Gives the client id the job server reports, through a singleton that reads jobserver.clientId
 * afresh from ConfigProperties on every call and falls back to "jobserver" when it is absent or
 * blank.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.helper.ConfigProperties;

/**
 * What the job server tells about itself to the PDM service.
 */
public class JobResource {

	private static final JobResource instance = new JobResource();

	public static JobResource getInstance() {
		return instance;
	}

	/**
	 * This job server's client id (jobserver.clientId).
	 */
	public String getClientId() {
		return ConfigProperties.getInstance().getString("jobserver.clientId", "jobserver");
	}
}
