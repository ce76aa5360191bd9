package com.norvatia.ml.algo.regression.ols;

import org.apache.commons.math3.exception.DimensionMismatchException;

/**
 * ComputePredictions evaluates a fitted regression at new points. Coefficients are read as
 * FitRegressionModel lays them out: slopes in column order, then the intercept when there is one.
 */
public class ComputePredictions
{
    /**
     * Evaluates a fit on one regressor at each value, with the fit's own model and coefficients:
     * LINEAR b.x + c, POLYNOMIAL sum of b_i.x^i + c, EXPONENTIAL exp(b.x + c), POWER exp(c).x^b.
     */
    public double[] predict(double[] predictFor, QueryResult fit)
    {
        OLSRegressionParameters.RegressionModel model = fit.getRegressionModel();
        Integer degree = fit.getDegree();
        double[] coefficients = fit.getCoefficients();
        int slopes = (model == OLSRegressionParameters.RegressionModel.POLYNOMIAL) ? degree : 1;
        boolean hasIntercept = coefficients.length > slopes;
        boolean logScale = model == OLSRegressionParameters.RegressionModel.EXPONENTIAL || model == OLSRegressionParameters.RegressionModel.POWER;

        double[] predictions = new double[predictFor.length];
        for(int eachPoint = 0; eachPoint < predictFor.length; eachPoint++)
        {
            double[] row = FitRegressionModel.designRow(new double[] {predictFor[eachPoint]}, model, degree, false);
            double estimate = estimateLinear(coefficients, row, hasIntercept);
            predictions[eachPoint] = logScale ? Math.exp(estimate) : estimate;
        }
        return predictions;
    }

    /**
     * Linear prediction for one design row given without its leading or trailing 1: the sum of
     * coefficient times value, plus the last coefficient as intercept when hasIntercept.
     */
    public double estimateLinear(double[] coefficients, double[] sample, boolean hasIntercept)
    {
        int expected = sample.length + (hasIntercept ? 1 : 0);
        if(coefficients.length != expected)
            throw new DimensionMismatchException(coefficients.length, expected);
        double estimate = hasIntercept ? coefficients[sample.length] : 0;
        for(int eachValue = 0; eachValue < sample.length; eachValue++)
            estimate += coefficients[eachValue] * sample[eachValue];
        return estimate;
    }
}
