/*
 * Delegates PDF preview rendering to PDF2ImageHelper.pdf2JPG and returns its result string.
 */
package com.hp.hpl.ccs.jobserver.layout.helper;

import com.hp.hpl.ccs.jobserver.helper.PDF2ImageHelper;

import java.io.File;
import java.io.IOException;

/**
 * PDF convert to image
 */
public class PDFHelper2 {
	
	/**
	 * convert the pdf to jpg preview images via PDF2ImageHelper
	 * @param pdfFile
	 * @param destDir
	 * @param type
	 * @param pageNo
	 * @return
	 * @throws IOException
	 */
	public static String getPDFPreview(File pdfFile, String destDir, String type, int pageNo) throws IOException {
		// Only the file's absolute path and destDir come from the caller; type and pageNo are
		// ignored, and "96", null and 1 are always passed.
		return PDF2ImageHelper.pdf2JPG(pdfFile.getAbsolutePath(), destDir, "96", null, 1);
	}

}
