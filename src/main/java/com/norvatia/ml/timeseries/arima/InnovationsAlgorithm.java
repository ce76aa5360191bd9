package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Class InnovationsAlgorithm contains methods to estimate Moving-Average coefficients using
 * Innovations algorithm technique. It includes computation of theta coefficients from estimated
 * auto covariances and calculation of standard deviations respectively.
 * 
 */
public class InnovationsAlgorithm
{
    /** Various Optimization Parameters */
    protected static final double SIMPLEX_RELATIVE_THRESHOLD = 0.001d;
    protected static final double SIMPLEX_ABSOLUTE_THRESHOLD = 0.001d;
    /**
     * Going past either cap ends the search with an exception. optimizeMACoefficients then keeps
     * the innovations estimates.
     */
    protected static final int MAX_ALLOWED_NUMBER_OF_ITERATION = 1000;
    protected static final int MAX_ALLOWED_NUMBER_OF_EVALUATION = 1000;

    /** Internal state holders */
    private double[] coefficientsMA = null;
    /**
     * All state stays null until estimateMAProcess runs.
     */
    private double[] stdErrorsMA = null;
    private double[] innovations = null;
    private double[] coefficientsAR = null;
    private double[] minValues = null;
    private double[] maxValues = null;

    /** seasonal lag step (1 by default) */
    private int lagStep = 1;

