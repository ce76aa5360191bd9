package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

/**
 * Output constraints of a forecast: suppressNegatives (negatives become 0), count (never below
 * 0), percentage (within [-100, 100]), reportAsInteger (rounded) and the optional lower and
 * upper bounds, applied in that order.
 */
public class PostProcess {

    private static final double PERCENTAGE_LIMIT = 100.0;

    public static void checkPostProcessConfigurations(boolean isCount, boolean isPercentage) throws MLException {
        if (isCount && isPercentage) {
            throw new MLException(StatusCode.BAD_REQUEST, "4126, Metric can either be a count or a percentage, but not both !", null);
        }
    }

    /**
     * Count: at least 0; percentage: within [-100, 100]; reportAsInteger: rounded; then clamped
     * to the bounds that are set.
     */
    public static double postProcessValue(double value, boolean isCount, boolean isPercentage, boolean reportAsInteger, Double lowerBound, Double upperBound) {
        double processed = value;
        if (isCount && processed < 0.0) {
            processed = 0.0;
        }
        if (isPercentage) {
            processed = Math.max(-PERCENTAGE_LIMIT, Math.min(PERCENTAGE_LIMIT, processed));
        }
        if (reportAsInteger && Double.isFinite(processed)) {
            processed = Math.round(processed);
        }
        if (lowerBound != null && processed < lowerBound) {
            processed = lowerBound;
        }
        if (upperBound != null && processed > upperBound) {
            processed = upperBound;
        }
        return processed;
    }

    /**
     * Applies the constraints, negative clipping first, to every entry of the matrix (instants x
     * variables) in place and returns it; the caller passes a copy.
     */
    public static double[][] postProcess(double[][] predictions, ForecastParameters parameters) throws MLException {
        boolean isCount = parameters.isCount();
        boolean isPercentage = parameters.isPercentage();
        checkPostProcessConfigurations(isCount, isPercentage);
        boolean suppressNegatives = parameters.isSuppressNegatives();
        boolean reportAsInteger = parameters.reportAsInteger();
        Double lowerBound = parameters.getLowerBound();
        Double upperBound = parameters.getUpperBound();
        for (double[] eachRow : predictions) {
            for (int eachColumn = 0; eachColumn < eachRow.length; eachColumn++) {
                double value = (suppressNegatives && eachRow[eachColumn] < 0.0) ? 0.0 : eachRow[eachColumn];
                eachRow[eachColumn] = postProcessValue(value, isCount, isPercentage, reportAsInteger, lowerBound, upperBound);
            }
        }
        return predictions;
    }

    /**
     * Margins under the same constraints: a band is never wider than the admissible range (200
     * for a percentage, upper - lower when both bounds are set), and with reportAsInteger the
     * margins are rounded up so the band only widens. Count and suppressNegatives bound one side
     * only and leave the margins as they are. Returns the argument itself when no constraint is
     * set.
     */
    public static PerformanceIndicators postProcessPerformanceIndicators(PerformanceIndicators performanceIndicators, ForecastParameters parameters) {
        Double lowerBound = parameters.getLowerBound();
        Double upperBound = parameters.getUpperBound();
        boolean reportAsInteger = parameters.reportAsInteger();
        double range = Double.POSITIVE_INFINITY;
        if (parameters.isPercentage()) {
            range = 2.0 * PERCENTAGE_LIMIT;
        }
        if (lowerBound != null && upperBound != null && upperBound >= lowerBound) {
            range = Math.min(range, upperBound - lowerBound);
        }
        if (performanceIndicators == null || (range == Double.POSITIVE_INFINITY && !reportAsInteger)) {
            return performanceIndicators;
        }
        final double limit = range;
        return performanceIndicators.withAdjustedMargins(margin -> {
            double adjusted = Math.min(margin, limit);
            return reportAsInteger ? Math.ceil(adjusted) : adjusted;
        });
    }
}
