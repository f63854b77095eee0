/*
 * Turns URLs into file names and places files in the local PDF folder.
 */
package com.hp.hpl.ccs.helper;

import java.io.File;

/**
 * Local file names for downloaded files.
 */
public class FilePathUtil {

	/**
	 * The last path segment of url, without query or fragment; "" for null.
	 */
	public static String getFileNameFromURL(String url) {
		if (url == null) {
			return "";
		}
		String path = url.split("[?#]", 2)[0];
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * fileName inside the local PDF folder (setting jobserver.pdf.tmpDir), which is created.
	 */
	public static String generateLocalTmpPdfFileAbsolutePath(String fileName) {
		File dir = new File(ConfigProperties.getInstance().getString("jobserver.pdf.tmpDir", "tmp/pdf"));
		// Runs on every call; an existing folder is left as it is, and the path is returned either
		// way.
		dir.mkdirs();
		return new File(dir, fileName).getAbsolutePath();
	}
}
