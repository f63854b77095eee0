/*
 * Adds a flattened, smoothed export of the document-topic proportions to MALLET's topic model.
 */
package com.hpl.hp.topicmodel;

import cc.mallet.topics.ParallelTopicModel;

import java.util.ArrayList;

/**
 * MALLET's ParallelTopicModel with the document-topic matrix as a flat list.
 */
public class ExtendedParallelTopicModel extends ParallelTopicModel {

	private static final long serialVersionUID = 1L;

	public ExtendedParallelTopicModel(int numTopics, double alphaSum, double beta) {
		super(numTopics, alphaSum, beta);
	}

	/**
	 * numTopics topic proportions per document, documents in order. driftingRate moves each
	 * proportion that share of the way toward the uniform 1/numTopics.
	 */
	public ArrayList<Double> Doctopicmatrix(double driftingRate, int numTopics) {
		ArrayList<Double> result = new ArrayList<Double>();
		for (int doc = 0; doc < getData().size(); doc++) {
			double[] probabilities = getTopicProbabilities(doc);
			for (int topic = 0; topic < numTopics; topic++) {
				// The value for a document and topic sits at index doc * numTopics + topic.
				// Example: with 4 topics, rate 0.2 and proportion 0.5, the value is 0.8 * 0.5 +
				// 0.05 = 0.45.
				result.add((1 - driftingRate) * probabilities[topic] + driftingRate / numTopics);
			}
		}
		return result;
	}
}
