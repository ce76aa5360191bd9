package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.algo.regression.ols.FitRegressionModel;
import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.algo.regression.ols.QueryResult;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;

/**
 * ExogenousOLSRegression encapsulates API specific OLS over exogenous matrix.
 */
public class ExogenousOLSRegression
{
    /** Holds coefficients of regression. */
    private double[] coefficients = new double[0];

    /** Holds resudials */
    private double[] residuals = new double[0];

    /** Hold standard errors */
    private double[] coeffStdErrors = new double[0];

    /**
     * Constructs an Exogenous OLS Regression.
     * 
     * @param series
     *            Input signal
     * @param exogByObservation
     *            Exog matrix
     * @throws MLException
     */
    protected ExogenousOLSRegression(double[] series, double[][] exogByObservation)
        throws MLException
    {

        TimeSeriesUtils.preCheckTimeSeries(series);

        if (exogByObservation == null || exogByObservation.length == 0)
            throw new MLException(StatusCode.BAD_REQUEST,
                "4221, Exogenous matrix is empty for exogenous fit !", null);

        // There is one exogenous row per observation, and rows are paired with signal values by
        // index.
        if (exogByObservation.length != series.length)
            throw new MLException(StatusCode.BAD_REQUEST,
                "4222, Exogenous row count must match signal length after differencing !", null);

        try
        {
            // The fit is requested as linear, with an intercept so the level is not loaded onto
            // the slopes, and no alternative model. The ARIMA part models the level, so only the
            // slopes (laid out before the intercept) are kept.
            OLSRegressionParameters parameters = new OLSRegressionParameters()
                .setRegressionModel(OLSRegressionParameters.RegressionModel.LINEAR)
                .setNoIntercept(false).setAllowAlternativeModel(false);

            QueryResult result =
                ( new FitRegressionModel() ).fit(series, exogByObservation, parameters);

            // Null results become empty arrays, so the getters never return null.
            this.coefficients = result.getCoefficients() == null ? new double[0]
                : Arrays.copyOf(result.getCoefficients(), exogByObservation[0].length);
            this.coeffStdErrors = result.getCoefficientStdErrors() == null ? new double[0]
                : Arrays.copyOf(result.getCoefficientStdErrors(), exogByObservation[0].length);

            double[] pred = result.getPredictions();
            // Residuals are filled only when the predictions align one-to-one with the signal.
            // Otherwise they stay empty.
            if (pred != null && pred.length == series.length)
            {
                this.residuals = new double[series.length];
                for (int i = 0; i < series.length; ++i)
                {
                    // Each residual is the observed value minus the predicted value.
                    this.residuals[i] = series[i] - pred[i];
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, whatever its cause, surfaces as error 4165.
            throw new MLException(StatusCode.BAD_REQUEST,
                "4165, Could not evaluate exog params due to matrix singularity.", e);
        }
    }

    /**
     * Returns exogenous coefficients.
     * 
     * @return
     */
    protected double[] getCoefficients()
    {
        // This returns a copy, so callers cannot change the stored result.
        return Arrays.copyOf(this.coefficients, this.coefficients.length);
    }

    /**
     * Returns residual series for exogenous fit.
     * 
     * @return
     */
    protected double[] getResiduals()
    {
        return Arrays.copyOf(this.residuals, this.residuals.length);
    }

    /**
     * Returns standard error for each coeffcient.
     * 
     * @return
     */
    protected double[] getCoeffStdErrors()
    {
        return Arrays.copyOf(this.coeffStdErrors, this.coeffStdErrors.length);
    }

}
