/*
 * Plain accumulator: totalWordCount starts at 0 and changes only through its setter.
 */
package com.hp.hpl.ccs.rule.model;

/**
 * The calculation of one rule-engine run: the rules add up the word count of every article
 * into it.
 */
public class RuleEngineCalcResult {

	private long totalWordCount;

	public long getTotalWordCount() {
		return totalWordCount;
	}

	public void setTotalWordCount(long totalWordCount) {
		this.totalWordCount = totalWordCount;
	}
}
