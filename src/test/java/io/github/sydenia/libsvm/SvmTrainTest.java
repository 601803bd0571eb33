/*
 * Exercises SvmTrain from end to end: training from a path or from text, and saving a model file
 * and predicting with it. It also covers regression output types, cross-validation reports
 * captured from the SvmTrain logger, the precomputed-kernel serial check, gamma defaulting, and
 * refusals surfacing as IllegalParameterException. The fixtures are the three-classes.txt resource
 * and LINE.
 */
package io.github.sydenia.libsvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SvmTrainTest {

    /**
     * Eight points on y = 2x with x in 0..1; for example, 1:0.5 has target 1, which the regression
     * tests expect back.
     */
    static final String LINE = "0 1:0\n0.5 1:0.25\n1 1:0.5\n1.5 1:0.75\n2 1:1\n0.25 1:0.125\n1.25 1:0.625\n1.75 1:0.875\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Path threeClasses() throws Exception {
        return Paths.get(SvmTrainTest.class.getResource("/three-classes.txt").toURI());
    }

    @Test
    public void trainsSavesAndPredictsLabels() throws Exception {
        File model = folder.newFile();
        // The model goes to a file and is loaded back by SvmPredict, so the save and load path is
        // covered along with training.
        new SvmTrain().problem(threeClasses()).train(model);

        List<SvmPredictedClass> predicted = new SvmPredict().model(model)
                .input(new StringReader("0 1:1 2:0\n0 1:-1 2:0\n0 1:0 2:1\n")).predict();

        assertEquals(3, predicted.size());
        assertEquals(1, predicted.get(0).getLabel());
        assertEquals(2, predicted.get(1).getLabel());
        assertEquals(3, predicted.get(2).getLabel());
    }

    @Test
    public void regressionPredictsValues() throws Exception {
        SvmModel model = new SvmTrain().problem(new StringReader(LINE)).svmType(SvmType.EPSILON_SVR)
                .kernelType(KernelType.LINEAR).cost(10).train();

        Number value = new SvmPredict().model(model).inputSingleRow(new SvmNode[] { new SvmNode(1, 0.5) })
                .predictFirstRow().getLabel();

        // Svm.svmPredict returns a Double for EPSILON_SVR and NU_SVR and an Integer otherwise; on
        // y = 2x, input 0.5 should give about 1.0.
        assertTrue(value instanceof Double);
        assertEquals(1.0, value.doubleValue(), 0.1);
    }

    @Test
    public void crossValidationLogsAccuracyOrErrorAndCorrelation() throws Exception {
        List<String> messages = new ArrayList<>();
        // Collects the messages SvmTrain logs; the handler is removed in finally so later tests
        // log as before.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(SvmTrain.class.getName());
        logger.addHandler(handler);
        try {
            new SvmTrain().problem(threeClasses()).crossValidation(3);
            new SvmTrain().problem(new StringReader(LINE)).svmType(SvmType.NU_SVR)
                    .kernelType(KernelType.LINEAR).cost(10).crossValidation(4);
        } finally {
            logger.removeHandler(handler);
        }

        // Classification logs one accuracy line, and regression logs two lines (mean squared error
        // and squared correlation), giving three messages in all.
        assertEquals(3, messages.size());
        assertEquals("Cross Validation Accuracy = 100.0%", messages.get(0));
        assertTrue(messages.get(1).startsWith("Cross Validation Mean squared error = "));
        assertTrue(Double.parseDouble(messages.get(1).replaceAll(".*= ", "")) < 0.05);
        assertTrue(messages.get(2).startsWith("Cross Validation Squared correlation coefficient = "));
        assertTrue(Double.parseDouble(messages.get(2).replaceAll(".*= ", "")) > 0.95);
    }

    @Test
    public void precomputedKernelNeedsSerialInRange() throws Exception {
        // Linear kernel of the rows (1, 0) and (0, 1).
        SvmModel model = new SvmTrain().problem(new StringReader("1 0:1 1:1 2:0\n2 0:2 1:0 2:1\n"))
                .kernelType(KernelType.PRECOMPUTED).train();
        // Column k holds the kernel value against training row k, here 0 against row 1 and 1
        // against row 2, and the row is predicted as label 2.
        assertEquals(2, new SvmPredict().model(model).input(new StringReader("0 0:1 1:0 2:1\n"))
                .predictFirstRow().getLabel());

        // Without a 0: column the first node is 1:1, which training rejects with the serial-number
        // message.
        SvmTrain noSerial = new SvmTrain().problem(new StringReader("1 1:1 2:0\n"))
                .kernelType(KernelType.PRECOMPUTED);
        assertTrue(assertThrows(IllegalParameterException.class, noSerial::train).getMessage()
                .contains("first column must be 0:sample_serial_number; column[0][0]=1:1.0"));
        // Serial 3 is larger than the single row this problem has.
        SvmTrain serialOutOfRange = new SvmTrain().problem(new StringReader("1 0:3 1:1 2:0\n"))
                .kernelType(KernelType.PRECOMPUTED);
        assertTrue(assertThrows(IllegalParameterException.class, serialOutOfRange::train).getMessage()
                .contains("out of range"));
    }

    @Test
    public void zeroGammaTrainsWithOneOverMaxIndexOnACopy() throws Exception {
        SvmParameter parameter = new SvmParameter();

        SvmModel model = new SvmTrain().parameter(parameter).problem(threeClasses()).train();

        // The three-class data has maxIndex 2, so gamma 0 becomes 1/2 in the trained model while
        // the caller's parameter keeps 0.
        assertEquals(0.5, model.param.gamma, 0);
        assertEquals(0, parameter.gamma, 0);
    }

    @Test
    public void refusesWhatCannotBeTrained() throws Exception {
        assertThrows(IllegalParameterException.class, () -> new SvmTrain().train());
        // The message is LIBSVM's own text, passed through unchanged by Svm.svmCheckParameter.
        assertEquals("nu <= 0 or nu > 1", assertThrows(IllegalParameterException.class,
                () -> new SvmTrain().problem(threeClasses()).svmType(SvmType.NU_SVC).nu(2).train()).getMessage());
        assertThrows(IllegalParameterException.class, () -> new SvmTrain().problem(threeClasses()).crossValidation(1));
    }
}
