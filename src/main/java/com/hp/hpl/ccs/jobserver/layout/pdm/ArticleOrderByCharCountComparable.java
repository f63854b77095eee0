package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;

import java.util.Comparator;

public class ArticleOrderByCharCountComparable implements Comparator<Article> {

	/*
	 * Orders articles by used char count, ascending.
	 */
	@Override
	public int compare(Article o1, Article o2) {

		// A smaller used char count sorts first. The result is 0 when both arguments have the
		// same used char count.
		return (o1.getUsedArticleCharCount() < o2.getUsedArticleCharCount() ? -1 : (o1.getUsedArticleCharCount() > o2.getUsedArticleCharCount() ? 1 : 0));
	}

}
