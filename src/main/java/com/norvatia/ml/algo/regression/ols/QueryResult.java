/*
 * Holds one fitted regression: the model and degree fixed at construction, the coefficient arrays,
 * the fitted values, residuals and dropped-row indices, and the fit statistics. Setters return
 * this instance so calls can be chained, except setResiduals, which returns nothing. Every
 * statistic setter passes its value through finite, so a stored statistic is never NaN or
 * infinite. Arrays are kept by reference as given. Predictions, residuals and removals start as
 * empty arrays, while coefficients and their standard errors stay null until set.
 */
package com.norvatia.ml.algo.regression.ols;

/**
 * QueryResult holds a fitted regression: its model, coefficients, fitted values and statistics.
 */
public class QueryResult
{
    /** Model of the fit. */
    private OLSRegressionParameters.RegressionModel regressionModel;

    /** Degree of a polynomial fit, null otherwise. */
    private Integer degree;

    /** Coefficients in column order, the intercept last when there is one. */
    private double[] coefficients;

    /** Standard errors of the coefficients. */
    private double[] coefficientStdErrors;

    /** Fitted values of the kept rows. */
    private double[] predictions = new double[0];

    /** Residuals of the kept rows. */
    private double[] residuals = new double[0];

    /** Indices of the dropped rows, ascending. */
    private int[] removals = new int[0];

    /** Statistics of the fit. */
    private double correctedRMSE;

    private double residualStdError;

    private double rSquared;

    private double adjustedRSquared;

    private double correctedAdjustedRSquared;

    private double fStatistic;

    /**
     * Starts at 1 rather than 0, so a result whose p-value is never set reads as not significant,
     * unlike the other statistics, which default to 0.
     */
    private double pValue = 1;

    private double accuracy;

    private double residualStdev;

    private double ySEAboutEstimates;

    /**
     * Constructs the result of a fit.
     * 
     * @param regressionModel
     *            Model fitted
     * @param degree
     *            Degree of a polynomial fit, or null
     */
    public QueryResult(OLSRegressionParameters.RegressionModel regressionModel, Integer degree)
    {
        this.regressionModel = regressionModel;
        // Kept as given: the constructor does not check that a degree comes only with POLYNOMIAL.
        this.degree = degree;
    }

    public OLSRegressionParameters.RegressionModel getRegressionModel()
    {
        return regressionModel;
    }

    public Integer getDegree()
    {
        return degree;
    }

    public double[] getCoefficients()
    {
        return coefficients;
    }

    public QueryResult setCoefficients(double[] coefficients)
    {
        // The caller's array is stored, not copied, so later changes to it show through
        // getCoefficients.
        this.coefficients = coefficients;
        return this;
    }

    public double[] getCoefficientStdErrors()
    {
        return coefficientStdErrors;
    }

    public QueryResult setCoefficientStdErrors(double[] coefficientStdErrors)
    {
        this.coefficientStdErrors = coefficientStdErrors;
        return this;
    }

    public double[] getPredictions()
    {
        return predictions;
    }

    public QueryResult setPredictions(double[] predictions)
    {
        this.predictions = predictions;
        return this;
    }

    public double[] getResiduals()
    {
        return residuals;
    }

    /**
     * Unlike the other setters this returns void, so it ends a chain of calls and must be called
     * as a separate statement.
     */
    public void setResiduals(double[] residuals)
    {
        this.residuals = residuals;
    }

    public int[] getRemovals()
    {
        return removals;
    }

    public QueryResult setRemovals(int[] removals)
    {
        this.removals = removals;
        return this;
    }

    public double getCorrectedRMSE()
    {
        return correctedRMSE;
    }

    public QueryResult setCorrectedRMSE(double correctedRMSE)
    {
        // Like every statistic setter below, this runs the value through finite: for example,
        // setFStatistic(Double.POSITIVE_INFINITY) stores Double.MAX_VALUE, and
        // setRSquared(Double.NaN) stores 0.
        this.correctedRMSE = finite(correctedRMSE);
        return this;
    }

    public double getResidualStdError()
    {
        return residualStdError;
    }

    public QueryResult setResidualStdError(double residualStdError)
    {
        this.residualStdError = finite(residualStdError);
        return this;
    }

    public double getRSquared()
    {
        return rSquared;
    }

    public QueryResult setRSquared(double rSquared)
    {
        this.rSquared = finite(rSquared);
        return this;
    }

    public double getAdjustedRSquared()
    {
        return adjustedRSquared;
    }

    public QueryResult setAdjustedRSquared(double adjustedRSquared)
    {
        this.adjustedRSquared = finite(adjustedRSquared);
        return this;
    }

    public double getCorrectedAdjustedRSquared()
    {
        return correctedAdjustedRSquared;
    }

    public QueryResult setCorrectedAdjustedRSquared(double correctedAdjustedRSquared)
    {
        this.correctedAdjustedRSquared = finite(correctedAdjustedRSquared);
        return this;
    }

    public double getFStatistic()
    {
        return fStatistic;
    }

    public QueryResult setFStatistic(double fStatistic)
    {
        this.fStatistic = finite(fStatistic);
        return this;
    }

    public double getPValue()
    {
        return pValue;
    }

    public QueryResult setPValue(double pValue)
    {
        // NaN becomes 0 here too, which turns an undefined p-value into the most significant value
        // rather than the default of 1.
        this.pValue = finite(pValue);
        return this;
    }

    public double getAccuracy()
    {
        return accuracy;
    }

    public QueryResult setAccuracy(double accuracy)
    {
        this.accuracy = finite(accuracy);
        return this;
    }

    public double getResidualStdev()
    {
        return residualStdev;
    }

    public QueryResult setResidualStdev(double residualStdev)
    {
        this.residualStdev = finite(residualStdev);
        return this;
    }

    public double getYSEAboutEstimates()
    {
        return ySEAboutEstimates;
    }

    public QueryResult setYSEAboutEstimates(double ySEAboutEstimates)
    {
        this.ySEAboutEstimates = finite(ySEAboutEstimates);
        return this;
    }

    /**
     * JSON takes only finite numbers: NaN becomes 0, infinities the largest double of their sign.
     */
    private static double finite(double value)
    {
        // NaN is tested first because it is neither finite nor infinite and would otherwise fall
        // through unchanged.
        if (Double.isNaN(value))
            return 0;
        // The sign is kept, so negative infinity becomes -Double.MAX_VALUE and comparisons between
        // results keep their order.
        if (Double.isInfinite(value))
            return value > 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
        // Finite inputs, including zero and very small values, pass through unchanged.
        return value;
    }
}