    /**
     * Compute Moving Average coefficients using the Innovations Algorithm. This algorithm uses the
     * auto covariances of the series to compute Moving-Average coefficients.
     * 
     * @param acvf
     *            Auto Covariance series calculated from the input data series.
     * @param orderForMovingAverage
     *            The number of Moving-Average coefficients to be computed.
     * @param maxLag
     *            maxLag to be set while computing theta coefficients.
     * @throws MLException
     */
    protected void estimateMAProcess(double[] signal, double[] acvf,
        int orderForMovingAverage, int maxLag, int forecastPoints, double[] coefficientsAR, int lagStep)
        throws MLException
    {

        // Zero or negative steps are treated as 1, which also keeps the division by lagStep below
        // from dividing by zero.
        this.lagStep = Math.max(lagStep, 1);
        // ///////////////////////////////////
        // Compute theta coefficients
        // ///////////////////////////////////

        // Initialize the variables
        double[][] theta = new double[maxLag][maxLag];
        // v needs at least two slots, so maxLag must be at least 1. acvf is read up to index
        // maxLag - 1.
        double[] v = new double[maxLag + 1];
        double[] t1 = null;
        double[] t2 = null;
        double[] v1 = null;
        v[0] = v[1] = acvf[0];

        double temp = 0.0d;

        // Perform the actual computation of theta coefficients from the
        // auto covariance series
        for (int i = 0; i < maxLag; ++i)
        {
            // The j == -1 pass only resets temp, so the coefficients come from j = 0 to i - 1.
            for (int j = -1; j < i; ++j)
            {
                if (j == -1)
                {
                    temp = 0.0d;
                }
                else
                {
                    t1 = Arrays.copyOfRange(theta[j], 0, j + 1);
                    t2 = Arrays.copyOfRange(theta[i], i - j, i + 1);
                    v1 = Arrays.copyOfRange(v, 0, j + 1);

                    temp = evaluateSum(t1, t2, v1);
                    // A zero variance in v gives an infinite or NaN theta. The NaN pass below
                    // turns NaN coefficients into 0.
                    theta[i][i - j - 1] = ( ( acvf[kappa(i, j)] - temp ) / v[j + 1] );
                }
            }

            t1 = Arrays.copyOfRange(theta[i], 0, i + 1);
            v1 = Arrays.copyOfRange(v, 0, i + 1);
            temp = evaluateSum(t1, v1);
            // Each prediction variance is acvf[0] less the sum of squared thetas weighted by the
            // earlier variances.
            v[i + 1] = acvf[0] - temp;
        }

        // The MA coefficients come from the last theta row. If orderForMovingAverage exceeds
        // maxLag, copyOfRange pads the extra slots with zeros.
        this.coefficientsMA = Arrays.copyOfRange(theta[maxLag - 1], 0, orderForMovingAverage);

        for (int i = 0; i < orderForMovingAverage; i++)
        {
            if (Double.isNaN(coefficientsMA[i]))
                coefficientsMA[i] = 0.0d;
        }

        // ///////////////////////////////////
        // Compute the innovation series
        // ///////////////////////////////////

        int n = signal.length;
        int total = n + forecastPoints;
        // Position 0 has no past, so innovations[0] and its forecast stay 0.
        int j = 1;
        double sum = 0.0d;
        double[] forecasts = new double[total];
        double[] lastThetaRow = theta[maxLag - 1];
        // The array has room for forecastPoints more values, but the loop stops at n, so entries
        // from n onward stay 0.
        innovations = new double[total];

        while (j < n)
        {

            // The model keeps the first orderForMovingAverage thetas, so no more terms are used
            // (nor more than the row holds). Limiting them to j / lagStep keeps every anchor at or
            // above 0. With lagStep 12 and j = 25, at most 2 terms are used, at anchors 13 and 1.
            int max = Math.min(Math.min(maxLag, orderForMovingAverage), ( j / this.lagStep ));

            for (int i = 0; i < max; i++)
            {
                int anchor = j - ( i + 1 ) * this.lagStep;
                // Each term weights a past innovation, which is the observed value minus its
                // forecast.
                sum += lastThetaRow[i] * ( signal[anchor] - forecasts[anchor] );
            }

            forecasts[j] = sum;
            innovations[j] = signal[j] - sum;
            // The sum is reset for the next position, because it is shared across iterations.
            sum = 0.0d;
            j++;
        }

        // ///////////////////////////////////
        // Refine the coefficients and compute the Standard Deviations
        // ///////////////////////////////////

        this.coefficientsAR = coefficientsAR;

        // The box constraints
        this.minValues = new double[orderForMovingAverage];
        this.maxValues = new double[orderForMovingAverage];

        // The box keeps each MA coefficient strictly inside (-1, 1).
        Arrays.fill(this.minValues, -0.999d);
        Arrays.fill(this.maxValues, +0.999d);

        // Optimize MA coefficients
        optimizeMACoefficients(signal);

        // Compute std errors for MA coefficients
        stdErrorsMA = new double[orderForMovingAverage];
        // Index 0 is written unconditionally, so orderForMovingAverage must be at least 1.
        stdErrorsMA[0] = Math.sqrt(1.0d / n);

        for (int i = 1; i < orderForMovingAverage; i++)
        {
            sum = 1.0d;

            for (int k = 0; k < i; k++)
            {
                sum += ( coefficientsMA[k] * coefficientsMA[k] );
            }

            // The standard error is sqrt((1 + the sum of squared earlier coefficients) / n). With
            // n = 100 and a first coefficient of 0.5, the errors are 0.1 and about 0.112.
            stdErrorsMA[i] = Math.sqrt(sum / n);
        }

        for (int i = 0; i < orderForMovingAverage; i++)
        {
            if (Double.isNaN(coefficientsMA[i]))
                coefficientsMA[i] = 0.0d;
            if (Double.isNaN(stdErrorsMA[i]))
                stdErrorsMA[i] = 0.0d;
        }
    }

    /**
     * Optimizes the MA coefficients using Simplex optimization if possible, else fails silently
     * 
     * @param dataPoints
     * @throws MLException
     */
    private void optimizeMACoefficients(double[] dataPoints)
        throws MLException
    {

        // Only the two limit exceptions are caught. Any other exception propagates.
        try
        {
            // Get the cost function
            MultivariateFunctionMappingAdapter costFunc = getCostFunction(dataPoints);

            // Optimize using Simplex Optimization
            coefficientsMA = optimize(coefficientsMA, costFunc);
        }
        catch (TooManyEvaluationsException | TooManyIterationsException e)
        {
            // fail silently, use inaccurate MA coefficients from innovations
        }

    }

