/*
 * Checks trend detection in two ways. Through ForecastTrainer, 60 days of a rising and a flat
 * series must report the trend flag, direction string and strength. Directly on TrendHandler, a
 * falling zigzag line is removed, restored over a longer span, and stripped of its slope alone
 * while the starting level is kept.
 */
package com.norvatia.ml.timeseries.trendline;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** J1 trend detection, and removing and restoring the trend line. */
class TrendHandlerTest {

    @Test
    void trainingReportsTheTrendOfARisingSeriesOnly(@TempDir Path home) throws Exception {
        // Training needs ml.home; here it points at this test's own temporary directory.
        System.setProperty("ml.home", home.toString());
        Random random = new Random(5);
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> rising = new ArrayList<>();
        ArrayList<Double> flat = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            timestamps.add(1_700_000_000_000L + i * 86_400_000L);
            // Slope 0.5 per day against Gaussian noise of sd 1, so over 60 days the line
            // dominates. The flat series shares the timestamps and the noise source.
            rising.add(10 + 0.5 * i + random.nextGaussian());
            flat.add(50 + random.nextGaussian());
        }
        Forecast up = new ForecastTrainer().train(timestamps, rising, new ForecastParameters().setForecast(6).setRetain(true), new ModelKey("up", "u"));
        assertTrue(up.hasTrend());
        assertEquals("Increasing", up.getTrendDirection());
        assertTrue(up.getTrendStrength() > 0.9);
        Forecast level = new ForecastTrainer().train(timestamps, flat, new ForecastParameters().setForecast(6).setRetain(true), new ModelKey("flat", "u"));
        assertFalse(level.hasTrend());
        assertEquals("No trend", level.getTrendDirection());
    }

    @Test
    void theLineIsRemovedAndRestoredOverALongerSpan() {
        double[] falling = new double[30];
        for (int i = 0; i < falling.length; i++) {
            // 100 - 2i, plus 1 on even and minus 1 on odd indexes (101, 97, 99, ...), so the
            // fitted line is near 100 - 2i and residuals are about ±1.
            falling[i] = 100 - 2 * i + ((i % 2 == 0) ? 1 : -1);
        }
        TrendHandler handler = new TrendHandler(falling, false);
        assertTrue(handler.isTrendDetected());
        assertEquals("Decreasing", handler.getTrendDirection());
        double[] residual = handler.detrendWithoutScaling(falling);
        assertEquals(1, Math.abs(residual[10]), 0.1);
        // Index 0 is the first fitted instant; past the fit the line continues.
        double[] extended = handler.retrendWithoutScaling(new double[40]);
        assertEquals(falling[0] - residual[0], extended[0], 1e-9);
        // At index 39 the line is 100 - 78 = 22.
        assertEquals(100 - 2 * 39, extended[39], 0.2);
        // The slope goes, the level at the start stays.
        double[] levelled = handler.detrendWithoutScalingAndIntercept(falling);
        assertEquals(falling[0], levelled[0], 1e-9);
        // Index 28 holds 45; adding back 2 per step gives 101, which is falling[0], within the 2.5
        // allowed for the zigzag and fit error.
        assertEquals(falling[0], levelled[28], 2.5);
    }
}
