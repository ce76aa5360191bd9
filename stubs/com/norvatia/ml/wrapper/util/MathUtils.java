// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding to a fixed number of decimals (half up); NaN, infinities and empty arrays pass through.
 */
public class MathUtils {

    public static double fourDecimalFormat(double value) {
        return round(value, 4);
    }

    public static double[] fourDecimalFormat(double[] values) {
        if (values == null) {
            return null;
        }
        double[] rounded = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            rounded[i] = round(values[i], 4);
        }
        return rounded;
    }

    public static double threeDecimalFormat(double value) {
        return round(value, 3);
    }

    public static double twoDecimalFormat(double value) {
        return round(value, 2);
    }

    private static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
