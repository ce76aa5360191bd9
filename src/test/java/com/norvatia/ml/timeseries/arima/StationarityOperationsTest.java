/*
 * Checks how StationarityOperations chooses a differencing order and how integrate reverses
 * specificOrderDifferencing. Each pass at lag L drops L leading points, so the output length shows
 * the chosen order. A random walk loses one point, a stationary AR(1) and a flat series lose none,
 * a short trend is differenced once, and a lag-12 seasonal series loses twelve. The second test
 * checks that integrate rebuilds the sample and extends it, keeps the stored order, treats order 0
 * as an identity, and fails with code 4072 on too short a series.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.exception.MLException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class StationarityOperationsTest {

    /**
     * The walk starts at 0 and takes unit Gaussian steps, so it is non-stationary until
     * differenced once.
     */
    private static double[] randomWalk(int n, long seed) {
        Random random = new Random(seed);
        double[] series = new double[n];
        for (int i = 1; i < n; i++) {
            series[i] = series[i - 1] + random.nextGaussian();
        }
        return series;
    }

    @Test
    void orderFoundByTheTest() {
        StationarityOperations walk = new StationarityOperations();
        // 100 points becoming 99 means exactly one lag-1 difference was taken.
        assertEquals(99, walk.optimizeOrderForDifferencing(randomWalk(100, 1), 2).length);
        assertEquals(1, walk.getOrder());

        Random random = new Random(2);
        double[] stationary = new double[100];
        for (int i = 1; i < stationary.length; i++) {
            stationary[i] = 0.5 * stationary[i - 1] + random.nextGaussian();
        }
        StationarityOperations ar = new StationarityOperations();
        assertArrayEquals(stationary, ar.optimizeOrderForDifferencing(stationary, 2));
        assertEquals(0, ar.getOrder());

        double[] flat = new double[50];
        Arrays.fill(flat, 7.0);
        StationarityOperations constant = new StationarityOperations();
        constant.optimizeOrderForDifferencing(flat, 2);
        assertEquals(0, constant.getOrder());

        // A short trending series (minimum-variance rule) is differenced once.
        double[] shortTrend = {10, 10.9, 11.6, 12.8, 13.1, 14.2, 14.8, 16.1};
        StationarityOperations trend = new StationarityOperations();
        trend.optimizeOrderForDifferencing(shortTrend, 2);
        assertEquals(1, trend.getOrder());

        // At a seasonal lag at most one difference is taken, even with a maximum of 2.
        double[] seasonal = new double[96];
        for (int i = 0; i < seasonal.length; i++) {
            seasonal[i] = 10 * Math.sin(2 * Math.PI * i / 12) + 0.5 * i + random.nextGaussian();
        }
        StationarityOperations season = new StationarityOperations().setLag(12);
        // One lag-12 difference gives 96 − 12 = 84 points, although up to 2 were allowed.
        assertEquals(84, season.optimizeOrderForDifferencing(seasonal, 2).length);
        assertEquals(1, season.getOrder());
    }

    @Test
    void integrateUndoesDifferencingWithoutChangingState() throws MLException {
        double[] series = randomWalk(40, 3);
        // Order 2 at lag 3 removes 2 × 3 = 6 leading points, leaving 34 of the 40.
        StationarityOperations operations = new StationarityOperations().setLag(3).setOrder(2);
        double[] differenced = operations.specificOrderDifferencing(series);
        assertEquals(40 - 2 * 3, differenced.length);

        // The four zero entries appended after the differences stand in the role of forecast
        // differences.
        double[] withForecasts = Arrays.copyOf(differenced, differenced.length + 4);
        double[] integrated = operations.integrate(withForecasts);
        // integrate puts the 6 removed leading points back: 38 + 6 = 44.
        assertEquals(withForecasts.length + 6, integrated.length);
        for (int i = 0; i < series.length; i++) {
            assertEquals(series[i], integrated[i], 1e-9);
        }
        // Zero differences beyond the sample continue (1 - B^3)^2 from the sample's own end.
        assertEquals(2 * series[37] - series[34], integrated[40], 1e-9);
        assertEquals(2 * integrated[40] - series[37], integrated[43], 1e-9);
        // A second call gives the same result, showing the first call left no state behind.
        assertArrayEquals(integrated, operations.integrate(withForecasts));
        assertEquals(2, operations.getOrder());

        StationarityOperations none = new StationarityOperations();
        assertArrayEquals(series, none.specificOrderDifferencing(series));
        assertArrayEquals(series, none.integrate(series));

        MLException tooShort = assertThrows(MLException.class,
                () -> new StationarityOperations().setLag(12).setOrder(1).specificOrderDifferencing(new double[12]));
        assertTrue(tooShort.getMessage().startsWith("4072"));
    }
}
