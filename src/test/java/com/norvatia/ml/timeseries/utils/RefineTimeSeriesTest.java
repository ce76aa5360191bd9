/*
 * Checks RefineTimeSeries, which turns timestamp and value lists into an evenly spaced series, and
 * a ForecastHandler run on such a series. Cases cover gap filling, duplicates and nulls, spike
 * smoothing, the choice of grid interval, rejected input and the chronological pre-check.
 * assertCode is shared with the other utils tests. It requires an MLException with BAD_REQUEST
 * whose message begins with the given code and a comma.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.junit.jupiter.api.Test;

class RefineTimeSeriesTest {

    @Test
    void gridFillsGapsNullsAndDuplicatesWithoutTouchingItsArguments() throws MLException {
        // 120 missing, 181 snaps to 180 and is averaged with it, 300 is null (carried from 240).
        ArrayList<Long> timestamps = new ArrayList<>(Arrays.asList(0L, 60L, 180L, 181L, 240L, 300L));
        ArrayList<Double> values = new ArrayList<>(Arrays.asList(1.0, 2.0, 4.0, 6.0, 5.0, null));
        ArrayList<Long> timestampsCopy = new ArrayList<>(timestamps);
        ArrayList<Double> valuesCopy = new ArrayList<>(values);

        // Interval 60; the lists are copied first so the test can show the constructor leaves its
        // arguments unchanged.
        RefineTimeSeries refined = new RefineTimeSeries(timestamps, values, 60, false, true);

        assertArrayEquals(new long[] {0, 60, 120, 180, 240, 300}, refined.getTime());
        // Worked values: (4 + 6) / 2 = 5 at 180. The value at 120, 3.5, lies halfway between 2 and
        // that 5. The value at 300 repeats 5.
        assertArrayEquals(new double[] {1, 2, 3.5, 5, 5, 5}, refined.getSeries(), 1e-12);
        // Dummy time numbers the grid points from 1 to 6.
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6}, refined.getDummyTime(), 0.0);
        assertEquals(300L, refined.getLastTimestamp());
        assertEquals(timestampsCopy, timestamps);
        assertEquals(valuesCopy, values);
    }

    @Test
    void forecastOfASeriesWithGapsRunsOnTheGrid() throws MLException {
        // 60 hourly instants, two missing and one blank: the forecast sees all 60 grid points.
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> values = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            if (i != 20 && i != 21) {
                timestamps.add(3600000L * i);
                values.add(i == 40 ? null : 50 + 10 * Math.sin(2 * Math.PI * i / 12) + 0.1 * i);
            }
        }
        ForecastParameters parameters = new ForecastParameters().setForecast(4)
                .setForecastModels(new ForecastParameters.ForecastModel[] {ForecastParameters.ForecastModel.STL_MODELS});

        Forecast forecast = new ForecastHandler().forecast(timestamps, values, parameters);

        assertEquals(60, forecast.getRefinedSeries().length);
        assertEquals(3600000L * 59, forecast.getLastTimestamp());
        // With horizon 4, the last forecast key is 59 h + 4 h = 63 h, and each margin level holds
        // 4 entries.
        assertTrue(forecast.getForecast().has(String.valueOf(3600000L * 63)));
        assertEquals(4, forecast.getPerformanceIndicators().getFlatPredictionMargins().getJSONArray("70.0").length());
    }

    @Test
    void smoothingReplacesOnlyTheSpike() throws MLException {
        Random random = new Random(7);
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> values = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            timestamps.add(i * 10L);
            values.add(10 + 3 * Math.sin(2 * Math.PI * i / 12) + random.nextGaussian() * 0.2);
        }
        // A +25 spike at index 30 on a period-12 sine with small noise.
        values.set(30, values.get(30) + 25);

        // The fourth argument turns smoothing on. The raw series keeps the spike. The smoothed one
        // replaces it with the mean of its two neighbours and leaves every other point exactly as
        // is.
        double[] raw = new RefineTimeSeries(timestamps, values, 10, false).getSeries();
        double[] smoothed = new RefineTimeSeries(timestamps, values, 10, true).getSeries();

        assertEquals(values.get(30), raw[30], 1e-12);
        assertEquals((raw[29] + raw[31]) / 2, smoothed[30], 1e-9);
        for (int i = 0; i < 60; i++) {
            if (i != 30) {
                assertEquals(raw[i], smoothed[i], 0.0, "index " + i);
            }
        }
        // A weekly dip in daily data recurs, so it is no anomaly.
        for (int i = 0; i < 60; i++) {
            values.set(i, (i % 7 == 6 ? 2.0 : 10.0) + random.nextGaussian() * 0.2);
        }
        assertArrayEquals(new RefineTimeSeries(timestamps, values, 10, false).getSeries(), new RefineTimeSeries(timestamps, values, 10, true).getSeries(), 0.0);
    }

    @Test
    void intervalIsTheMostFrequentGapSmallestOnTies() {
        // Gaps are 60, 60, 120, 60, 120: 60 appears three times, 120 twice.
        assertEquals(60L, RefineTimeSeries.mostRecurrentLeastInterval(new ArrayList<>(Arrays.asList(0L, 60L, 120L, 240L, 300L, 420L))));
        // Gaps 120, 60 and 0 each appear once. The answer is 60, so the zero gap from the repeated
        // 180 is not chosen.
        assertEquals(60L, RefineTimeSeries.mostRecurrentLeastInterval(new ArrayList<>(Arrays.asList(0L, 120L, 180L, 180L))));
        HashMap<Long, Integer> frequencies = new HashMap<>();
        frequencies.put(60L, 2);
        frequencies.put(120L, 1);
        assertEquals(60L, RefineTimeSeries.selectMostRecurrentLeastInterval(frequencies));
        frequencies.put(30L, 2);
        // A tie in counts (30 and 60, twice each) goes to the smaller interval.
        assertEquals(30L, RefineTimeSeries.selectMostRecurrentLeastInterval(frequencies));
    }

    @Test
    void badInputIsRejected() {
        ArrayList<Long> two = new ArrayList<>(Arrays.asList(0L, 60L));
        // Expected codes: interval 0 gives 4007, two timestamps with one value give 4006, a
        // repeated timestamp gives 4010, and all-null values give 4011.
        assertCode("4007", () -> new RefineTimeSeries(two, new ArrayList<>(Arrays.asList(1.0, 2.0)), 0, false));
        assertCode("4006", () -> new RefineTimeSeries(two, new ArrayList<>(Arrays.asList(1.0)), 60, false));
        assertCode("4010", () -> new RefineTimeSeries(new ArrayList<>(Arrays.asList(5L, 5L)), new ArrayList<>(Arrays.asList(1.0, 2.0)), 60, false));
        assertCode("4011", () -> new RefineTimeSeries(two, new ArrayList<>(Arrays.asList((Double) null, null)), 60, false));
    }

    @Test
    void chronologicalOrderAllowsRepeatsAndRejectsGoingBack() throws MLException {
        // Each entry is "timestamp,value". Equal timestamps and an empty value pass; only the step
        // back from 120 to 60 fails, with 4134.
        RefineTimeSeries.preCheckChronologicalOrder(Arrays.asList("0,1", "60,2", "60,3", "120,"));
        MLException exception = assertCode("4134", () -> RefineTimeSeries.preCheckChronologicalOrder(Arrays.asList("0,1", "120,2", "60,3")));
        assertEquals("4134, Timestamps are not in chronological order ! ", exception.getMessage());
    }

    static MLException assertCode(String code, org.junit.jupiter.api.function.Executable call) {
        MLException exception = assertThrows(MLException.class, call);
        assertEquals(StatusCode.BAD_REQUEST, exception.getStatusCode());
        // Requiring the comma after the code keeps a shorter code from matching as the prefix of a
        // longer one.
        assertTrue(exception.getMessage().startsWith(code + ","), exception.getMessage());
        return exception;
    }
}
