/*
 * Checks SvmPredict against models trained on the three-class resource shared with SvmTrainTest.
 * Probability prediction gives one estimate per class, the estimates sum to 1, and the largest one
 * matches the label. Prediction is refused without rows, without a model, or when probabilities
 * are asked of a model trained without them.
 */
package io.github.sydenia.libsvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SvmPredictTest {

    @Test
    public void predictsProbabilityEstimatesPerClass() throws Exception {
        SvmModel model = new SvmTrain().problem(SvmTrainTest.threeClasses()).probability(true).train();

        // Each row carries the label value 0, and the points sit at (1,0), (-1,0) and (0,1), which
        // are expected to fall in classes 1, 2 and 3.
        List<SvmPredictedClass> predicted = new SvmPredict().model(model)
                .input(new StringReader("0 1:1 2:0\n0 1:-1 2:0\n0 1:0 2:1\n")).predictProbability();

        for (int row = 0; row < 3; row++) {
            double[] estimates = predicted.get(row).getProbabilityEstimates();
            assertEquals(3, estimates.length);
            assertEquals(1.0, estimates[0] + estimates[1] + estimates[2], 1e-9);
            // Arg max of the estimates; on a tie the first index is kept.
            int largest = 0;
            for (int i = 1; i < estimates.length; i++) {
                if (estimates[i] > estimates[largest]) {
                    largest = i;
                }
            }
            // The model's labels are 1, 2, 3 in the order the training data gives them.
            assertEquals(row + 1, largest + 1);
            assertEquals(row + 1, predicted.get(row).getLabel());
        }
    }

    @Test
    public void refusesMissingInputOrModelAndModelsWithoutProbabilities() throws Exception {
        SvmModel model = new SvmTrain().problem(SvmTrainTest.threeClasses()).train();

        assertThrows(IllegalParameterException.class,
                () -> new SvmPredict().model(model).input(new ArrayList<SvmNode[]>()).predict());
        assertThrows(IllegalParameterException.class,
                () -> new SvmPredict().input(new StringReader("0 1:1\n")).predict());
        // The model above was trained without probability(true), so only this probability call is
        // refused.
        assertThrows(IllegalParameterException.class,
                () -> new SvmPredict().model(model).input(new StringReader("0 1:1\n")).predictProbability());
    }
}
