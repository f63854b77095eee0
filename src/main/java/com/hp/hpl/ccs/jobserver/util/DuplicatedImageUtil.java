/*
 * Delegates directly to DedupUtil.GetUniqueImage, so the hashing, the threshold rule and the
 * output arrays are identical.
 */
package com.hp.hpl.ccs.jobserver.util;

/**
 * Finds duplicate images; the same comparison, arguments and result layout as
 * DedupUtil.GetUniqueImage.
 */
public class DuplicatedImageUtil {

	public static void GetUnigueImage(String[] srcImagePath, int srcSize, String[] dstImagePath, int dstSize, double threshold,
			int[] uniqueImage, int[] duplicateSrcImage, int[] duplicateDstImage) {
		DedupUtil.GetUniqueImage(srcImagePath, srcSize, dstImagePath, dstSize, threshold, uniqueImage, duplicateSrcImage,
				duplicateDstImage);
	}
}
