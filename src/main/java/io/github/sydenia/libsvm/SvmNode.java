package io.github.sydenia.libsvm;

import libsvm.svm_node;

/**
 * One feature of a row: index and value. Extends LIBSVM's node, so rows pass to it without copying.
 */
public class SvmNode extends svm_node {

    private static final long serialVersionUID = 1L;

    public SvmNode(int index, double value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public String toString() {
        return index + ":" + value;
    }
}
