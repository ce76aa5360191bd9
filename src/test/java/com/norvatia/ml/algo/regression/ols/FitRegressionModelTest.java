/*
 * Tests FitRegressionModel both end to end, through ForecastTrainer and ForecastHandler with
 * one-day timestamps, and directly, with the response and a design matrix of regressors. They
 * check which of the linear, exponential and polynomial models is chosen, which rows are dropped
 * and excluded from scoring, the order of the coefficients, and how singular designs are handled.
 * The direct fits use either the time(n) column or hand-built matrices. The random generators are
 * seeded, so every run sees the same noise.
 */
package com.norvatia.ml.algo.regression.ols;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters.RegressionModel;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** J2 REGRESSION_MODELS, the model choice, dropped rows, the coefficient layout and singular designs. */
class FitRegressionModelTest {

    /**
     * Milliseconds in a day (24 * 60 * 60 * 1000), the spacing of the epoch-millisecond timestamps
     * built below.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Single-regressor design holding t = 1..n, so time(3) gives {{1}, {2}, {3}}.
     */
    private static double[][] time(int n) {
        double[][] x = new double[n][1];
        for (int i = 0; i < n; i++) {
            x[i][0] = i + 1;
        }
        return x;
    }

    @Test
    void regressionJobForecastsTheExponentialGrowth(@TempDir Path home) throws Exception {
        // Sets the JVM-wide ml.home property to this test's temporary directory before training
        // with retain set.
        System.setProperty("ml.home", home.toString());
        Random random = new Random(1);
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> series = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            timestamps.add(1_700_000_000_000L + i * DAY);
            // True curve 5 * e^(0.05 i) with 2% multiplicative Gaussian noise.
            series.add(5 * Math.exp(0.05 * i) * (1 + 0.02 * random.nextGaussian()));
        }
        ForecastParameters parameters = new ForecastParameters().setForecast(6).setRetain(true)
                .setForecastModels(new ForecastModel[]{ForecastModel.REGRESSION_MODELS});
        Forecast forecast = new ForecastTrainer().train(timestamps, series, parameters, new ModelKey("regression", "u"));
        assertEquals(RegressionModel.EXPONENTIAL, forecast.getRegressionFitDetails().getRegressionModel());
        double[] estimates = forecast.getEstimates();
        // Estimates hold the 60 fitted instants and then the 6 forecasts, so step h is at index 60
        // + h. At h = 0 the target is 5 * e^3 ≈ 100.4, and the tolerance of 4 is about 4% of that.
        for (int h = 0; h < 6; h++) {
            assertEquals(5 * Math.exp(0.05 * (60 + h)), estimates[60 + h], 4.0, "step " + h);
        }
    }

    @Test
    void theBestFittingModelWins() throws Exception {
        Random random = new Random(2);
        int n = 40;
        double[] line = new double[n];
        double[] growth = new double[n];
        double[] parabola = new double[n];
        // Slope 2 with unit noise, growth rate 0.1 with 1% noise, and a parabola peaking at 100 at
        // t = 20.
        for (int i = 0; i < n; i++) {
            double t = i + 1;
            line[i] = 3 + 2 * t + random.nextGaussian();
            growth[i] = 2 * Math.exp(0.1 * t) * (1 + 0.01 * random.nextGaussian());
            parabola[i] = 100 - 0.2 * (t - 20) * (t - 20) + random.nextGaussian();
        }
        OLSRegressionParameters all = new OLSRegressionParameters();
        QueryResult linear = new FitRegressionModel().fit(line, time(n), all);
        assertEquals(RegressionModel.LINEAR, linear.getRegressionModel());
        // The slope comes first because coefficients follow the regressor columns and the
        // intercept comes last.
        assertEquals(2, linear.getCoefficients()[0], 0.05);
        assertEquals(RegressionModel.EXPONENTIAL, new FitRegressionModel().fit(growth, time(n), all).getRegressionModel());
        QueryResult polynomial = new FitRegressionModel().fit(parabola, time(n), all);
        assertEquals(RegressionModel.POLYNOMIAL, polynomial.getRegressionModel());
        assertEquals(2, polynomial.getDegree());
        // Extrapolating to t = 45 gives 100 - 0.2 * 25² = -25, which the degree-2 model must reach
        // within 3.
        assertEquals(100 - 0.2 * 25 * 25, new ComputePredictions().predict(new double[]{45}, polynomial)[0], 3.0);
        assertTrue(linear.getPValue() < 1e-6 && linear.getRSquared() > 0.99 && linear.getAccuracy() > 90);
    }

    @Test
    void rowsTheModelCannotUseAreDroppedAndNotScored() throws Exception {
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> series = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            timestamps.add(1_700_000_000_000L + i * DAY);
            // Index 2 holds 0, which the exponential model cannot use. Every other value lies
            // exactly on 5 * e^(0.1 i).
            series.add(i == 2 ? 0.0 : 5 * Math.exp(0.1 * i));
        }
        OLSRegressionParameters exponential = new OLSRegressionParameters().setRegressionModel(RegressionModel.EXPONENTIAL);
        Forecast forecast = new ForecastHandler().singleSeriesForecast(timestamps, series, DAY, false, false, false, 3, -1, -1,
                false, ForecastModel.REGRESSION_MODELS, ForecastParameters.STLModel.COMPETE, exponential, new ETSParameters(), new ARIMAParameters());
        QueryResult fit = forecast.getRegressionFitDetails();
        assertArrayEquals(new int[]{2}, fit.getRemovals());
        // The 20 rows less the one dropped leave 19 fitted values.
        assertEquals(19, fit.getPredictions().length);
        // The kept rows are fitted exactly, so the indicators must see (almost) no error.
        assertEquals(0, forecast.getPerformanceIndicators().getRMSE(), 0.01);
        // With a model that keeps every row, none is dropped.
        double[] values = series.stream().mapToDouble(Double::doubleValue).toArray();
        // With default parameters the same series, zero included, loses no row.
        assertEquals(0, new FitRegressionModel().fit(values, time(20), new OLSRegressionParameters()).getRemovals().length);
    }

    @Test
    void coefficientsFollowTheColumnsThenTheIntercept() throws Exception {
        Random random = new Random(3);
        int n = 50;
        double[][] x = new double[n][2];
        double[] y = new double[n];
        double[] noIntercept = new double[n];
        for (int i = 0; i < n; i++) {
            x[i][0] = random.nextGaussian();
            x[i][1] = random.nextGaussian();
            y[i] = 1.5 * x[i][0] - 0.5 * x[i][1] + 4;
            noIntercept[i] = 1.5 * x[i][0] - 0.5 * x[i][1];
        }
        LinkedHashSet<RegressionModel> linear = new LinkedHashSet<>(Arrays.asList(RegressionModel.LINEAR));
        // The response is exact, with no noise, so the fit must recover 1.5, -0.5 and then the
        // intercept 4 to within 1e-9.
        QueryResult var = new FitRegressionModel().fit(y, x, linear, null, true, false);
        assertArrayEquals(new double[]{1.5, -0.5, 4}, var.getCoefficients(), 1e-9);
        // Rebuilding row 7 from the coefficients with the intercept flag set must give the fit's
        // own prediction.
        assertEquals(var.getPredictions()[7], new ComputePredictions().estimateLinear(var.getCoefficients(), x[7], true), 1e-9);
        // The exogenous fit: no intercept, exactly one coefficient per regressor.
        QueryResult exogenous = new FitRegressionModel().fit(noIntercept, x,
                new OLSRegressionParameters().setRegressionModel(RegressionModel.LINEAR).setNoIntercept(true).setAllowAlternativeModel(false));
        assertArrayEquals(new double[]{1.5, -0.5}, exogenous.getCoefficients(), 1e-9);
    }

    @Test
    void aSingularDesignThrowsOnlyWhenAskedTo() throws Exception {
        int n = 20;
        double[][] collinear = new double[n][2];
        double[] y = new double[n];
        double[][] constant = new double[n][1];
        double[] steps = new double[n];
        for (int i = 0; i < n; i++) {
            collinear[i][0] = i;
            // The second column is twice the first, which makes the design singular; with the
            // fifth argument true the fit throws.
            collinear[i][1] = 2 * i;
            y[i] = Math.sin(i);
            // A constant column duplicates the intercept, so this design is also singular, but
            // with the last two flags false and true the fit still returns.
            constant[i][0] = 7;
            steps[i] = i + 1;
        }
        LinkedHashSet<RegressionModel> linear = new LinkedHashSet<>(Arrays.asList(RegressionModel.LINEAR));
        assertThrows(MLException.class, () -> new FitRegressionModel().fit(y, collinear, linear, null, true, false));
        // The trend guard's call on a flat forecast: no exception, the linear model, finite statistics.
        LinkedHashSet<RegressionModel> guard = new LinkedHashSet<>(Arrays.asList(RegressionModel.LINEAR, RegressionModel.EXPONENTIAL, RegressionModel.POWER));
        QueryResult flat = new FitRegressionModel().fit(steps, constant, guard, null, false, true);
        assertEquals(RegressionModel.LINEAR, flat.getRegressionModel());
        // The sum is finite only if all four statistics are, since a NaN or an infinity carries
        // through the addition.
        assertTrue(Double.isFinite(flat.getFStatistic() + flat.getPValue() + flat.getRSquared() + flat.getCorrectedAdjustedRSquared()));
    }
}
