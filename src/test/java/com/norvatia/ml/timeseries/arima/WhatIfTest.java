/*
 * Tests ForecastTrainer and ForecastQuery on ARIMA fits with past regressors. train returns a
 * WhatIFModel paired with its Forecast, and updateForecastParameters refits a stored model with
 * new settings. whatIfQuery then reprojects the fit's forecast under scenario rows of future
 * regressor values. The shared fixture makes the series 5 plus twice a random-walk regressor, so
 * the fitted coefficient should be near 2. Other cases check that the series level does not bias
 * the coefficient, that log fits forecast on the original scale, and that bad inputs fail with
 * specific codes.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import com.norvatia.ml.timeseries.forecast.ForecastQuery;
import com.norvatia.ml.timeseries.forecast.ForecastTrainer;
import com.norvatia.ml.timeseries.forecast.WhatIFModel;
import com.norvatia.ml.wrapper.exception.MLException;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.ArrayList;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** J12: ARIMA with a past regressor, refit with other settings, scenario forecast; and the what-if checks. */
class WhatIfTest {

    private static final int N = 120;

    private final ArrayList<Long> timestamps = new ArrayList<>();
    private final ArrayList<Double> values = new ArrayList<>();
    private final double[] regressor = new double[N];

    /**
     * JUnit builds a new instance for each test method, so each test gets its own fixture, rebuilt
     * from seed 11 with timestamps one day apart.
     */
    WhatIfTest() {
        Random random = new Random(11);
        double level = 10;
        for (int i = 0; i < N; i++) {
            level += random.nextGaussian();
            regressor[i] = level;
            // The series follows 5 + 2·level with small noise, so the true regressor coefficient
            // is 2.
            values.add(5 + 2 * level + 0.5 * random.nextGaussian());
            timestamps.add(1_700_000_000_000L + i * 86_400_000L);
        }
    }

    /**
     * Runs only the ARIMA model with a single ARIMAParameters entry over the given horizon.
     */
    private static ForecastParameters parameters(ARIMAParameters arima, int points) {
        return new ForecastParameters().setForecastModels(new ForecastModel[]{ForecastModel.ARIMA_MODELS})
                .setForecast(points).setARIMAParameters(new ARIMAParameters[]{arima});
    }

    /**
     * Error codes are matched as the start of the exception message.
     */
    private static void assertCode(String code, Executable call) {
        MLException e = assertThrows(MLException.class, call);
        assertTrue(e.getMessage().startsWith(code), e.getMessage());
    }

    @Test
    void baselineRefitAndScenario() throws Exception {
        ForecastTrainer trainer = new ForecastTrainer();
        ARIMAParameters arima = new ARIMAParameters().setPastExogenousVariables(new double[][]{regressor});
        ForecastParameters baselineParameters = parameters(arima, 8);
        Pair<WhatIFModel, Forecast> baseline = trainer.train(timestamps, values, baselineParameters);
        ARIMAFitDetails baselineFit = baseline.getLeft().getFitDetails();
        assertEquals(2.0, baselineFit.getExogenousCoefficients()[0], 0.2);
        // No future regressor values were supplied, so the fit forecasts them itself, 8 steps to
        // match the horizon.
        assertTrue(baselineFit.isFutureExogForecasted());
        assertEquals(8, baselineFit.getForecastedExogSeries()[0].length);

        // The same parameters refit on another horizon: the forecast regressors are not kept.
        baselineParameters.setForecast(5);
        // The refit on a 5-step horizon returns N + 5 = 125 estimates, so the earlier 8-step
        // regressor forecast was not carried over.
        assertEquals(N + 5, trainer.updateForecastParameters(baseline.getLeft(), baselineParameters).getRight().getEstimates().length);

        // Future regressors are laid out [regressor][step] and held at the last observed value for
        // all 8 steps.
        double[][] future = new double[1][8];
        java.util.Arrays.fill(future[0], regressor[N - 1]);
        // A fixed non-seasonal (1,1,1) order is chosen, so the model string is known exactly.
        ARIMAParameters other = new ARIMAParameters().setDoSeasonalARIMA(false)
                .setPastExogenousVariables(new double[][]{regressor}).setFutureExogenousVariables(future)
                .setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(1).setOrderForDifferencing(1).setOrderForMovingAverage(1));
        Pair<WhatIFModel, Forecast> refit = trainer.updateForecastParameters(baseline.getLeft(), parameters(other, 8));
        ARIMAFitDetails fit = refit.getLeft().getFitDetails();
        assertEquals("(1,1,1)", fit.getArimaModelString());
        double coefficient = fit.getExogenousCoefficients()[0];

        // Scenario rows are [step][regressor]: the regressor is raised by 1 from step 3 on.
        double[][] unchanged = new double[8][1], raised = new double[8][1];
        for (int h = 0; h < 8; h++) {
            unchanged[h][0] = regressor[N - 1];
            raised[h][0] = regressor[N - 1] + (h >= 3 ? 1 : 0);
        }
        ForecastQuery query = new ForecastQuery();
        // Scenario rows equal to the supplied future regressors should reproduce the refit's own
        // forecast within 1e-3.
        double[] base = query.whatIfQuery(fit, unchanged, 8);
        double[] scenario = query.whatIfQuery(fit, raised, 8);
        double[] refitForecast = refit.getRight().getEstimates();
        for (int h = 0; h < 8; h++) {
            assertEquals(refitForecast[N + h], base[h], 1e-3);
            // The fit adds x·β at each step, so the scenario moves by the coefficient, not more.
            assertEquals(h >= 3 ? coefficient : 0.0, scenario[h] - base[h], 1e-9);
        }

