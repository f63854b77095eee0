/*
 * Loads a system content-rule XML for a template and a page count through ReadContentRules, and
 * checks the ContentRules it builds: the template name and collection, the specials, the main
 * articles with their char-count ranges, and the sidebars. The first test starts from a template
 * name, and the second reads the rule file by path with more pages. Both tests check article ids
 * and ranges through charCounts.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.hpl.ccs.bean.options.Special;

import java.util.List;

import org.junit.Test;

public class ReadContentRulesTest {

	/**
	 * The rule file that the template name in the first test resolves to; the second test reads it
	 * directly.
	 */
	private static final String RULE = "systemrule/abchpdmtemplatesTest_EN_1col_banner_rule.xml";

	@Test
	public void readsTwoPageRulesOfTemplate() {
		// an abcHPDMTemplates name without a column part maps to the _EN_1col_banner rule file
		ContentRules rules = ReadContentRules.loadSystemRules("abchpdmtemplatesTest.xml", "2");
		assertEquals("abchpdmtemplatesTest.xml", rules.getTemplateName());
		assertEquals("Weekly", rules.getCollection());

		List<Special> specials = rules.getSpecials().getSpecial();
		assertEquals(2, specials.size());
		Special logo = specials.get(0);
		// Joining every field of the logo into one string makes a failure show all of them at
		// once.
		assertEquals("fig|logo|Logo|100|50|logo.png|1|-1", logo.getType() + "|" + logo.getId() + "|" + logo.getName() + "|"
				+ logo.getWidth() + "|" + logo.getHeight() + "|" + logo.getSrc() + "|" + logo.getSourceType() + "|" + logo.getColor());
		assertEquals("News", specials.get(1).getContent());
		// The second special is a text special: it carries content and no image source.
		assertNull(specials.get(1).getSrc());

		// the article tied to a special is dropped, ids are renumbered and two pages stop at basic_article_num
		MainArticles main = rules.getMainArticles();
		// Ranges stay text in the '[min max]' form rather than being parsed into numbers.
		assertEquals("[900 4000]", main.getChar_count());
		// Two pages give three main articles, and the second test shows no repeats are added here.
		assertEquals("[300 600]|[200 400]|[100 200]", charCounts(main.getArticle(), 1, 2, 3));
		Article first = main.getArticle().get(0);
		assertEquals("main", first.getType());
		assertEquals("true", first.getUseCloseCharCount());
		assertEquals("[1 1]", first.getRequired_fig());
		// The optional figure range is expected without the brackets the other ranges carry.
		assertEquals("0 0", first.getOptional_fig());
		assertEquals("false", first.getAutotrim());
		assertEquals("true", main.getArticle().get(1).getAutotrim());

		List<Sidebar> sidebars = rules.getSidebars().getSidebar();
		assertEquals(1, sidebars.size());
		Sidebar briefs = sidebars.get(0);
		assertEquals("Briefs", briefs.getName());
		assertEquals("inline_fig", briefs.getImage_type());
		assertEquals("[50 100]", charCounts(briefs.getArticle(), 1));
		assertEquals("sidebar", briefs.getArticle().get(0).getType());
	}

	@Test
	public void repeatsArticlesAfterTheBasicOnesForEachPageBeyondThree() {
		ContentRules rules = ReadContentRules.readContentRules(RULE, "5");
		List<Article> main = rules.getMainArticles().getArticle();
		// Five pages give the three basic main articles plus three repeats (ids 4 to 6), and the
		// sidebar gets one basic article plus three repeats; at two pages neither list had
		// repeats.
		assertEquals("[300 600]|[200 400]|[100 200]|[100 300]|[100 300]|[100 300]", charCounts(main, 1, 2, 3, 4, 5, 6));
		// The last repeat, id 6, carries the brief label.
		assertEquals("brief", main.get(5).getArticleTypeLabel());
		assertEquals("[50 100]|[50 150]|[50 150]|[50 150]", charCounts(rules.getSidebars().getSidebar().get(0).getArticle(), 1, 2, 3, 4));
	}

	/** Joins the char counts, checking that the articles carry exactly the given ids in order. */
	private static String charCounts(List<Article> articles, int... ids) {
		// The size check comes first, so a missing or extra article fails here instead of as an
		// index error in the loop.
		assertEquals(ids.length, articles.size());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], articles.get(i).getId());
			// Each entry is the '[min max]' text, with '|' between entries and none before the
			// first.
			sb.append(i > 0 ? "|" : "").append(articles.get(i).getChar_count());
		}
		return sb.toString();
	}
}
