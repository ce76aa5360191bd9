package com.norvatia.ml.timeseries.changepointsdetection;

import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ChangePointsDetection finds level shifts (abrupt changes of level) in a series and smooths them
 * away.
 * <p>
 * Shifts are found by binary segmentation: within a segment, every split k is tried in the model
 * y = a + b.u + c.u^2 + delta.[t >= k] (u the time scaled to the segment; a common smooth trend, so
 * a trend or a gentle curve is not mistaken for shifts); the split with the largest |t statistic|
 * of delta is a level shift when that statistic reaches 5, the jump is at least 1.5 residual
 * standard deviations and it is abrupt (the points around the split alone show it too; the next
 * strongest split is tried otherwise). Each side is then searched again.
 */
public class ChangePointsDetection
{
    /** Smallest |t statistic| of a level shift. */
    private static final double MINIMUM_T_STATISTIC = 5.0;

    /** Smallest |t statistic| of the same jump fitted on the points around it. */
    private static final double LOCAL_T_STATISTIC = 2.5;

    /** Smallest jump of a level shift, in residual standard deviations. */
    private static final double MINIMUM_JUMP_IN_STDEV = 1.5;

    /** Smallest segment, in points. */
    private static final int MINIMUM_SEGMENT = 5;

    /** Points after the last shift needed to forecast from them alone. */
    private static final int MINIMUM_POINTS_AFTER_SHIFT = 20;

    /**
     * Smooths the level shifts of the series in place. Missing values (null) are skipped by the
     * search and kept. When the segment after the last shift holds at least 20 points and a quarter
     * of the series, both lists are cut to that segment (they come back shorter); otherwise the
     * earlier segments are moved to the level of the last one and the lengths are kept. Without a
     * level shift the lists are left as they are.
     */
    public void levelShiftSmoothenedSeries(ArrayList<Long> timestamps, ArrayList<Double> timeSeries)
    {
        ArrayList<Integer> positions = new ArrayList<>();
        for(int eachIndex = 0; eachIndex < timeSeries.size(); eachIndex++)
        {
            Double value = timeSeries.get(eachIndex);
            if(value != null && Double.isFinite(value))
                positions.add(eachIndex);
        }
        int points = positions.size();
        double[] values = new double[points];
        for(int eachPoint = 0; eachPoint < points; eachPoint++)
            values[eachPoint] = timeSeries.get(positions.get(eachPoint));

        int minimumSegment = Math.max(MINIMUM_SEGMENT, points / 10);
        ArrayList<Integer> shifts = levelShifts(values, minimumSegment);
        if(shifts.isEmpty())
            return;

        int lastShift = shifts.get(shifts.size() - 1);
        if(points - lastShift >= Math.max(MINIMUM_POINTS_AFTER_SHIFT, points / 4))
        {
            int cut = positions.get(lastShift);
            timestamps.subList(0, cut).clear();
            timeSeries.subList(0, cut).clear();
            return;
        }

        // Each shift's jump is measured between its neighbouring shifts; every point gets the
        // jumps of the shifts after it, which brings it to the last level.
        double[] adjustment = new double[points];
        for(int eachShift = 0; eachShift < shifts.size(); eachShift++)
        {
            int start = (eachShift == 0) ? 0 : shifts.get(eachShift - 1);
            int end = (eachShift == shifts.size() - 1) ? points : shifts.get(eachShift + 1);
            double jump = stepFit(values, start, end, shifts.get(eachShift))[0];
            for(int eachPoint = 0; eachPoint < shifts.get(eachShift); eachPoint++)
                adjustment[eachPoint] += jump;
        }
        for(int eachPoint = 0; eachPoint < points; eachPoint++)
            timeSeries.set(positions.get(eachPoint), values[eachPoint] + adjustment[eachPoint]);
    }

    /**
     * Level shifts of the series, ascending: the index of the first point of each new level.
     */
    static ArrayList<Integer> levelShifts(double[] values, int minimumSegment)
    {
        ArrayList<Integer> shifts = new ArrayList<>();
        ArrayList<int[]> segments = new ArrayList<>();
        segments.add(new int[] {0, values.length});
        while(!segments.isEmpty())
        {
            int[] segment = segments.remove(segments.size() - 1);
            int start = segment[0];
            int end = segment[1];
            int length = end - start;
            if(length <= 6)
                continue;
            // Statistic of every split, from sums shared by all splits: those of the smooth
            // columns, and the step column's, which grow as the split moves back.
            double[] statistics = new double[length];
            double[] jumps = new double[length];
            double[] noise = new double[length];
            double[][] a = new double[4][4];
            double[] b = new double[4];
            double syy = smoothSums(values, start, end, a, b);
            double mean = mean(values, start, end);
            double centre = (length - 1) / 2.0;
            ArrayList<Integer> splits = new ArrayList<>();
            for(int split = end - 1; split >= start + minimumSegment; split--)
            {
                double u = (split - start - centre) / length;
                a[3][0] += 1;
                a[3][1] += u;
                a[3][2] += u * u;
                b[3] += values[split] - mean;
                a[0][3] = a[3][0];
                a[1][3] = a[3][1];
                a[2][3] = a[3][2];
                a[3][3] = a[3][0];
                if(split > end - minimumSegment)
                    continue;
                double[] fit = solve(a, b, syy, length);
                jumps[split - start] = fit[0];
                statistics[split - start] = Math.abs(fit[1]);
                noise[split - start] = fit[2];
                splits.add(split);
            }
            // The strongest split whose jump is large and also abrupt: a step fitted on the few
            // points around it alone must agree, which a smooth curve does not.
            splits.sort((first, second) -> Double.compare(statistics[second - start], statistics[first - start]));
            int bestSplit = -1;
            for(int split : splits)
            {
                if(statistics[split - start] < MINIMUM_T_STATISTIC)
                    break;
                if(Math.abs(jumps[split - start]) >= MINIMUM_JUMP_IN_STDEV * noise[split - start] && isAbrupt(values, start, end, split, jumps[split - start], minimumSegment))
                {
                    bestSplit = split;
                    break;
                }
            }
            if(bestSplit >= 0)
            {
                shifts.add(bestSplit);
                segments.add(new int[] {start, bestSplit});
                segments.add(new int[] {bestSplit, end});
            }
        }
        Collections.sort(shifts);
        return shifts;
    }

