/*
 * Turns a PDF into numbered JPG files by running gs once and waiting for it to end.
 */
package com.hp.hpl.ccs.jobserver.helper;

import java.io.File;
import java.io.IOException;

/**
 * Renders PDF pages to JPG images with Ghostscript (Debian's ghostscript package, "gs" on the
 * PATH), run as an outside process.
 */
public class PDF2ImageHelper {

	/**
	 * Renders the first pageCount pages of the PDF at the given dpi into destDir, as
	 * <prefix>-<page>.jpg (prefix defaults to the PDF's name), and returns the first image's path.
	 */
	public static String pdf2JPG(String pdfPath, String destDir, String resolution, String prefix, int pageCount) throws IOException {
		if (prefix == null) {
			// Drops a trailing .pdf in any case, e.g. "Report.PDF" gives the prefix "Report".
			prefix = new File(pdfPath).getName().replaceFirst("(?i)\\.pdf$", "");
		}
		new File(destDir).mkdirs();
		// gs puts the page number in place of %d, so page 1 is written as <prefix>-1.jpg.
		String pattern = new File(destDir, prefix + "-%d.jpg").getPath();
		// Output and errors are merged and discarded, so gs cannot block on a full pipe while this
		// thread waits.
		Process p = new ProcessBuilder("gs", "-dNOPAUSE", "-dBATCH", "-dQUIET", "-dSAFER", "-sDEVICE=jpeg", "-r" + resolution,
				"-dFirstPage=1", "-dLastPage=" + pageCount, "-sOutputFile=" + pattern, pdfPath).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			if (p.waitFor() != 0) {
				throw new IOException("gs failed on " + pdfPath + ", exit code " + p.exitValue());
			}
		} catch (InterruptedException e) {
			// On interruption the gs process is ended and the interruption is rethrown inside an
			// IOException.
			p.destroy();
			throw new IOException(e);
		}
		// The path is built from the pattern, not looked up, so it is returned without checking
		// that gs wrote that file.
		return pattern.replace("%d", "1");
	}
}
