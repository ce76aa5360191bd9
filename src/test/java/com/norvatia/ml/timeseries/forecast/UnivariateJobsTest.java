/*
 * Covers the univariate jobs: ForecastTrainer.train on separate timestamp and value lists,
 * ForecastQuery.query with or without update, and ForecastTrainer.delete. Each is judged by the
 * returned Forecast's JSON and by the ForecastCache written when retain is set. series() refills
 * the shared time and values fields, which tests overwrite before each call, so the order of calls
 * decides which points are used. A query either refits the cached model or, with update, retrains
 * and moves the cache forward, while a retained query also rewrites the cache trimmed to the
 * window.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Univariate train, query and delete (J1, J3, J4) through ForecastTrainer and ForecastQuery. */
class UnivariateJobsTest {

    private static final long DAY = 86_400_000L;
    private static final long T0 = 1_700_006_400_000L;

    @TempDir
    Path folder;

    private final ModelKey key = new ModelKey("uni", "u");
    /**
     * Overwritten by series() and by some tests; train and query read whatever was set last.
     */
    private ArrayList<Long> time;
    private ArrayList<Double> values;

    @BeforeEach
    void home() {
        System.setProperty("ml.home", folder.resolve("models").toString());
    }

    /** Weekly season on a slow trend, days [from, to), shifted by offset. */
    private void series(int from, int to, double offset) {
        // The seed depends on the first day, so repeating a range repeats its noise, but
        // overlapping ranges with different starts do not agree point by point.
        Random random = new Random(7 + from);
        time = new ArrayList<>();
        values = new ArrayList<>();
        for (int day = from; day < to; day++) {
            time.add(T0 + day * DAY);
            // A weekly sine of amplitude 10 on a 0.3-a-day trend makes a week swing by about 20
            // plus noise, which the 12 to 30 swing check relies on.
            values.add(offset + 100 + 0.3 * day + 10 * Math.sin(2 * Math.PI * day / 7) + random.nextGaussian());
        }
    }

    private static ForecastParameters retained(ForecastModel model) {
        // A null model leaves the model list unset, so the trainer falls back to its default
        // choice.
        return new ForecastParameters().setRetain(true)
                .setForecastModels(model == null ? null : new ForecastModel[] {model});
    }

    private Forecast train(ForecastModel model) throws MLException {
        series(0, 84, 0);
        // 84 daily points, days 0 to 83, with a 7-step forecast.
        return new ForecastTrainer().train(time, values, retained(model).setForecast(7), key);
    }

    private ForecastCache cache() throws MLException {
        return new ForecastQuery().fetchCache(key);
    }

    /** The forecast and its thresholds are keyed last + 1..points steps. */
    private static void assertKeyedAfter(long last, int points, Forecast forecast) {
        JSONObject json = forecast.toJSON();
        for (String part : new String[] {"forecast", "adaptiveThresholds"}) {
            // Each JSON part must have exactly the given number of keys, and each key must be last
            // + step * DAY.
            assertEquals(points, json.getJSONObject(part).length(), part);
            for (int step = 1; step <= points; step++) {
                assertTrue(json.getJSONObject(part).has(String.valueOf(last + step * DAY)), part + " step " + step);
            }
        }
    }

    @ParameterizedTest
    @EnumSource(value = ForecastModel.class, names = {"BLEND_2", "ENSEMBLE_MODEL", "ANALYTICS_ENSEMBLE_MODEL"})
    void trainForecastsHalfTheHistoryByDefaultWithThresholdsAndACache(ForecastModel model) throws MLException {
        series(0, 84, 0);
        // BLEND_2 is tested by passing no model, which exercises the default path.
        ForecastModel given = model == ForecastModel.BLEND_2 ? null : model;
        // No forecast length is set, so the forecast covers half the history: 84 / 2 = 42 steps,
        // which the cache also holds.
        Forecast forecast = new ForecastTrainer().train(time, values, retained(given), key);

        assertKeyedAfter(T0 + 83 * DAY, 42, forecast);
        double[] week = new double[7];
        for (int step = 1; step <= 7; step++) {
            week[step - 1] = forecast.getForecast().getDouble(String.valueOf(T0 + (83 + step) * DAY));
        }
        // The spread between the first forecast week's highest and lowest values; a seasonal
        // forecast should keep a swing near 20.
        double swing = Arrays.stream(week).max().getAsDouble() - Arrays.stream(week).min().getAsDouble();
        assertTrue(swing > 12 && swing < 30, "weekly swing " + swing);
        assertTrue(new File(MLFiles.getForecastCacheModelPath("uni")).isFile());
        assertEquals(42, cache().getForecastArray().length);
    }

