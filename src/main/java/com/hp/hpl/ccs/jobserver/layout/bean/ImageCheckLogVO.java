package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.model.ImageCheckLog;

/**
 * 
 * <p>
 * 
 * This is model for View-object,  {@link ImageCheckLog}. <br>
 * Only extends {@link ImageCheckLog} without adding members
 * 
 *
 */
public class ImageCheckLogVO extends ImageCheckLog{

	/**
	 * Changing this value breaks deserializing instances serialized with the old one.
	 */
	private static final long serialVersionUID = -234496323975493535L;

}
