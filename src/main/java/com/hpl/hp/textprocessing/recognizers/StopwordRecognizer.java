/*
 * Loads the stop-word set from the class path into one static field that isStopword reads.
 */
package com.hpl.hp.textprocessing.recognizers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The stop-word list (class path resources/common_stopwords.txt, one word a line), shared by the
 * text processing once read.
 */
public class StopwordRecognizer {

	/**
	 * Starts empty, so isStopword is false for every word until a read succeeds; volatile makes
	 * the replaced set visible to other threads.
	 */
	private static volatile Set<String> stopwords = new HashSet<String>();

	public void ReadStopWords() throws IOException {
		InputStream in = StopwordRecognizer.class.getClassLoader().getResourceAsStream("resources/common_stopwords.txt");
		if (in == null) {
			throw new IOException("resources/common_stopwords.txt is not on the class path");
		}
		Set<String> words = new HashSet<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (!line.trim().isEmpty()) {
					// Entries are trimmed and lower-cased to match the lower-cased tokens callers
					// pass.
					words.add(line.trim().toLowerCase());
				}
			}
		} finally {
			reader.close();
		}
		// The whole set is swapped in at once, so readers never see a half-filled set, and a
		// failed read keeps the old one.
		stopwords = words;
	}

	public static boolean isStopword(String word) {
		return stopwords.contains(word);
	}
}
