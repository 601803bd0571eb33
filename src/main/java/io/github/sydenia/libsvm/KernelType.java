package io.github.sydenia.libsvm;

public enum KernelType {
    /* kernel_type, in the order of LIBSVM's constants */
    LINEAR,
    POLY,
    RBF,
    SIGMOID,
    /**
     * Each row starts with 0:serial, the row's 1-based number in the training data.
     */
    PRECOMPUTED;
}
