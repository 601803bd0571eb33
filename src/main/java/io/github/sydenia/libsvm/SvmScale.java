/*
 * Scales the feature values of a sparse SvmProblem, and optionally its targets, linearly into set
 * ranges, and reads and writes the scaling parameters as text. Callers set limits or restore saved
 * parameters, set the input through the fluent overloads, and then call scale(); both the
 * parameter and the input must be set first. scale() collects the sorted feature indexes and
 * builds each feature's min and max, counting absent entries as zeros and letting restored ranges
 * override. It then maps every row through createScaledNode. The returned ResultChain writes the
 * scaled rows and the parameters used as ISO-8859-1 text.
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
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Logger;

public class SvmScale {

    private static final Logger logger = Logger.getLogger(SvmScale.class
            .getName());

    /**
     * Replaced whole by restoreParameter. The limit setters change whichever instance is current,
     * so calling them after a restore edits the restored parameters.
     */
    private SvmScaleParameter parameter = new SvmScaleParameter();

    /**
     * Null until one of the input overloads runs; scale() rejects a null value.
     */
    private SvmProblem input;

    public SvmScale xScalingLowerLimit(double xLower) {
        parameter.xLower = xLower;
        return this;

    }

    public SvmScale xScalingUpperLimit(double xUpper) {
        parameter.xUpper = xUpper;
        return this;
    }

    /**
     * Turns on target scaling. Without this call, targets pass through unchanged unless a restored
     * parameter turns scaling on.
     */
    public SvmScale yScalingLimit(double yLower, double yUpper) {
        parameter.yScaling = true;
        parameter.yLower = yLower;
        parameter.yUpper = yUpper;
        return this;
    }

    public SvmScale restoreParameter(File restoreParameter) throws IOException {
        return restoreParameter(restoreParameter.toPath());
    }

    /**
     * The Path and URL overloads close what they open; the InputStream and Reader overloads leave
     * closing to the caller.
     */
    public SvmScale restoreParameter(Path restoreParameter) throws IOException {
        try (BufferedReader br = Files.newBufferedReader(restoreParameter,
                StandardCharsets.ISO_8859_1);) {
            return restoreParameter(br);
        }
    }

    public SvmScale restoreParameter(URL restoreParameter) throws IOException {
        try (InputStream is = restoreParameter.openStream();) {
            return restoreParameter(is);
        }
    }

    public SvmScale restoreParameter(InputStream restoreParameter) throws IOException {
        return restoreParameter(new InputStreamReader(restoreParameter,
                StandardCharsets.ISO_8859_1));
    }

    /**
     * Parses the text layout written by writeTo(SvmScaleParameter, Writer). A restored parameter
     * carries feature ranges, which makes scale() reuse them instead of attaching new ones for
     * saving.
     */
    public SvmScale restoreParameter(Reader restoreParameter) throws IOException {
        return restoreParameter(readParameter(restoreParameter));
    }

    public SvmScale restoreParameter(SvmScaleParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public SvmScale input(File input) throws IOException {
        return input(input.toPath());
    }

    public SvmScale input(Path input) throws IOException {
        try (BufferedReader br = Files.newBufferedReader(input,
                StandardCharsets.ISO_8859_1);) {
            return input(br);
        }
    }

    public SvmScale input(URL input) throws IOException {
        try (InputStream is = input.openStream();) {
            return input(is);
        }
    }

    /**
     * Bytes are decoded as ISO-8859-1, the same charset the ResultChain writers use.
     */
    public SvmScale input(InputStream input) throws IOException {
        return input(new InputStreamReader(input, StandardCharsets.ISO_8859_1));
    }

    public SvmScale input(Reader input) throws IOException {
        return input(Utils.readProblem(input));
    }

    public SvmScale input(SvmProblem input) {
        this.input = input;
        return this;
    }

    public ResultChain scale() {
        Utils.requireNonNull(parameter, "parameter should not be null");
        Utils.requireNonNull(input, "input should not be null");

        // Requires xUpper > xLower, and yUpper > yLower when targets are scaled. NaN limits also
        // fail, since every comparison with NaN is false.
        if (!(parameter.xUpper > parameter.xLower
                && (!parameter.yScaling || parameter.yUpper > parameter.yLower))) {
            throw new IllegalParameterException(
                    "inconsistent lower/upper specification; lower=%e, upper=%e",
                    parameter.xLower, parameter.xUpper);
        }

        int[] featureIndexes = createFeatureIndexes();
        double[] featureMin = new double[featureIndexes.length];
        double[] featureMax = new double[featureIndexes.length];
        // Starting min at Double.MAX_VALUE and max at -Double.MAX_VALUE lets the first Math.min
        // and Math.max replace them.
        Arrays.fill(featureMin, Double.MAX_VALUE);
        Arrays.fill(featureMax, -Double.MAX_VALUE);
        Range yRange = buildFeatureValues(featureIndexes, featureMin, featureMax);

        SvmProblem scaledInput = new SvmProblem(input.l, new double[input.l],
                new SvmNode[input.l][]);
        long newNumNonzeros = 0L;

        for (int i = 0; i < input.l; i++) {
            double target = input.y[i];
            if (parameter.yScaling) {
                // The endpoints are mapped directly so the observed min and max land exactly on
                // yLower and yUpper. Example: targets 1..3 into [-1,1] turn 2 into -1 +
                // 2*(2-1)/(3-1) = 0.
                if (target == yRange.min) {
                    target = parameter.yLower;
                } else if (target == yRange.max) {
                    target = parameter.yUpper;
                } else {
                    target = parameter.yLower
                            + (parameter.yUpper - parameter.yLower)
                            * (target - yRange.min) / (yRange.max - yRange.min);
                }
            }
            scaledInput.y[i] = target;
            // Sized for the row's original node count. Filled gaps can outgrow it, so each append
            // takes back the array that ensureCapacityAndSet returns, and the result is trimmed to
            // xxIndex afterwards.
            SvmNode[] xx = new SvmNode[input.x[i].length];
            int xxIndex = 0;

            int nextIndex = 0;
            for (SvmNode x : input.x[i]) {
                SvmNode scaledX;
                // Found because featureIndexes holds the index of every input node. Rows are
                // expected in ascending index order. The loop below emits zero-valued entries for
                // the features between the previous node and this one. Example: featureIndexes
                // [1,3,7] and a row holding only 3 give a zero for feature 1 here and for feature
                // 7 after the loop.
                int featureIndex = Arrays.binarySearch(featureIndexes, x.index);
                for (int j = nextIndex; j < featureIndex; j++) {
                    scaledX = createScaledNode(featureIndexes[j], 0.0, j,
                            featureMin, featureMax);
                    if (scaledX != null) {
                        xx = Utils.ensureCapacityAndSet(xx, xxIndex++, scaledX);
                    }
                }

                scaledX = createScaledNode(x.index, x.value, featureIndex,
                        featureMin, featureMax);

                if (scaledX != null) {
                    xx = Utils.ensureCapacityAndSet(xx, xxIndex++, scaledX);
                }

                nextIndex = featureIndex + 1;
            }

            // Features after the row's last node are likewise absent zeros.
            for (int j = nextIndex; j < featureIndexes.length; j++) {
                SvmNode scaledX = createScaledNode(featureIndexes[j], 0.0, j,
                        featureMin, featureMax);
                if (scaledX != null) {
                    xx = Utils.ensureCapacityAndSet(xx, xxIndex++, scaledX);
                }
            }
            scaledInput.x[i] = xx.length == xxIndex ? xx : Arrays.copyOf(xx,
                    xxIndex);
            newNumNonzeros += xxIndex;
        }

        // Absent features whose zero scales to a nonzero value become explicit nodes. For example,
        // range [0,10] into [-1,1] turns each absent 0 into -1, so the output can hold more
        // entries than the input; the warning reports that growth.
        long numNonzeros = Arrays.stream(input.x).mapToInt(xx -> xx.length)
                .sum();
        if (newNumNonzeros > numNonzeros) {
            logger.warning("original #nonzeros " + numNonzeros
                    + "; new #nonzeros " + newNumNonzeros
                    + "; Use -l 0 if many original feature values are zeros");
        }
        SvmScaleParameter parameterForSave = null;
        // Ranges are attached for saving only when they were computed here. With restored ranges,
        // parameterForSave stays null and ResultChain falls back to the parameter field. The clone
        // is shallow, but its y range and arrays are then reassigned, so the current parameter is
        // left unchanged.
        if (parameter.featureIndexes == null) {
            parameterForSave = parameter.clone();
            parameterForSave.yMin = yRange.min;
            parameterForSave.yMax = yRange.max;
            parameterForSave.featureIndexes = featureIndexes;
            parameterForSave.featureMin = featureMin;
            parameterForSave.featureMax = featureMax;
        }
        return new ResultChain(parameterForSave, scaledInput);
    }

    /**
     * Expects an optional block made of the line y, a line with yLower and yUpper, and a line with
     * yMin and yMax. Then come the line x, a line with xLower and xUpper, and one
     * whitespace-separated line per feature holding index, min and max.
     */
    private static SvmScaleParameter readParameter(Reader reader)
            throws IOException {

        SvmScaleParameter parameter = new SvmScaleParameter();
        BufferedReader br = (reader instanceof BufferedReader) ? (BufferedReader) reader
                : new BufferedReader(reader);

        String line = br.readLine();
        if ("y".equals(line)) {
            parameter.yScaling = true;
            String[] yScalingLimit = Utils.WHITESPACE_DELIMITER.split(br
                    .readLine());
            parameter.yLower = Double.parseDouble(yScalingLimit[0]);
            parameter.yUpper = Double.parseDouble(yScalingLimit[1]);
            String[] y = Utils.WHITESPACE_DELIMITER.split(br.readLine());
            parameter.yMin = Double.parseDouble(y[0]);
            parameter.yMax = Double.parseDouble(y[1]);

            line = br.readLine();
        }
        if (!"x".equals(line)) {
            throw new IllegalParameterException(
                    "x should be included in scaling parameters");
        }

        String[] xScalingLimit = Utils.WHITESPACE_DELIMITER
                .split(br.readLine());
        parameter.xLower = Double.parseDouble(xScalingLimit[0]);
        parameter.xUpper = Double.parseDouble(xScalingLimit[1]);

        // Free slots are marked -1 so the scan below finds the first unused position. On a full
        // array the indexes double in size and the new tail from i + 1 is marked again, because
        // slot i is written next.
        int[] featureIndexes = new int[16];
        double[] featureMin = new double[16];
        double[] featureMax = new double[16];
        Arrays.fill(featureIndexes, -1);

        int i;
        while ((line = br.readLine()) != null) {
            String[] x = Utils.WHITESPACE_DELIMITER.split(line);
            int index = Integer.parseInt(x[0]);
            for (i = 0; i < featureIndexes.length; i++) {
                if (featureIndexes[i] < 0) {
                    break;
                }
            }
            if (i == featureIndexes.length) {
                featureIndexes = Arrays.copyOf(featureIndexes,
                        featureIndexes.length * 2);
                Arrays.fill(featureIndexes, i + 1, featureIndexes.length, -1);
            }
            featureIndexes[i] = index;
            // featureMin/featureMax must hold at least i + 1 entries before the writes below.
            featureMin = Utils.ensureCapacity(featureMin, i + 1);
            featureMax = Utils.ensureCapacity(featureMax, i + 1);
            featureMin[i] = Double.parseDouble(x[1]);
            featureMax[i] = Double.parseDouble(x[2]);
        }

        // sort the scaling parameters by feature index for binary search
        featureIndexes = trimFeatureIndexesToSize(featureIndexes);
        // Trims the value arrays to the trimmed index count so all three stay the same length.
        if (featureMin.length > featureIndexes.length) {
            featureMin = Arrays.copyOf(featureMin, featureIndexes.length);
            featureMax = Arrays.copyOf(featureMax, featureIndexes.length);
        }
        // Selection sort over the three parallel arrays. Each swap moves all three together so
        // every min and max stays with its index, which scale() later finds by binary search.
        for (i = 0; i < featureIndexes.length; i++) {
            int minIndex = i;
            for (int j = i + 1; j < featureIndexes.length; j++) {
                if (featureIndexes[minIndex] > featureIndexes[j]) {
                    minIndex = j;
                }
            }

            if (minIndex != i) {
                // swap i, minIndex
                int featureIndex = featureIndexes[i];
                double fmin = featureMin[i];
                double fmax = featureMax[i];
                featureIndexes[i] = featureIndexes[minIndex];
                featureMin[i] = featureMin[minIndex];
                featureMax[i] = featureMax[minIndex];
                featureIndexes[minIndex] = featureIndex;
                featureMin[minIndex] = fmin;
                featureMax[minIndex] = fmax;
            }
        }

        parameter.featureIndexes = featureIndexes;
        parameter.featureMin = featureMin;
        parameter.featureMax = featureMax;
        return parameter;
    }

    /**
     * Cuts the array after its last entry that is not -1, and returns the same array when the last
     * slot is already used.
     */
    private static int[] trimFeatureIndexesToSize(int[] featureIndexes) {
        int i;
        for (i = featureIndexes.length - 1; i >= 0; i--) {
            if (featureIndexes[i] != -1) {
                if (i != featureIndexes.length - 1) {
                    featureIndexes = Arrays.copyOf(featureIndexes, i + 1);
                }
                break;
            }
        }
        return featureIndexes;
    }

    private static void writeTo(SvmScaleParameter parameter, Writer output)
            throws IOException {
        if (parameter.yScaling) {
            // 16 significant digits keep the values close enough to re-read. Locale.ROOT writes the
            // '.' that Double.parseDouble reads back.
            output.append(String.format(Locale.ROOT, "y\n%.16g %.16g\n%.16g %.16g\n",
                    parameter.yLower, parameter.yUpper, parameter.yMin,
                    parameter.yMax));
        }
        output.append(String.format(Locale.ROOT, "x\n%.16g %.16g\n", parameter.xLower,
                parameter.xUpper));
        for (int i = 0; i < parameter.featureIndexes.length; i++) {
            // Features whose min equals max are left out, just as createScaledNode drops their
            // nodes. When such a file is restored, those features fall back to the range seen in
            // the new input.
            if (parameter.featureMin[i] != parameter.featureMax[i]) {
                output.append(String.format(Locale.ROOT, "%d %.16g %.16g\n",
                        parameter.featureIndexes[i], parameter.featureMin[i],
                        parameter.featureMax[i]));
            }
        }
        // Flushing is needed because the OutputStream overloads wrap the stream in a writer that
        // is never closed.
        output.flush();
    }

    /**
     * Writes one line per row: the target, then space-separated index:value pairs, each number in
     * Double.toString form.
     */
    private static void writeTo(SvmProblem scaledInput, Writer output)
            throws IOException {
        for (int i = 0; i < scaledInput.l; i++) {
            double target = scaledInput.y[i];
            output.append(Double.toString(target));
            for (SvmNode x : scaledInput.x[i]) {
                output.append(' ');
                output.append(Integer.toString(x.index));
                output.append(':');
                output.append(Double.toString(x.value));
            }
            output.append('\n');
        }

        output.flush();
    }

    /**
     * Collects the distinct feature indexes of all rows into a sorted array, with -1 as the
     * empty-slot marker. The scan stops at a matching index or at the first free slot, so each
     * index is stored once. The lookup is linear for each node.
     */
    private int[] createFeatureIndexes() {
        int[] featureIndexes = new int[16];
        Arrays.fill(featureIndexes, -1);
        for (int j, i = 0; i < input.l; i++) {
            for (SvmNode x : input.x[i]) {
                for (j = 0; j < featureIndexes.length; j++) {
                    if (featureIndexes[j] == x.index) {
                        break;
                    }
                    if (featureIndexes[j] < 0) {
                        break;
                    }
                }
                // j reaches the length only when the array is full and the index is new. Doubling
                // and marking from j + 1 leaves slot j free for this index.
                if (j == featureIndexes.length) {
                    featureIndexes = Arrays.copyOf(featureIndexes,
                            featureIndexes.length * 2);
                    Arrays.fill(featureIndexes, j + 1, featureIndexes.length,
                            -1);
                }
                featureIndexes[j] = x.index;
            }
        }
        featureIndexes = trimFeatureIndexesToSize(featureIndexes);

        Arrays.sort(featureIndexes);
        return featureIndexes;
    }

    private Range buildFeatureValues(int[] featureIndexes, double[] featureMin,
            double[] featureMax) {

        // The target range comes from the saved parameter only when restored ranges exist and
        // target scaling is on; otherwise it is measured from the input.
        boolean restoreY = parameter.featureIndexes != null
                && parameter.yScaling;
        Range yRange = new Range();
        if (restoreY) {
            yRange.min = parameter.yMin;
            yRange.max = parameter.yMax;
        } else {
            yRange.min = Double.MAX_VALUE;
            yRange.max = -Double.MAX_VALUE;
        }
        for (int i = 0; i < input.l; i++) {
            if (!restoreY) {
                double target = input.y[i];
                yRange.min = Math.min(yRange.min, target);
                yRange.max = Math.max(yRange.max, target);
            }

            int nextIndex = 0;
            for (SvmNode x : input.x[i]) {
                int featureIndex = Arrays.binarySearch(featureIndexes, x.index);
                // Rows are sparse, so a feature missing from a row counts as the value 0 and
                // widens that feature's range to include 0.
                for (int j = nextIndex; j < featureIndex; j++) {
                    featureMin[j] = Math.min(featureMin[j], 0);
                    featureMax[j] = Math.max(featureMax[j], 0);
                }
                nextIndex = featureIndex + 1;

                featureMin[featureIndex] = Math.min(
                        featureMin[featureIndex], x.value);
                featureMax[featureIndex] = Math.max(
                        featureMax[featureIndex], x.value);
            }

            for (int j = nextIndex; j < featureIndexes.length; j++) {
                featureMin[j] = Math.min(featureMin[j], 0);
                featureMax[j] = Math.max(featureMax[j], 0);
            }
        }

        // A restored range wins over the observed one, also where rows lack the feature. Features
        // not in the restored parameter use the range seen in the input.
        for (int j = 0; parameter.featureIndexes != null && j < featureIndexes.length; j++) {
            // binarySearch needs parameter.featureIndexes sorted ascending, the order in which
            // readParameter and createFeatureIndexes leave them.
            int restoreFeatureIndex = Arrays.binarySearch(
                    parameter.featureIndexes, featureIndexes[j]);
            if (restoreFeatureIndex >= 0) {
                featureMin[j] = parameter.featureMin[restoreFeatureIndex];
                featureMax[j] = parameter.featureMax[restoreFeatureIndex];
            }
        }

        return yRange;
    }

    /**
     * Returns null for entries to omit: features with a constant range, whose formula would divide
     * by zero, and values that scale to exactly 0.0, which keeps the output sparse.
     */
    private SvmNode createScaledNode(int index, double value, int featureIndex,
            double[] featureMin, double[] featureMax) {
        /* skip single-valued attribute */
        if (featureMax[featureIndex] == featureMin[featureIndex])
            return null;
        double scaledValue;
        // Endpoints map exactly onto the limits. Example: min 0 and max 10 into [-1,1] turn 5 into
        // -1 + 2*(5-0)/10 = 0, which is dropped, and 7.5 into 0.5. Values outside a restored range
        // extrapolate beyond the limits.
        if (value == featureMin[featureIndex]) {
            scaledValue = parameter.xLower;
        } else if (value == featureMax[featureIndex]) {
            scaledValue = parameter.xUpper;
        } else {
            scaledValue = parameter.xLower
                    + (parameter.xUpper - parameter.xLower)
                    * (value - featureMin[featureIndex])
                    / (featureMax[featureIndex] - featureMin[featureIndex]);
        }

        if (scaledValue == 0.0) {
            return null;
        }
        return new SvmNode(index, scaledValue);
    }

    /**
     * An inner, non-static class: getUsedParameter reads the enclosing SvmScale's parameter field
     * at call time. So, when no parameterForSave exists, a later restoreParameter on that SvmScale
     * changes what it returns.
     */
    public class ResultChain {
        private SvmScaleParameter parameterForSave;
        private SvmProblem scaledInput;

        public ResultChain(SvmScaleParameter parameterForSave,
                SvmProblem scaledInput) {
            this.parameterForSave = parameterForSave;
            this.scaledInput = scaledInput;
        }

        public ResultChain saveParameter(File output) throws IOException {
            return saveParameter(output.toPath());
        }

        /**
         * The Path overloads open and close their own writer; the Writer and OutputStream
         * overloads leave the target open.
         */
        public ResultChain saveParameter(Path output) throws IOException {
            try (BufferedWriter bw = Files.newBufferedWriter(output,
                    StandardCharsets.ISO_8859_1);) {
                return saveParameter(bw);
            }
        }

        public ResultChain saveParameter(OutputStream output)
                throws IOException {
            return saveParameter(new OutputStreamWriter(output,
                    StandardCharsets.ISO_8859_1));
        }

        public ResultChain saveParameter(Writer output) throws IOException {
            writeTo(getUsedParameter(), output);
            return this;
        }

        public ResultChain saveScaledInput(File output) throws IOException {
            return saveScaledInput(output.toPath());
        }

        public ResultChain saveScaledInput(Path output) throws IOException {
            try (BufferedWriter bw = Files.newBufferedWriter(output,
                    StandardCharsets.ISO_8859_1);) {
                return saveScaledInput(bw);
            }
        }

        public ResultChain saveScaledInput(OutputStream output)
                throws IOException {
            return saveScaledInput(new OutputStreamWriter(output,
                    StandardCharsets.ISO_8859_1));
        }

        public ResultChain saveScaledInput(Writer output) throws IOException {
            writeTo(scaledInput, output);
            return this;
        }

        /**
         * Returns the ranges computed by scale(), or the enclosing scaler's parameter when the
         * ranges were restored.
         */
        public SvmScaleParameter getUsedParameter() {
            return parameterForSave != null ? parameterForSave : parameter;
        }

        public SvmProblem getScaledInput() {
            return scaledInput;
        }

        @Override
        public String toString() {
            return "[parameterForSave=" + parameterForSave + ", scaledInput="
                    + scaledInput + "]";
        }

    }

    /**
     * Mutable holder that lets buildFeatureValues return the target min and max together.
     */
    private static final class Range {
        private double min;
        private double max;
    }

}
