/*
 * Resolves a path under ResourceHelper's base directory. Nothing is created here, so the caller
 * must make sure the folder exists.
 */
package com.hp.hpl.ccs.jobserver.layout.util;

import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;

import java.io.File;

public class SESUtil {

	/**
	 * The folder for generated files before they are uploaded: tmp under the work folder.
	 */
	public static File getTmpDir() {
		return new File(ResourceHelper.getBaseDir(), "tmp");
	}
}
