package com.norvatia.ml.timeseries.spectralanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.inference.OneWayAnova;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Checks a given seasonal period against the series.
 */
public class FrequencyValidation
{
    /** Level of the test. */
    private static final double SIGNIFICANCE_LEVEL = 0.01;

    /** Level of the lagged-correlation check. */
    private static final double CORRELATION_SIGNIFICANCE_LEVEL = 0.05;

    /** Bound of the lag-1 correlation taken as the AR(1) coefficient of the null. */
    private static final double MAXIMUM_PHI = 0.95;

    /**
     * True when the period is real in the series: after the least-squares line is removed, the
     * values grouped by their phase t mod frequency have different means (one-way ANOVA at the 1 %
     * level). A series without scatter inside the phases (constant, or exactly periodic) passes.
     * Needs more than two full seasons ({@code 2 * frequency < n}), as ForecastHandler asks of a given
     * frequency; otherwise, or for a frequency below 2, false.
     */
    public static boolean isFrequencyValid(double[] series, int frequency)
    {
        int instants = series.length;
        if(frequency < 2 || 2 * frequency >= instants)
            return false;
        SimpleRegression line = new SimpleRegression(true);
        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            line.addData(eachInstant, series[eachInstant]);
        }
        List<double[]> phases = new ArrayList<>();
        double withinSumOfSquares = 0;
        for(int eachPhase = 0; eachPhase < frequency; eachPhase++)
        {
            int size = (instants - eachPhase + frequency - 1) / frequency;
            double[] values = new double[size];
            double mean = 0;
            for(int eachValue = 0; eachValue < size; eachValue++)
            {
                int instant = eachPhase + eachValue * frequency;
                values[eachValue] = series[instant] - line.predict(instant);
                mean += values[eachValue] / size;
            }
            for(double eachValue : values)
            {
                withinSumOfSquares += (eachValue - mean) * (eachValue - mean);
            }
            phases.add(values);
        }
        double scale = 0;
        for(double eachValue : series)
        {
            scale = Math.max(scale, Math.abs(eachValue));
        }
        if(withinSumOfSquares <= 1e-20 * Math.max(1, scale * scale) * instants)
            return true;
        if(new OneWayAnova().anovaPValue(phases) >= SIGNIFICANCE_LEVEL)
            return false;
        double[] residual = new double[instants];
        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            residual[eachInstant] = series[eachInstant] - line.predict(eachInstant);
        }
        // A season repeats: the series correlates with itself one period later. Under the null of
        // AR(1) noise with coefficient phi, that correlation has variance (1 + phi^2) / (1 -
        // phi^2) / (n - frequency) (Bartlett), which slow wandering would otherwise pass for.
        double phi = Math.max(-MAXIMUM_PHI, Math.min(MAXIMUM_PHI, laggedCorrelation(residual, 1)));
        double bartlettFactor = (1 + phi * phi) / (1 - phi * phi);
        double threshold = new NormalDistribution().inverseCumulativeProbability(1 - CORRELATION_SIGNIFICANCE_LEVEL) * Math.sqrt(bartlettFactor / (instants - frequency));
        return laggedCorrelation(residual, frequency) > threshold;
    }

    /**
     * Pearson correlation of x(t) and x(t + lag) over the n - lag pairs; 0 without scatter.
     */
    private static double laggedCorrelation(double[] series, int lag)
    {
        double correlation = new PearsonsCorrelation().correlation(Arrays.copyOfRange(series, 0, series.length - lag), Arrays.copyOfRange(series, lag, series.length));
        return Double.isNaN(correlation) ? 0 : correlation;
    }
}
