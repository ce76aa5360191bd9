package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.apache.commons.math3.exception.MathArithmeticException;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Differencing and integration of a series: (1 - B^lag)^order, the choice of the order by a stationarity test,
 * mean centring and the integration of estimates and forecasts back to the original scale.
 * The operator remembers its lag, order, the removed mean and every differencing level of the last series it
 * differenced, which integrate reads without changing.
 */
public class StationarityOperations {
    /**
     * 5% critical value of the KPSS level-stationarity statistic.
     */
    private static final double KPSS_CRITICAL_VALUE = 0.463;

    /**
     * Autocorrelation at the seasonal lag above which one seasonal difference is taken.
     */
    private static final double SEASONAL_ACF_THRESHOLD = 0.5;

    /**
     * Below this length the Dickey-Fuller regression has too few rows to be trusted and the minimum-variance rule
     * decides.
     */
    private static final int MIN_ADF_OBSERVATIONS = 20;

    private int lag = 1;

    private int order = 0;

    private double mean = 0.0;

    // levels[k] is the series differenced k times; levels[0] is the original series.
    private List<double[]> levels = null;

    public StationarityOperations setLag(Integer lag) {
        // A missing lag is the non-seasonal lag 1.
        this.lag = lag == null ? 1 : lag;
        return this;
    }

    public StationarityOperations setOrder(Integer order) {
        this.order = order == null ? 0 : order;
        return this;
    }

    public int getOrder() {
        return order;
    }

    public double getMean() {
        return mean;
    }

    /**
     * Subtracts the mean from the signal in place and keeps it for getMean.
     * @param signal signal to centre
     */
    public void meanCenteringSignal(double[] signal) {
        double sum = 0.0;
        for (double eachValue : signal) {
            sum += eachValue;
        }
        mean = signal.length == 0 ? 0.0 : sum / signal.length;
        for (int eachIndex = 0; eachIndex < signal.length; eachIndex++) {
            signal[eachIndex] -= mean;
        }
    }

    /**
     * Differences the series at the current lag until it is stationary, at most maxOrderForDifferencing times.
     * At lag 1 the augmented Dickey-Fuller test with a constant (5%, lags by BIC) decides from 20 points on (the KPSS
     * level-stationarity test at 5% when that regression cannot be fitted), and below 20 points a difference is taken
     * while it lowers the variance; at a seasonal lag one difference is taken when the
     * autocorrelation at that lag exceeds 0.5, and never more than one (a seasonal order above 1 is rejected by
     * ARIMA). A flat series is stationary, so it keeps order 0.
     * @param series series to difference
     * @param maxOrderForDifferencing highest order allowed
     * @return series differenced by the chosen order, of length n - order·lag
     */
    public double[] optimizeOrderForDifferencing(double[] series, int maxOrderForDifferencing) {
        int maxOrder = lag > 1 ? Math.min(1, maxOrderForDifferencing) : maxOrderForDifferencing;
        levels = new ArrayList<>();
        double[] current = Arrays.copyOf(series, series.length);
        levels.add(current);
        order = 0;
        // At least three points must remain after a difference for the next test and the later fit.
        while (order < maxOrder && current.length - lag >= 3 && !isStationary(current)) {
            current = difference(current, lag);
            levels.add(current);
            order++;
        }
        return Arrays.copyOf(current, current.length);
    }

    /**
     * Applies (1 - B^lag)^order and records the levels integrate needs.
     * @param series series to difference
     * @return new array of length n - order·lag; an unchanged copy for order 0
     * @throws MLException when the series is not longer than order·lag
     */
    public double[] specificOrderDifferencing(double[] series) throws MLException {
        if (order > 0 && series.length <= order * lag) {
            throw new MLException(StatusCode.BAD_REQUEST, "4072, Series of " + series.length + " points is too short for differencing of order "
                    + order + " at lag " + lag + " !", null);
        }
        levels = new ArrayList<>();
        double[] current = Arrays.copyOf(series, series.length);
        levels.add(current);
        for (int eachOrder = 0; eachOrder < order; eachOrder++) {
            current = difference(current, lag);
            levels.add(current);
        }
        return Arrays.copyOf(current, current.length);
    }

    /**
     * Undoes the recorded differencing on estimates of the differenced series followed by forecasts: m values give
     * m + order·lag. The first order·lag values are the original leading values; after them each level adds back the
     * value one lag earlier, the observed one within the sample and its own forecast beyond it.
     * The operator's state is not changed.
     * @param series estimates on the differenced scale, forecasts appended
     * @return estimates on the original scale
     */
    public double[] integrate(double[] series) {
        double[] current = Arrays.copyOf(series, series.length);
        if (order == 0) {
            return current;
        }
        if (levels == null || levels.size() <= order) {
            throw new IllegalStateException("StationarityOperations: integrate needs a series differenced by this operator first");
        }
        for (int eachLevel = order - 1; eachLevel >= 0; eachLevel--) {
            double[] observed = levels.get(eachLevel);
            double[] integrated = new double[current.length + lag];
            for (int eachIndex = 0; eachIndex < integrated.length; eachIndex++) {
                if (eachIndex < lag) {
                    integrated[eachIndex] = eachIndex < observed.length ? observed[eachIndex] : 0.0;
                } else {
                    int previous = eachIndex - lag;
                    integrated[eachIndex] = current[previous] + (previous < observed.length ? observed[previous] : integrated[previous]);
                }
            }
            current = integrated;
        }
        return current;
    }

