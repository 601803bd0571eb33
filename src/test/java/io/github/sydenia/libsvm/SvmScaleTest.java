package io.github.sydenia.libsvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import org.junit.Test;

public class SvmScaleTest {

    // Feature 1 spans 2..6, feature 2 is 0 or 5, feature 3 is constant.
    static final String DATA = "10 1:2 2:5 3:7\n30 1:6 3:7\n20 1:4 2:5 3:7\n";

    static String scaledText(SvmScale.ResultChain result) throws Exception {
        StringWriter output = new StringWriter();
        result.saveScaledInput(output);
        return output.toString();
    }

    @Test
    public void scalesToTheLimits() throws Exception {
        SvmScale.ResultChain result = new SvmScale().input(new StringReader(DATA)).yScalingLimit(0, 1).scale();

        // Min and max give the limits, the midpoint of 2..6 gives 0 and is dropped, feature 3 is
        // dropped, and the absent feature 2 scales from 0.
        assertEquals("0.0 1:-1.0 2:1.0\n1.0 1:1.0 2:-1.0\n0.5 2:1.0\n", scaledText(result));
    }

    @Test
    public void restoredParameterScalesOtherDataTheSameWay() throws Exception {
        StringWriter saved = new StringWriter();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // writes ',' as the decimal separator by default
        try {
            new SvmScale().input(new StringReader(DATA)).xScalingLowerLimit(0).yScalingLimit(0, 1).scale()
                    .saveParameter(saved);
        } finally {
            Locale.setDefault(locale);
        }

        SvmScale.ResultChain result = new SvmScale().restoreParameter(new StringReader(saved.toString()))
                .input(new StringReader("20 1:3 2:1\n10 2:4\n")).scale();

        // Feature 1 keeps its saved range 2..6, also where the last row lacks it.
        assertEquals("0.5 1:0.25 2:0.2\n0.0 1:-0.5 2:0.8\n", scaledText(result));
        StringWriter savedAgain = new StringWriter();
        result.saveParameter(savedAgain);
        assertEquals(saved.toString(), savedAgain.toString());
    }

    @Test
    public void refusesInconsistentLimitsAndParameterWithoutX() {
        assertThrows(IllegalParameterException.class,
                () -> new SvmScale().input(new StringReader(DATA)).xScalingUpperLimit(-1).scale());
        assertThrows(IllegalParameterException.class,
                () -> new SvmScale().input(new StringReader(DATA)).yScalingLimit(1, 1).scale());
        assertThrows(IllegalParameterException.class,
                () -> new SvmScale().restoreParameter(new StringReader("y\n0 1\n10 30\n1 2 6\n")));
    }
}
