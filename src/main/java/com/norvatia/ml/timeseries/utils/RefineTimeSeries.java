package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puts a series on the regular grid first timestamp + k * interval, up to the last timestamp.
 * Each timestamp is snapped to its nearest grid point, values sharing a grid point (duplicates)
 * are averaged, and grid points without a value (gaps, null or non-finite values) are filled by
 * linear interpolation between the nearest known neighbours, or by the nearest known value at the
 * ends. The argument lists are never modified. Series with the same timestamps and interval come
 * out the same length.
 */
public class RefineTimeSeries {

    private static final Logger LOGGER = Logger.getLogger(RefineTimeSeries.class.getName());
    // A grid may be much longer than the input (long gaps), but not without bound.
    private static final long MAXIMUM_GRID_POINTS = 1000000L;
    private static final int MAXIMUM_GRID_FACTOR = 100;
    // Anomalies: residuals from a centred rolling median of 2 * 3 + 1 points, flagged beyond
    // 5 robust standard deviations (1.4826 * MAD) and beyond 3 plain standard deviations of those
    // residuals. The second test spares recurring patterns: a deviation shared by a fraction p of
    // the points raises the plain deviation to about sqrt(p) times it, so only patterns rarer
    // than 1 in 9 points (not a weekly peak in daily data) can be flagged.
    private static final int MEDIAN_HALF_WINDOW = 3;
    private static final double ANOMALY_CUT_OFF = 5.0;
    private static final double RECURRENCE_CUT_OFF = 3.0;

    private long[] time;
    private double[] dummyTime;
    private double[] series;
    private long lastTimestamp;

