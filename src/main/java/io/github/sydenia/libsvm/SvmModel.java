package io.github.sydenia.libsvm;

import libsvm.svm_model;

/**
 * A trained or loaded LIBSVM model, with the parts SvmPredict reads.
 */
public class SvmModel {

    final svm_model model;

    /**
     * The kernel part of the parameter, as the model holds it.
     */
    public final SvmParameter param = new SvmParameter();
    public final int nrClass; // 2 for regression and one-class
    public final double[] probA; // pairwise probability information, or null

    SvmModel(svm_model model) {
        this.model = model;
        param.svmType = SvmType.values()[model.param.svm_type];
        param.kernelType = KernelType.values()[model.param.kernel_type];
        param.degree = model.param.degree;
        param.gamma = model.param.gamma;
        param.coef0 = model.param.coef0;
        nrClass = model.nr_class;
        probA = model.probA;
    }
}
