/*
 * Checks that BasicStatistics gives the same variance whether values are fed one at a time through
 * updateStatistics or passed as an array. It also checks how the thresholds and the deviation
 * percentage behave on a constant negative signal.
 */
package com.norvatia.ml.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.wrapper.exception.MLException;

import org.junit.jupiter.api.Test;

class BasicStatisticsTest {

    @Test
    void valuesAddedOneByOneMatchTheArray() throws MLException {
        BasicStatistics running = new BasicStatistics();
        for (double value : new double[] {2, 4, 9}) {
            running.updateStatistics(value);
        }
        assertEquals(new BasicStatistics(new double[] {2, 4, 9}).getVariance(), running.getVariance(), 1e-12);
        assertEquals(25, running.getDeviationPercentage(10));
    }

    @Test
    void aFlatNegativeSignalKeepsTheUpperThresholdAbove() throws MLException {
        BasicStatistics statistics = new BasicStatistics(new double[] {-200, -200, -200});
        // With zero variance, the expected band still reaches 10 either side of -200, and the
        // upper threshold stays above the mean even though the mean is negative.
        assertEquals(-190, statistics.getUpperThreshold(2), 1e-9);
        assertEquals(-210, statistics.getLowerThreshold(2), 1e-9);
        assertEquals(12, statistics.getDeviationPercentage(-100));
    }
}
