/*
 * Immutable fact handed to the rules: both values are fixed at construction and there are no
 * setters, so rules can read them but not change them.
 */
package com.hp.hpl.ccs.rule.model;

/**
 * One candidate article as the rule engine sees it: its place in the report and its word count.
 */
public class RuleEngineArticle {

	private final int sequence;

	private final long wordCount;

	public RuleEngineArticle(int sequence, long wordCount) {
		this.sequence = sequence;
		this.wordCount = wordCount;
	}

	public int getSequence() {
		return sequence;
	}

	public long getWordCount() {
		return wordCount;
	}

	@Override
	public String toString() {
		return "RuleEngineArticle[sequence=" + sequence + ", wordCount=" + wordCount + "]";
	}
}
