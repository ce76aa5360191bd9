/*
 * Exercises STLDecomposition on synthetic series built from a dummy time axis 1..n and a seeded
 * period-12 signal. Seasonality strength is measured on stl-java StlDecomposition results. Bad
 * frequencies and negative values must surface as MLException with BAD_REQUEST. bestSTLModel must
 * pick the multiplicative or additive model that generated the data. The seasonal and trend
 * forecasts are checked against hand-traced arrays.
 */
package com.norvatia.ml.timeseries.stl;

import com.github.brandtg.stl.StlDecomposition;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.STLModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** Seasonality strength, the guards before stl-java, the model competition and the component forecasts. */
class STLDecompositionTest {

    /**
     * Dummy time starts at 1, not 0: n = 3 gives {1, 2, 3}.
     */
    private static double[] time(int n) {
        double[] time = new double[n];
        for (int i = 0; i < n; i++) {
            time[i] = i + 1;
        }
        return time;
    }

    /** level * (1 + amplitude * sin) with a growing level, or level + amplitude * sin when additive. */
    private static double[] series(int n, double amplitude, boolean multiplicative, long seed) {
        // The fixed seed keeps the Gaussian noise (sd 1) identical on every run, so the thresholds
        // below stay stable.
        Random random = new Random(seed);
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            double level = 100 + 3 * i;
            double season = Math.sin(2 * Math.PI * i / 12);
            // Additive amplitude is scaled by 10, so amplitude 1 swings ±10 around the level.
            // Multiplicative amplitude scales the level: 0.3 at i = 3 gives 109 * 1.3 = 141.7
            // before noise.
            values[i] = (multiplicative ? level * (1 + amplitude * season) : level + amplitude * 10 * season) + random.nextGaussian();
        }
        return values;
    }

    @Test
    void seasonalityStrengthHighForSeasonLowForNoise() {
        double[] seasonal = series(96, 1, false, 1);
        // Uniform values in [50, 51) with no period, the contrast case for the strength bound.
        double[] noise = new Random(2).doubles(96).map(value -> 50 + value).toArray();
        double high = STLDecomposition.ComputeSeasonalityStrength(new StlDecomposition(12).decompose(time(96), seasonal));
        double low = STLDecomposition.ComputeSeasonalityStrength(new StlDecomposition(12).decompose(time(96), noise));
        // Strength must lie within [0, 1]. It must be above 0.9 for a ±10 season over 96 points (8
        // seasons) and below 0.525 for noise.
        assertTrue(high > 0.9 && high <= 1, "seasonal " + high);
        assertTrue(low >= 0 && low < 0.525, "noise " + low);
    }

    @Test
    void frequenciesStlJavaRejectsAreMLExceptions() {
        STLDecomposition stl = new STLDecomposition(30, -1);
        double[] values = series(30, 1, false, 3);
        // Each of these must fail as BAD_REQUEST: non-positive frequencies, 1, and 16, which is
        // more than half of the 30 points, so two full seasons do not fit.
        for (int frequency : new int[]{-1, 0, 1, 16}) {
            MLException exception = assertThrows(MLException.class, () -> stl.bestSTLModel(time(30), values, frequency, 5, 0L, 1L));
            assertEquals(StatusCode.BAD_REQUEST, exception.getStatusCode());
            assertTrue(exception.getMessage().matches("\\d{4}, .* !.*"), exception.getMessage());
        }
        double[] negative = series(48, 1, false, 4);
        // A single negative value is enough to make the multiplicative model throw.
        negative[5] = -1;
        assertThrows(MLException.class, () -> stl.multiplicativeModel(time(48), negative, 12, 5, 0L, 1L));
        // COMPETE falls back to the additive model.
        assertEquals(STLModel.ADDITIVE, assertDoesNotThrow(() -> stl.bestSTLModel(time(48), negative, 12, 5, 0L, 1L)).getSTLForecastFitDetails().getSTLModel());
    }

    @Test
    void competeTakesTheModelThatFits() throws MLException {
        // 144 points hold 12 full seasons of 12. With a horizon of 12, the estimates are 144
        // fitted plus 12 forecast, hence 156.
        STLDecomposition stl = new STLDecomposition(144, 12);
        Forecast multiplicative = stl.bestSTLModel(time(144), series(144, 0.3, true, 5), 12, 12, 0L, 1L);
        assertEquals(STLModel.MULTIPLICATIVE, multiplicative.getSTLForecastFitDetails().getSTLModel());
        assertEquals(156, multiplicative.getEstimates().length);
        // The forecast keeps the growing season: within 8 % of the true values.
        for (int i = 144; i < 156; i++) {
            // Noise-free truth: at i = 147 the level is 541 and the sine is 1, giving 703.3 with
            // an allowed error of about 56.
            double expected = (100 + 3 * i) * (1 + 0.3 * Math.sin(2 * Math.PI * i / 12));
            assertEquals(expected, multiplicative.getEstimates()[i], 0.08 * expected, "instant " + i);
        }
        // Additive data with the same trend and period must make the competition report ADDITIVE.
        Forecast additive = stl.bestSTLModel(time(144), series(144, 1, false, 6), 12, 12, 0L, 1L);
        assertEquals(STLModel.ADDITIVE, additive.getSTLForecastFitDetails().getSTLModel());
    }

    @Test
    void componentForecasts() {
        STLDecomposition stl = new STLDecomposition();
        double[] seasonal = {1, 2, 3, 4, 5, 6, 7, 10, 20, 30};
        // Horizon 5 with frequency 4 appends the last season 7, 10, 20, 30 and wraps back to 7 for
        // the fifth point.
        assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 7, 10, 20, 30, 7, 10, 20, 30, 7}, stl.forecastSeasonalComponent(seasonal, 5, 4));

        // A straight trend goes on straight, one dummy-time step per point.
        double[] dummyTime = {2, 4, 6, 8, 10, 12};
        double[] trend = {1, 2, 3, 4, 5, 6};
        // The trend rises 1 per point, so the forecasts are 7, 8, 9 even though dummy time steps
        // by 2.
        assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, stl.forecastTrendComponent(dummyTime, trend, 3), 1e-9);
    }
}
