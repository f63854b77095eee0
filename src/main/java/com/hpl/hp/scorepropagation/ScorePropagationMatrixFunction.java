/*
 * Scores documents by topic with Commons Math matrices, blending each document's own scores with
 * those of its similar neighbours.
 */
package com.hpl.hp.scorepropagation;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Spreads document scores over a document similarity graph.
 */
public class ScorePropagationMatrixFunction {

	/**
	 * Iterates F = (1 - alpha) Y + alpha S F, from F = Y, where S is W with each row scaled to sum
	 * 1. Y is documents by topics, W documents by documents.
	 */
	public RealMatrix getPropagationResult(RealMatrix y, RealMatrix w, double alpha, double iterations) {
		RealMatrix s = w.copy();
		// Rows that sum to 0 stay zero, so an isolated document ends with (1 - alpha) times its
		// own scores.
		for (int i = 0; i < s.getRowDimension(); i++) {
			double sum = 0;
			for (double v : s.getRow(i)) {
				sum += v;
			}
			if (sum != 0) {
				s.setRowVector(i, s.getRowVector(i).mapDivide(sum));
			}
		}
		RealMatrix base = y.scalarMultiply(1 - alpha);
		RealMatrix f = y;
		// iterations is a double, so 2.5 runs 3 rounds, and 0 returns y itself rather than a copy.
		for (int n = 0; n < iterations; n++) {
			f = base.add(s.multiply(f).scalarMultiply(alpha));
		}
		return f;
	}

	/**
	 * A copy of the matrix with each column scaled to unit length (zero columns stay zero).
	 */
	public RealMatrix normalization2(RealMatrix m) {
		RealMatrix result = m.copy();
		for (int j = 0; j < result.getColumnDimension(); j++) {
			double norm = result.getColumnVector(j).getNorm();
			if (norm != 0) {
				// Example: a column (3, 4) has norm 5 and becomes (0.6, 0.8).
				result.setColumnVector(j, result.getColumnVector(j).mapDivide(norm));
			}
		}
		return result;
	}
}
