package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;

/**
 * Input checks shared by the forecasting entry points. Every failure is an MLException with
 * BAD_REQUEST.
 */
public class TimeSeriesUtils {

    /**
     * Both lists must exist, be of the same size and hold at least minimumPoints entries (7 to
     * forecast, 1 to query). Null values are allowed: refinement fills them.
     */
    public static void preCheckTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, int minimumPoints) throws MLException {
        if (timestamps == null || timeSeries == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "4001, Timestamps and time series cannot be null !", null);
        }
        if (timestamps.size() != timeSeries.size()) {
            throw new MLException(StatusCode.BAD_REQUEST, "4002, Timestamps and time series must be of the same size !", null);
        }
        if (timeSeries.size() < minimumPoints) {
            throw new MLException(StatusCode.BAD_REQUEST, "4025, Atleast " + minimumPoints + " past instants are required to forecast ! ", null);
        }
    }

    /**
     * The series must exist, hold at least one value and be finite throughout.
     */
    public static void preCheckTimeSeries(double[] series) throws MLException {
        if (series == null || series.length == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4003, Time series cannot be null or empty !", null);
        }
        preCheckFiniteness(series, 0);
    }

    /**
     * Checks series[index..] for NaN and infinite values; index is the first position checked.
     */
    public static void preCheckFiniteness(double[] series, int index) throws MLException {
        if (series == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "4003, Time series cannot be null or empty !", null);
        }
        for (int eachIndex = Math.max(0, index); eachIndex < series.length; eachIndex++) {
            if (!Double.isFinite(series[eachIndex])) {
                throw new MLException(StatusCode.BAD_REQUEST, "4004, Time series holds a non-finite value at index " + eachIndex + " !", null);
            }
        }
    }

    /**
     * Element-wise natural logarithm (undone by Math.exp); the argument is left unchanged. The log
     * is defined for positive finite values only.
     */
    public static double[] findLog(double[] series) throws MLException {
        double[] logSeries = new double[series.length];
        for (int eachIndex = 0; eachIndex < series.length; eachIndex++) {
            if (!(series[eachIndex] > 0.0) || !Double.isFinite(series[eachIndex])) {
                throw new MLException(StatusCode.BAD_REQUEST, "4005, Log transform needs positive values ! Index " + eachIndex + " holds " + series[eachIndex], null);
            }
            logSeries[eachIndex] = Math.log(series[eachIndex]);
        }
        return logSeries;
    }
}
