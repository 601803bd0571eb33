package io.github.sydenia.libsvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Fluent builder: set both input and model before calling any predict method. The model is kept as
 * given and is not copied.
 */
public class SvmPredict {

	private static final Logger logger = Logger.getLogger(SvmPredict.class.getName());

	private Collection<SvmNode[]> input; // test data input (x)
	private SvmModel model;

	/**
	 * Sets the test data input.
	 *
	 * @param input the test data according to the format specified in you own libsvm training data file (label instance-1 instance-2 ...)
	 * @return this
	 * @see #input(Reader)
	 */
	public SvmPredict input(File input) throws IOException {
		input(input.toPath());
		return this;
	}

	/**
	 * @see #input(File)
	 * @see Files#newBufferedReader(Path, java.nio.charset.Charset)
	 */
	public SvmPredict input(Path input) throws IOException {
		// ISO-8859-1 maps every byte to a char, so decoding never fails on malformed input.
		try (BufferedReader br = Files.newBufferedReader(input, StandardCharsets.ISO_8859_1)) {
			return input(br);
		}
	}

	/**
	 * @see #input(File)
	 */
	public SvmPredict input(URL input) throws IOException {
		// The stream can be closed on return because input(Reader) parses every line before it
		// returns.
		try (InputStream is = input.openStream()) {
			return input(is);
		}
	}

	/**
	 * @see #input(File)
	 */
	public SvmPredict input(InputStream input) throws IOException {
		return input(new InputStreamReader(input, StandardCharsets.ISO_8859_1));
	}

	/**
	 * @see #input(File)
	 */
	public SvmPredict input(Reader input) throws IOException {
		return input(readTestingData(input));
	}

	/**
	 * Sets the test data input.
	 *
	 * @param input the test data
	 * @return this
	 */
	public SvmPredict input(Collection<SvmNode[]> input) {
		this.input = input;
		return this;
	}

	/**
	 * Sets the test data input for one test.
	 *
	 * @param input the features for one test data
	 * @return this
	 */
	public SvmPredict inputSingleRow(SvmNode[] input) {
		// Wraps the row in a one-element list, so every predict method yields exactly one result.
		this.input = Arrays.asList(new SvmNode[][] { input });
		return this;
	}

	/**
	 * Sets the test data input for one test.
	 *
	 * @param input the features for one test data
	 * @return this
	 */
	public SvmPredict inputSingleRow(Collection<SvmNode> input) {
		return inputSingleRow(input.toArray(new SvmNode[input.size()]));
	}

	/**
	 * Sets the model.
	 *
	 * @param model model created by Libsvm
	 * @return this
	 * @see #model(Reader)
	 */
	public SvmPredict model(File model) throws IOException {
		model(model.toPath());
		return this;
	}

	/**
	 * @see #model(File)
	 * @see Files#newBufferedReader(Path, java.nio.charset.Charset)
	 */
	public SvmPredict model(Path model) throws IOException {
		try (BufferedReader br = Files.newBufferedReader(model, StandardCharsets.ISO_8859_1)) {
			return model(br);
		}
	}

	/**
	 * @see #model(File)
	 */
	public SvmPredict model(URL model) throws IOException {
		try (InputStream is = model.openStream()) {
			return model(is);
		}
	}

	/**
	 * @see #model(File)
	 */
	public SvmPredict model(InputStream model) throws IOException {
		return model(new InputStreamReader(model, StandardCharsets.ISO_8859_1));
	}

	/**
	 * @see #model(File)
	 */
	public SvmPredict model(Reader model) throws IOException {
		// An existing BufferedReader is reused rather than wrapped a second time.
		return model(Svm.svmLoadModel(model instanceof BufferedReader ? (BufferedReader) model : new BufferedReader(model)));
	}

	/**
	 * Sets the model.
	 *
	 * @param model model created by Libsvm
	 * @return this
	 */
	public SvmPredict model(SvmModel model) {
		this.model = model;
		return this;
	}

	/** Predicts results base on features. */
	public List<SvmPredictedClass> predict() {
		return doPredict(false);
	}

	/**
	 * Predicts results base on features probability estimates (only when the model supports probability estimates).
	 *
	 * @see Svm#isProbabilityModel(SvmModel)
	 */
	public List<SvmPredictedClass> predictProbability() {
		return doPredict(true);
	}

	/** Predicts first row of results base on features. */
	public SvmPredictedClass predictFirstRow() {
		// Every row is predicted but only the first is kept. The non-empty input check makes
		// get(0) valid.
		return doPredict(false).get(0);
	}

	/**
	 * Predicts results base on features probability estimates (only when the model supports probability estimates).
	 *
	 * @see Svm#isProbabilityModel(SvmModel)
	 */
	public SvmPredictedClass predictProbabilityFirstRow() {
		return doPredict(true).get(0);
	}

	private List<SvmPredictedClass> doPredict(boolean predictProbability) {
		// Both checks run before any work, so a missing input or model fails without partial
		// results.
		Utils.requireNotEmpty(input, "input should not be empty");
		Utils.requireNonNull(model, "model should not be null");

		SvmType svmType = model.param.svmType;

		if (predictProbability) {
			if (!Svm.isProbabilityModel(model))
				throw new IllegalParameterException("Model does not support probabiliy estimates; model=" + model);

			// Regression models produce no estimates array. The probability request only logs
			// sigma and then falls through to plain svmPredict below.
			if (svmType == SvmType.EPSILON_SVR || svmType == SvmType.NU_SVR)
				logger.finer(() -> "Prob. model for test data: target value = predicted value + z, z: Laplace distribution e^(-|z|/sigma)/(2sigma),sigma=" + model.probA[0]);
		} else {
			if (Svm.isProbabilityModel(model))
				logger.fine("Model supports probability estimates, but disabled in prediction.");
		}

		List<SvmPredictedClass> results = new ArrayList<>(input.size());
		for (SvmNode[] x : input) {
			final SvmPredictedClass result;
			// Only C_SVC and NU_SVC fill probability estimates. Every other type gets a null
			// array, which SvmPredictedClass passes through Utils.ensureNotNull.
			if (predictProbability && (svmType == SvmType.C_SVC || svmType == SvmType.NU_SVC)) {
				double[] probEstimates = new double[model.nrClass];
				int v = Svm.svmPredictProbability(model, x, probEstimates);
				result = new SvmPredictedClass(v, probEstimates);
			} else {
				Number v = Svm.svmPredict(model, x);
				result = new SvmPredictedClass(v, null);
			}

			results.add(result);
		}

		return results;
	}

	private static List<SvmNode[]> readTestingData(Reader reader) throws IOException {
		BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		List<SvmNode[]> input = new ArrayList<>();

		for (String line; (line = br.readLine()) != null;) {
			String[] lineColumns = Utils.SVM_NODE_DELIMITER.split(line);
			// Column 0 is the label and is not stored. Index and value columns then alternate,
			// e.g. "1 3:0.5 7:1.2" gives 5 columns, 5 / 2 = 2 nodes.
			int numOfNodes = lineColumns.length / 2; // skip first column in testing data
			SvmNode[] x = new SvmNode[numOfNodes];
			for (int i = 0; i < numOfNodes; i++) {
				// A malformed index or value throws NumberFormatException, which is unchecked and
				// so escapes the IOException signature.
				x[i] = new SvmNode(Integer.parseInt(lineColumns[i * 2 + 1]), Double.parseDouble(lineColumns[i * 2 + 2]));
			}
			input.add(x);
		}
		return input;
	}
}
