package io.github.sydenia.libsvm;

import java.io.Serializable;
import java.util.Arrays;

/**
 * @see SvmParameter
 */
public class SvmProblem implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * The number of training data.
	 */
	final int l;
	/**
	 * The targets of the training data.
	 */
	final double[] y;

	/**
	 * The SVM nodes of the training data; {@code x[i]} holds the nodes of the i-th training data.
	 */
	final SvmNode[][] x;

	/**
	 * Create a training data.
	 *
	 * @param l the number of training data (size of {@code y})
	 * @param y the target of training data
	 * @param x see {@link #x}
	 */
	public SvmProblem(int l, double[] y, SvmNode[][] x) {
		// l is not checked against y.length or x.length, and both arrays are stored without
		// copying.
		this.l = l;
		this.y = y;
		this.x = x;
	}

	public int getL() {
		return l;
	}

	public double[] getY() {
		return y;
	}

	public SvmNode[][] getX() {
		return x;
	}

	@Override
	public SvmProblem clone() {
		try {
			// Object.clone is shallow, so the clone shares the y and x arrays with this instance.
			return (SvmProblem) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Unreachable because this class implements Cloneable.
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String toString() {
		return "[l=" + l + ", y=" + Arrays.toString(y) + ", x=" + Arrays.toString(x) + ']';
	}

}
