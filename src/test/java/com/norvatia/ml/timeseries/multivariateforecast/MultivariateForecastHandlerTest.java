/*
 * Tests the multivariate forecast handler end to end on seeded synthetic data. Each test builds
 * series, mostly with coupled, and turns them into comma-separated rows with rows. It then runs
 * MultivariateForecastHandler, or the platform trainer and query. The results are checked for
 * model choice, coefficients, forecasts, AIC, FEVD shares and error messages, many of them against
 * values recomputed with Commons Math. The helpers coefficients and firstForecast read the
 * per-series regression details and the first forecast row. The platform test must set its storage
 * system properties before it trains or queries.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastQuery;
import com.norvatia.ml.timeseries.forecast.ForecastTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Multivariate jobs J9 (VAR, VARMA, FEVD, univariate fallback) and J10 (VARX, VARMAX) and their rules. */
class MultivariateForecastHandlerTest {

    /**
     * One day in milliseconds: rows spaces consecutive timestamps by this step.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Fixed epoch-millisecond timestamp of row 0. Forecast instants are computed from it as T0 +
     * index * DAY, so the first forecast after 100 rows is keyed T0 + 100 * DAY.
     */
    private static final long T0 = 1_700_006_400_000L;

    /**
     * JUnit creates a fresh directory for each test, and the platform test points the model home
     * and the store below it.
     */
    @TempDir
    Path folder;

    /** x = 0.5x' + 0.3y' + 1.5z + e, y = 0.2x' + 0.6y' - z + e around 10 and 20, z an AR(1) regressor (0 without). */
    private static double[][] coupled(int n, long seed, boolean exogenous) {
        // Seeded, so the same n and seed always give the same series; the tight tolerances below
        // depend on this.
        Random random = new Random(seed);
        double[][] data = new double[3][n];
        double x = 0, y = 0, z = 0;
        for (int t = 0; t < n; t++) {
            // z is updated first so that x and y both use the regressor of the same instant t,
            // which the VARX forecast check later relies on.
            z = exogenous ? 0.7 * z + random.nextGaussian() : 0;
            // nextX is held aside because y must use the previous x. Assigning x first would make
            // y depend on x(t) and not x(t-1), which would break the 0.2 coefficient.
            double nextX = 0.5 * x + 0.3 * y + 1.5 * z + random.nextGaussian();
            y = 0.2 * x + 0.6 * y - z + random.nextGaussian();
            x = nextX;
            // The offsets 10, 20 and 5 give the series nonzero means, so the intercept is
            // exercised. Without exogenous input the third row is the constant 5.
            data[0][t] = x + 10;
            data[1][t] = y + 20;
            data[2][t] = z + 5;
        }
        return data;
    }

