/*
 * Runs the forecasting pipeline end to end on daily series with a known weekly pattern, trend and
 * noise, through ForecastTrainer.train or ForecastHandler.forecast. Tests assert the detected
 * frequency, the seasonal flag and the reported model. They also assert that the 14 forecasts
 * follow the noise-free weekly curve. The ml.home property is set once for the class, to a
 * temporary directory, before any training runs. Every series comes from a seeded Random, so the
 * tolerances hold on every run.
 */
package com.norvatia.ml.timeseries.stl;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.timeseries.forecast.ForecastTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** J1 season detection and the J2 seasonal models (STL_MODELS, FREQUENCY_DOMAIN_MODEL, BLEND_1). */
class SeasonalityJobsTest {

    /**
     * One week of additive offsets indexed by day modulo 7; generator and assertions index it the
     * same way, so forecasts line up with the data.
     */
    private static final double[] WEEK = {5, 3, 2, 2, 3, 8, 12};

    @TempDir
    static Path home;

    @BeforeAll
    static void modelHome() {
        System.setProperty("ml.home", home.toString());
    }

    private static ArrayList<Long> days(int n) {
        ArrayList<Long> timestamps = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Consecutive days in milliseconds (86,400,000 per day) from a fixed start, so every
            // gap is the same.
            timestamps.add(1_600_000_000_000L + i * 86_400_000L);
        }
        return timestamps;
    }

    /** Daily values: 50 + slope * t + weekly pattern + noise (sd 0.7); white noise with weekly 0. */
    private static ArrayList<Double> daily(int n, double slope, double weekly, long seed) {
        Random random = new Random(seed);
        ArrayList<Double> values = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // For example, i = 8 with slope 0.1 and weekly 1 gives 50 + 0.8 + WEEK[1] = 53.8, plus
            // noise.
            values.add(50 + slope * i + weekly * WEEK[i % 7] + 0.7 * random.nextGaussian());
        }
        return values;
    }

    private static ForecastParameters parameters(ForecastModel model) {
        ForecastParameters parameters = new ForecastParameters().setForecast(14).setRetain(true);
        // null keeps the default model list, leaving detection and model choice to the pipeline.
        return (model == null) ? parameters : parameters.setForecastModels(new ForecastModel[]{model});
    }

    private static Forecast train(ArrayList<Double> values, ForecastParameters parameters) throws Exception {
        return new ForecastTrainer().train(days(values.size()), values, parameters, new ModelKey("seasonality", "user"));
    }

    /** The 14 forecasts follow 50 + slope * t + the week within 1.5. */
    private static void assertWeeklyForecast(Forecast forecast, int n, double slope) {
        double[] estimates = forecast.getEstimates();
        assertEquals(n + 14, estimates.length);
        for (int k = 0; k < 14; k++) {
            // Noise-free expectation: for n = 120 and k = 0, 50 + 12 + WEEK[1] = 65, allowed
            // within 1.5.
            double expected = 50 + slope * (n + k) + WEEK[(n + k) % 7];
            assertEquals(expected, estimates[n + k], 1.5, "forecast " + k);
        }
    }

    @Test
    void trainDetectsTheWeekAndNotNoise() throws Exception {
        // Weekly amplitude 1 over 120 days (about 17 weeks) must be flagged as seasonal with
        // period 7.
        Forecast seasonal = train(daily(120, 0.1, 1, 1), parameters(null));
        assertTrue(seasonal.isSeasonal());
        assertEquals(7, seasonal.getFrequency());
        assertWeeklyForecast(seasonal, 120, 0.1);

        // BLEND_2 on noise: STL must fail with MLException so that ARIMA takes over.
        Forecast noise = train(daily(120, 0, 0, 2), parameters(null));
        assertFalse(noise.isSeasonal());
    }

    @Test
    void stlModelsForecastTheSeason() throws Exception {
        assertWeeklyForecast(train(daily(120, 0.1, 1, 1), parameters(ForecastModel.STL_MODELS)), 120, 0.1);
        // Every STLModel, COMPETE included, goes straight to ForecastHandler. COMPETE must report
        // the concrete model it chose rather than itself.
        for (STLModel model : STLModel.values()) {
            Forecast forecast = new ForecastHandler().forecast(days(120), daily(120, 0.1, 1, 1),
                    parameters(ForecastModel.STL_MODELS).setSTLModels(new STLModel[]{model}));
            assertEquals(ForecastModel.STL_MODELS, forecast.getForecastModel());
            STLModel fitted = forecast.getSTLForecastFitDetails().getSTLModel();
            if (model == STLModel.COMPETE) {
                assertNotEquals(STLModel.COMPETE, fitted);
            } else {
                assertEquals(model, fitted);
            }
            assertWeeklyForecast(forecast, 120, 0.1);
        }
    }

    @Test
    void stlModelsOnFewWeeks() throws Exception {
        // 4 and 7 weeks: with stl-java's seasonal bandwidth the decomposition diverged.
        for (int n : new int[]{28, 49}) {
            assertWeeklyForecast(train(daily(n, 0.1, 1, 3), parameters(ForecastModel.STL_MODELS)), n, 0.1);
        }
    }

    @Test
    void weekFoundOffWholeWeeks() throws Exception {
        // 52 days: the week's fundamental falls between two Fourier frequencies.
        assertEquals(7, train(daily(52, 0, 0.3, 6), parameters(null)).getFrequency());
        // 54 days of a weekend-high week led by its second harmonic, its fundamental weak.
        Random random = new Random(2);
        // 68 = 54 observed days plus the 14-day horizon; indexes 54..67 hold the noise-free truth
        // for the forecast check.
        double[] week = new double[68];
        ArrayList<Double> values = new ArrayList<>();
        for (int i = 0; i < 68; i++) {
            // Days with i % 7 equal to 5 or 6 get +10, on top of a 3-unit sine of period 7.
            week[i] = 50 + (i % 7 >= 5 ? 10 : 0) + 3 * Math.sin(2 * Math.PI * i / 7);
            if (i < 54) values.add(week[i] + random.nextGaussian());
        }
        Forecast forecast = train(values, parameters(null));
        assertEquals(7, forecast.getFrequency());
        // Each of the 14 forecasts must stay within 2 of the true week.
        assertArrayEquals(Arrays.copyOfRange(week, 54, 68), Arrays.copyOfRange(forecast.getEstimates(), 54, 68), 2.0);
    }

    @Test
    void minimumFrequencyFourFindsTheQuarter() throws Exception {
        // A period-4 pattern; 40 points give 10 full cycles. Since 40 % 4 = 0, the first forecast
        // should be 100 + quarter[0] = 110.
        double[] quarter = {10, 0, -4, -6};
        Random random = new Random(4);
        ArrayList<Double> values = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            values.add(100 + quarter[i % 4] + random.nextGaussian());
        }
        // A minimum frequency of 4 admits the short period, and exactly 4 is expected back.
        Forecast forecast = train(values, parameters(null).setMinimumFrequency(4));
        assertEquals(4, forecast.getFrequency());
        for (int k = 0; k < 4; k++) {
            assertEquals(100 + quarter[k], forecast.getEstimates()[40 + k], 2.0, "forecast " + k);
        }
    }

    @Test
    void frequencyDomainModelDetectedAndGiven() throws Exception {
        // Detected on a trending series (the handler's detection runs on the detrended series).
        Forecast detected = train(daily(120, 0.2, 1, 3), parameters(ForecastModel.FREQUENCY_DOMAIN_MODEL));
        assertEquals(ForecastModel.FREQUENCY_DOMAIN_MODEL, detected.getForecastModel());
        assertWeeklyForecast(detected, 120, 0.2);

        // Given and validated: no detection ran in the handler.
        Forecast given = train(daily(60, 0, 1, 4), parameters(ForecastModel.FREQUENCY_DOMAIN_MODEL)
                .setFrequencies(new int[]{7}).setValidateFrequencies(new boolean[]{true}));
        assertWeeklyForecast(given, 60, 0);
    }

    @Test
    void blendOnePicksTheSeasonalModel() throws Exception {
        // BLEND_1 must report STL_MODELS as the model used, not BLEND_1 itself.
        Forecast forecast = train(daily(120, 0.1, 1, 1), parameters(ForecastModel.BLEND_1));
        assertEquals(ForecastModel.STL_MODELS, forecast.getForecastModel());
        assertWeeklyForecast(forecast, 120, 0.1);
    }

    @Test
    void levelShiftProbeWithTooLongAFrequency() throws Exception {
        // 60 points cannot hold two seasons of 40: the STL probe must not reach stl-java.
        Forecast forecast = new ForecastHandler().forecast(days(60), daily(60, 0, 0, 5),
                parameters(ForecastModel.ETS_MODELS).setFrequencies(new int[]{40}).setDetectLevelShift(true));
        // Only a full-length result is required, 60 fitted plus 14 forecast estimates, with no
        // exception thrown.
        assertEquals(74, forecast.getEstimates().length);
    }
}