    /**
     * @param missingDataInfo when true, what the refinement had to make up (missing grid points,
     *            null values, merged duplicates, smoothed anomalies) is logged; the values are the
     *            same either way.
     */
    public RefineTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, long interval, boolean smoothenAnomalies, boolean missingDataInfo) throws MLException {
        if (timestamps == null || timeSeries == null || timestamps.size() != timeSeries.size()) {
            throw new MLException(StatusCode.BAD_REQUEST, "4006, Timestamps and time series must be of the same size !", null);
        }
        if (interval <= 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4007, Interval between timestamps must be positive !", null);
        }
        int inputSize = timestamps.size();
        long firstTimestamp = Long.MAX_VALUE;
        long maximumTimestamp = Long.MIN_VALUE;
        for (Long eachTimestamp : timestamps) {
            if (eachTimestamp == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4012, Timestamps cannot be null !", null);
            }
            firstTimestamp = Math.min(firstTimestamp, eachTimestamp);
            maximumTimestamp = Math.max(maximumTimestamp, eachTimestamp);
        }
        long gridSize = (inputSize == 0) ? 0 : gridIndex(maximumTimestamp, firstTimestamp, interval) + 1;
        if (gridSize < 2) {
            throw new MLException(StatusCode.BAD_REQUEST, "4010, Atleast 2 distinct instants are required to refine a time series !", null);
        }
        if (gridSize > MAXIMUM_GRID_POINTS && gridSize > (long) MAXIMUM_GRID_FACTOR * inputSize) {
            throw new MLException(StatusCode.BAD_REQUEST, "4013, Interval " + interval + " is too small for the timestamps : " + gridSize + " instants !", null);
        }
        int instants = (int) gridSize;
        double[] sums = new double[instants];
        int[] counts = new int[instants];
        int nullValues = 0;
        for (int eachPoint = 0; eachPoint < inputSize; eachPoint++) {
            Double value = timeSeries.get(eachPoint);
            if (value == null || !Double.isFinite(value)) {
                nullValues++;
                continue;
            }
            int index = (int) gridIndex(timestamps.get(eachPoint), firstTimestamp, interval);
            sums[index] += value;
            counts[index]++;
        }
        double[] values = new double[instants];
        boolean[] known = new boolean[instants];
        int knownPoints = 0;
        int mergedPoints = 0;
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            if (counts[eachIndex] > 0) {
                values[eachIndex] = sums[eachIndex] / counts[eachIndex];
                known[eachIndex] = true;
                knownPoints++;
                mergedPoints += counts[eachIndex] - 1;
            }
        }
        if (knownPoints == 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "4011, Time series holds no valid value !", null);
        }
        interpolate(values, known);
        int smoothedPoints = smoothenAnomalies ? smoothen(values) : 0;

        this.series = values;
        this.time = new long[instants];
        this.dummyTime = new double[instants];
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            this.time[eachIndex] = firstTimestamp + interval * eachIndex;
            this.dummyTime[eachIndex] = eachIndex + 1;
        }
        this.lastTimestamp = this.time[instants - 1];
        if (missingDataInfo) {
            LOGGER.log(Level.INFO, "Refined series : {0} instants from {1} points; filled instants : {2}; null values : {3}; merged duplicates : {4}; smoothed anomalies : {5}",
                    new Object[] {instants, inputSize, instants - knownPoints, nullValues, mergedPoints, smoothedPoints});
        }
    }

    public RefineTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> timeSeries, long interval, boolean smoothenAnomalies) throws MLException {
        this(timestamps, timeSeries, interval, smoothenAnomalies, false);
    }

    public long[] getTime() {
        return time;
    }

    public double[] getDummyTime() {
        return dummyTime;
    }

    public double[] getSeries() {
        return series;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Most frequent positive gap between consecutive (sorted) timestamps, the smallest on ties; 0
     * when there is none.
     */
    public static long mostRecurrentLeastInterval(ArrayList<Long> timestamps) {
        HashMap<Long, Integer> intervalFrequencies = new HashMap<>();
        if (timestamps == null) {
            return 0L;
        }
        List<Long> sorted = new ArrayList<>(timestamps);
        sorted.removeIf(eachTimestamp -> eachTimestamp == null);
        Collections.sort(sorted);
        for (int eachIndex = 1; eachIndex < sorted.size(); eachIndex++) {
            long gap = sorted.get(eachIndex) - sorted.get(eachIndex - 1);
            intervalFrequencies.merge(gap, 1, Integer::sum);
        }
        return selectMostRecurrentLeastInterval(intervalFrequencies);
    }

    /**
     * The gap with the highest count, the smallest gap on ties ({60:2, 120:1} gives 60). Zero and
     * negative gaps are ignored; 0 when no positive gap is left.
     */
    public static long selectMostRecurrentLeastInterval(HashMap<Long, Integer> intervalFrequencies) {
        long selected = 0L;
        int selectedCount = 0;
        if (intervalFrequencies == null) {
            return selected;
        }
        for (Map.Entry<Long, Integer> eachEntry : intervalFrequencies.entrySet()) {
            if (eachEntry.getKey() == null || eachEntry.getKey() <= 0 || eachEntry.getValue() == null) {
                continue;
            }
            int count = eachEntry.getValue();
            if (count > selectedCount || (count == selectedCount && eachEntry.getKey() < selected)) {
                selected = eachEntry.getKey();
                selectedCount = count;
            }
        }
        return selected;
    }

    /**
     * Rows are "timestamp,v1,v2,...". A timestamp earlier than the one before it is rejected
     * (4134); repeated timestamps pass, refinement averages them.
     */
    public static void preCheckChronologicalOrder(List<?> data) throws MLException {
        if (data == null) {
            return;
        }
        long previous = Long.MIN_VALUE;
        for (Object eachRow : data) {
            long current;
            try {
                current = Long.parseLong(String.valueOf(eachRow).split(",", -1)[0].trim());
            } catch (NumberFormatException exception) {
                throw new MLException(StatusCode.BAD_REQUEST, "4026, Invalid format ! Timestamp followed by series is accepted !", null);
            }
            if (current < previous) {
                throw new MLException(StatusCode.BAD_REQUEST, "4134, Timestamps are not in chronological order ! ", null);
            }
            previous = current;
        }
    }

    private static long gridIndex(long timestamp, long firstTimestamp, long interval) {
        long offset = timestamp - firstTimestamp;
        // Nearest grid point; a point exactly half-way goes to the later one.
        return offset / interval + ((offset % interval) * 2 >= interval ? 1 : 0);
    }

    /**
     * Fills the unknown entries in place: linear between the nearest known neighbours, the
     * nearest known value before the first or after the last one.
     */
    private static void interpolate(double[] values, boolean[] known) {
        int instants = values.length;
        int previousKnown = -1;
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            if (!known[eachIndex]) {
                continue;
            }
            if (previousKnown == -1) {
                Arrays.fill(values, 0, eachIndex, values[eachIndex]);
            } else {
                double step = (values[eachIndex] - values[previousKnown]) / (eachIndex - previousKnown);
                for (int eachGap = previousKnown + 1; eachGap < eachIndex; eachGap++) {
                    values[eachGap] = values[previousKnown] + step * (eachGap - previousKnown);
                }
            }
            previousKnown = eachIndex;
        }
        Arrays.fill(values, previousKnown + 1, instants, values[previousKnown]);
    }

    /**
     * Replaces isolated anomalies in place by the interpolation of their non-anomalous
     * neighbours. The residual of each point from the median of its centred window is compared
     * with the median and the spread of all residuals (MAD, or the mean absolute deviation when
     * the MAD is 0), so a season or a level shift spanning the window is left alone. Returns the
     * count replaced.
     */
    private static int smoothen(double[] values) {
        int instants = values.length;
        if (instants < 2 * MEDIAN_HALF_WINDOW + 1) {
            return 0;
        }
        double[] residuals = new double[instants];
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            double[] window = Arrays.copyOfRange(values, Math.max(0, eachIndex - MEDIAN_HALF_WINDOW), Math.min(instants, eachIndex + MEDIAN_HALF_WINDOW + 1));
            residuals[eachIndex] = values[eachIndex] - median(window);
        }
        double center = median(residuals);
        double[] deviations = new double[instants];
        double meanDeviation = 0.0;
        double meanSquareDeviation = 0.0;
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            deviations[eachIndex] = Math.abs(residuals[eachIndex] - center);
            meanDeviation += deviations[eachIndex] / instants;
            meanSquareDeviation += deviations[eachIndex] * deviations[eachIndex] / instants;
        }
        double scale = 1.4826 * median(deviations);
        if (scale == 0.0) {
            scale = 1.2533 * meanDeviation;
        }
        if (!(scale > 0.0)) {
            return 0;
        }
        double cutOff = Math.max(ANOMALY_CUT_OFF * scale, RECURRENCE_CUT_OFF * Math.sqrt(meanSquareDeviation));
        boolean[] normal = new boolean[instants];
        int anomalies = 0;
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            normal[eachIndex] = deviations[eachIndex] <= cutOff;
            anomalies += normal[eachIndex] ? 0 : 1;
        }
        if (anomalies > 0 && anomalies < instants) {
            interpolate(values, normal);
        }
        return (anomalies < instants) ? anomalies : 0;
    }

    private static double median(double[] values) {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int middle = sorted.length / 2;
        return (sorted.length % 2 == 1) ? sorted[middle] : (sorted[middle - 1] + sorted[middle]) / 2.0;
    }
}