        // Each call breaks one input. The cases are, in order: a fit with nothing fitted, no
        // scenario rows, a zero horizon, one row against a horizon of 8, a horizon of 9 on a fit
        // made for 8, two regressor columns where the fit has one, and a null fit.
        assertCode("4151", () -> query.whatIfQuery(new ARIMAFitDetails(), raised, 8));
        assertCode("4153", () -> query.whatIfQuery(fit, new double[0][], 8));
        assertCode("4154", () -> query.whatIfQuery(fit, raised, 0));
        assertCode("4155", () -> query.whatIfQuery(fit, new double[][]{{1.0}}, 8));
        assertCode("4156", () -> query.whatIfQuery(fit, new double[9][1], 9));
        assertCode("4157", () -> query.whatIfQuery(fit, new double[8][2], 8));
        assertCode("4158", () -> query.whatIfQuery(null, raised, 8));
    }

    @Test
    void levelIsNotLoadedOntoTheCoefficient() throws Exception {
        // y = 5 + 2x + AR(1) noise, x ~ N(10, 2): stationary, so fitted undifferenced.
        Random random = new Random(3);
        // x is drawn independently around 10 with spread 2, so y has no trend and is expected to
        // be fitted undifferenced.
        double[] x = new double[N];
        ArrayList<Double> y = new ArrayList<>();
        double noise = 0;
        for (int i = 0; i < N; i++) {
            x[i] = 10 + 2 * random.nextGaussian();
            // The noise is AR(1) with coefficient 0.7, so it is autocorrelated but stationary.
            noise = 0.7 * noise + 0.5 * random.nextGaussian();
            y.add(5 + 2 * x[i] + noise);
        }
        ARIMAParameters arima = new ARIMAParameters().setPastExogenousVariables(new double[][]{x});
        // The fitted coefficient must land within 0.15 of the true 2, showing the constant 5 was
        // not absorbed into it.
        assertEquals(2.0, new ForecastTrainer().train(timestamps, y, parameters(arima, 5)).getLeft().getFitDetails().getExogenousCoefficients()[0], 0.15);
    }

    @Test
    void useLogForecastsOnTheSeriesScale() throws Exception {
        // y = exp(1 + 0.1x + N(0, 0.02)) with x a random walk; the last 5 x are the future regressors.
        Random random = new Random(5);
        double[] x = new double[N + 5];
        ArrayList<Double> y = new ArrayList<>();
        for (int i = 0; i < N + 5; i++) {
            // x is a random walk starting near 10 with steps of spread 0.5.
            x[i] = (i == 0 ? 10 : x[i - 1]) + 0.5 * random.nextGaussian();
            if (i < N)
                y.add(Math.exp(1 + 0.1 * x[i] + 0.02 * random.nextGaussian()));
        }
        // With useLog, log y = 1 + 0.1x + noise is linear in x, so the regressor fits on the log
        // scale.
        ARIMAParameters arima = new ARIMAParameters().setUseLog(true).setPastExogenousVariables(new double[][]{java.util.Arrays.copyOf(x, N)})
                .setFutureExogenousVariables(new double[][]{java.util.Arrays.copyOfRange(x, N, N + 5)});
        Pair<WhatIFModel, Forecast> fit = new ForecastTrainer().train(timestamps, y, parameters(arima, 5));
        double[][] scenario = new double[5][1];
        for (int h = 0; h < 5; h++) {
            scenario[h][0] = x[N + h];
        }
        double[] whatIf = new ForecastQuery().whatIfQuery(fit.getLeft().getFitDetails(), scenario, 5);
        for (int h = 0; h < 5; h++) {
            // The truth leaves out the noise term, and the 10% tolerance is relative to it.
            double truth = Math.exp(1 + 0.1 * x[N + h]);
            assertEquals(truth, fit.getRight().getEstimates()[N + h], 0.1 * truth);
            assertEquals(truth, whatIf[h], 0.1 * truth);
        }
    }

    @Test
    void whatIfParametersAreChecked() throws Exception {
        ForecastTrainer trainer = new ForecastTrainer();
        // The expected failures are: null parameters, an empty model list, ARIMA chosen without an
        // ARIMAParameters array, a null entry in that array, ARIMAParameters with no past
        // regressors, and a null model passed to updateForecastParameters.
        assertCode("4159", () -> trainer.train(timestamps, values, null));
        assertCode("4160", () -> trainer.train(timestamps, values, new ForecastParameters().setForecast(8)
                .setForecastModels(new ForecastModel[0])));
        assertCode("4161", () -> trainer.train(timestamps, values, new ForecastParameters().setForecast(8)
                .setForecastModels(new ForecastModel[]{ForecastModel.ARIMA_MODELS})));
        assertCode("4162", () -> trainer.train(timestamps, values, parameters(null, 8)));
        assertCode("4163", () -> trainer.train(timestamps, values, parameters(new ARIMAParameters(), 8)));
        assertCode("4164", () -> trainer.updateForecastParameters(null, parameters(new ARIMAParameters(), 8)));
        // A run with no ARIMA model gives null rather than an exception.
        assertNull(trainer.train(timestamps, values, new ForecastParameters().setForecast(8)
                .setForecastModels(new ForecastModel[]{ForecastModel.STL_MODELS})));
    }
}
