/*
 * Derives local work paths and cloud storage names from settings read through ConfigProperties on
 * every call, creating local folders where a method needs them. Each call makes its own
 * SimpleDateFormat, so the static methods share no formatter state between threads.
 */
package com.hp.hpl.ccs.jobserver.helper;

import com.hp.hpl.ccs.helper.ConfigProperties;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Local work folders and cloud bucket names, from config.properties.
 */
public class ResourceHelper {

	/**
	 * The local work folder (jobserver.baseDir).
	 */
	public static String getBaseDir() {
		return ConfigProperties.getInstance().getString("jobserver.baseDir", "tmp");
	}

	/**
	 * A new content XML path on every call, in a folder of its own (created here) that also takes
	 * the content's images: <baseDir>/contentxml/<day>/<name>/<name>.xml.
	 */
	public static String getContentXMLFileName(Date now, int seqNo) {
		// The random UUID keeps two calls with the same second and seqNo from sharing a name or
		// folder.
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + "-" + seqNo + "-" + UUID.randomUUID();
		// The day folder comes from now in the JVM's default time zone, like the time part of the
		// name.
		File dir = new File(getBaseDir(), "contentxml" + File.separator + new SimpleDateFormat("yyyyMMdd").format(now) + File.separator + name);
		dir.mkdirs();
		return new File(dir, name + ".xml").getPath();
	}

	public static String getDefaultBucket() {
		return ConfigProperties.getInstance().getString("cloud.bucket", "ccs");
	}

	public static String getS3ContentXmlDir() {
		return ConfigProperties.getInstance().getString("cloud.dir.contentXml", "contentxml");
	}

	public static String getS3HTMLDir() {
		return ConfigProperties.getInstance().getString("cloud.dir.html", "html");
	}

	public static String getS3PDFDir() {
		return ConfigProperties.getInstance().getString("cloud.dir.pdf", "pdf");
	}

	/**
	 * The name of the images sub folder for the given kind, created under images.basedir.
	 */
	public static String getImageSubDir(String kind) {
		// Creates the folder under images.basedir but returns only kind, so a caller must join it
		// with the base itself.
		new File(ConfigProperties.imagesBasedir, kind).mkdirs();
		return kind;
	}

	/**
	 * The folder of a resource's page-semantics files for the given day, ending with a separator.
	 */
	public static String getPageSemanticsFileDir(Date date, long resourceId) {
		// Nothing is created here, unlike getContentXMLFileName; the trailing separator lets a
		// file name be appended directly, e.g. <baseDir>/ps/<day>/42/ for resource 42.
		return getBaseDir() + File.separator + "ps" + File.separator + new SimpleDateFormat("yyyyMMdd").format(date)
				+ File.separator + resourceId + File.separator;
	}
}
