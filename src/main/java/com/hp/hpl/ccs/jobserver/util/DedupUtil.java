/*
 * GetUniqueImage hashes every source and destination path once, sharing a map so that a path
 * present in both lists is read only once, then compares the hashes. Results are written as index
 * sequences into the caller's arrays, each ending with END.
 */
package com.hp.hpl.ccs.jobserver.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds duplicate images by a difference hash (dHash) of each image, kept in a map by path.
 * Results use the END / DELIMITER layout that ImageJNAUtil reads.
 */
public class DedupUtil {
	private static final Log log = LogFactory.getLog(DedupUtil.class);

	/**
	 * Both markers sit far above any real index, so a reader can tell them apart from image
	 * indexes.
	 */
	static final int END = 1000000;

	static final int DELIMITER = 999999;

	/**
	 * Writes into uniqueImage the sources that match no destination and no earlier source; into
	 * duplicateSrcImage each group of like sources (first one, the later ones, DELIMITER); into
	 * duplicateDstImage one triple (source, destination, DELIMITER) for each source that matches a
	 * destination. Every array ends with END. Two images match when their similarity reaches the
	 * threshold; unreadable images match nothing.
	 */
	public static void GetUniqueImage(String[] srcImagePath, int srcSize, String[] dstImagePath, int dstSize, double threshold,
			int[] uniqueImage, int[] duplicateSrcImage, int[] duplicateDstImage) {
		// Callers size the arrays for the worst case: with n sources, duplicateDstImage can need 3
		// * n + 1 entries.
		Map<String, boolean[]> hashes = new HashMap<String, boolean[]>();
		compare(hashes(srcImagePath, srcSize, hashes), hashes(dstImagePath, dstSize, hashes), threshold,
				uniqueImage, duplicateSrcImage, duplicateDstImage);
	}

	/**
	 * The hashes of the paths (null where unreadable), computed once per path: gradient bits of a
	 * 9x8 grey thumbnail (difference hash).
	 */
	private static boolean[][] hashes(String[] paths, int size, Map<String, boolean[]> known) {
		// Only the first size paths are hashed, even when the array is longer.
		boolean[][] result = new boolean[size][];
		for (int i = 0; i < size; i++) {
			// containsKey rather than get, so an unreadable path, stored as null, is not read
			// again.
			if (!known.containsKey(paths[i])) {
				known.put(paths[i], hash(paths[i]));
			}
			result[i] = known.get(paths[i]);
		}
		return result;
	}

	private static boolean[] hash(String path) {
		BufferedImage image;
		try {
			image = ImageIO.read(new File(path));
		} catch (IOException e) {
			image = null;
		}
		if (image == null) {
			log.warn(":::[hash]cannot read image->" + path);
			return null;
		}
		// Nine columns give eight left-to-right comparisons per row, 64 bits over eight rows.
		int w = 9;
		BufferedImage grey = new BufferedImage(w, 8, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = grey.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, 8, null);
		g.dispose();
		int[] px = grey.getRaster().getPixels(0, 0, w, 8, (int[]) null);
		boolean[] bits = new boolean[64];
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// A bit is true when a pixel is darker than its right neighbour.
				bits[y * 8 + x] = px[y * w + x] < px[y * w + x + 1];
			}
		}
		return bits;
	}

	private static boolean similar(boolean[] a, boolean[] b, double threshold) {
		if (a == null || b == null) {
			return false;
		}
		int same = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i] == b[i]) {
				same++;
			}
		}
		// Similarity is the share of equal bits: 60 of 64 gives 0.9375, a match at threshold 0.9
		// but not at 0.95.
		return (double) same / a.length >= threshold;
	}

	private static void compare(boolean[][] src, boolean[][] dst, double threshold, int[] uniqueImage, int[] duplicateSrcImage,
			int[] duplicateDstImage) {
		if (src.length == 0) {
			return;
		}
		int u = 0, s = 0, d = 0;
		// Marks sources already placed in an earlier source's group.
		boolean[] grouped = new boolean[src.length];
		for (int i = 0; i < src.length; i++) {
			boolean matchesDst = false;
			// Stops at the first matching destination, so each source produces at most one triple.
			for (int j = 0; j < dst.length && !matchesDst; j++) {
				if (similar(src[i], dst[j], threshold)) {
					duplicateDstImage[d++] = i;
					duplicateDstImage[d++] = j;
					duplicateDstImage[d++] = DELIMITER;
					matchesDst = true;
				}
			}
			// A grouped source still gets its destination triple, but it starts no group and never
			// enters uniqueImage.
			if (grouped[i]) {
				continue;
			}
			int groupStart = s;
			for (int k = i + 1; k < src.length; k++) {
				if (!grouped[k] && similar(src[i], src[k], threshold)) {
					// Source i is written only when its first partner is found, so a source with
					// no partners leaves no group. Trace: sources A, B, A2 with A like A2 and no
					// destination matches give unique 0, 1, END and duplicates 0, 2, DELIMITER,
					// END.
					if (s == groupStart) {
						duplicateSrcImage[s++] = i;
					}
					duplicateSrcImage[s++] = k;
					grouped[k] = true;
				}
			}
			if (s > groupStart) {
				duplicateSrcImage[s++] = DELIMITER;
			}
			if (!matchesDst) {
				uniqueImage[u++] = i;
			}
		}
		uniqueImage[u] = END;
		duplicateSrcImage[s] = END;
		duplicateDstImage[d] = END;
	}
}
