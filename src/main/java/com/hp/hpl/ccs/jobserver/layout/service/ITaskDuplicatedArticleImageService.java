package com.hp.hpl.ccs.jobserver.layout.service;

import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;

/**
 * Records which articles and images a job has already used.
 */
public interface ITaskDuplicatedArticleImageService {
	/**
	 * save usedArticleIds and usedImages in a job.
	 * @param contentRules:container
	 */
	public void saveUsedArticleAndImage(ContentRules contentRules);
	
}
