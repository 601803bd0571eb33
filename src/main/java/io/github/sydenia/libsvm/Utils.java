/*
 * Package-level helpers for the SVM code: shared empty arrays, text delimiters, a fixed-seed
 * random source, array growth and swapping, argument checks that throw IllegalParameterException,
 * and a parser for sparse-format text. readProblem reads every line through readAllLines, splits
 * each line on whitespace and colons, and builds the label array and node rows that
 * SvmTrain.problem(Reader) stores.
 */
package io.github.sydenia.libsvm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

final class Utils {
    static final int[] EMPTY_INT_ARRAY = new int[0];
    static final double[] EMPTY_DOUBLE_ARRAY = new double[0];

    static final Pattern WHITESPACE_DELIMITER = Pattern.compile("[ \t\n\r\f]+");
    /**
     * Adds ':' as a delimiter, so "1 3:0.5 7:2" splits into 1, 3, 0.5, 7, 2: the label, then
     * index/value pairs.
     */
    static final Pattern SVM_NODE_DELIMITER = Pattern.compile("[ \t\n\r\f:]+");

    private Utils() {

    }

    /**
     * Seed 0 makes every call yield the same sequence, so runs that use it repeat exactly.
     */
    static Random createRandom() {
        return new Random(0);
    }

    /**
     * @see java.io.BufferedReader#readLine()
     */
    static List<String> readAllLines(BufferedReader br) throws IOException {
        // Holds the whole input in memory; the lines come without their terminators.
        List<String> allLines = new ArrayList<>();
        while (true) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            allLines.add(line);
        }
        return allLines;
    }

    static double[] ensureNotNull(double[] value) {
        return value != null ? value : EMPTY_DOUBLE_ARRAY;
    }

    /**
     * Returns the same array when it is already large enough, otherwise a zero-padded copy, so
     * callers must use the returned reference.
     */
    static double[] ensureCapacity(double[] array, int minCapacity) {
        if (array.length < minCapacity) {
            return Arrays.copyOf(array, minCapacity);
        }
        return array;
    }

    /**
     * Grows to exactly index + 1, so appending one element at a time copies the array on every
     * call; any skipped slots are left null.
     */
    static <T> T[] ensureCapacityAndSet(T[] array, int index, T value) {
        if (array.length <= index) {
            array = Arrays.copyOf(array, index + 1);
        }
        array[index] = value;
        return array;
    }

    /**
     * Reports a missing argument as IllegalParameterException rather than NullPointerException.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new IllegalParameterException(message);
        }
        return obj;
    }

    public static <T extends Collection<?>> T requireNotEmpty(T collection, String message) {
        // Null and empty are rejected alike.
        if (collection == null || collection.isEmpty()) {
            throw new IllegalParameterException(message);
        }
        return collection;
    }

    static void swap(byte[] array, int firstIndex, int secondIndex) {
        byte tmp = array[firstIndex];
        array[firstIndex] = array[secondIndex];
        array[secondIndex] = tmp;
    }

    static void swap(int[] array, int firstIndex, int secondIndex) {
        int tmp = array[firstIndex];
        array[firstIndex] = array[secondIndex];
        array[secondIndex] = tmp;
    }

    static void swap(float[] array, int firstIndex, int secondIndex) {
        float tmp = array[firstIndex];
        array[firstIndex] = array[secondIndex];
        array[secondIndex] = tmp;
    }

    static void swap(double[] array, int firstIndex, int secondIndex) {
        double tmp = array[firstIndex];
        array[firstIndex] = array[secondIndex];
        array[secondIndex] = tmp;
    }

    static <T> void swap(T[] array, int firstIndex, int secondIndex) {
        T tmp = array[firstIndex];
        array[firstIndex] = array[secondIndex];
        array[secondIndex] = tmp;
    }

    static SvmProblem readProblem(Reader reader) throws IOException {
        // Wraps only when the reader is not already buffered; it is not closed here.
        BufferedReader br = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);

        List<String> allLines = readAllLines(br);
        SvmNode[][] vx = new SvmNode[allLines.size()][];
        double[] vy = new double[allLines.size()];


        for (int i = 0; i < allLines.size(); i++) {
            String[] lineColumns = SVM_NODE_DELIMITER.split(allLines.get(i));
            // Integer division drops the label: a line with k pairs has 2k+1 tokens and gives k
            // nodes. A blank line or one starting with whitespace yields a leading empty token,
            // and parseDouble then throws NumberFormatException.
            int numOfNodes = lineColumns.length / 2;
            vy[i] = Double.parseDouble(lineColumns[0]);
            vx[i] = new SvmNode[numOfNodes];
            for (int j = 0; j < numOfNodes; j++) {
                // Token 2j+1 is the index and 2j+2 its value; for "1 3:0.5 7:2", node 1 is (7,
                // 2.0).
                vx[i][j] = new SvmNode(Integer.parseInt(lineColumns[j * 2 + 1]),
                        Double.parseDouble(lineColumns[j * 2 + 2]));
            }
        }

        // The problem size is the number of lines read.
        return new SvmProblem(vy.length, vy, vx);
    }
}
