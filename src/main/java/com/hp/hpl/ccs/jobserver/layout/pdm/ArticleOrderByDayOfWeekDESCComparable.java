package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;

import java.util.Comparator;

public class ArticleOrderByDayOfWeekDESCComparable implements Comparator<Article> {

	/*
	 * Orders articles by publish day of week, descending. Sunday is counted as 7.
	 */
	@Override
	public int compare(Article o1, Article o2) {
		int my1 = o1.getPublishDatetime().getDay();
		int my2 = o2.getPublishDatetime().getDay();
		// A day value of 0 is moved to 7, so in this descending order it sorts first, ahead of 6.
		if(my1 == 0)
			my1 = 7;
		if(my2 == 0)
			my2 = 7;
		return (my1 > my2 ? -1 : (my1 == my2 ? 0 : 1));
	}
	
}
