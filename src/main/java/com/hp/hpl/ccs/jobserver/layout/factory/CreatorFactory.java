/*
 * Picks the ICreator that builds HTML for a layout template name, through one shared factory that
 * getInstance creates on its first call and returns on every later call.
 */
package com.hp.hpl.ccs.jobserver.layout.factory;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.jobserver.layout.service.ICreator;
import com.hp.hpl.ccs.jobserver.layout.service.impl.ColorHtmlImpl;
import com.hp.hpl.ccs.jobserver.layout.service.impl.h8.H8HtmlImpl;

public class CreatorFactory {

	private static CreatorFactory instance = null;
	
	/**
	 * conatructor
	 */
	private CreatorFactory() {
		
	}
	
	/**
	 * singleton its instance.
	 * @return CreatorFactory
	 */
	public static CreatorFactory getInstance() {
		if(null == instance)
			instance = new CreatorFactory();
		return instance;
	}
	/**
	 * accroding to templateName to create ICreator.
	 * 
	 * @param templateName
	 * @return ICreator
	 */
	public ICreator getCreator(String templateName)
	{
		// Only the DEFAULT template name gets ColorHtmlImpl; any other name gets H8HtmlImpl, each
		// call builds a new creator, and templateName must not be null.
		if (templateName.equals(CommonConsts.HTML_TEMPLATE_LIST.DEFAULT.v()))
			return new ColorHtmlImpl();
		else
			return new H8HtmlImpl();
		
	}
	
}
