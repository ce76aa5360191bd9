/*
 * Checks PostProcess on single values, prediction matrices and performance indicators. The flags
 * for negatives, count, percentage and integer reporting come from ForecastParameters, replaced
 * here by an anonymous subclass. Count and percentage together are rejected with code 4126.
 */
package com.norvatia.ml.timeseries.utils;

import static com.norvatia.ml.timeseries.utils.RefineTimeSeriesTest.assertCode;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class PostProcessTest {

    @Test
    void eachConstraintOnAValue() throws MLException {
        // The arguments after the value are: suppress negatives, clamp to ±100, round to integer,
        // then optional lower and upper bounds. With every flag off and no bounds, the value
        // passes unchanged.
        assertEquals(0.0, PostProcess.postProcessValue(-3, true, false, false, null, null));
        assertEquals(100.0, PostProcess.postProcessValue(150, false, true, false, null, null));
        assertEquals(-100.0, PostProcess.postProcessValue(-150, false, true, false, null, null));
        assertEquals(3.0, PostProcess.postProcessValue(2.6, false, false, true, null, null));
        assertEquals(5.0, PostProcess.postProcessValue(7, false, false, false, 1.0, 5.0));
        assertEquals(1.0, PostProcess.postProcessValue(-7, false, false, false, 1.0, 5.0));
        assertEquals(-7.5, PostProcess.postProcessValue(-7.5, false, false, false, null, null));
        PostProcess.checkPostProcessConfigurations(true, false);
        MLException exception = assertCode("4126", () -> PostProcess.checkPostProcessConfigurations(true, true));
        assertEquals("4126, Metric can either be a count or a percentage, but not both !", exception.getMessage());
    }

    @Test
    void matrixAndIndicatorsFollowTheParameters() throws MLException {
        double[][] predictions = {{-2.4, 3.6}, {250, 0.4}};
        // With negatives suppressed, percentage and integer on: -2.4 becomes 0, 3.6 becomes 4, 250
        // becomes 100, and 0.4 becomes 0.
        assertArrayEquals(new double[][] {{0, 4}, {100, 0}}, PostProcess.postProcess(predictions, parameters(true, false, true, true)));
        assertCode("4126", () -> PostProcess.postProcess(new double[][] {{1}}, parameters(false, true, true, false)));

        // Four fitted points, two forecasts and zero parameters.
        PerformanceIndicators indicators = new PerformanceIndicators(new double[] {10, 90, 10, 90}, new double[] {70, 30, 70, 30, 50, 50}, false, 0);
        // With every flag off, the very same indicators object comes back.
        assertSame(indicators, PostProcess.postProcessPerformanceIndicators(indicators, parameters(false, false, false, false)));
        JSONArray raw = indicators.getFlatPredictionMargins().getJSONArray("99.0");
        JSONArray adjusted = PostProcess.postProcessPerformanceIndicators(indicators, parameters(false, false, true, true))
                .getFlatPredictionMargins().getJSONArray("99.0");
        // With percentage and integer reporting, the second 99 % margin is expected at 200 and the
        // first rounded up with Math.ceil.
        assertEquals(200.0, adjusted.getDouble(1));
        assertEquals(Math.ceil(raw.getDouble(0)), adjusted.getDouble(0));
    }

    /**
     * Overrides the four flag getters so each case can fix them without setters; everything else
     * keeps the ForecastParameters defaults.
     */
    private static ForecastParameters parameters(boolean suppressNegatives, boolean count, boolean percentage, boolean integer) {
        return new ForecastParameters() {
            @Override
            public boolean isSuppressNegatives() {
                return suppressNegatives;
            }

            @Override
            public boolean isCount() {
                return count;
            }

            @Override
            public boolean isPercentage() {
                return percentage;
            }

            @Override
            public boolean reportAsInteger() {
                return integer;
            }
        };
    }
}
