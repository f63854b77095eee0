package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ArticleOrderComparable implements Comparator<Article> {

	/*
	 * This will return id order. If all article ids are different then return
	 * consecutive id otherwise return stable sort.
	 */
	@Override
	public int compare(Article o1, Article o2) {

		// A lower id sorts first. The result is 0 when both arguments have the same id.
		return (o1.getId() < o2.getId() ? -1 : (o1.getId() > o2.getId() ? 1 : 0));
	}

	/**
	 * Small demo: it sorts articles with ids 2, 1, 3 and prints 1, 2 and 3.
	 */
	public static void main(String[] args) {
		List<Article> articleList = new ArrayList<Article>();
		Article article = new Article();
		article.setId(2);
		articleList.add(article);

		article = new Article();
		article.setId(1);
		articleList.add(article);

		article = new Article();
		article.setId(3);
		articleList.add(article);

		Collections.sort(articleList, new ArticleOrderComparable());
		Iterator<Article> iterArticles = articleList.iterator();
		while (iterArticles.hasNext()) {
			Article article1 = iterArticles.next();
			System.out.println(article1.getId());
		}
	}
}
