package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * AutoRegression contains methods to fit an Auto Regressive model on a time series. The order of
 * auto regressive part i.e. p is specified. The {@link OLSMultipleLinearRegression} model is used
 * for the fitting.
 * 
 */
public class AutoRegression
{
    /** Wrapper instance of Ordinary Least Squares */
    private OLSMultipleLinearRegression autoRegression = new OLSMultipleLinearRegression();

    /**
     * Constructs an AutoRegression model to fit the data. p (order of the model) and the lag step
     * are also specified.
     * 
     * @param series
     *            The time series to be fitted.
     * @param order
     *            The order of the Auto Regression.
     * @param isNoIntercept
     *            True implies that the Auto Regression is fitted with NO INTERCEPT.
     * @param lagStep
     *            The seasonal lag step.
     * @throws MLException
     */
    protected AutoRegression(double[] series, int order, boolean isNoIntercept, int lagStep)
        throws MLException
    {
        // Span of observations covered by the lagged regressors
        int effectiveOrder = order * lagStep;

        // The check runs on the lagged span, not on the order, so seasonal fits need more data.
        // Order 2 with lagStep 12 gives a span of 24 and needs at least 49 observations.
        preCheck(series, effectiveOrder);

        int n = series.length;
        // There is one regression row per observation that has a full set of lags behind it.
        int nRegdata = n - effectiveOrder;

        double[] y = new double[nRegdata];
        double[][] x = new double[nRegdata][order];

        for (int i = 0; i < nRegdata; ++i)
        {
            y[i] = series[i + effectiveOrder];

            for (int j = 0; j < order; ++j)
            {
                // Regressor j is the value (j + 1) lag steps back. With order 2 and lagStep 12,
                // row 0 has y = series[24] and x = {series[12], series[0]}.
                x[i][j] = series[i + effectiveOrder - ( j + 1 ) * lagStep];
            }
        }
        // This must be set before newSampleData, because the intercept column, if any, is built
        // from this flag when the data is loaded.
        autoRegression.setNoIntercept(isNoIntercept);
        autoRegression.newSampleData(y, x);
    }

    /**
     * Returns coefficients of the Auto Regression.
     * 
     * @return
     */
    protected double[] getCoefficients()
    {
        // A singular design gives an empty array rather than an exception, so callers must check
        // the length.
        try
        {
            // With an intercept, element 0 is the intercept and the lag coefficients follow in lag
            // order.
            return autoRegression.estimateRegressionParameters();
        }
        catch (SingularMatrixException sMException)
        {
            return new double[0];
        }
    }

    /**
     * Returns the residual series of the Auto Regression.
     * 
     * @return
     */
    protected double[] getResiduals()
    {
        // A singular design gives an empty array here too.
        try
        {
            return autoRegression.estimateResiduals();
        }
        catch (SingularMatrixException sMException)
        {
            return new double[0];
        }
    }

    /**
     * Return the Standard Errors of the fitted model.
     * 
     * @return
     */
    protected double[] getCoeffStdErrors()
    {
        try
        {
            return autoRegression.estimateRegressionParametersStandardErrors();
        }
        catch (SingularMatrixException sMException)
        {
            return new double[0];
        }
    }

    /**
     * This function performs the Auto Regression using Ordinary Least Squares, returning zero
     * coefficients if the regression cannot be performed.
     * 
     * @param series
     *            The time series to be fitted.
     * @param order
     *            The order of the autoregression.
     * @return
     * @throws MLException
     */
    protected static double[] autoRegression(double[] series, int order)
        throws MLException
    {
        // The lag step is fixed at 1 here, and no preCheck is made.
        int n = series.length;
        int nRegdata = n - order;

        double[] y = new double[nRegdata];
        double[][] x = new double[nRegdata][order];

        for (int i = 0; i < nRegdata; ++i)
        {
            y[i] = series[i + order];

            for (int j = 0; j < order; ++j)
                x[i][j] = series[i + order - j - 1];
        }

        double[] coefficients = null;

        try
        {
            OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
            regression.newSampleData(y, x);
            coefficients = regression.estimateRegressionParameters();
        }
        catch (MathIllegalArgumentException mIAException)
        {
            // This covers too few rows and also singular designs, since SingularMatrixException is
            // a MathIllegalArgumentException. Both give order + 1 zeros, one slot per coefficient
            // including the intercept.
            coefficients = new double[order + 1];
            Arrays.fill(coefficients, 0.0d);
        }

        return coefficients;
    }

    /** Various validation checks to ensure that Auto Regression can be performed */
    private static void preCheck(double[] series, int order)
        throws MLException
    {
        if (series == null)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "4071, Series is null !", null);
        }

        int n = series.length;
        int nRegdata = n - order;

        // Together with the next check, this needs n >= max(order + 3, 2 * order + 1). Order 1
        // needs 4 points and order 5 needs 11.
        if (( n < order + 3 ))
        {
            throw new MLException(StatusCode.BAD_REQUEST,
                "4073, Observations insufficient w.r.t. the order specified for AutoRegression !",
                null);
        }
        else if (nRegdata <= order)
        {
            throw new MLException(StatusCode.BAD_REQUEST,
                "4073, Observations insufficient w.r.t. the order specified for AutoRegression !",
                null);
        }
    }
}
