/*
 * Runs ARIMA forecasting end to end through ForecastHandler, and directly through ARIMA,
 * ARIMAParameters, StationarityOperations and AutoCorrelationAnalysis. The forecast helper turns a
 * plain array into timed points and runs one chosen model. The returned estimates hold the fitted
 * sample followed by the horizon, so step h of an n-point series sits at index n + h. Cases cover
 * seasonal, random-walk, constant, trending and short-period series, and the HK order search on
 * wide and short inputs. Two further checks show that order selection ignores an earlier signal's
 * plots and that candidate scoring excludes the series mean.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastHandler;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastParameters.ForecastModel;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** J2 (ARIMA_MODELS, BLEND_2), J13 (model string, coefficients, ACF/PACF) and the HK order search. */
class ARIMAJobsTest {

    /**
     * Builds timestamps one hour apart from a fixed start and pairs each with its value. It then
     * asks ForecastHandler for the given number of steps using only the named model, so every
     * assertion sees a single model's output.
     */
    private static Forecast forecast(double[] values, ForecastModel model, int points) throws Exception {
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Double> series = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            timestamps.add(1_700_000_000_000L + i * 3_600_000L);
            series.add(values[i]);
        }
        return new ForecastHandler().forecast(timestamps, series,
                new ForecastParameters().setForecastModels(new ForecastModel[]{model}).setForecast(points));
    }

    @Test
    void seasonalARIMAAndBlendTwo() throws Exception {
        // A fixed seed makes the noise, and therefore every tolerance check, repeatable; the
        // random walk further down draws from the same generator.
        Random random = new Random(4);
        double[] seasonal = new double[120];
        for (int i = 0; i < seasonal.length; i++) {
            // A period-12 sine with amplitude 10 around 50, plus unit Gaussian noise, over ten
            // full periods.
            seasonal[i] = 50 + 10 * Math.sin(2 * Math.PI * i / 12) + random.nextGaussian();
        }
        Forecast arima = forecast(seasonal, ForecastModel.ARIMA_MODELS, 12);
        ARIMAFitDetails fit = arima.getArimaFitDetails();
        String model = arima.toJSON().getString("arimaModel");
        assertEquals(fit.getArimaModelString(), model);
        // The chosen model is expected to include a seasonal part at lag 12, which appears in the
        // model text as "-12(".
        assertTrue(model.contains("-12("), model);
        double[] estimates = arima.getEstimates();
        // The 120 sample points come first in the estimates, so step h is read at index 120 + h.
        // The tolerance of 3 is three noise standard deviations around the noise-free curve.
        for (int h = 0; h < 12; h++) {
            double expected = 50 + 10 * Math.sin(2 * Math.PI * (120 + h) / 12);
            assertEquals(expected, estimates[120 + h], 3.0, "step " + h);
        }
        // J13: ACF/PACF plots and coefficients come with the fit.
        assertTrue(fit.getLagVsAutoCorrelation()[12] > 0.5);
        assertEquals(fit.getLagVsAutoCorrelation().length - 1, fit.getLagVsPartialAutoCorrelation().length);
        assertNotNull(fit.getSimpleARIMASummary().getAutoRegressionCoefficients());

        // The walk starts at 0 and takes unit Gaussian steps drawn after the seasonal noise.
        double[] walk = new double[100];
        for (int i = 1; i < walk.length; i++) {
            walk[i] = walk[i - 1] + random.nextGaussian();
        }
        Forecast blend = forecast(walk, ForecastModel.BLEND_2, 6);
        double[] blendForecast = Arrays.copyOfRange(blend.getEstimates(), 100, 106);
        for (double value : blendForecast) {
            // The expected value of a random walk's future is its last observed value, so each
            // blended step must lie within 4 of walk[99].
            assertEquals(walk[99], value, 4.0);
        }
    }

    @Test
    void aConstantSeriesForecastsItsValueWithFiniteFigures() throws Exception {
        double[] constant = new double[30];
        Arrays.fill(constant, 7);
        Forecast arima = forecast(constant, ForecastModel.ARIMA_MODELS, 5);
        // A constant series has zero variance, and the lag-1 autocorrelation is expected to come
        // out as exactly 0.0 rather than a non-finite figure. The JSON must still carry the plot.
        assertEquals(0.0, arima.getArimaFitDetails().getLagVsAutoCorrelation()[1]);
        assertTrue(arima.toJSON().toString().contains("lagVsAutoCorrelation"));
        for (int h = 30; h < 35; h++) {
            assertEquals(7, arima.getEstimates()[h], 1e-9);
        }
    }

    @Test
    void aTrendingSeriesForecastsAlongItsLine() throws Exception {
        Random random = new Random(4);
        double[] trend = new double[120];
        for (int i = 0; i < trend.length; i++) {
            // The noise-free line gives step 0 an expected value of 100 + 0.5 × 120 = 160, rising
            // by 0.5 per step.
            trend[i] = 100 + 0.5 * i + random.nextGaussian();
        }
        double[] estimates = forecast(trend, ForecastModel.BLEND_2, 6).getEstimates();
        for (int h = 0; h < 6; h++) {
            assertEquals(100 + 0.5 * (trend.length + h), estimates[trend.length + h], 3.0, "step " + h);
        }
    }

    @Test
    void aShortRepeatingPatternForecastsWithinItsRange() throws Exception {
        // 100 + [6, 2, -1, -3, -4][i mod 5] + N(0, 0.7): period 5 is below the smallest season.
        double[] values = {
                106.4095, 102.6668, 97.9439, 96.1644, 96.0006, 106.7767, 102.8087, 97.9549, 97.1225, 96.8612,
                106.0498, 101.2997, 98.5218, 96.0845, 96.8761, 105.8467, 101.7261, 98.4105, 96.9313, 95.3864,
                105.3377, 102.0004, 98.8669, 97.3542, 96.1336, 106.8674, 101.9975, 99.2146, 97.1897, 95.4581,
                106.8709, 101.6305, 97.9093, 97.9130, 96.4919, 105.6293, 102.7047, 99.7122, 97.5273, 95.1994,
                106.1545, 101.2949, 98.5960, 96.6310, 95.4296, 106.3777, 101.4707, 99.4687, 97.1502, 95.6002};
        double[] estimates = forecast(values, ForecastModel.BLEND_2, 6).getEstimates();
        for (int h = 50; h < 56; h++) {
            // The repeating offsets span -4 to +6 around 100, so with noise the sample stays
            // roughly between 95 and 107, and the forecast must too.
            assertTrue(estimates[h] > 95 && estimates[h] < 107, "step " + h + ": " + estimates[h]);
        }
    }

    @Test
    void hkSearchBeyondSixAndOnShortSeries() throws Exception {
        Random random = new Random(5);
        double[] periodic = new double[150];
        for (int i = 0; i < periodic.length; i++) {
            periodic[i] = 20 + 10 * Math.sin(2 * Math.PI * i / 12) + 0.3 * random.nextGaussian();
        }
        // A non-seasonal HK search is allowed AR and MA orders up to 10 with no differencing,
        // which takes the search beyond order six.
        ARIMAParameters wide = new ARIMAParameters().setDoSeasonalARIMA(false)
                .setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm)
                .setMaxSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(10).setOrderForMovingAverage(10).setOrderForDifferencing(0));
        // The forecasts hold the fitted sample plus the horizon: 150 + 6 = 156.
        assertEquals(156, new ARIMA().fitARIMA(periodic, wide, 6).getForecasts().length);

        double[] shortSeries = {10, 10.9, 11.6, 12.8, 13.1, 14.2, 14.8, 16.1};
        ARIMAParameters hk = new ARIMAParameters().setDoSeasonalARIMA(false)
                .setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm);
        // The eight-point trend is the short case; its result holds 8 fitted points plus 3
        // forecasts, giving 11.
        assertEquals(11, new ARIMA().fitARIMA(shortSeries, hk, 3).getForecasts().length);
    }

    @Test
    void orderSelectionReadsTheGivenSignal() throws Exception {
        Random random = new Random(6);
        // ar is AR(1) with coefficient 0.8; alternating flips between +5 and -5 with noise, giving
        // it a very different autocorrelation.
        double[] ar = new double[100], alternating = new double[100];
        for (int i = 1; i < ar.length; i++) {
            ar[i] = 0.8 * ar[i - 1] + random.nextGaussian();
            alternating[i] = (i % 2 == 0 ? 5 : -5) + random.nextGaussian();
        }
        AutoCorrelationAnalysis fresh = new AutoCorrelationAnalysis();
        fresh.optimizeOrdersForARandMA(ar);
        assertTrue(fresh.getOptimalOrderForAutoRegression() > 0);
        AutoCorrelationAnalysis reused = new AutoCorrelationAnalysis();
        // The reused analysis first fills its plots from the alternating series. Its later order
        // search on ar must recompute from ar and match the fresh analysis.
        reused.populateAutoCorrelationAndCovariancePlots(alternating);
        reused.optimizeOrdersForARandMA(ar);
        assertEquals(fresh.getOptimalOrderForAutoRegression(), reused.getOptimalOrderForAutoRegression());
    }

    @Test
    void hkCandidatesAreScoredWithoutTheMean() throws Exception {
        Random random = new Random(3);
        double[] signal = new double[120];
        for (int i = 1; i < signal.length; i++) {
            // AR(1) with coefficient 0.6 and unit noise; the whole series is then lifted by 100.
            signal[i] = 0.6 * signal[i - 1] + random.nextGaussian();
        }
        for (int i = 0; i < signal.length; i++) {
            signal[i] += 100;
        }
        StationarityOperations operations = new StationarityOperations();
        // The mean is taken out here and passed separately to coreARIMA through
        // operations.getMean().
        operations.meanCenteringSignal(signal);
        AutoCorrelationAnalysis analysis = new AutoCorrelationAnalysis();
        analysis.populateAutoCorrelationAndCovariancePlots(signal);
        ARIMAFitDetails candidate = new ARIMA().coreARIMA(signal, 1, 0, analysis, 20, 6, false, null, operations,
                operations.getMean(), true, false, 1, ARIMAParameters.OptimizationStrategy.HK_Algorithm);
        // With unit-variance noise, an RMSE below 2 can only be reached if the 100 offset stays
        // out of the candidate's errors.
        assertTrue(candidate.getPerformanceIndicators().getRMSE() < 2, "RMSE " + candidate.getPerformanceIndicators().getRMSE());
    }
}
