/*
 * Bean holding the list of Special entries from the options beans; the list is kept by reference
 * and is null until setSpecial is called.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import com.hp.hpl.ccs.bean.options.Special;

import java.util.List;

/**
 * The specials of a content rule, the "specials" element of a system rule XML.
 */
public class Specials {

	private List<Special> special;

	public List<Special> getSpecial() {
		return special;
	}

	public void setSpecial(List<Special> special) {
		this.special = special;
	}

}
