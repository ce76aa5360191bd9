package com.norvatia.ml.timeseries.spectralanalysis;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Season detection on the periodogram (see FourierTransform) and forecasting in the frequency
 * domain: the series is rebuilt from its mean, its trend line and the sinusoids of the seasons
 * found (each season's fundamental and the harmonics seen in the periodogram, amplitudes and
 * phases by least squares), which extrapolate periodically.
 */
public class FrequencyDomainOperations
{
    /** Smallest period counted as a season when the caller gives -1. */
    public static final int DEFAULT_MINIMUM_FREQUENCY = 7;

    /** Most sinusoids in the reconstruction. */
    private static final int MAXIMUM_SINUSOIDS = 16;

    /** The reconstruction spends at most this share of the instants on parameters. */
    private static final double MAXIMUM_PARAMETER_SHARE = 1.0 / 3;

    /** |t| of the slope below which the trend line is left out of the reconstruction. */
    private static final double TREND_T_VALUE = 2.0;

    private final double[] series;

    private final FourierTransform transform;

    private double[] coefficients;

    private double[] sinusoidFrequencies;

    private boolean withTrend;

    private int estimatedParametersCount;

    /**
     * @param series
     *            the series
     * @param detrend
     *            whether a least-squares line is removed before the detection (callers that
     *            detrend themselves pass false)
     */
    public FrequencyDomainOperations(double[] series, boolean detrend)
    {
        this.series = series.clone();
        this.transform = new FourierTransform(series, detrend, 2);
    }

    /**
     * As above, with isSeasonal and getFundamentalFrequency counting only periods of at least
     * minimumFrequency (-1: 7).
     */
    public FrequencyDomainOperations(double[] series, boolean detrend, int minimumFrequency)
    {
        this.series = series.clone();
        this.transform = new FourierTransform(series, detrend, (minimumFrequency == -1) ? DEFAULT_MINIMUM_FREQUENCY : minimumFrequency);
    }

    public boolean isSeasonal()
    {
        return transform.isSeasonal();
    }

    /**
     * The strongest season with period at least minimumFrequency; 0 when none.
     */
    public int getTopValidFrequency(int minimumFrequency)
    {
        return transform.getTopPeriod(Math.max(2, minimumFrequency));
    }

    /**
     * The rebuilt history followed by forecastPoints extrapolated values (n + forecastPoints).
     */
    public double[] ifftForecast(int forecastPoints)
    {
        fit();
        int instants = series.length;
        double[] estimates = new double[instants + Math.max(0, forecastPoints)];
        for(int eachInstant = 0; eachInstant < estimates.length; eachInstant++)
        {
            double[] row = designRow(eachInstant);
            double value = coefficients[0];
            for(int eachColumn = 0; eachColumn < row.length; eachColumn++)
            {
                value += coefficients[eachColumn + 1] * row[eachColumn];
            }
            estimates[eachInstant] = value;
        }
        return estimates;
    }

    /**
     * Mean, trend slope when kept, and two per sinusoid (one at frequency 1/2).
     */
    public int getEstimatedParametersCount()
    {
        fit();
        return estimatedParametersCount;
    }

    public int getFundamentalFrequency()
    {
        return transform.getFundamentalFrequency();
    }

    public List<Integer> getSeasonalityProfile()
    {
        return transform.getSeasonalityProfile();
    }

    /**
     * Least squares of the series on [1, t, cos(2 pi f t), sin(2 pi f t), ...]; the trend column
     * stays only when its slope is significant.
     */
    private void fit()
    {
        if(coefficients != null)
            return;
        sinusoidFrequencies = chooseFrequencies();
        withTrend = true;
        double[][] fitted = regress();
        if(fitted != null)
        {
            double slopeT = Math.abs(fitted[0][1] / fitted[1][1]);
            if(slopeT >= TREND_T_VALUE)
                coefficients = fitted[0];
        }
        if(coefficients == null)
        {
            withTrend = false;
            fitted = regress();
            // A degenerate design leaves the mean alone.
            if(fitted == null)
                sinusoidFrequencies = new double[0];
            coefficients = (fitted != null) ? fitted[0] : new double[] {(series.length == 0) ? 0 : StatUtils.mean(series)};
        }
        estimatedParametersCount = coefficients.length;
    }

    /**
     * The seasons' frequencies, strongest season first, within the parameter budget.
     */
    private double[] chooseFrequencies()
    {
        int parameterBudget = (int) Math.floor(series.length * MAXIMUM_PARAMETER_SHARE) - 2;
        List<Double> frequencies = new ArrayList<>();
        int parameters = 0;
        for(double[] eachSeason : transform.getSeasonFrequencies())
        {
            for(double eachFrequency : eachSeason)
            {
                int cost = isNyquist(eachFrequency) ? 1 : 2;
                boolean known = frequencies.stream().anyMatch(frequency -> Math.abs(frequency - eachFrequency) < 1e-12);
                if(known || frequencies.size() >= MAXIMUM_SINUSOIDS || parameters + cost > parameterBudget)
                    continue;
                frequencies.add(eachFrequency);
                parameters += cost;
            }
        }
        return frequencies.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Coefficients (intercept first) and their standard errors of the current design; null when it
     * cannot be fitted (too few instants or singular).
     */
    private double[][] regress()
    {
        int instants = series.length;
        if(instants <= designRow(0).length + 1)
            return null;
        double[][] design = new double[instants][];
        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            design[eachInstant] = designRow(eachInstant);
        }
        try
        {
            OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
            regression.newSampleData(series, design);
            return new double[][] {regression.estimateRegressionParameters(), regression.estimateRegressionParametersStandardErrors()};
        }
        catch(MathIllegalArgumentException e)
        {
            return null;
        }
    }

    private static boolean isNyquist(double frequency)
    {
        return Math.abs(frequency - 0.5) < 1e-12;
    }

    private double[] designRow(int instant)
    {
        int nyquist = 0;
        for(double eachFrequency : sinusoidFrequencies)
        {
            nyquist += isNyquist(eachFrequency) ? 1 : 0;
        }
        double[] row = new double[(withTrend ? 1 : 0) + 2 * sinusoidFrequencies.length - nyquist];
        int column = 0;
        if(withTrend)
            row[column++] = instant;
        for(double eachFrequency : sinusoidFrequencies)
        {
            double angle = 2 * Math.PI * eachFrequency * instant;
            row[column++] = Math.cos(angle);
            if(!isNyquist(eachFrequency))
                row[column++] = Math.sin(angle);
        }
        return row;
    }
}
