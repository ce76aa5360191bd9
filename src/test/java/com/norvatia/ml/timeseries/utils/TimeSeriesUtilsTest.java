/*
 * Exercises the input checks and the log transform of TimeSeriesUtils: each call either returns
 * normally or is expected, through assertCode, to fail with the given error code.
 */
package com.norvatia.ml.timeseries.utils;

import static com.norvatia.ml.timeseries.utils.RefineTimeSeriesTest.assertCode;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TimeSeriesUtilsTest {

    @Test
    void listChecks() throws MLException {
        ArrayList<Long> timestamps = new ArrayList<>(Arrays.asList(1L, 2L, 3L));
        // With a null in the middle of the values and a count of 3, the check below still passes.
        ArrayList<Double> values = new ArrayList<>(Arrays.asList(1.0, null, 3.0));
        TimeSeriesUtils.preCheckTimeSeries(timestamps, values, 3);
        assertCode("4001", () -> TimeSeriesUtils.preCheckTimeSeries(null, values, 1));
        assertCode("4002", () -> TimeSeriesUtils.preCheckTimeSeries(timestamps, new ArrayList<>(Arrays.asList(1.0)), 1));
        // The same lists that pass with 3 fail with 7, which is more than the three points they
        // hold.
        assertCode("4025", () -> TimeSeriesUtils.preCheckTimeSeries(timestamps, values, 7));
    }

    @Test
    void arrayChecksAndLog() throws MLException {
        assertCode("4003", () -> TimeSeriesUtils.preCheckTimeSeries(new double[0]));
        assertCode("4004", () -> TimeSeriesUtils.preCheckTimeSeries(new double[] {1, Double.NaN}));
        // An infinity in the first slot passes with 1 as the second argument, while one in the
        // last slot fails below.
        TimeSeriesUtils.preCheckFiniteness(new double[] {Double.POSITIVE_INFINITY, 1}, 1);
        assertCode("4004", () -> TimeSeriesUtils.preCheckFiniteness(new double[] {1, 2, Double.NEGATIVE_INFINITY}, 1));
        assertArrayEquals(new double[] {0, 1, 2}, TimeSeriesUtils.findLog(new double[] {1, Math.E, Math.E * Math.E}), 1e-12);
        // A zero value has no finite logarithm, so it fails with 4005.
        assertCode("4005", () -> TimeSeriesUtils.findLog(new double[] {1, 0}));
    }
}
