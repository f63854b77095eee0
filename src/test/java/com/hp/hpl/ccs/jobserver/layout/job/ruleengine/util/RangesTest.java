/*
 * Checks how the rule-engine types turn range strings into bounds. "[a b]" gives min and max in
 * either order, a single number gives that minimum with an open maximum, and null gives 0 up to
 * open. Figure ranges are summed into totals for Article. Rate ranges give doubles, with a null
 * maximum when open.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RangesTest {

	/**
	 * Integer.MAX_VALUE stands for an open upper bound in the integer getters.
	 */
	private static final int MAX = Integer.MAX_VALUE;

	@Test
	public void charCountRangeOfArticle() {
		Article art = new Article();
		art.setChar_count("[600 300]");
		assertEquals("300 600", art.getMinCharCount() + " " + art.getMaxCharCount());
		art.setChar_count("600");
		assertEquals("600 " + MAX, art.getMinCharCount() + " " + art.getMaxCharCount());
		art.setChar_count(null);
		assertEquals("0 " + MAX, art.getMinCharCount() + " " + art.getMaxCharCount());
		art.setChar_count("[300  600]");
		// With two spaces between the numbers, both bounds are expected to come back as 0.
		assertEquals("0 0", art.getMinCharCount() + " " + art.getMaxCharCount());
	}

	@Test
	public void figureTotalsOfArticle() {
		Article art = new Article();
		assertEquals("0 0", art.getTotalMinFigCount() + " " + art.getTotalMaxFigCount());
		assertFalse(art.isNeedImage());
		art.setRequired_fig("[1 1]");
		art.setOptional_fig("[3 2]");
		art.setInline_fig("[0 4]");
		// The minimums add to 1+2+0 = 3 and the maximums to 1+3+4 = 8.
		assertEquals("3 8", art.getTotalMinFigCount() + " " + art.getTotalMaxFigCount());
		assertTrue(art.isNeedImage());
		// an open range makes the total open instead of overflowing
		art.setInline_fig("1");
		// The minimum total becomes 1+2+1 = 4, and the open inline maximum makes the total maximum
		// open.
		assertEquals("4 " + MAX, art.getTotalMinFigCount() + " " + art.getTotalMaxFigCount());
	}

	@Test
	public void closeCharCountRateOfArticle() {
		Article art = new Article();
		art.setCloseCharCountRate("[0.9 0.6]");
		assertEquals("0.6 0.9", art.getMinCloseCharCountRate() + " " + art.getMaxCloseCharCountRate());
		art.setCloseCharCountRate("0.5");
		assertEquals(0.5, art.getMinCloseCharCountRate(), 0);
		// An open rate range gives a null maximum rather than a largest double.
		assertNull(art.getMaxCloseCharCountRate());
	}

	@Test
	public void articleNumberAndCharCountOfMainArticlesAndSidebar() {
		MainArticles main = new MainArticles();
		main.setNum_articles("[5 3]");
		main.setChar_count("900");
		assertEquals("3 5 900 " + MAX, main.getMinArticleNum() + " " + main.getMaxArticleNum() + " "
				+ main.getMinCharCount() + " " + main.getMaxCharCount());
		Sidebar sidebar = new Sidebar();
		sidebar.setNum_articles("[1 2]");
		sidebar.setChar_count("[100 500]");
		assertEquals("1 2 100 500", sidebar.getMinArticleNum() + " " + sidebar.getMaxArticleNum() + " "
				+ sidebar.getMinCharCount() + " " + sidebar.getMaxCharCount());
	}
}
