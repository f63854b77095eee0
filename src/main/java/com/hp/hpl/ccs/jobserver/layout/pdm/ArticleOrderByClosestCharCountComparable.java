package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;

import java.util.Comparator;

public class ArticleOrderByClosestCharCountComparable implements Comparator<FeedItemVOv2> {

	/*
	 * Orders feed items by closest char count, ascending.
	 */
	@Override
	public int compare(FeedItemVOv2 o1, FeedItemVOv2 o2) {

		// Both close char counts are unboxed, so a null count throws NullPointerException. The
		// result is 0 when the counts are equal.
		return Integer.compare(o1.getCloseCharCount().intValue(), o2.getCloseCharCount().intValue());
	}

}
