/*
 * Runs TextSimilarityUtil.isDuplicate on two articles at a time, using the two thresholds it
 * defines, and reads the score table it records into a TextSimilarityLogVO. A lightly edited copy
 * of one story must count as a duplicate at THRESHOLD. An unrelated text that shares mostly common
 * words must not count, even at THRESHOLD_WITH_TODAY_ARTICLES.
 */
package com.hp.hpl.ccs.jobserver.layout.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.ccs.jobserver.layout.bean.TextSimilarityLogVO;

import java.util.Arrays;

import org.junit.Test;

public class TextSimilarityUtilTest {

	private static final String STORY = "The city council approved a new budget for public transport on Tuesday. "
			+ "Bus fares will fall by ten percent, and two tram lines will run through the night. "
			+ "The mayor said the plan would cut traffic in the old town and help workers on late shifts.";

	@Test
	public void nearIdenticalArticlesAreDuplicates() {
		// Two small edits: one word swapped and one phrase lengthened.
		String edited = STORY.replace("Tuesday", "Wednesday").replace("mayor said", "mayor told reporters");
		TextSimilarityLogVO logVo = log();
		assertTrue(TextSimilarityUtil.isDuplicate(new String[] { STORY, edited }, TextSimilarityUtil.THRESHOLD, logVo));
		// the logged score table: header row, then one row per article led by its id
		assertEquals(Arrays.asList("2", "0.8709677419", "1.0"), logVo.getScores().get(2));
	}

	@Test
	public void differentArticlesAreNotDuplicatesEvenAtTheLowTodayThreshold() {
		// most words the two share are stop words, which must not count
		String other = "It was the first time that the club had won the cup, and the fans in the town were out on the "
				+ "streets until the end of the night. They said it was the best day of the year for all of them, "
				+ "and the players will get a new bus.";
		assertFalse(TextSimilarityUtil.isDuplicate(new String[] { STORY, other },
				TextSimilarityUtil.THRESHOLD_WITH_TODAY_ARTICLES, log()));
	}

	private static TextSimilarityLogVO log() {
		TextSimilarityLogVO logVo = new TextSimilarityLogVO();
		// Ids come as one comma-separated string in article order and lead the score rows.
		logVo.setFeedItemIdList("1,2");
		return logVo;
	}
}
