package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.model.TaskPdmJsonLog;

/**
 * <p>
 * This is model for View-object,  {@link TaskPdmJsonLog}. <br>
 * Only extends {@link TaskPdmJsonLog} without adding members
 * @see TaskPdmJsonLog
 */
public class TaskPdmJsonLogVO extends TaskPdmJsonLog{

	/**
	 * Changing this value breaks deserializing instances serialized with the old one.
	 */
	private static final long serialVersionUID = -5829307742786848826L;

}
