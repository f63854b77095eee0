/*
 * JNA binding: INSTANCE maps this interface onto a native library, and GetUniqueImage fills the
 * caller's int arrays, which must already be large enough for the results.
 */
package com.hp.hpl.ccs.jobserver.layout.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The native image comparison library, loaded through JNA on first use of INSTANCE, which only
 * happens when ImageJNAUtil.isUseJNA is on (it is off; DedupUtil does the work in Java). Its
 * GetUniqueImage has the arguments and result layout of DedupUtil.GetUniqueImage.
 */
public interface ComparePicture extends Library {

	/**
	 * Native.load throws when the library cannot be found, so the first access to INSTANCE fails
	 * during the interface's initialization.
	 */
	ComparePicture INSTANCE = Native.load("ComparePicture", ComparePicture.class);

	void GetUniqueImage(String[] srcImagePath, int srcSize, String[] dstImagePath, int dstSize, double threshold,
			int[] uniqueImage, int[] duplicateSrcImage, int[] duplicateDstImage);
}
