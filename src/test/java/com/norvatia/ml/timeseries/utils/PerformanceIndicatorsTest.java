/*
 * Checks PerformanceIndicators against figures worked out by hand from tiny fits, then against
 * degenerate fits and the Gaussian log-likelihood. The constructor takes actual values, fitted
 * values followed by forecasts, a seasonal flag and a parameter count. The getters return error
 * measures, accuracy percentages, information criteria, and margins as JSON keyed by confidence
 * level.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class PerformanceIndicatorsTest {

    @Test
    void figuresOfAHandComputableFit() {
        // Errors 0, 0, 0, -2: SSE 4, RMSE 1; one parameter gives sigma = sqrt(4 / 3).
        PerformanceIndicators indicators = new PerformanceIndicators(new double[] {1, 2, 3, 4}, new double[] {1, 2, 3, 6, 5, 5, 5}, false, 1);
        double sigma = Math.sqrt(4.0 / 3.0);

        assertEquals(1.0, indicators.getRMSE(), 1e-12);
        assertEquals(sigma, indicators.getRMSEForComparison(), 1e-12);
        // WMAPD is total absolute error 2 over total actual 10, so 20 %. MAPD averages the errors
        // 0, 0, 0 and 50 % to 12.5 %, giving an accuracy of 87.5.
        assertEquals(20.0, indicators.getWMAPD(), 1e-12);
        assertEquals(80.0, indicators.getWMAPDBasedAccuracy(), 1e-12);
        assertEquals(87.5, indicators.getMAPDBasedAccuracy(), 1e-12);
        assertEquals("Medium", indicators.getForecastQuality());
        assertEquals(0.03125, indicators.getLEPS(), 1e-12);
        assertEquals(96.875, indicators.getLEPSBasedAccuracy(), 1e-12);
        assertEquals(4.0, indicators.getAICc(), 1e-12);
        assertEquals(Math.log(4), indicators.getBIC(), 1e-12);
        // The 1.96 * sigma margin is divided by sqrt(4) for the four fitted points.
        assertEquals(1.96 * sigma / 2, indicators.getConfidenceMargins().getDouble("95.0"), 1e-3);

        JSONArray margins = indicators.getFlatPredictionMargins().getJSONArray("70.0");
        assertEquals(3, margins.length());
        // 1.0364 is the standard normal quantile for a two-sided 70 % band. The margins must widen
        // with each horizon step and at the 99 % level.
        assertEquals(1.0364 * sigma * Math.sqrt(1.25), margins.getDouble(0), 1e-3);
        assertTrue(margins.getDouble(0) < margins.getDouble(1) && margins.getDouble(1) < margins.getDouble(2));
        assertTrue(indicators.getFlatPredictionMargins().getJSONArray("99.0").getDouble(0) > margins.getDouble(0));
    }

    @Test
    void degenerateFitsStayFiniteAndComparable() {
        double[] actual = {3, 1, 4, 1, 5, 9, 2, 6};
        // Zero errors on eight points, yet both criteria must stay finite.
        PerformanceIndicators perfect = new PerformanceIndicators(actual, actual, false, 2);
        assertTrue(Double.isFinite(perfect.getAICc()) && Double.isFinite(perfect.getBIC()));
        assertEquals("High", perfect.getForecastQuality());

        double[] broken = actual.clone();
        broken[3] = Double.NaN;
        // One NaN prediction ranks the fit last for comparison, while the reported criteria stay
        // finite.
        PerformanceIndicators diverged = new PerformanceIndicators(actual, broken, false, 2);
        assertEquals(Double.POSITIVE_INFINITY, diverged.getRMSEForComparison());
        assertTrue(Double.isFinite(diverged.getAICc()) && Double.isFinite(diverged.getLEPS()));

        // A seasonal fit that returns its first season unchanged is not credited for it.
        double[] warmedUp = {3, 1, 4, 2, 4, 8, 3, 5};
        // Same numbers with the seasonal flag on versus off: the comparison figure must be larger
        // with it on.
        assertTrue(new PerformanceIndicators(actual, warmedUp, true, 2).getRMSEForComparison()
                > new PerformanceIndicators(actual, warmedUp, false, 2).getRMSEForComparison());
    }

    @Test
    void logLikelihoodIsGaussianAndRejectsOnlyInvalidInput() throws MLException {
        // Gaussian log-likelihood with variance SSE / n: n = 4 and SSE = 4 give -2 * (log 2π + 1 +
        // log 1).
        double expected = -2.0 * (Math.log(2 * Math.PI) + 1);
        assertEquals(expected, PerformanceIndicators.computeLogLikelihood(new double[] {1, 2, 3, 4}, new double[] {1, 2, 3, 6}), 1e-12);
        assertTrue(Double.isFinite(PerformanceIndicators.computeLogLikelihood(new double[] {1, 2}, new double[] {1, 2})));
        // NaN yields negative infinity rather than an exception; only mismatched lengths throw,
        // with code 4014.
        assertEquals(Double.NEGATIVE_INFINITY, PerformanceIndicators.computeLogLikelihood(new double[] {1, 2}, new double[] {1, Double.NaN}));
        RefineTimeSeriesTest.assertCode("4014", () -> PerformanceIndicators.computeLogLikelihood(new double[] {1, 2}, new double[] {1}));
    }
}
