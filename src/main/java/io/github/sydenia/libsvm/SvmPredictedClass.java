/*
 * Holds one prediction result: a required label plus probability estimates, which toString prints
 * after the label in brackets, so label 1 with estimates 0.7 and 0.3 gives "[1 0.7 0.3]".
 */
package io.github.sydenia.libsvm;

import java.util.Objects;

public class SvmPredictedClass {

	private final Number label;
	private final double[] probabilityEstimates;

	public SvmPredictedClass(Number label, double[] probabilityEstimates) {
		// A null label fails here with NullPointerException, at construction rather than on later
		// use.
		this.label = Objects.requireNonNull(label);
		this.probabilityEstimates = Utils.ensureNotNull(probabilityEstimates);
	}

	public Number getLabel() {
		return label;
	}

	/** Return probability estimates (not null). */
	public double[] getProbabilityEstimates() {
		return probabilityEstimates;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append('[').append(label);
		for (double probabilityEstimate : probabilityEstimates)
			sb.append(' ').append(probabilityEstimate);
		return sb.append(']').toString();
	}
}
