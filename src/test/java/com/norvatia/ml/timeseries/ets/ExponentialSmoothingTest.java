/*
 * Trains exponential-smoothing models on synthetic hourly series, through ForecastTrainer and
 * through ExponentialSmoothing.bestFitETS. Tests check which model family is chosen and how
 * closely forecasts follow the noise-free generating curve. Each test points the ml.home system
 * property at a JUnit temporary directory and restores the earlier value afterwards. Further cases
 * check that multiplicative models are refused on data with a zero and avoided on negative data.
 * They also check that seasonal models need a non-zero frequency that fits at least two full
 * seasons in the sample.
 */
package com.norvatia.ml.timeseries.ets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExponentialSmoothingTest {

    private static final int POINTS = 120;
    private static final int HORIZON = 12;
    /**
     * These models carry a trend but no season, which is what a trending series without
     * seasonality should get.
     */
    private static final Set<ETSModel> TREND_MODELS = EnumSet.of(ETSModel.BROWNS_LINEAR_ES, ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES);

    /**
     * JUnit injects a new temporary directory for each test.
     */
    @TempDir
    Path home;

    private String previousHome;

    @BeforeEach
    void useTemporaryHome() {
        previousHome = System.getProperty("ml.home");
        System.setProperty("ml.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        // The property is cleared rather than set back, because System.setProperty rejects a null
        // value.
        if(previousHome == null) {
            System.clearProperty("ml.home");
        }
        else {
            System.setProperty("ml.home", previousHome);
        }
    }

    /** Hourly season of 12 with a slow upward drift. */
    private static double seasonal(int index, Random random) {
        // A null generator gives the noise-free curve used as the expected value. For example,
        // index 120 gives 100 + 20·sin(20π) + 36 = 136.
        return 100.0 + 20.0 * Math.sin(2.0 * Math.PI * index / 12.0) + 0.3 * index + ((random == null) ? 0.0 : random.nextGaussian());
    }

    private static double trending(int index, Random random) {
        // Slope 1.5 with noise of spread 2; for example, index 120 without noise gives 50 + 180 =
        // 230.
        return 50.0 + 1.5 * index + ((random == null) ? 0.0 : 2.0 * random.nextGaussian());
    }

    private static double[] series(boolean isSeasonal, long seed) {
        Random random = new Random(seed);
        double[] values = new double[POINTS];
        for(int index = 0; index < POINTS; index++) {
            values[index] = isSeasonal ? seasonal(index, random) : trending(index, random);
        }
        return values;
    }

    private static Forecast train(ForecastModel model, double[] values) throws MLException {
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> series = new ArrayList<>();
        for(int index = 0; index < values.length; index++) {
            timestamps.add(1_700_000_000_000L + index * 3_600_000L);
            series.add(values[index]);
        }
        ForecastParameters parameters = new ForecastParameters().setForecastModels(new ForecastModel[]{model}).setRetain(true).setForecast(HORIZON);
        // Training keeps the model and names it with a key that includes the model name.
        return new ForecastTrainer().train(timestamps, series, parameters, new ModelKey("ets-" + model, "user"));
    }

    private static double[] forecasts(double[] estimates) {
        // The forecasts are the last HORIZON entries, after the fitted sample.
        return Arrays.copyOfRange(estimates, estimates.length - HORIZON, estimates.length);
    }

    @Test
    void etsModelsGiveSeasonalForecastForSeasonalSeries() throws MLException {
        Forecast forecast = train(ForecastModel.ETS_MODELS, series(true, 11L));

        assertEquals(ForecastModel.ETS_MODELS, forecast.getForecastModel());
        assertTrue(ETSParameters.SEASONAL_MODELS.contains(forecast.getETSFitDetails().getETSModel()));
        assertEquals(HORIZON, forecast.getForecast().length());
        double[] predicted = forecasts(forecast.getEstimates());
        for(int step = 0; step < HORIZON; step++) {
            // Each step must lie within 4 of the noise-free seasonal curve at that future index.
            assertEquals(seasonal(POINTS + step, null), predicted[step], 4.0, "step " + (step + 1));
        }
    }

    @Test
    void blendThreeContinuesTrendOfTrendingSeries() throws MLException {
        Forecast forecast = train(ForecastModel.BLEND_3, series(false, 12L));

        assertEquals(HORIZON, forecast.getForecast().length());
        double[] predicted = forecasts(forecast.getEstimates());
        for(int step = 0; step < HORIZON; step++) {
            assertEquals(trending(POINTS + step, null), predicted[step], 6.0, "step " + (step + 1));
        }
        // The true slope rises 1.5 × 11 = 16.5 over the horizon, so a rise above 10 shows the
        // trend is carried on rather than flattened.
        assertTrue(predicted[HORIZON - 1] - predicted[0] > 10.0);
    }

    @Test
    void choosesSeasonalModelForSeasonalAndTrendModelForTrendingSeries() throws MLException {
        ETSFitDetails seasonalFit = new ExponentialSmoothing().bestFitETS(series(true, 21L), new ETSParameters().setFrequency(12), HORIZON);
        assertTrue(ETSParameters.SEASONAL_MODELS.contains(seasonalFit.getETSModel()), seasonalFit.getETSModel().name());
        assertEquals(POINTS + HORIZON, seasonalFit.getEstimate().length);

        // a season is offered but the trending series has none
        ETSFitDetails trendFit = new ExponentialSmoothing().bestFitETS(series(false, 22L), new ETSParameters().setFrequency(12), HORIZON);
        assertTrue(TREND_MODELS.contains(trendFit.getETSModel()), trendFit.getETSModel().name());
        // The last step is index 131, where the noise-free value is 50 + 196.5 = 246.5; the
        // tolerance is 8.
        assertEquals(trending(POINTS + HORIZON - 1, null), trendFit.getEstimate()[POINTS + HORIZON - 1], 8.0);
    }

    @Test
    void skipsMultiplicativeModelsOnDataWithZerosOrNegatives() throws MLException {
        double[] withZero = series(true, 31L);
        // A single zero is enough to rule out multiplicative models.
        withZero[40] = 0.0;
        ETSModel[] multiplicative = {ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES};
        MLException onlyMultiplicative = assertThrows(MLException.class,
            () -> new ExponentialSmoothing().bestFitETS(withZero, new ETSParameters().setFrequency(12).setModels(multiplicative), HORIZON));
        // Only multiplicative models were offered and none can run here, so the search fails as a
        // bad request.
        assertEquals(StatusCode.BAD_REQUEST, onlyMultiplicative.getStatusCode());

        // Subtracting 130 puts the series roughly between -50 and +26, so many values are negative
        // and only additive seasonal models remain.
        double[] shifted = Arrays.stream(series(true, 32L)).map(value -> value - 130.0).toArray();
        ETSFitDetails fit = new ExponentialSmoothing().bestFitETS(shifted, new ETSParameters().setFrequency(12), HORIZON);
        assertFalse(fit.getETSModel().name().contains("MULTIPLICATIVE"), fit.getETSModel().name());
        assertTrue(ETSParameters.SEASONAL_MODELS.contains(fit.getETSModel()));
    }

    @Test
    void skipsSeasonalModelsWithoutFrequencyOrTwoFullSeasons() {
        ETSParameters seasonalOnly = new ETSParameters().setModels(ETSParameters.getPureSeasonalModelsWithoutSimpleES());
        double[] values = series(true, 41L);
        assertThrows(MLException.class, () -> new ExponentialSmoothing().bestFitETS(values, seasonalOnly.setFrequency(0), HORIZON));
        // A frequency of 61 needs 122 points for two full seasons, more than the 120 available; a
        // frequency of 0 gives no season at all.
        assertThrows(MLException.class, () -> new ExponentialSmoothing().bestFitETS(values, seasonalOnly.setFrequency(POINTS / 2 + 1), HORIZON));
    }
}