    private static double variance(double[] series) {
        double seriesMean = 0.0, sumOfSquares = 0.0;
        for (double eachValue : series) {
            seriesMean += eachValue;
        }
        seriesMean /= series.length;
        for (double eachValue : series) {
            sumOfSquares += (eachValue - seriesMean) * (eachValue - seriesMean);
        }
        return sumOfSquares / series.length;
    }

    private static double[] difference(double[] series, int lag) {
        double[] differenced = new double[Math.max(0, series.length - lag)];
        for (int eachIndex = 0; eachIndex < differenced.length; eachIndex++) {
            differenced[eachIndex] = series[eachIndex + lag] - series[eachIndex];
        }
        return differenced;
    }

    private boolean isStationary(double[] series) {
        int n = series.length;
        double seriesMean = 0.0;
        for (double eachValue : series) {
            seriesMean += eachValue;
        }
        seriesMean /= n;
        double[] deviations = new double[n];
        double sumOfSquares = 0.0;
        for (int eachIndex = 0; eachIndex < n; eachIndex++) {
            deviations[eachIndex] = series[eachIndex] - seriesMean;
            sumOfSquares += deviations[eachIndex] * deviations[eachIndex];
        }
        // A flat series (up to rounding) needs no differencing.
        if (sumOfSquares <= 1e-10 * Math.max(1.0, seriesMean * seriesMean) * n) {
            return true;
        }
        if (lag > 1) {
            double autoCovariance = 0.0;
            for (int eachIndex = lag; eachIndex < n; eachIndex++) {
                autoCovariance += deviations[eachIndex] * deviations[eachIndex - lag];
            }
            return autoCovariance / sumOfSquares <= SEASONAL_ACF_THRESHOLD;
        }
        if (n < MIN_ADF_OBSERVATIONS) {
            // Too short for a test: stationary unless a difference lowers the variance (minimum-variance rule).
            double[] differenced = difference(series, 1);
            return variance(differenced) >= sumOfSquares / n;
        }
        Double adfStatistic = adfStatistic(series);
        if (adfStatistic != null) {
            return adfStatistic < -2.8621 - 2.738 / n - 8.36 / ((double) n * n);
        }
        return kpssStatistic(deviations) < KPSS_CRITICAL_VALUE;
    }

    /**
     * Augmented Dickey-Fuller statistic with a constant: the t-ratio of γ in Δy_t = α + γ·y_(t-1) + Σ β_i·Δy_(t-i),
     * with the number of lagged differences (0 to trunc((n-1)^(1/3))) chosen by BIC on a common sample.
     * Null when the regression cannot be fitted.
     */
    private static Double adfStatistic(double[] series) {
        int n = series.length;
        int maxLags = (int) Math.floor(Math.cbrt(n - 1.0));
        int rows = n - 1 - maxLags;
        double bestBIC = Double.POSITIVE_INFINITY;
        Double statistic = null;
        for (int lags = 0; lags <= maxLags; lags++) {
            double[] dependent = new double[rows];
            double[][] independent = new double[rows][lags + 1];
            for (int eachRow = 0; eachRow < rows; eachRow++) {
                int t = eachRow + maxLags + 1;
                dependent[eachRow] = series[t] - series[t - 1];
                independent[eachRow][0] = series[t - 1];
                for (int eachLag = 1; eachLag <= lags; eachLag++) {
                    independent[eachRow][eachLag] = series[t - eachLag] - series[t - eachLag - 1];
                }
            }
            try {
                OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
                regression.newSampleData(dependent, independent);
                double gamma = regression.estimateRegressionParameters()[1];
                double standardError = regression.estimateRegressionParametersStandardErrors()[1];
                double bic = rows * Math.log(regression.calculateResidualSumOfSquares() / rows) + (lags + 2) * Math.log(rows);
                if (bic < bestBIC && Double.isFinite(gamma / standardError)) {
                    bestBIC = bic;
                    statistic = gamma / standardError;
                }
            } catch (MathIllegalArgumentException | MathArithmeticException e) {
                // A singular regression (e.g. a straight line) leaves this lag count out.
            }
        }
        return statistic;
    }

    /**
     * KPSS statistic for level stationarity: sum of squared partial sums of the deviations over n² times the
     * Newey-West long-run variance with Bartlett weights and trunc(4·(n/100)^0.25) lags.
     */
    private static double kpssStatistic(double[] deviations) {
        int n = deviations.length;
        double partialSum = 0.0, sumOfSquaredPartialSums = 0.0, longRunVariance = 0.0;
        for (double eachDeviation : deviations) {
            partialSum += eachDeviation;
            sumOfSquaredPartialSums += partialSum * partialSum;
            longRunVariance += eachDeviation * eachDeviation;
        }
        longRunVariance /= n;
        int bandwidth = Math.min(n - 1, (int) Math.floor(4.0 * Math.pow(n / 100.0, 0.25)));
        for (int eachLag = 1; eachLag <= bandwidth; eachLag++) {
            double autoCovariance = 0.0;
            for (int eachIndex = eachLag; eachIndex < n; eachIndex++) {
                autoCovariance += deviations[eachIndex] * deviations[eachIndex - eachLag];
            }
            longRunVariance += 2.0 * (1.0 - eachLag / (bandwidth + 1.0)) * autoCovariance / n;
        }
        if (longRunVariance <= 0.0) {
            return 0.0;
        }
        return sumOfSquaredPartialSums / ((double) n * n * longRunVariance);
    }
}
