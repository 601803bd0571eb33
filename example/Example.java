/*
 * Runs the whole pipeline on one data file. The scaled problem feeds training. The model file that
 * training writes is read back for prediction. Prediction runs on the same scaled rows, so the
 * output shows how the model fits its own training data.
 */
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import io.github.sydenia.libsvm.SvmPredict;
import io.github.sydenia.libsvm.SvmPredictedClass;
import io.github.sydenia.libsvm.SvmProblem;
import io.github.sydenia.libsvm.SvmScale;
import io.github.sydenia.libsvm.SvmTrain;

/**
 * Scales example/data.txt, trains a model with probability estimates, cross-validates, then loads
 * the saved model and prints its predictions. Files are written under target/.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Path range = Paths.get("target", "example.range");
        Path model = Paths.get("target", "example.model");

        SvmProblem scaled = new SvmScale()
                .input(Paths.get("example", "data.txt"))
                .scale()
                .saveParameter(range)
                .getScaledInput();

        // Probability must be on here, since predictProbability refuses a model trained without
        // it.
        SvmTrain train = new SvmTrain().problem(scaled).probability(true);
        train.train(model);
        train.crossValidation(5);

        SvmPredict predict = new SvmPredict()
                .model(model)
                .input(Arrays.asList(scaled.getX()));
        for (SvmPredictedClass predicted : predict.predictProbability()) {
            System.out.println(predicted);
        }
    }
}
