package io.github.sydenia.libsvm;

public enum SvmType {
    /* svm_type */
    C_SVC,            /* n-class classification */
    NU_SVC,                /* n-class classification */
    /**
     * One-class results fall into the accuracy branch of cross validation.
     */
    ONE_CLASS,
    EPSILON_SVR,        /* regression */
    NU_SVR;            /* regression */
}
