/*
 * Checks that MatrixUtils.getRow with a start column returns only that row's tail: {5, 6} from row
 * 1, column 1 on.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MatrixUtilsTest {

    @Test
    void aRowFromAStartIndexHoldsOnlyItsTail() {
        assertArrayEquals(new double[] {5, 6}, MatrixUtils.getRow(new double[][] {{1, 2, 3}, {4, 5, 6}}, 1, 1));
    }
}
