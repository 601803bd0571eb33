package io.github.sydenia.libsvm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Static bridge to LIBSVM, which does the solving. Its progress output goes to this logger at
 * FINE.
 */
final class Svm {
    private static final Logger logger = Logger.getLogger(Svm.class.getName());

    static {
        svm.svm_set_print_string_function(logger::fine);
    }

    private Svm() {

    }

    static SvmModel svmTrain(SvmProblem problem, SvmParameter parameter) {
        resetRandom();
        return new SvmModel(svm.svm_train(toLibsvm(problem), toLibsvm(parameter)));
    }

    /**
     * Throws IllegalParameterException with LIBSVM's message when it refuses the parameter.
     */
    static void svmCheckParameter(SvmProblem problem, SvmParameter parameter) {
        String error = svm.svm_check_parameter(toLibsvm(problem), toLibsvm(parameter));
        if (error != null) {
            throw new IllegalParameterException(error);
        }
    }

    static void svmCrossValidation(SvmProblem problem, SvmParameter parameter, int nrFold, double[] target) {
        resetRandom();
        svm.svm_cross_validation(toLibsvm(problem), toLibsvm(parameter), nrFold, target);
    }

    /**
     * Writes LIBSVM's text model format and flushes. The writer is left open.
     */
    static void svmSaveModel(BufferedWriter output, SvmModel model) throws IOException {
        // LIBSVM saves only to a file name, so the text goes through a temporary file.
        Path file = Files.createTempFile("svm", ".model");
        try {
            svm.svm_save_model(file.toString(), model.model);
            output.write(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
            output.flush();
        } finally {
            Files.delete(file);
        }
    }

    /**
     * Returns null when LIBSVM cannot read the model header.
     */
    static SvmModel svmLoadModel(BufferedReader input) throws IOException {
        svm_model model = svm.svm_load_model(input);
        return model != null ? new SvmModel(model) : null;
    }

    static boolean isProbabilityModel(SvmModel model) {
        return svm.svm_check_probability_model(model.model) == 1;
    }

    static int svmPredictProbability(SvmModel model, SvmNode[] x, double[] probEstimates) {
        return (int) svm.svm_predict_probability(model.model, x, probEstimates);
    }

    /**
     * An Integer label for classification and one-class models, a Double value for regression.
     */
    static Number svmPredict(SvmModel model, SvmNode[] x) {
        double v = svm.svm_predict(model.model, x);
        SvmType svmType = model.param.svmType;
        if (svmType == SvmType.EPSILON_SVR || svmType == SvmType.NU_SVR) {
            return v;
        }
        return (int) v;
    }

    /**
     * LIBSVM draws folds and probability fits from svm.rand; the fixed seed 0 of
     * Utils.createRandom makes each run repeat them.
     */
    private static void resetRandom() {
        svm.rand.setSeed(0);
    }

    private static svm_problem toLibsvm(SvmProblem problem) {
        svm_problem prob = new svm_problem();
        prob.l = problem.l;
        prob.y = problem.y;
        prob.x = problem.x;
        return prob;
    }

    private static svm_parameter toLibsvm(SvmParameter parameter) {
        svm_parameter param = new svm_parameter();
        param.svm_type = parameter.svmType.ordinal();
        param.kernel_type = parameter.kernelType.ordinal();
        param.degree = parameter.degree;
        param.gamma = parameter.gamma;
        param.coef0 = parameter.coef0;
        param.cache_size = parameter.cacheSize;
        param.eps = parameter.eps;
        param.C = parameter.c;
        param.nr_weight = parameter.nrWeight;
        param.weight_label = parameter.weightLabel;
        param.weight = parameter.weight;
        param.nu = parameter.nu;
        param.p = parameter.p;
        param.shrinking = parameter.shrinking ? 1 : 0;
        param.probability = parameter.probability ? 1 : 0;
        return param;
    }
}