    /**
     * Whether the step fitted on the window of points around the split (12, or minimumSegment if
     * more, on each side, within the segment) has the sign of the jump, half its size at least and
     * a |t statistic| of 2.5 at least.
     */
    private static boolean isAbrupt(double[] values, int start, int end, int split, double jump, int minimumSegment)
    {
        int window = Math.max(minimumSegment, 12);
        double[] local = stepFit(values, Math.max(start, split - window), Math.min(end, split + window), split);
        return Math.signum(local[0]) == Math.signum(jump) && Math.abs(local[0]) >= 0.5 * Math.abs(jump) && Math.abs(local[1]) >= LOCAL_T_STATISTIC;
    }

    /**
     * Least squares fit of y = a + b.u + c.u^2 + delta.[t >= split] on values[start, end), with u
     * = (t - centre) / length.
     *
     * @return {delta, t statistic of delta, residual standard deviation}; a perfect fit with a jump
     *         gives an infinite statistic
     */
    static double[] stepFit(double[] values, int start, int end, int split)
    {
        int length = end - start;
        if(length <= 6)
            return new double[] {0, 0, 0};
        double[][] a = new double[4][4];
        double[] b = new double[4];
        double syy = smoothSums(values, start, end, a, b);
        double mean = mean(values, start, end);
        double centre = (length - 1) / 2.0;
        for(int eachIndex = split; eachIndex < end; eachIndex++)
        {
            double u = (eachIndex - start - centre) / length;
            a[3][0] += 1;
            a[3][1] += u;
            a[3][2] += u * u;
            b[3] += values[eachIndex] - mean;
        }
        a[0][3] = a[3][0];
        a[1][3] = a[3][1];
        a[2][3] = a[3][2];
        a[3][3] = a[3][0];
        return solve(a, b, syy, length);
    }

    /**
     * Fills the normal equations of the columns 1, u, u^2 (y centred on the segment mean) and
     * returns the sum of squares of the centred y.
     */
    private static double smoothSums(double[] values, int start, int end, double[][] a, double[] b)
    {
        int length = end - start;
        double mean = mean(values, start, end);
        double centre = (length - 1) / 2.0;
        double syy = 0;
        for(int eachIndex = start; eachIndex < end; eachIndex++)
        {
            double u = (eachIndex - start - centre) / length;
            double y = values[eachIndex] - mean;
            double[] row = {1, u, u * u};
            for(int i = 0; i < 3; i++)
            {
                b[i] += row[i] * y;
                for(int j = 0; j < 3; j++)
                    a[i][j] += row[i] * row[j];
            }
            syy += y * y;
        }
        return syy;
    }

    /**
     * Solves the normal equations of the step model.
     *
     * @return {delta, t statistic of delta, residual standard deviation}
     */
    private static double[] solve(double[][] a, double[] b, double syy, int length)
    {
        double[][] inverse = invert(a);
        if(inverse == null)
            return new double[] {0, 0, 0};
        double[] beta = new double[4];
        double explained = 0;
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
                beta[i] += inverse[i][j] * b[j];
            explained += beta[i] * b[i];
        }
        double rss = syy - explained;
        // A residual or a jump at rounding level counts as none.
        if(rss <= 1e-12 * syy)
            rss = 0;
        if(Math.abs(beta[3]) <= 1e-9 * Math.sqrt(syy / length))
            beta[3] = 0;
        double variance = rss / (length - 4);
        double standardError = Math.sqrt(variance * inverse[3][3]);
        double statistic = (standardError > 0) ? beta[3] / standardError : ((beta[3] != 0) ? Math.signum(beta[3]) * Double.POSITIVE_INFINITY : 0);
        return new double[] {beta[3], statistic, Math.sqrt(variance)};
    }

    private static double mean(double[] values, int start, int end)
    {
        double sum = 0;
        for(int eachIndex = start; eachIndex < end; eachIndex++)
            sum += values[eachIndex];
        return sum / (end - start);
    }

    /**
     * Inverse of a small symmetric matrix (LU with partial pivoting); null when singular.
     */
    private static double[][] invert(double[][] matrix)
    {
        DecompositionSolver solver = new LUDecomposition(MatrixUtils.createRealMatrix(matrix), 1e-12).getSolver();
        return solver.isNonSingular() ? solver.getInverse().getData() : null;
    }
}
