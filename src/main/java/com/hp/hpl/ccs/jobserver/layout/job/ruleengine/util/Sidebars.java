/*
 * Bean holding the list of Sidebar entries; the list is kept by reference and is null until
 * setSidebar is called.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import java.util.List;

/**
 * The sidebars of a content rule, the "sidebars" element of a system rule XML.
 */
public class Sidebars {

	private List<Sidebar> sidebar;

	public List<Sidebar> getSidebar() {
		return sidebar;
	}

	public void setSidebar(List<Sidebar> sidebar) {
		this.sidebar = sidebar;
	}

}
