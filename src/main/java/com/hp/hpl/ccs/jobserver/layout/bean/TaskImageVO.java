package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.model.TaskImage;

/**
 * <p>
 * This is model for View-object,  {@link TaskImage}. <br>
 * Extends {@link TaskImage} with the local path of the image
 * @see TaskImage
 */
public class TaskImageVO extends TaskImage {

	private static final long serialVersionUID = 1367915989215111846L;
	
	/**
	 * Belongs to this subclass only. The setter takes any value, including null.
	 */
	private String imageLocalPath;

	public String getImageLocalPath() {
		return imageLocalPath;
	}

	public void setImageLocalPath(String imageLocalPath) {
		this.imageLocalPath = imageLocalPath;
	}

}