    @ParameterizedTest
    @EnumSource(value = ForecastModel.class, names = {"STL_MODELS", "ETS_MODELS", "ARIMA_MODELS", "REGRESSION_MODELS", "FREQUENCY_DOMAIN_MODEL", "BLEND_2"})
    void queryRefitsTheCachedModelAndUpdateRestartsIt(ForecastModel model) throws MLException {
        train(model);
        // Read before the query so the comparison uses the model that training chose.
        ForecastModel cached = cache().getForecastModel();
        series(84, 91, 0);
        // without update nor retain: the cached model, forecasting half of 83 + 8 points
        Forecast query = new ForecastQuery().query(time, values, new ForecastParameters(), false, key);
        assertEquals(cached, query.getForecastModel());
        assertKeyedAfter(T0 + 90 * DAY, 45, query);
        // Without update or retain the cache stays as training left it, its last timestamp still
        // day 83.
        assertEquals(T0 + 83 * DAY, cache().getLastTimestamp());

        // The same days with the same seed give the same seven points again.
        series(84, 91, 0);
        // With update the model is refit on all 91 points: the forecast follows day 90, which
        // becomes the cached update time.
        Forecast updated = new ForecastQuery().query(time, values, retained(model).setForecast(7), true, key);
        assertKeyedAfter(T0 + 90 * DAY, 7, updated);
        assertEquals(T0 + 90 * DAY, cache().getLastModelUpdatedTimestamp());
        assertEquals(91, cache().getRefinedSeries().length);
    }

    @Test
    void aNonSeasonalSeriesQueriedWithUpdateForecastsTheLine() throws MLException {
        time = new ArrayList<>();
        values = new ArrayList<>();
        for (int day = 0; day < 64; day++) {
            time.add(T0 + day * DAY);
            values.add(10 + 1.5 * day + new Random(day).nextGaussian());
        }
        int trained = 60;
        // Trained on the first 60 days, then queried with update on the last four.
        new ForecastTrainer().train(new ArrayList<>(time.subList(0, trained)), new ArrayList<>(values.subList(0, trained)), retained(null).setForecast(5), key);
        // A cached frequency of -1 shows that no season was found.
        assertEquals(-1, cache().getFrequency());
        Forecast updated = new ForecastQuery().query(new ArrayList<>(time.subList(trained, 64)),
                new ArrayList<>(values.subList(trained, 64)), retained(null).setForecast(5), true, key);
        assertKeyedAfter(T0 + 63 * DAY, 5, updated);
        for (int step = 1; step <= 5; step++) {
            double line = 10 + 1.5 * (63 + step);
            // Tolerance 5 around the true line; step 1 falls on day 64, where the line is 10 + 1.5
            // * 64 = 106.
            assertEquals(line, updated.getForecast().getDouble(String.valueOf(T0 + (63 + step) * DAY)), 5, "step " + step);
        }
    }

    @Test
    void deleteLocalRemovesTheModelSoAQueryAnswers4018() throws MLException {
        train(null);
        // Deleting by key removes the local model folder, so a later query fails with 4018.
        new ForecastTrainer().delete(key);
        assertFalse(new File(MLFiles.getModelFolderPath("uni")).exists());
        series(84, 91, 0);
        MLException missing = assertThrows(MLException.class,
                () -> new ForecastQuery().query(time, values, new ForecastParameters(), false, key));
        assertTrue(missing.getMessage().startsWith("4018"));
    }

    @Test
    void trainChecksItsInputAndOrdersShuffledRows() throws MLException {
        series(0, 6, 0);
        // Six points are too few to train and are refused with 4025.
        MLException tooShort = assertThrows(MLException.class,
                () -> new ForecastTrainer().train(time, values, retained(null), key));
        assertTrue(tooShort.getMessage().startsWith("4025"));
        series(0, 84, 0);
        // Eighty-four points trained without retain are refused with 4145.
        MLException notRetained = assertThrows(MLException.class,
                () -> new ForecastTrainer().train(time, values, new ForecastParameters(), key));
        assertTrue(notRetained.getMessage().startsWith("4145"));

        double[] ordered = train(ForecastModel.STL_MODELS).getEstimates();
        series(0, 84, 0);
        // Swapping days 20 and 21 in both lists keeps each value with its own timestamp but breaks
        // the order, so identical estimates show that training sorts by time first.
        Collections.swap(time, 20, 21);
        Collections.swap(values, 20, 21);
        Forecast shuffled = new ForecastTrainer().train(time, values, retained(ForecastModel.STL_MODELS).setForecast(7), key);
        assertArrayEquals(ordered, shuffled.getEstimates(), 1e-9);
    }

