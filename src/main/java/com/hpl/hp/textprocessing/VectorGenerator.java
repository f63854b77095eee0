/*
 * Turns a map of readers into a terms-by-documents count matrix: one pass tokenizes every document
 * and assigns term rows in first-seen order, then the counts are copied into a dense array.
 */
package com.hpl.hp.textprocessing;

import com.hpl.hp.textprocessing.recognizers.StopwordRecognizer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Term counts of documents: lower-cased words (letter runs, with inner apostrophes) that are not
 * stop words (see StopwordRecognizer.ReadStopWords).
 */
public class VectorGenerator {

	/**
	 * "don't" is one word, "rock-pool" is two, and digits never belong to a word.
	 */
	private static final Pattern WORD = Pattern.compile("\\p{L}+(?:'\\p{L}+)*");

	private RealMatrix matrix;

	/**
	 * Reads and closes every document, in map order.
	 */
	public void generateVector(Map<String, Reader> documents) throws IOException {
		Map<String, Integer> terms = new LinkedHashMap<String, Integer>();
		List<Map<Integer, Integer>> counts = new ArrayList<Map<Integer, Integer>>();
		// Columns follow the map's iteration order, which for a HashMap is not insertion order.
		for (Reader reader : documents.values()) {
			Map<Integer, Integer> docCounts = new HashMap<Integer, Integer>();
			try {
				Matcher m = WORD.matcher(IOUtils.toString(reader).toLowerCase());
				while (m.find()) {
					// Tokens are lower-cased before this check; until ReadStopWords has run the
					// list is empty and nothing is filtered.
					if (!StopwordRecognizer.isStopword(m.group())) {
						Integer term = terms.get(m.group());
						if (term == null) {
							// The new term's id is the count of terms seen so far, and it becomes
							// its row in the matrix.
							term = terms.size();
							terms.put(m.group(), term);
						}
						Integer n = docCounts.get(term);
						docCounts.put(term, n == null ? 1 : n + 1);
					}
				}
			} finally {
				// Each reader is closed even when reading it fails.
				reader.close();
			}
			counts.add(docCounts);
		}
		double[][] data = new double[terms.size()][counts.size()];
		for (int doc = 0; doc < counts.size(); doc++) {
			for (Map.Entry<Integer, Integer> e : counts.get(doc).entrySet()) {
				data[e.getKey()][doc] = e.getValue();
			}
		}
		// false hands data to the matrix without copying it; a document with no kept words still
		// gets an all-zero column.
		matrix = terms.isEmpty() ? null : new Array2DRowRealMatrix(data, false);
	}

	/**
	 * Terms by documents (columns in document order); null when no document had a term.
	 */
	public RealMatrix getMatrix() {
		return matrix;
	}
}
