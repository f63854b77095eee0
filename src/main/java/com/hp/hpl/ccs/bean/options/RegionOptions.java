package com.hp.hpl.ccs.bean.options;

/**
 * Region options of a sub-task, parsed by JsonHelper from SUBTASK_INFO.REGION_OPTIONS. No property is read yet.
 */
public class RegionOptions {

}
