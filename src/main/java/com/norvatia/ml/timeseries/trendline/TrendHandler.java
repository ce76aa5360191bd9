package com.norvatia.ml.timeseries.trendline;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * TrendHandler fits a least squares trend line y = intercept + slope.t on the time index t = 0..n-1,
 * tests it, and removes or restores it.
 * <p>
 * A trend is detected when the slope differs from 0 at the 5% level (t-test of the slope) and the
 * line explains at least 10% of the variance, so a long flat series is not flagged for a negligible
 * slope. The trend strength is the R² of the line.
 */
public class TrendHandler
{
    /** Level of the slope test. */
    private static final double SIGNIFICANCE_LEVEL = 0.05;

    /** Smallest R² reported as a trend. */
    private static final double MINIMUM_TREND_STRENGTH = 0.1;

    /** Direction labels. */
    private static final String INCREASING = "Increasing";

    private static final String DECREASING = "Decreasing";

    private static final String NO_TREND = "No trend";

    /** Trend line at t = 0. */
    private double intercept;

    /** Change of the trend line per instant. */
    private double slope;

    /** R² of the trend line. */
    private double trendStrength;

    private boolean trendDetected;

    /** Whether detrend() scales its result to the unit of the series' standard deviation. */
    private boolean scaled;

    /** Standard deviation of the fitted series, the unit detrend() scales by. */
    private double scale = 1;

    /**
     * Fits the trend of the series; detrend() returns the scaled residual (for frequency
     * detection).
     */
    public TrendHandler(double[] series)
    {
        this(series, true);
    }

    /**
     * Fits the trend of the series.
     *
     * @param scaled
     *            whether detrend() divides the residual by the series' standard deviation; every
     *            caller that removes and restores the trend passes false and uses the "without
     *            scaling" methods, which are in the unit of the series whatever the flag
     */
    public TrendHandler(double[] series, boolean scaled)
    {
        this.scaled = scaled;
        int instants = series.length;
        if(instants < 3)
            return;
        SimpleRegression regression = new SimpleRegression(true);
        for(int eachInstant = 0; eachInstant < instants; eachInstant++)
        {
            regression.addData(eachInstant, series[eachInstant]);
        }
        double totalSumSquares = regression.getTotalSumSquares();
        if(!(totalSumSquares > 0) || !Double.isFinite(totalSumSquares))
        {
            // Flat (or unusable) series: no trend, line at its level.
            this.intercept = Double.isFinite(regression.getIntercept()) ? regression.getIntercept() : 0;
            return;
        }
        this.slope = regression.getSlope();
        this.intercept = regression.getIntercept();
        this.scale = Math.sqrt(totalSumSquares / (instants - 1));
        double rSquared = regression.getRSquare();
        this.trendStrength = Double.isFinite(rSquared) ? Math.max(0, Math.min(1, rSquared)) : 0;
        double significance = regression.getSignificance();
        // A perfect line has no residual: its slope test is decided by the slope alone.
        boolean significant = (trendStrength >= 1 - 1e-12) ? slope != 0 : significance < SIGNIFICANCE_LEVEL;
        this.trendDetected = significant && trendStrength >= MINIMUM_TREND_STRENGTH;
    }

    public boolean isTrendDetected()
    {
        return trendDetected;
    }

    /**
     * Series minus the trend line, divided by the standard deviation of the fitted series when the
     * handler scales; same length.
     */
    public double[] detrend(double[] series)
    {
        double[] detrended = detrendWithoutScaling(series);
        if(scaled && scale > 0)
        {
            for(int eachInstant = 0; eachInstant < detrended.length; eachInstant++)
            {
                detrended[eachInstant] /= scale;
            }
        }
        return detrended;
    }

    /**
     * Series minus the trend line (intercept and slope), same length.
     */
    public double[] detrendWithoutScaling(double[] series)
    {
        double[] detrended = new double[series.length];
        for(int eachInstant = 0; eachInstant < series.length; eachInstant++)
        {
            detrended[eachInstant] = series[eachInstant] - (intercept + slope * eachInstant);
        }
        return detrended;
    }

    /**
     * Series minus slope.t only: the slope is removed and the level at t = 0 kept.
     */
    public double[] detrendWithoutScalingAndIntercept(double[] series)
    {
        double[] detrended = new double[series.length];
        for(int eachInstant = 0; eachInstant < series.length; eachInstant++)
        {
            detrended[eachInstant] = series[eachInstant] - slope * eachInstant;
        }
        return detrended;
    }

    /**
     * Adds the trend line back, extended over the whole array: index 0 is the first fitted
     * instant, indices past the fit continue the line.
     */
    public double[] retrendWithoutScaling(double[] series)
    {
        double[] retrended = new double[series.length];
        for(int eachInstant = 0; eachInstant < series.length; eachInstant++)
        {
            retrended[eachInstant] = series[eachInstant] + intercept + slope * eachInstant;
        }
        return retrended;
    }

    /**
     * "Increasing" or "Decreasing" for a detected trend, otherwise "No trend".
     */
    public String getTrendDirection()
    {
        if(!trendDetected)
            return NO_TREND;
        return (slope > 0) ? INCREASING : DECREASING;
    }

    /**
     * R² of the trend line, in [0, 1]; 0 for a flat series.
     */
    public double getTrendStrength()
    {
        return trendStrength;
    }
}
