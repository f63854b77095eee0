/*
 * Runs gs once per call and waits for it, then keeps whichever of the input and output files is
 * smaller. The input is never modified, and an output that is not used is deleted.
 */
package com.hp.hpl.ccs.jobserver.layout.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shrinks PDFs with Ghostscript (Debian's ghostscript package, "gs" on the PATH), run as an
 * outside process.
 */
public class GhostScriptUtil {
	private static final Log log = LogFactory.getLog(GhostScriptUtil.class);

	/**
	 * Rewrites the PDF at ebook quality to <name>-reduced.pdf beside it and returns that path when
	 * it came out smaller; otherwise, or when gs fails, the given path.
	 */
	public static String reducePDFSize(String pdfPath) {
		File in = new File(pdfPath);
		// The suffix is matched case-insensitively, so "Report.PDF" becomes "Report-reduced.pdf"
		// in the same folder.
		File out = new File(in.getParentFile(), in.getName().replaceFirst("(?i)\\.pdf$", "") + "-reduced.pdf");
		try {
			// The output is merged and discarded so that gs cannot block on a full pipe while
			// waitFor is waiting.
			Process p = new ProcessBuilder("gs", "-sDEVICE=pdfwrite", "-dCompatibilityLevel=1.4", "-dPDFSETTINGS=/ebook",
					"-dNOPAUSE", "-dQUIET", "-dBATCH", "-dSAFER", "-sOutputFile=" + out.getPath(), in.getPath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			int exit = p.waitFor();
			// An empty or non-smaller result is rejected even when gs exits with 0.
			if (exit == 0 && out.length() > 0 && out.length() < in.length()) {
				log.info(":::[reducePDFSize]" + pdfPath + " " + in.length() + " -> " + out.length() + " bytes");
				return out.getPath();
			}
			log.info(":::[reducePDFSize]keep " + pdfPath + ", gs exit code " + exit);
			out.delete();
		} catch (IOException e) {
			log.error(":::[reducePDFSize]cannot run gs on " + pdfPath + ", msg->" + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; control then falls through to return the
			// original path.
			Thread.currentThread().interrupt();
		}
		return pdfPath;
	}
}