    /** "timestamp,v1,..." rows of the given series (rows without timestamp when withTime is false). */
    private static ArrayList<String> rows(boolean withTime, int from, int to, double[]... series) {
        ArrayList<String> rows = new ArrayList<>();
        for (int t = from; t < to; t++) {
            // With withTime false the builder starts empty, so the first value gets no leading
            // comma. With time, row t = 2 starts with the text of T0 + 2 * DAY.
            StringBuilder row = new StringBuilder(withTime ? String.valueOf(T0 + t * DAY) : "");
            for (double[] values : series) {
                // The comma test relies on the first piece appended being non-empty, which holds
                // for both a timestamp and a double's text.
                row.append(row.length() == 0 ? "" : ",").append(values[t]);
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Default settings, the trend guard (4314) included: a stable VAR passes it. */
    private static ForecastParameters parameters() {
        // A five-step horizon: the tests read estimate rows n to n + 4 as the forecasts.
        return new ForecastParameters().setForecast(5);
    }

    private static MultivariateForecast forecast(List<String> rows, ForecastParameters parameters) throws MLException {
        // Copies the rows into a new list, so the caller's list can be passed again, as the
        // fallback test does in its loop.
        return new MultivariateForecastHandler().forecast(new ArrayList<>(rows), parameters);
    }

    private static double[] coefficients(MultivariateForecast result, int series) {
        // Coefficients are ordered as lag terms, then exogenous or moving-average terms, then the
        // intercept last. A two-series lag-1 VAR gives series 0 the coefficients [x', y', c].
        return result.getEachSeriesPI()[series].getRegressionFitDetails().getCoefficients();
    }

    private static double firstForecast(MultivariateForecast result, int series) {
        // The estimate matrix holds the in-sample rows and then getForecastPoints forecast rows.
        // With 300 rows and 5 steps, the first forecast is at index 305 - 5 = 300.
        return result.getEstimateMatrix()[result.getEstimateMatrix().length - result.getForecastPoints()][series];
    }

    @Test
    void varFollowsTheCoupledSeries() throws MLException {
        // 300 points keep the OLS estimates within 0.1 of the generating weights 0.5, 0.3, 0.2 and
        // 0.6.
        double[][] data = coupled(300, 1, false);
        MultivariateForecast result = forecast(rows(true, 0, 300, data[0], data[1]), parameters());

        assertEquals(MultivariateForecastModel.VAR, result.getMultivariateForecastModel());
        // Only the first two entries are compared, because the last one is the intercept that
        // absorbs the offsets 10 and 20.
        assertArrayEquals(new double[] {0.5, 0.3}, Arrays.copyOf(coefficients(result, 0), 2), 0.1);
        assertArrayEquals(new double[] {0.2, 0.6}, Arrays.copyOf(coefficients(result, 1), 2), 0.1);
        for (int series = 0; series < 2; series++) {
            double[] b = coefficients(result, series);
            // The first forecast must equal the fitted equation evaluated at the last observation,
            // index 299, to within rounding.
            assertEquals(b[0] * data[0][299] + b[1] * data[1][299] + b[2], firstForecast(result, series), 1e-9);
        }
        // The JSON text is parsed again, so the checks see what a client reads. Each array element
        // is an object keyed by the 1-based series number.
        JSONObject first = new JSONArray(result.toJSON().toString()).getJSONObject(0).getJSONObject("1");
        assertEquals("VAR", first.getString("multivariateForecastModel"));
        assertEquals(5, first.getJSONArray("forecasts").length());
        assertEquals(1, first.getInt("optimalLag"));

        // Two lags of two series plus the intercept give 2 * 2 + 1 = 5 coefficients.
        MultivariateForecast lagTwo = forecast(rows(true, 0, 300, data[0], data[1]), parameters().setOptimalLag(2));
        assertEquals(5, coefficients(lagTwo, 1).length);
        // a handler used again sizes by the lags of its own forecast, not the largest seen before
        MultivariateForecastHandler reused = new MultivariateForecastHandler();
        reused.forecast(rows(true, 0, 300, data[0], data[1]), parameters().setOptimalLag(4));
        // The AIC matches the fresh lag-1 run exactly, so nothing left from the earlier lag-4 call
        // changes the second result.
        assertEquals(result.getConsolidatedAIC(), reused.forecast(rows(true, 0, 300, data[0], data[1]), parameters()).getConsolidatedAIC(), 1e-9);
    }

    @Test
    void platformQueryForecastsInterdependentColumns() throws MLException {
        // The trainer and the query read these locations, so both properties must be set before
        // either call.
        System.setProperty("ml.home", folder.resolve("models").toString());
        System.setProperty("ml.store", folder.resolve("store").toString());
        double[][] data = coupled(86, 2, false);
        ModelKey key = new ModelKey("mv", "u");
        // Trains on rows 0 to 79; the query supplies rows 80 to 85 and asks for 4 steps.
        new ForecastTrainer().train(new TrainerParameters(key, new TimeSeriesData(rows(true, 0, 80, data[0], data[1]))), new ForecastParameters(), Storage.LOCAL);
        JSONArray response = new ForecastQuery().query(new QueryParameters(key, new TimeSeriesData(rows(true, 80, 86, data[0], data[1]))),
                parameters().setForecast(4).setInterdependent(true), Storage.LOCAL).getResponse();
        response = new JSONArray(response.toString());

        assertEquals(2, response.length());
        JSONObject second = response.getJSONObject(1).getJSONObject("2");
        assertEquals("VAR", second.getString("multivariateForecastModel"));
        assertEquals(4, second.getJSONArray("forecasts").length());
        // One estimate for each observed instant of training and query rows together (86), plus
        // the 4 forecasts.
        assertEquals(86 + 4, second.getJSONArray("estimates").length());
    }

    @Test
    void aTrendIsAddedBackOnlyWhereItWasRemoved() throws MLException {
        double[][] data = coupled(120, 3, false);
        for (int t = 0; t < 120; t++) {
            // A slope of 0.1 per step on x only, adding up to 12 over the 120 points; y stays
            // untrended.
            data[0][t] += 0.1 * t;
        }
        MultivariateForecast raw = forecast(rows(true, 0, 120, data[0], data[1]), parameters());
        assertTrue(raw.getEachSeriesPI()[0].hasTrend());
        // 1.5 is close to the unit noise level, so estimates that left out a trend reaching 12
        // would exceed it.
        assertTrue(raw.getEachSeriesPI()[0].getPerformanceIndicators().getRMSE() < 1.5);
    }

    @Test
    void relationMapFitsEachVariableOnItsRelatedSeries() throws MLException {
        // With exogenous set, the third series is the AR(1) z, which drives both x and y but is
        // left out of x's relation.
        double[][] data = coupled(150, 4, true);
        HashMap<Integer, int[]> relations = new HashMap<>();
        // Series 0 is related only to series 1. A series without an entry is fitted on all series,
        // as the check on series 2 shows.
        relations.put(0, new int[] {1});
        ForecastParameters parameters = parameters().setOptimalLag(1);
        parameters.setmultivariateVariableRelationHashMap(relations);
        MultivariateForecast result = forecast(rows(true, 0, 150, data[0], data[1], data[2]), parameters);

        // x(t) on y(t-1), x(t-1): the relation [1] with the variable itself appended
        double[][] design = new double[149][];
        // 149 equations: t runs from 1 because the first observation has no lagged value.
        double[] target = new double[149];
        for (int t = 1; t < 150; t++) {
            design[t - 1] = new double[] {data[1][t - 1], data[0][t - 1]};
            target[t - 1] = data[0][t];
        }
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        // newSampleData places the intercept first, giving expected = [c, y', x']. The handler's
        // order [y', x', c] is therefore expected[1], expected[2], expected[0].
        ols.newSampleData(target, design);
        double[] expected = ols.estimateRegressionParameters();
        assertArrayEquals(new double[] {expected[1], expected[2], expected[0]}, coefficients(result, 0), 1e-8);
        // Series 2 has no relation entry, so it regresses on all three series at lag 1 plus the
        // intercept: 3 + 1 = 4.
        assertEquals(4, coefficients(result, 2).length);
    }

    @Test
    void varmaKeepsTheFullTimeline() throws MLException {
        double[][] data = coupled(100, 5, false);
        // A constant column of 7 placed before the coupled pair.
        double[] constant = new double[100];
        Arrays.fill(constant, 7);
        MultivariateForecast result = forecast(rows(true, 0, 100, constant, data[0], data[1]), parameters().setPerformVARMA(true));

        assertEquals(MultivariateForecastModel.VARMA, result.getMultivariateForecastModel());
        // 100 observed rows plus 5 forecast rows, so no leading rows are dropped for lags or
        // moving-average terms.
        assertEquals(105, result.getEstimateMatrix().length);
        // Row 0 still holds the first observations of all three columns, the constant included.
        assertArrayEquals(new double[] {7, data[0][0], data[1][0]}, result.getEstimateMatrix()[0], 1e-12);
        // forecastVsTime is keyed by timestamp, one day after the last row.
        JSONArray first = result.getForecastVsTime().getJSONObject(0).getJSONArray(String.valueOf(T0 + 100 * DAY));
        // Index 2 is the third column, the second coupled series.
        assertEquals(firstForecast(result, 2), first.getDouble(2), 1e-4);
        assertTrue(result.getEachSeriesPI()[1].getPerformanceIndicators().getRMSE() < 1.5);
    }

    @Test
    void varxAndVarmaxUseTheExogenousRowsOfTheSameInstant() throws MLException {
        // Only rows 0 to 304 are read: 300 observed instants and then 5 future regressor values.
        double[][] data = coupled(306, 6, true);
        ArrayList<String> series = rows(true, 0, 300, data[0], data[1]);
        // Regressor rows carry no timestamp and line up with the series rows by position.
        ArrayList<String> past = rows(false, 0, 300, data[2]);
        // Future regressor values for the forecast instants 300 to 304.
        ArrayList<String> future = rows(false, 300, 305, data[2]);

        MultivariateForecast varx = new MultivariateForecastHandler().forecast(series, past, future, parameters().setOptimalLag(1));
        assertEquals(MultivariateForecastModel.VARX, varx.getMultivariateForecastModel());
        double[] b = coefficients(varx, 0);
        // With one lag of two series, index 2 follows the two lag terms and is the regressor
        // weight, checked against the generating 1.5; y's is checked against -1.
        assertEquals(1.5, b[2], 0.15);
        assertEquals(-1.0, coefficients(varx, 1)[2], 0.15);
        // The first forecast combines x and y at 299 with z at 300, the instant being forecast.
        assertEquals(b[0] * data[0][299] + b[1] * data[1][299] + b[2] * data[2][300] + b[3], firstForecast(varx, 0), 1e-9);

        MultivariateForecast varmax = new MultivariateForecastHandler().forecast(series, past, future, parameters().setPerformVARMA(true));
        assertEquals(MultivariateForecastModel.VARMAX, varmax.getMultivariateForecastModel());
        double[] withMA = coefficients(varmax, 0);
        // In VARMAX the regressor weight is second to last, just before the intercept and after
        // the lag and moving-average terms.
        assertEquals(1.5, withMA[withMA.length - 2], 0.15);

        // Without future regressor rows, the handler forecasts the regressor itself for the 5
        // steps and still reports VARX.
        MultivariateForecast forecastRegressor = new MultivariateForecastHandler().forecast(series, past, null, parameters());
        assertEquals(5, forecastRegressor.getForecastedExogSeries()[0].length);
        JSONArray json = forecastRegressor.toJSON();
        // The third JSON element, after the two series, carries the exogenous variables.
        assertTrue(json.getJSONObject(2).has("exogenousVariables"));
        assertEquals(MultivariateForecastModel.VARX, forecastRegressor.getMultivariateForecastModel());
    }

    @Test
    void aSingularDesignFallsBackToUnivariateForecastsOfEverySeries() throws MLException {
        Random random = new Random(7);
        // The design is singular: constant is collinear with the intercept, and spike is zero at
        // every lagged position.
        double[] constant = new double[40], spike = new double[40], noise = new double[40];
        for (int t = 0; t < 40; t++) {
            constant[t] = 7;
            noise[t] = 9 + 2 * random.nextGaussian();
        }
        // Only the final value is nonzero, so every lagged value of spike inside the fit is zero.
        spike[39] = 3;
        ArrayList<String> rows = rows(true, 0, 40, constant, spike, noise);

        // Both the VAR path and the VARMA path are checked.
        for (boolean varma : new boolean[] {false, true}) {
            String message = assertThrows(MLException.class, () -> forecast(rows, parameters().setPerformVARMA(varma))).getMessage();
            // Without the univariate option the call fails with code 5301; message is passed so a
            // failure shows it.
            assertTrue(message.startsWith("5301"), message);
            // With the option, each series falls back to its own univariate forecast.
            MultivariateForecast result = forecast(rows, parameters().setPerformVARMA(varma).setAllowUnivariateModel(true));
            assertFalse(result.isMultivariate());
            JSONArray json = result.toJSON();
            assertEquals(3, json.length());
            for (int series = 1; series <= 3; series++) {
                // Each series is keyed by its 1-based number, and its "forecast" object holds the
                // 5 steps.
                assertEquals(5, json.getJSONObject(series - 1).getJSONObject(String.valueOf(series)).getJSONObject("forecast").length());
            }
        }
    }

    @Test
    void aicSearchChoosesTheLagThatCarriesTheCoupling() throws MLException {
        Random random = new Random(2);
        double[] x = new double[80], y = new double[80];
        double level = 0;
        for (int t = 0; t < 80; t++) {
            x[t] = random.nextGaussian();
            // y responds to x two steps back through a persistent level, so only lag 2 carries the
            // coupling. The t >= 2 guard keeps the index in range.
            level = 0.6 * level + (t >= 2 ? 0.9 * x[t - 2] : 0) + 0.3 * random.nextGaussian();
            y[t] = level + 30;
        }
        MultivariateForecast result = forecast(rows(true, 0, 80, x, y), parameters().setAllowUnivariateModel(true));
        assertTrue(result.isMultivariate());
        // The lag chosen for series 0 is 2.
        assertEquals(2, result.getOptimalLags()[0]);
        // y's coefficients start with x(t-1) and x(t-2), so index 1 is the weight of x two steps
        // back, checked against the generating 0.9.
        assertEquals(0.9, coefficients(result, 1)[1], 0.1);

        // ConsolidatedAIC of the chosen lags: 2 ln det(R Rt / (n - p)) + 2 (p k^2 + k) / (n - p)
        double[][] residuals = {result.getEachSeriesPI()[0].getRegressionFitDetails().getResiduals(), result.getEachSeriesPI()[1].getRegressionFitDetails().getResiduals()};
        // One row per series of 78 residuals.
        RealMatrix r = MatrixUtils.createRealMatrix(residuals);
        // 78 = 80 - 2 usable equations after two lags; the determinant is taken of the residual
        // covariance.
        double det = new LUDecomposition(r.multiply(r.transpose()).scalarMultiply(1.0 / 78)).getDeterminant();
        // The penalty uses p = 2 and k = 2: 2 * (2 * 4 + 2) / 78 = 20 / 78, about 0.256.
        assertEquals(2 * Math.log(det) + 2.0 / 78 * (2 * 4 + 2), result.getConsolidatedAIC(), 1e-3);

        // a candidate lag that cannot be fitted does not switch the joint model off
        double[] spike = new double[80];
        // spike is zero except at index 78, so its lagged columns are zero over nearly the whole
        // sample.
        spike[78] = 3;
        assertTrue(forecast(rows(true, 0, 80, spike, y), parameters().setAllowUnivariateModel(true)).isMultivariate());
        // nor does the VARMA search, which white noise (AR orders 0) is sent to
        Arrays.setAll(spike, t -> 5 + random.nextGaussian());
        // 60 rows of the noise series paired with the white-noise x.
        MultivariateForecast varma = forecast(rows(true, 0, 60, spike, x), parameters().setPerformVARMA(true).setAllowUnivariateModel(true));
        assertEquals(MultivariateForecastModel.VARMA, varma.getMultivariateForecastModel());
    }

    @Test
    void fevdSharesFollowTheLaggedCoefficients() throws MLException {
        double[][] data = coupled(200, 9, true);
        // Lag 2, three series, a horizon of 3 and FEVD requested.
        MultivariateForecast result = forecast(rows(true, 0, 200, data[0], data[1], data[2]), parameters().setOptimalLag(2).setForecast(3).setCalculateFEVD(true));
        RealMatrix[] fevd = result.getFevd();
        // One FEVD matrix per variable.
        assertEquals(3, fevd.length);

        double[][] residuals = new double[3][];
        RealMatrix a1 = MatrixUtils.createRealMatrix(3, 3);
        for (int variable = 0; variable < 3; variable++) {
            residuals[variable] = result.getEachSeriesPI()[variable].getRegressionFitDetails().getResiduals();
            for (int shock = 0; shock < 3; shock++) {
                // Each regressor's lag-1 and lag-2 weights sit side by side, so index 2 * shock is
                // the lag-1 weight of series shock. a1 is the lag-1 coefficient matrix.
                a1.setEntry(variable, shock, coefficients(result, variable)[2 * shock]);
            }
        }
        // Covariance treats rows as observations, hence the transpose of the series-by-time
        // residuals. L, its lower Cholesky factor, is the orthogonalised impact at step 0.
        RealMatrix l = new CholeskyDecomposition(new Covariance(MatrixUtils.createRealMatrix(residuals).transpose()).getCovarianceMatrix()).getL();
        // The impact after one step is A1 L; the lag-2 coefficients enter only from the second
        // step on.
        RealMatrix response = a1.multiply(l);
        for (int variable = 0; variable < 3; variable++) {
            double[] share = new double[3];
            double total = 0;
            for (int shock = 0; shock < 3; shock++) {
                // A shock's two-step contribution is its squared impact at step 0 plus its squared
                // impact at step 1.
                share[shock] = Math.pow(l.getEntry(variable, shock), 2) + Math.pow(response.getEntry(variable, shock), 2);
                total += share[shock];
            }
            for (int shock = 0; shock < 3; shock++) {
                // Row 1 of each FEVD matrix holds the two-step shares, normalised by that
                // variable's total.
                assertEquals(share[shock] / total, fevd[variable].getEntry(1, shock), 1e-9);
            }
        }
    }

    @Test
    void aSeriesWithAConstantRemainderKeepsItsSeasonAndLeavesTheOthersAlone() throws MLException {
        // the periodic series' STL remainder has a variance below 1e-10: it leaves the fit after STL
        double[][] data = coupled(140, 12, false);
        // A period-7 pattern scaled by 2e-5 on a level of 1.
        double[] pattern = {3, 7, 1, 9, 4, 6, 2};
        double[] constant = new double[140], periodic = new double[140];
        for (int t = 0; t < 140; t++) {
            constant[t] = 7;
            periodic[t] = 1 + 2e-5 * pattern[t % 7];
        }
        MultivariateForecast result = forecast(rows(true, 0, 140, constant, periodic, data[0], data[1]), parameters().setPerformSTLDecompositionForMultivariate(true));
        // The same pair run alone, as the reference the four-column run must match.
        MultivariateForecast alone = forecast(rows(true, 0, 140, data[0], data[1]), parameters().setPerformSTLDecompositionForMultivariate(true));

        for (int step = 0; step < 5; step++) {
            double[] row = result.getEstimateMatrix()[140 + step];
            // The periodic column continues its pattern. At step 0, 140 % 7 = 0 gives 1 + 2e-5 *
            // 3.
            assertEquals(1 + 2e-5 * pattern[(140 + step) % 7], row[1], 1e-5);
            // Columns 2 and 3 match the pair fitted alone, so the constant and periodic columns
            // leave the coupled series' model unchanged.
            assertArrayEquals(alone.getEstimateMatrix()[140 + step], Arrays.copyOfRange(row, 2, 4), 1e-9);
        }
        // The detected frequency of x is also unchanged.
        assertEquals(alone.getEachSeriesPI()[0].getFrequency(), result.getEachSeriesPI()[2].getFrequency());
    }

    @Test
    void varmaWithARelationMapReadsTheLastResidualsAtTheForecastOrigin() throws MLException {
        // x, y coupled at lag 1 and z an AR(3): x is clipped by 1, the others by 2
        double[][] data = coupled(150, 10, false);
        Random random = new Random(10);
        double[] z = new double[150], level = new double[150];
        for (int t = 0; t < 150; t++) {
            // An AR(3) with most weight on lag 3. For t < 3 the value is pure noise, which starts
            // the recursion.
            z[t] = (t < 3 ? 0 : 0.2 * z[t - 1] + 0.1 * z[t - 2] + 0.6 * z[t - 3]) + random.nextGaussian();
            level[t] = z[t] + 30;
        }
        HashMap<Integer, int[]> relations = new HashMap<>();
        relations.put(0, new int[] {1});
        // y is related to x and z. z has no entry and is fitted on all series.
        relations.put(1, new int[] {0, 2});
        ForecastParameters parameters = parameters().setPerformVARMA(true);
        parameters.setmultivariateVariableRelationHashMap(relations);
        MultivariateForecast result = forecast(rows(true, 0, 150, data[0], data[1], level), parameters);

        // Only the first three lags are compared.
        assertArrayEquals(new int[] {1, 1, 2}, Arrays.copyOf(result.getOptimalLags(), 3));
        // x(T+1) on y(T), x(T) and their residuals at T (actual minus in-sample prediction)
        double[] last = {data[1][149], data[0][149], 0, 0};
        // Series 0 reads series 1's predictions and series 1 reads series 0's, so last[2] is y's
        // residual and last[3] is x's, in the same order as last[0] = y and last[1] = x.
        for (int series = 0; series < 2; series++) {
            double[] predictions = result.getEachSeriesPI()[1 - series].getRegressionFitDetails().getPredictions();
            // The residual at T is the actual value minus the last in-sample prediction.
            last[2 + series] = last[series] - predictions[predictions.length - 1];
        }
        double[] b = coefficients(result, 0);
        // Coefficient order: lagged y, lagged x, their two residuals, then the intercept.
        assertEquals(b[0] * last[0] + b[1] * last[1] + b[2] * last[2] + b[3] * last[3] + b[4], firstForecast(result, 0), 1e-9);
    }

    @Test
    void inputShapesAreChecked() {
        double[][] data = coupled(40, 10, true);
        // Only six rows are given: code 4317.
        assertTrue(message(rows(true, 0, 6, data[0], data[1]), null, null, parameters()).startsWith("4317"));
        // Sixteen series: code 4319.
        double[][] wide = new double[16][];
        Arrays.setAll(wide, index -> coupled(40, 11 + index, false)[0]);
        assertTrue(message(rows(true, 0, 40, wide), null, null, parameters()).startsWith("4319"));
        double[][] regressors = new double[11][];
        // Eleven copies of the regressor column: code 4318.
        Arrays.fill(regressors, data[2]);
        assertTrue(message(rows(true, 0, 40, data[0], data[1]), rows(false, 0, 40, regressors), null, parameters()).startsWith("4318"));
        // Future regressor rows without past ones: code 4307.
        assertTrue(message(rows(true, 0, 40, data[0], data[1]), null, rows(false, 0, 5, data[2]), parameters()).startsWith("4307"));
        // Four future rows against a five-step horizon.
        assertTrue(message(rows(true, 0, 40, data[0], data[1]), rows(false, 0, 40, data[2]), rows(false, 0, 4, data[2]), parameters())
                .startsWith("number of points given for forecast does not match"));
    }

    @Test
    void aUserMaxLagIsCheckedAgainstTheDataAndTheOptimalLag() {
        double[][] data = coupled(80, 12, false);
        ArrayList<String> rows = rows(true, 0, 80, data[0], data[1]);
        // A maximum lag of 99 on 80 rows: code 4303.
        assertTrue(message(rows, null, null, parameters().setmaxLag(99)).startsWith("4303"));
        // A maximum lag given together with an optimal lag: code 4305.
        assertTrue(message(rows, null, null, parameters().setmaxLag(1).setOptimalLag(1)).startsWith("4305"));
        // A maximum lag of 0: code 4316.
        assertTrue(message(rows, null, null, parameters().setmaxLag(0)).startsWith("4316"));
    }

    private static String message(ArrayList<String> rows, ArrayList<String> past, ArrayList<String> future, ForecastParameters parameters) {
        // Calls the four-argument forecast; a null past or future means that side supplies no
        // regressor rows.
        return assertThrows(MLException.class, () -> new MultivariateForecastHandler().forecast(rows, past, future, parameters)).getMessage();
    }

    // VARMA refits, orders of small-valued series, lag searches over many series, FEVD at lag 1

    @Test
    void varmaForecastsOfAStablePairStayNearItsMeans() throws MLException {
        // seed 12 kept the pass with the highest AIC, seed 16 would keep the first pass, fitted on the VAR's residuals
        for (long seed : new long[] {12, 16}) {
            double[][] data = coupled(80, seed, false);
            double[][] estimates = forecast(rows(true, 0, 80, data[0], data[1]), parameters().setPerformVARMA(true)).getEstimateMatrix();
            for (int step = 80; step < 85; step++) {
                // Forecasts must stay within 3 of the generating means 10 and 20 for both seeds.
                assertEquals(10, estimates[step][0], 3, "seed " + seed);
                assertEquals(20, estimates[step][1], 3, "seed " + seed);
            }
        }
    }

    @Test
    void varmaOrdersDoNotDependOnTheScaleOfTheSeries() throws MLException {
        double[][] data = coupled(80, 12, false);
        // Dividing by 100 changes the scale but not the dynamics.
        double[][] small = {Arrays.stream(data[0]).map(v -> v / 100).toArray(), Arrays.stream(data[1]).map(v -> v / 100).toArray()};
        MultivariateForecast levels = forecast(rows(true, 0, 80, data[0], data[1]), parameters().setPerformVARMA(true));
        MultivariateForecast returns = forecast(rows(true, 0, 80, small[0], small[1]), parameters().setPerformVARMA(true));
        // The same lag orders on both scales.
        assertArrayEquals(levels.getOptimalLags(), returns.getOptimalLags());
        // Forecasts scale linearly: the level forecast divided by 100 matches the small-scale one.
        assertEquals(firstForecast(levels, 0) / 100, firstForecast(returns, 0), 1e-6);
    }

    @Test
    void theLagSearchOverFifteenNoiseSeriesEnds() throws MLException {
        // AR orders 0 send every series to the search over 1..7 each
        Random random = new Random(21);
        double[][] noise = new double[15][130];
        for (double[] series : noise) {
            // Each series is unit noise around 10.
            Arrays.setAll(series, t -> 10 + random.nextGaussian());
        }
        // maxLag 7 bounds the search over the 15 series; the test needs it to return a joint
        // model.
        MultivariateForecast result = forecast(rows(true, 0, 130, noise), parameters().setmaxLag(7));
        assertTrue(result.isMultivariate());
        assertEquals(15, result.getOptimalLags().length);
    }

    @Test
    void fevdOfALagOneModelOfThreeSeriesReadsOneCoefficientBlock() throws MLException {
        double[][] data = coupled(200, 9, true);
        // At lag 1 there is a single coefficient block, and the call must still return one FEVD
        // matrix per variable.
        assertEquals(3, forecast(rows(true, 0, 200, data[0], data[1], data[2]), parameters().setOptimalLag(1).setCalculateFEVD(true)).getFevd().length);
    }
}
