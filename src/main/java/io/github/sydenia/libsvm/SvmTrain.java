/*
 * Collects training settings and a training set through chained setters, then trains a model and
 * can write it out, or runs n-fold cross-validation and logs the score. Every setter writes into
 * one SvmParameter held by the builder, and every problem overload ends in problem(SvmProblem),
 * with text read as ISO-8859-1 and parsed by Utils.readProblem. Both train and crossValidation
 * first go through prepareTrain, which checks for nulls, validates precomputed-kernel rows and may
 * supply a default gamma, so a problem must be set before either is called.
 */
package io.github.sydenia.libsvm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SvmTrain {
    private static final Logger logger = Logger.getLogger(SvmTrain.class.getName());

    /**
     * Starts as a fresh SvmParameter; parameter(SvmParameter) replaces the whole object, and
     * setters called after that write into the replacement the caller passed in.
     */
    private SvmParameter parameter = new SvmParameter();

    /**
     * Null until a problem overload is called; train and crossValidation then fail in prepareTrain
     * with IllegalParameterException.
     */
    private SvmProblem problem;

    public SvmTrain svmType(SvmType svmType) {
        parameter.svmType = svmType;
        return this;
    }

    public SvmTrain kernelType(KernelType kernelType) {
        parameter.kernelType = kernelType;
        return this;
    }

    public SvmTrain degree(int degree) {
        parameter.degree = degree;
        return this;
    }

    public SvmTrain gamma(double gamma) {
        parameter.gamma = gamma;
        return this;
    }

    public SvmTrain coef0(double coef0) {
        parameter.coef0 = coef0;
        return this;
    }

    public SvmTrain cacheSize(long cacheSize) {
        parameter.cacheSize = cacheSize;
        return this;
    }

    public SvmTrain eps(double eps) {
        parameter.eps = eps;
        return this;
    }

    public SvmTrain cost(double c){
        parameter.c = c;
        return this;
    }

    /**
     * The count and both arrays are stored as given, by reference, so later changes the caller
     * makes to the arrays show up in training.
     */
    public SvmTrain weight(int nrWeight,int[] weightLabel,double[] weight){
        parameter.nrWeight = nrWeight;
        parameter.weightLabel = weightLabel;
        parameter.weight = weight;
        return this;
    }

    public SvmTrain nu(double nu){
        parameter.nu = nu;
        return this;
    }

    public SvmTrain epsilon(double p){
        parameter.p = p;
        return this;
    }

    public SvmTrain shrinking(boolean shrinking){
        parameter.shrinking = shrinking;
        return this;
    }

    public SvmTrain probability(boolean probability){
        parameter.probability = probability;
        return this;
    }

    public SvmTrain parameter(SvmParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public SvmTrain problem(File problem) throws IOException {
        problem(problem.toPath());
        return this;
    }

    public SvmTrain problem(Path problem) throws IOException {
        // The reader is closed after parsing, as is the URL overload's stream, while the
        // InputStream and Reader overloads leave closing to the caller.
        try (BufferedReader br = Files.newBufferedReader(problem, StandardCharsets.ISO_8859_1)) {
            problem(br);
        }
        return this;
    }

    public SvmTrain problem(URL problem) throws IOException {
        try (InputStream is = problem.openStream()) {
            problem(is);
        }
        return this;
    }

    public SvmTrain problem(InputStream problem) throws IOException {
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without an error.
        problem(new InputStreamReader(problem, StandardCharsets.ISO_8859_1));
        return this;
    }

    public SvmTrain problem(Reader problem) throws IOException {
        problem(Utils.readProblem(problem));
        return this;
    }

    public SvmTrain problem(SvmProblem problem) {
        this.problem = problem;
        return this;
    }

    public SvmModel train() {
        // Trains with the prepared parameter, which may carry a filled-in gamma that the builder's
        // own parameter does not.
        SvmParameter parameter = prepareTrain(this.parameter, problem);

        return Svm.svmTrain(problem, parameter);
    }

    public SvmModel train(File output) throws IOException {
        return train(output.toPath());
    }

    public SvmModel train(Path output) throws IOException {
        // The writer is closed once the model is saved, so the file is complete on return.
        try (BufferedWriter bw = Files.newBufferedWriter(output, StandardCharsets.ISO_8859_1)) {
            return train(bw);
        }
    }

    public SvmModel train(OutputStream output) throws IOException {
        return train(new OutputStreamWriter(output, StandardCharsets.ISO_8859_1));
    }


    public SvmModel train(Writer output) throws IOException {
        SvmModel model = train();
        // Reuses a BufferedWriter when given one rather than buffering twice; the writer passed in
        // is not closed here.
        Svm.svmSaveModel(output instanceof BufferedWriter ? (BufferedWriter) output : new BufferedWriter(output), model);
        return model;
    }

    public void crossValidation(int nrFold) {
        SvmParameter parameter = prepareTrain(this.parameter, problem);

        // Checked after prepareTrain, so a null problem is reported before a bad fold count.
        if (nrFold < 2) {
            throw new IllegalParameterException("n-fold cross validation: n must >= 2; nrFold=" + nrFold);
        }

        // One slot per sample, filled by Svm.svmCrossValidation and then compared with problem.y.
        double[] target = new double[problem.l];
        Svm.svmCrossValidation(problem, parameter, nrFold, target);
        if (parameter.svmType == SvmType.EPSILON_SVR
                || parameter.svmType == SvmType.NU_SVR) {
            double totalError = 0;
            double sumv = 0, sumy = 0, sumvv = 0, sumyy = 0, sumvy = 0;
            // One pass collects the sums for both metrics; e.g. y = {1, 2} and v = {1, 3} give
            // totalError 1 and a mean squared error of 0.5.
            for (int i = 0; i < problem.l; i++) {
                double y = problem.y[i];
                double v = target[i];
                totalError += (v - y) * (v - y);
                sumv += v;
                sumy += y;
                sumvv += v * v;
                sumyy += y * y;
                sumvy += v * y;
            }
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Cross Validation Mean squared error = " + totalError / problem.l);
                // Squared Pearson correlation from the running sums: (nΣvy − ΣvΣy)² / ((nΣvv −
                // (Σv)²)(nΣyy − (Σy)²)); for the example above, numerator (14 − 12)² = 4 and
                // denominator (20 − 16)(10 − 9) = 4, giving 1. Constant predictions make both
                // parts zero and log NaN.
                logger.info("Cross Validation Squared correlation coefficient = "
                        + ((problem.l * sumvy - sumv * sumy) * (problem.l * sumvy - sumv * sumy)) /
                        ((problem.l * sumvv - sumv * sumv) * (problem.l * sumyy - sumy * sumy)));
            }
        } else {
            int totalCorrect = 0;
            for (int i = 0; i < problem.l; i++) {
                // Uses exact == on doubles, so a prediction counts only when it equals the label
                // exactly.
                if (target[i] == problem.y[i]) {
                    totalCorrect++;
                }
            }

            if (logger.isLoggable(Level.INFO)) {
                // For example, 45 correct out of 50 logs 90.0%.
                logger.info("Cross Validation Accuracy = " + 100.0 * totalCorrect / problem.l + "%");
            }
        }
    }

    private static SvmParameter prepareTrain(SvmParameter parameter, SvmProblem problem) {
        parameter = Utils.requireNonNull(parameter, "parameter should not be null");
        problem = Utils.requireNonNull(problem, "problem should not be null");

        // maxIndex is both the upper bound for precomputed serial numbers and the divisor for the
        // default gamma.
        int maxIndex = getMaxIndex(problem);

        // With a precomputed kernel each row must start with index 0 holding a serial number from
        // 1 to maxIndex; with maxIndex 5, 0:3 passes but 0:0 and 0:6 are rejected. The int cast
        // truncates, so 0:2.7 counts as 2, and a row with no nodes throws
        // ArrayIndexOutOfBoundsException.
        if (parameter.kernelType == KernelType.PRECOMPUTED) {
            for (int i = 0; i < problem.l; i++) {
                if (problem.x[i][0].index != 0) {
                    throw new IllegalParameterException("Wrong kernel matrix: first column must be 0:sample_serial_number; column[%d][0]=%s", i, problem.x[i][0]);
                }
                if (((int) problem.x[i][0].value) <= 0 || ((int) problem.x[i][0].value) > maxIndex) {
                    throw new IllegalParameterException("Wrong input format: sample_serial_number out of range; column[%d][0]=%s", i, problem.x[i][0]);
                }
            }
        }

        final SvmParameter parameterForTrain;
        // Gamma 0 asks for the default of one over the largest feature index, e.g. indices up to 4
        // give 0.25; it is written to a clone rather than to the passed object. If every row is
        // empty, maxIndex is 0 and gamma stays 0 instead of being divided by zero.
        if (parameter.gamma == 0 && maxIndex > 0) {
            parameterForTrain = parameter.clone();
            parameterForTrain.gamma = 1.0 / maxIndex;
        } else {
            parameterForTrain = parameter;
        }

        // Runs after the gamma default, so it sees the values that will actually be used for
        // training.
        Svm.svmCheckParameter(problem, parameterForTrain);
        return parameterForTrain;
    }

    /**
     * Takes each row's last index as its largest, so it relies on indices ascending within a row;
     * empty rows are skipped, and an all-empty problem gives 0.
     */
    private static int getMaxIndex(SvmProblem problem) {
        int maxIndex = 0;
        for (SvmNode[] row : problem.x) {
            if (row.length > 0) {
                maxIndex = Math.max(maxIndex, row[row.length - 1].index);
            }
        }
        return maxIndex;
    }
}
