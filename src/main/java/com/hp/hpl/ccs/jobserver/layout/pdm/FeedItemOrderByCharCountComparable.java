package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;

import java.util.Comparator;

public class FeedItemOrderByCharCountComparable implements Comparator<FeedItemVOv2> {

	/*
	 * Orders feed items by char count, ascending.
	 */
	@Override
	public int compare(FeedItemVOv2 o1, FeedItemVOv2 o2) {

		// Both char counts are unboxed as long, so a null count throws NullPointerException. The
		// result is 0 when both char counts are equal.
		return Long.compare(o1.getCharCount().longValue(), o2.getCharCount().longValue());
	}

}
