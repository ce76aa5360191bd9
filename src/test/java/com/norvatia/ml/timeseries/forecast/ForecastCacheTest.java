/*
 * Checks that a retained training run leaves behind a cache holding what a later query needs to
 * refit. That means the refined history, last timestamp, interval, frequency, seasonality, model
 * choice, fitted ARIMA orders and an error total that follows the kept history. The first test
 * trains on a synthetic weekly series under a temporary model home and reads the cache back
 * through ForecastQuery.fetchCache. The second builds a Forecast by hand and checks how the
 * ForecastCache constructor treats a season that has no period.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForecastCacheTest {

    @TempDir
    Path home;

    @Test
    void trainCachesWhatTheQueryRefitsWith() throws MLException {
        // ml.home is JVM-wide state, so its prior value is saved for the finally block; a null
        // means it was unset, which is why that block clears the property rather than setting it.
        String previousHome = System.getProperty("ml.home");
        System.setProperty("ml.home", home.toString());
        try {
            // The fixed seed keeps the noise, and so the chosen ARIMA orders, identical on every
            // run.
            Random random = new Random(11);
            ArrayList<Long> timestamps = new ArrayList<>();
            ArrayList<Double> values = new ArrayList<>();
            // 84 daily points form twelve full weeks of a period-7 sine of amplitude 8 around 50
            // with unit Gaussian noise, a clear season for frequency 7.
            for (int day = 0; day < 84; day++) {
                timestamps.add(1_700_000_000_000L + 86_400_000L * day);
                values.add(50 + 8 * Math.sin(2 * Math.PI * day / 7) + random.nextGaussian());
            }
            // Retain makes the trainer write the cache; frequency validation is off so the given
            // period 7 is used as it stands.
            ForecastParameters parameters = new ForecastParameters().setForecast(7).setRetain(true)
                    .setForecastModels(new ForecastModel[] {ForecastModel.ARIMA_MODELS})
                    .setFrequencies(new int[] {7}).setValidateFrequencies(new boolean[] {false});
            ModelKey modelKey = new ModelKey("cache-model", "user");
            Forecast trained = new ForecastTrainer().train(timestamps, values, parameters, modelKey);

            ForecastCache cache = new ForecastQuery().fetchCache(modelKey);
            double[] history = trained.getRefinedSeries();
            assertArrayEquals(history, cache.getRefinedSeries());
            assertEquals(trained.getLastTimestamp(), cache.getLastTimestamp());
            // The interval is the spacing between consecutive timestamps, one day in milliseconds
            // here.
            assertEquals(86_400_000L, cache.getInterval());
            assertEquals(7, cache.getFrequency());
            assertTrue(cache.isSeasonal());
            assertEquals(ForecastModel.ARIMA_MODELS, cache.getForecastModel());
            // No STL model was configured, so COMPETE is what the cache records when none is
            // given.
            assertEquals(ForecastParameters.STLModel.COMPETE, cache.getStlModel());
            ARIMAControls fitted = trained.getArimaFitDetails().getSeasonalARIMAControls()[0];
            ARIMAControls cached = cache.getSeasonalARIMAControls()[0];
            assertEquals(7, cached.getLag());
            assertEquals(Arrays.asList(fitted.getOrderForAutoRegression(), fitted.getOrderForDifferencing(), fitted.getOrderForMovingAverage()),
                    Arrays.asList(cached.getOrderForAutoRegression(), cached.getOrderForDifferencing(), cached.getOrderForMovingAverage()));
            assertEquals(trained.getArimaFitDetails().getSimpleARIMAControls().getOrderForAutoRegression(),
                    cache.getSimpleARIMAControls().getOrderForAutoRegression());

            // in-sample SSE of the fitted history, kept per point when the history is trimmed
            double sse = 0;
            for (int index = 0; index < history.length; index++) {
                sse += Math.pow(history[index] - trained.getEstimates()[index], 2);
            }
            assertEquals(sse, cache.getsse(), 1e-6 * sse);
            // Keeping only the last 42 of the 84 points must halve the reported sse, so the value
            // follows the current history length rather than staying a fixed total.
            cache.setRefinedSeries(Arrays.copyOfRange(history, history.length / 2, history.length));
            assertEquals(sse / 2, cache.getsse(), 1e-6 * sse);
        } finally {
            if (previousHome == null) {
                System.clearProperty("ml.home");
            } else {
                System.setProperty("ml.home", previousHome);
            }
        }
    }

    @Test
    void seasonWithoutAPeriodIsCachedAsNoSeason() {
        // The same twelve values serve as actuals and estimates, so the performance indicators see
        // a perfect fit and nothing but seasonality is under test.
        double[] series = {3, 1, 4, 1, 5, 9, 2, 6, 5, 3, 5, 8};
        // Frequency -1 gives the forecast no period; it is then flagged seasonal anyway, and the
        // cache must still come out non-seasonal.
        Forecast forecast = new Forecast(-1, ForecastModel.ETS_MODELS, new PerformanceIndicators(series, series, false, 1), series)
                .setIsSeasonal(true).setHistoricalData(series);
        assertFalse(new ForecastCache(forecast).isSeasonal());
    }
}
