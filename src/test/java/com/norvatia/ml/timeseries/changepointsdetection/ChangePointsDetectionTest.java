/*
 * Checks level-shift handling, both through the LEVEL_SHIFT_FORECAST_MODEL job in ForecastHandler
 * and directly through levelShiftSmoothenedSeries. That method edits the timestamp and value lists
 * it is given. With enough points after a shift, it drops everything before it. After a late shift
 * it keeps every point and raises the earlier ones by the jump, and a steady trend leaves the
 * lists unchanged.
 */
package com.norvatia.ml.timeseries.changepointsdetection;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** J2 LEVEL_SHIFT_FORECAST_MODEL with detectLevelShift, and where the level shifts are found. */
class ChangePointsDetectionTest {

    private static final long DAY = 86_400_000L;

    /**
     * Builds n timestamps one day apart from a fixed start; each call returns a new list, since
     * the detector edits it.
     */
    private static ArrayList<Long> timestamps(int n) {
        ArrayList<Long> timestamps = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            timestamps.add(1_700_000_000_000L + i * DAY);
        }
        return timestamps;
    }

    @Test
    void levelShiftJobForecastsFromTheNewLevel() throws Exception {
        Random random = new Random(6);
        ArrayList<Double> series = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // The level jumps from 20 to 40 at index 30, with unit noise.
            series.add((i < 30 ? 20 : 40) + random.nextGaussian());
        }
        ForecastParameters parameters = new ForecastParameters().setForecast(6).setDetectLevelShift(true)
                .setForecastModels(new ForecastModel[]{ForecastModel.LEVEL_SHIFT_FORECAST_MODEL});
        Forecast forecast = new ForecastHandler().forecast(timestamps(60), series, parameters);
        double[] estimates = forecast.getEstimates();
        // The estimates cover all 60 input points plus 6 forecasts, even though only part of the
        // input was modelled.
        assertEquals(66, estimates.length);
        // Only the 30 points after the shift are modelled; the older ones are left at 0.
        assertEquals(0, estimates[29]);
        assertNotEquals(0, estimates[30]);
        for (int h = 60; h < 66; h++) {
            // The forecasts should stay within 3 of the new level 40.
            assertEquals(40, estimates[h], 3.0, "step " + h);
        }
    }

    @Test
    void theSeriesIsCutAtTheLastShiftOrBroughtToItsLevel() {
        Random random = new Random(7);
        ArrayList<Double> middle = new ArrayList<>();
        ArrayList<Double> late = new ArrayList<>();
        ArrayList<Double> trend = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            double noise = random.nextGaussian();
            // One noise draw per index is shared by all three series.
            middle.add((i < 25 ? 20 : 40) + noise);
            // The jump of 15 at index 52 leaves only 8 points after it.
            late.add(0.5 * i + (i < 52 ? 0 : 15) + noise);
            trend.add(0.5 * i + noise);
        }
        ArrayList<Long> middleTime = timestamps(60);
        new ChangePointsDetection().levelShiftSmoothenedSeries(middleTime, middle);
        // A shift at index 25 leaves 60 − 25 = 35 points, and the first timestamp moves to that of
        // index 25.
        assertEquals(35, middle.size());
        assertEquals(1_700_000_000_000L + 25 * DAY, middleTime.get(0));

        // Too few points after a late shift: the lengths stay, the earlier points move up by the jump.
        ArrayList<Long> lateTime = timestamps(60);
        double before = late.get(10);
        new ChangePointsDetection().levelShiftSmoothenedSeries(lateTime, late);
        assertEquals(60, late.size());
        // The tolerance of 2 allows for noise in estimating the jump.
        assertEquals(before + 15, late.get(10), 2.0);

        // A trend is not a level shift.
        ArrayList<Double> unchanged = new ArrayList<>(trend);
        new ChangePointsDetection().levelShiftSmoothenedSeries(timestamps(60), trend);
        assertEquals(unchanged, trend);
    }
}
