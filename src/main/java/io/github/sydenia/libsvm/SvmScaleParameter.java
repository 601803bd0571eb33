/*
 * Holds the limits and per-feature ranges that SvmScale scales with. The public fields are limits
 * the user sets, while the package-private y range and parallel feature arrays are filled by
 * scale() or by parsing a saved file.
 */
package io.github.sydenia.libsvm;

import java.io.Serializable;
import java.util.Arrays;

public class SvmScaleParameter implements Serializable, Cloneable {
    
    private static final long serialVersionUID = 1L;
    
    public double xLower = -1.0;
    public double xUpper = 1.0;
    public boolean yScaling;
    public double yLower;
    public double yUpper;
    double yMin;
    double yMax;

    /**
     * Sorted ascending and aligned by position with featureMin and featureMax. Null until ranges
     * are computed or restored; scale() uses null to tell a fresh parameter from a restored one.
     */
    int[] featureIndexes;
    double[] featureMin;
    double[] featureMax;
    
    public SvmScaleParameter() {
    }
    
    @Override
    public SvmScaleParameter clone() {
        try {
            return (SvmScaleParameter) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return "[xLower=" + xLower + ", xUpper="
                + xUpper + ", yScaling=" + yScaling + ", yLower=" + yLower
                + ", yUpper=" + yUpper + ", yMin=" + yMin + ", yMax=" + yMax
                + ", featureIndex=" + Arrays.toString(featureIndexes)
                + ", featureMin=" + Arrays.toString(featureMin)
                + ", featureMax=" + Arrays.toString(featureMax) + ']';
    }

}