    @Test
    void pointsDriftingFromTheCachedForecastTriggerModelSelection() throws MLException {
        train(ForecastModel.STL_MODELS);
        series(84, 91, 0);
        // Days 84 to 90 follow the trained pattern, so the model-selection counter stays at 0.
        new ForecastQuery().query(time, values, retained(null).setForecast(7), false, key);
        assertEquals(0, cache().getModelSelectionCountTracker());

        // Days 91 to 97 shifted up by 40 drift from the cached forecast and raise the counter to
        // 1.
        series(91, 98, 40);
        new ForecastQuery().query(time, values, retained(null).setForecast(7), false, key);
        assertEquals(1, cache().getModelSelectionCountTracker());
    }

    @Test
    void aRetainedQueryTrimsTheCacheToTheWindowElseKeepsTheWidenedRange() throws MLException, IOException {
        train(ForecastModel.STL_MODELS);
        double trainedMin = cache().getMinValue();
        Path file = Paths.get(MLFiles.getForecastCacheModelPath("uni"));
        // The raw bytes of the cache file just after training, for a byte-for-byte comparison.
        byte[] trained = Files.readAllBytes(file);
        series(84, 91, 40);
        // With neither retain nor update, the cache file must stay byte-for-byte the same even
        // though the points jumped by 40.
        new ForecastQuery().query(time, values, new ForecastParameters().setForecast(7), false, key);
        assertArrayEquals(trained, Files.readAllBytes(file));

        // within the window: the cached minimum, the maximum widened by the query points
        Forecast kept = new ForecastQuery().query(time, values, retained(null).setForecast(7), false, key);
        // The seven query points join the 84 cached ones to make 91, all inside the default
        // window, so nothing is cut.
        assertEquals(91, cache().getRefinedSeries().length);
        assertEquals(trainedMin, cache().getMinValue(), 1e-9);
        assertEquals(Collections.max(values), cache().getMaxValue(), 1e-3);

        // beyond it: the newest window points, their own range
        series(91, 98, 40);
        // Window 50: the 91 kept points plus 7 new make 98, of which only the newest 50 are
        // cached, with minimum and maximum recomputed from those alone.
        Forecast trimmed = new ForecastQuery().query(time, values, retained(null).setForecast(7).setWindow(50), false, key);
        double[] history = trimmed.getRefinedSeries();
        double[] newest = Arrays.copyOfRange(history, history.length - 50, history.length);
        assertArrayEquals(newest, cache().getRefinedSeries(), 1e-9);
        assertEquals(Arrays.stream(newest).min().getAsDouble(), cache().getMinValue(), 1e-9);
        assertEquals(Arrays.stream(newest).max().getAsDouble(), cache().getMaxValue(), 1e-9);
        // The returned Forecasts keep the full 91- and 98-point histories; only the cache is
        // trimmed.
        assertTrue(kept.getRefinedSeries().length == 91 && history.length == 98);
    }

    @Test
    void levelShiftRouteOnAGappedSeriesIsAlignedToTheRefinedGrid() throws MLException {
        Random random = new Random(11);
        ArrayList<Long> gapped = new ArrayList<>();
        ArrayList<Double> level = new ArrayList<>();
        for (int day = 0; day < 65; day++) {
            // Days 10, 11, 25, 40 and 41 are left out, giving 60 points spread over 65 days.
            if (day != 10 && day != 11 && day != 25 && day != 40 && day != 41) {
                gapped.add(T0 + day * DAY);
                level.add(30 + 0.2 * day + random.nextGaussian());
            }
        }
        Forecast forecast = new ForecastHandler().forecast(gapped, level,
                new ForecastParameters().setForecast(7).setDetectLevelShift(true));
        // The refined series fills the five gaps back to 65 daily points, and the estimates add 7
        // forecast steps for 72, ending on day 71.
        assertEquals(65, forecast.getRefinedSeries().length);
        assertEquals(72, forecast.getEstimates().length);
        assertTrue(forecast.getForecast().has(String.valueOf(T0 + 71 * DAY)));
    }
}
