/*
 * Builds a symmetric document-similarity matrix by comparing every pair of feature columns once,
 * at a cost of docs squared times features.
 */
package com.hpl.hp.similaritygraph;

import org.apache.commons.math3.linear.OpenMapRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Weighted Jaccard similarity between the columns (documents) of a features-by-documents matrix.
 */
public class JaccardSimilarity {

	/**
	 * Documents by documents: entry (i,j) is the sum of min(x_ki, x_kj) over the sum of
	 * max(x_ki, x_kj), 0 when both columns are empty. A sparse matrix, whose text form
	 * (OpenMapRealMatrix{{..},{..}}) TextSimilarityLogVO reads.
	 */
	public RealMatrix transform(RealMatrix featuresByDocs) {
		int docs = featuresByDocs.getColumnDimension();
		RealMatrix result = new OpenMapRealMatrix(docs, docs);
		for (int i = 0; i < docs; i++) {
			// j starts at i, so each pair is computed once and mirrored. Example: columns (1,0,2)
			// and (1,1,0) give min sum 1 and max sum 4, so 0.25.
			for (int j = i; j < docs; j++) {
				double min = 0;
				double max = 0;
				for (int k = 0; k < featuresByDocs.getRowDimension(); k++) {
					double a = featuresByDocs.getEntry(k, i);
					double b = featuresByDocs.getEntry(k, j);
					min += Math.min(a, b);
					max += Math.max(a, b);
				}
				double similarity = max == 0 ? 0 : min / max;
				result.setEntry(i, j, similarity);
				result.setEntry(j, i, similarity);
			}
		}
		return result;
	}
}