    /**
     * Returns the MAXIMIZE feasible solution using Nelder Mead Simplex
     * 
     * @param initialGuess
     * @param costFunction
     * @return
     * @throws TooManyEvaluationsException
     * @throws TooManyIterationsException
     */
    protected double[] optimize(double[] initialGuess,
        MultivariateFunctionMappingAdapter costFunction)
        throws TooManyEvaluationsException, TooManyIterationsException
    {

        SimplexOptimizer optimizer =
            new SimplexOptimizer(SIMPLEX_RELATIVE_THRESHOLD, SIMPLEX_ABSOLUTE_THRESHOLD);

        // The simplex starts from the guess mapped into its unbounded space. A guess on or past
        // the box has no image there, so it is first held just inside the box.
        double[] boundedGuess = new double[initialGuess.length];
        for (int i = 0; i < initialGuess.length; i++)
        {
            boundedGuess[i] = Math.max(0.99d * minValues[i], Math.min(0.99d * maxValues[i], initialGuess[i]));
        }

        // Optimize the Cost function
        PointValuePair unBoundedResult =
            optimizer
                .optimize(new OptimizationData[] {GoalType.MAXIMIZE,
                        new MaxIter(MAX_ALLOWED_NUMBER_OF_ITERATION),
                        new MaxEval(MAX_ALLOWED_NUMBER_OF_EVALUATION), new InitialGuess(
                            costFunction.boundedToUnbounded(boundedGuess)), new ObjectiveFunction(costFunction),
                        new NelderMeadSimplex(initialGuess.length)});

        // The simplex works in unbounded space, so its result is mapped back into the box before
        // it is returned.
        return costFunction.unboundedToBounded(unBoundedResult.getPoint());
    }

    /**
     * Returns the log likelihood cost function, bounded by the box constraints, to be maximized
     * using appropriate Optimization technique.
     * 
     * @param dataPoints
     * @return
     * @throws MLException
     */
    protected MultivariateFunctionMappingAdapter getCostFunction(final double[] dataPoints)
        throws MLException
    {
        MultivariateFunction multivariateFunction = new MultivariateFunction()
        {

            @Override
            public double value(double[] point)
            {
                try
                {
                    // The adapter maps each candidate into the box before this call, so point
                    // always lies within ±0.999.
                    return PerformanceIndicators.computeLogLikelihood(dataPoints,
                        ARIMA.arma(dataPoints, innovations, coefficientsAR, point, 0, lagStep));
                }
                catch (MLException mLException)
                {
                    // The search maximizes, so a failed point takes the worst score.
                    return Double.NEGATIVE_INFINITY;
                }
            }
        };

        return new MultivariateFunctionMappingAdapter(multivariateFunction, minValues, maxValues);
    }

    /**
     * Calculates the Kappa coefficient required for the computation.
     * 
     * @param i
     * @param j
     * @return
     */
    private int kappa(int i, int j)
    {
        // This gives the autocovariance lag used for the pair (i, j).
        return Math.abs(i - j);
    }

    /**
     * Evaluates the summation of product for computing coefficients, given set of three arrays
     * 
     * @param t1
     * @param t2
     * @param v1
     * @return
     */
    private double evaluateSum(double[] t1, double[] t2, double[] v1)
    {
        int n = t1.length;
        double result = 0.0d;

        for (int i = 0; i < n; i++)
        {
            // t1 is read from its end while v1 is read from its start.
            result += t1[n - i - 1] * t2[n - i - 1] * v1[i];
        }

        return result;
    }

    /**
     * Evaluates the summation of product for computing innovations, given set of two arrays.
     * 
     * @param t1
     * @param v1
     * @return
     */
    private double evaluateSum(double[] t1, double[] v1)
    {
        int n = t1.length;
        double result = 0.0d;

        double value = 0.0d;
        for (int i = 0; i < n; i++)
        {
            value = t1[n - i - 1];
            result += ( value * value * v1[i] );
        }

        return result;
    }

    /**
     * Return the Moving Average coefficients calculated from the computation.
     * 
     * @return
     */
    protected double[] getCoefficientsMA()
    {
        // This returns the internal array, not a copy, and it is null until estimateMAProcess has
        // run.
        return coefficientsMA;
    }

    /**
     * Return the Standard Deviations computed for the Theta coefficients. Recursive relationship
     * is used for computing the standard deviations.
     * 
     * @return
     */
    protected double[] getStdErrorsMA()
    {
        return stdErrorsMA;
    }

    /**
     * The innovation series calculated at each step during computation of Moving-Average
     * coefficients.
     * 
     * @return
     */
    protected double[] getInnovations()
    {
        return innovations;
    }
}
