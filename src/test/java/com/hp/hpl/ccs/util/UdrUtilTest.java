/*
 * Reads the five test rules with UdrUtil.readFromLocalFile and checks their flags and numeric
 * bounds. It also checks the error text of a rule whose bound is not a number, and that a missing
 * file yields an empty list rather than an exception.
 */
package com.hp.hpl.ccs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.rule.model.UserDefinedRule;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UdrUtilTest {

	@Test
	public void readsRulesAndMarksBoundsThatAreNotNumbers() {
		List<UserDefinedRule> udrs = UdrUtil.readFromLocalFile("src/test/resources/udr/rules.xml");
		assertEquals(5, udrs.size());

		UserDefinedRule medium = udrs.get(0);
		assertFalse(medium.isDefinitionError());
		assertTrue(medium.isEnabled());
		assertFalse(medium.isNotShown());
		assertEquals(100, medium.getArg1());
		assertEquals(300, medium.getArg2());
		assertFalse(udrs.get(2).isEnabled());
		assertTrue(udrs.get(3).isNotShown());

		UserDefinedRule broken = udrs.get(4);
		assertTrue(broken.isDefinitionError());
		// The bad bound is reported by rule name and value in the error list, not thrown.
		assertEquals(Arrays.asList("Rule [broken]: arg1 'ten' is not a number"), broken.getErrorList());
	}

	@Test
	public void missingFileGivesNoRules() {
		assertTrue(UdrUtil.readFromLocalFile("src/test/resources/udr/none.xml").isEmpty());
	}
}
