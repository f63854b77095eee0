package com.hp.hpl.ccs.jobserver.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds duplicate images by comparing the average hash (aHash) of every pair. Same arguments and
 * result layout as DedupUtil.GetUniqueImage.
 */
public class DuplicatedImageUtil {

	public static void GetUnigueImage(String[] srcImagePath, int srcSize, String[] dstImagePath, int dstSize, double threshold,
			int[] uniqueImage, int[] duplicateSrcImage, int[] duplicateDstImage) {
		Map<String, boolean[]> hashes = new HashMap<String, boolean[]>();
		DedupUtil.compare(DedupUtil.hashes(srcImagePath, srcSize, hashes, false), DedupUtil.hashes(dstImagePath, dstSize, hashes, false),
				threshold, uniqueImage, duplicateSrcImage, duplicateDstImage);
	}
}
