/*
 * Static layout limits and a JSON key prefix, shared across layout code as constants.
 */
package com.hp.hpl.ccs.jobserver.layout;

import com.hp.hpl.ccs.helper.ConfigProperties;

public class LayoutConsts {
   
	public static final int MAX_IMAGE_COUNT = Integer.MAX_VALUE - 1;
	public static final int MAX_PARAS_PER_ARTICLE = Integer.MAX_VALUE - 1;
    /**
     * Read once when the class loads, from the max.query.records setting, with 20 passed as the
     * default.
     */
    public static final int MAX_QUERY_RECORDS = ConfigProperties.getInstance().getInt("max.query.records", 20);
    public static final int MAX_PS_COUNT_PER_PDF = 1;
    
    
    public static final String JSON_TASKS_PREFIX = "tasks";
    
}
