/*
 * Loads the Spring context and takes the tdrStatelessKSession bean. Feeds it the user-defined
 * rules from the test rules file, four articles with set word counts, and an empty
 * RuleEngineCalcResult. Rules with definition errors add their messages instead of joining the
 * facts, and disabled or hidden rules are skipped. The session fills the three globals and the
 * result, which the test then checks.
 */
package com.hp.hpl.ccs.rule;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.ccs.rule.model.RuleEngineArticle;
import com.hp.hpl.ccs.rule.model.RuleEngineCalcResult;
import com.hp.hpl.ccs.rule.model.UserDefinedRule;
import com.hp.hpl.ccs.util.UdrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.drools.runtime.StatelessKnowledgeSession;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs the shipped rule session the way ReportGenRequestJob.composeBatchRequests does.
 */
public class TdrRulesTest {

	@Test
	public void rulesFillTheGlobalsOfTheJob() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		try {
			StatelessKnowledgeSession session = context.getBean("tdrStatelessKSession", StatelessKnowledgeSession.class);
			List<String> messagesForTask = new ArrayList<String>();
			List<Object> factList = new ArrayList<Object>();
			for (UserDefinedRule udr : UdrUtil.readFromLocalFile("src/test/resources/udr/rules.xml")) {
				if (udr.isDefinitionError()) {
					messagesForTask.addAll(udr.getErrorList());
					continue;
				}
				if (!udr.isEnabled() || udr.isNotShown()) {
					continue;
				}
				factList.add(udr);
			}
			// 50 + 150 + 250 + 5000 = 5450, the total the result must hold.
			long[] wordCounts = { 50, 150, 250, 5000 };
			for (int i = 0; i < wordCounts.length; i++) {
				// Each article gets its array index as its sequence, 0 to 3.
				factList.add(new RuleEngineArticle(i, wordCounts[i]));
			}
			List<String> messages = new ArrayList<String>();
			List<RuleEngineArticle> matchedArticleList = new ArrayList<RuleEngineArticle>();
			List<RuleEngineArticle> articleList = new ArrayList<RuleEngineArticle>();
			// The globals are set before execute, so the rules can add to these lists.
			session.setGlobal("messages", messages);
			session.setGlobal("matchedArticleList", matchedArticleList);
			session.setGlobal("allArticleList", articleList);
			RuleEngineCalcResult calculateResult = new RuleEngineCalcResult();
			factList.add(calculateResult);

			session.execute(factList);
			messagesForTask.addAll(messages);

			assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), sequences(articleList));
			assertEquals(4, articleList.size());
			// Only sequences 1 and 2 match, with 150 and 250 words, inside the 100 to 300 bounds
			// UdrUtilTest shows for the rule medium. The rule huge matches nothing and reports
			// that instead.
			assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), sequences(matchedArticleList));
			assertEquals(2, matchedArticleList.size());
			assertEquals(5450, calculateResult.getTotalWordCount());
			// The broken rule's error is added while filtering, before execute, so it comes first;
			// the session's message follows.
			assertEquals(Arrays.asList("Rule [broken]: arg1 'ten' is not a number",
					"No article has between 10000 and 20000 words for the rule huge"), messagesForTask);
		} finally {
			context.close();
		}
	}

	/**
	 * Sets ignore order; the size asserts next to each use catch duplicates.
	 */
	private static HashSet<Integer> sequences(List<RuleEngineArticle> articles) {
		HashSet<Integer> sequences = new HashSet<Integer>();
		for (RuleEngineArticle article : articles) {
			sequences.add(article.getSequence());
		}
		return sequences;
	}
}
