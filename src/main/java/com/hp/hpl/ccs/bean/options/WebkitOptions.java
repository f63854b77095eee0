package com.hp.hpl.ccs.bean.options;

/**
 * Webkit options of a sub-task, parsed by JsonHelper from SUBTASK_INFO.WEBKIT_OPTIONS. No property is read yet.
 */
public class WebkitOptions {

}
