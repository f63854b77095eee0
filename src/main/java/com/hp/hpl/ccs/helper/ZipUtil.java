package com.hp.hpl.ccs.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a flat zip archive from a list of files and reports failure by logging it and returning
 * false instead of throwing.
 */
public class ZipUtil {
	private static final Log log = LogFactory.getLog(ZipUtil.class);

	/**
	 * Zips the files, each under its own name at the top of the archive.
	 * 
	 * @param zipComment archive comment; may be null
	 * @return true when the zip file is written
	 */
	public static boolean generateZip(List<String> filePaths, String zipFilePath, String zipComment) {
		// try-with-resources closes the stream, which finishes the archive, on success and on
		// failure; a failure part way leaves whatever was written at zipFilePath.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
			if (zipComment != null) {
				zos.setComment(zipComment);
			}
			for (String filePath : filePaths) {
				File file = new File(filePath);
				// Entries take only the file's name, so paths such as a/x.pdf and b/x.pdf make
				// putNextEntry throw ZipException for a duplicate entry, which as an IOException
				// ends in false.
				zos.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
			return true;
		} catch (IOException e) {
			log.error(":::[generateZip]fail to write " + zipFilePath, e);
			return false;
		}
	}
}
