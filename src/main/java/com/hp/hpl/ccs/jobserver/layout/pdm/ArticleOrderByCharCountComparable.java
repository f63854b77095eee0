package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;

import java.util.Comparator;

public class ArticleOrderByCharCountComparable implements Comparator<Article> {

	/*
	 * Orders articles by used char count, ascending.
	 */
	@Override
	public int compare(Article o1, Article o2) {

		// A smaller used char count sorts first. The result is 0 only when both arguments are the
		// same instance.
		return (o1.getUsedArticleCharCount() < o2.getUsedArticleCharCount() ? -1 : (o1 == o2 ? 0 : 1));
	}

}
