package io.github.sydenia.libsvm;

import java.io.Serializable;

/**
 * Training parameters. The defaults are C_SVC with an RBF kernel, and gamma 0 means 1/maxIndex.
 */
public class SvmParameter implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public SvmType svmType = SvmType.C_SVC;
    public KernelType kernelType = KernelType.RBF;
    public int degree = 3;
    public double gamma;
    public double coef0;

    /* these are for training only */
    public long cacheSize = 100; // in MB
    public double eps = 0.001; // stopping criteria
    public double c = 1; // for C_SVC, EPSILON_SVR and NU_SVR
    public int nrWeight; // for C_SVC
    public int[] weightLabel = Utils.EMPTY_INT_ARRAY; // for C_SVC
    public double[] weight = Utils.EMPTY_DOUBLE_ARRAY; // for C_SVC
    public double nu = 0.5; // for NU_SVC, ONE_CLASS, and NU_SVR
    public double p = 0.1; // for EPSILON_SVR
    public boolean shrinking = true; // use the shrinking heuristics
    public boolean probability; // do probability estimates

    /**
     * Shallow copy: the weight arrays stay shared with the original.
     */
    @Override
    public SvmParameter clone() {
        try {
            return (SvmParameter) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
