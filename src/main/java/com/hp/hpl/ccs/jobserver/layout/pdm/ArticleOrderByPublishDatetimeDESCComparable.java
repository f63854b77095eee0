/*
 * Comparator that sorts articles by publish datetime, newest first, treating equal timestamps as
 * 0.
 */
package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;

import java.util.Comparator;

public class ArticleOrderByPublishDatetimeDESCComparable implements Comparator<Article> {

	/*
	 * Orders articles by publish datetime, newest first.
	 */
	@Override
	public int compare(Article o1, Article o2) {

		// Any pair that is neither after nor equal returns 1.
		return (o1.getPublishDatetime().after(o2.getPublishDatetime()) ? -1 : (o1.getPublishDatetime().equals(o2.getPublishDatetime()) ? 0 : 1));
	}

}
