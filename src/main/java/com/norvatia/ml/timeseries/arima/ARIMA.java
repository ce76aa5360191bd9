package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.trendline.TrendHandler;
import com.norvatia.ml.timeseries.utils.MatrixUtils;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.DoubleStream;

/**
 * Supports non seasonal and seasonal estimation of complex time series, it first decides possible order of integration using optimizeOrderForDifferencing()
 * function, once differencing order is determined estimates auto regression and moving average orders from Auto Correlation Functions (ACFs), Partial AC Functions (PACFs)
 * and Auto Covariance Functions. Using these auto regression and Moving average orders it fits time series data to an ARMA process to determine coefficients of AR, MA terms,
 * then model is fine tuned and errors in previous run are iteratively reduced to fit further arma estimates.
 * Non Seasonal estimates are applied to residual behavior of primary seasonal patterns first, followed by appropriate scaling and consolidation to fit on original signal.
 */
public class ARIMA {
    /**
     * Initial (AR, MA) orders evaluated by the HK algorithm before the neighbourhood search.
     */
    private static final List<int[]> HK_ARMA_INITIAL_ORDERS = Arrays.asList(
            new int[]{0, 0}, new int[]{2, 2}, new int[]{1, 0}, new int[]{0, 1});

    /**
     * Supports both simple and sARIMA based on input parameters.
     * Model's key input orders are orderForAutoRegression, orderForMovingAverage, orderForDifferencing.
     * Here orderForAutoRegression is order of actual degree of auto regression, orderForDifferencing is order of integration, orderForMovingAverage is number of
     * residuals beyond which contribution to current series is to be ignored.
     * Logarithmic transformation of complex seasonality and its derivatives are suitable for signals with larger variations.
     * Both sARIMA and simple flavours are supported. Simple flavours are extension of sARIMA with seasonality lag 1.
     * @param series inputSignal which represents complex seasonality
     * @param parameters Represents possible orders and controls for ARIMA
     * @param forecastPoints How many future points should be forecasted
     * @return forecasts and performance indicators model fit details
     * @throws MLException Thrown if input sanity checks fail or runtime issues arise.
     */
    public ARIMAFitDetails fitARIMA(double[] series, ARIMAParameters parameters, int forecastPoints) throws MLException {
        TimeSeriesUtils.preCheckTimeSeries(series);
        boolean useConstant, useLog, doSeasonalARIMA;
        ARIMAControls simpleARIMAControls, maxARIMAControls;
        ARIMAControls[] seasonalARIMAControls, maxSeasonalARIMAControls;
        ARIMAParameters.OptimizationStrategy optimizationStrategy;

        //Whether to prepend unit or constant to independent variable
        useConstant = parameters.isUseConstant();
        //Logarithmic transformation channel to measure effectiveness of arima equations
        useLog = parameters.isUseLog();
        doSeasonalARIMA = parameters.isDoSeasonalARIMA(); //Whether to perform seasonal ARIMA
        simpleARIMAControls = parameters.getSimpleARIMAControls(); //arimaControls holds num of lags and order for ARIMA
        maxARIMAControls = parameters.getMaxSimpleARIMAControls();
        seasonalARIMAControls = parameters.getSeasonalARIMAControls();
        maxSeasonalARIMAControls = parameters.getMaxSeasonalARIMAControls();
        optimizationStrategy = parameters.getOptimizationStrategy();
        double[][] pastExogenousVariables = parameters.getPastExogenousVariables();
        double[][] futureExogenousVariables = parameters.getFutureExogenousVariables();
        if (maxARIMAControls != null) {
            if (simpleARIMAControls != null) {
                throw new MLException(StatusCode.BAD_REQUEST, "4063, simpleARIMAControls cannot be given with maxSimpleARIMAControls !", null);
            } else if (maxARIMAControls.getLag() != 1) {
                throw new MLException(StatusCode.BAD_REQUEST, "4064, lag has to be 1 for simple ARIMA !", null);
            }
        }
        else {
            //defaulting max ARIMA controls
            maxARIMAControls = new ARIMAControls();
        }
        //For non-sARIMA, if simpleARIMAControls is not set, defaulting to default controls.
        if (simpleARIMAControls == null) {
            simpleARIMAControls = new ARIMAControls();
        } else if (simpleARIMAControls.getLag() != 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "4064, lag has to be 1 for simple ARIMA !", null);
        }
        int seasonalControlSets = 0;
        if (doSeasonalARIMA) {
            // When max seasonal controls are given, each seasonal set starts with only its lag, so
            // its orders are searched. A seasonal differencing order above 1 is rejected.
            if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length != 0) {
                if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
                    throw new MLException(StatusCode.BAD_REQUEST, "4065, seasonalARIMAControls cannot be given along with  maxSeasonalARIMAControls !", null);
                }
                // With doSeasonalARIMA set but no seasonal sets supplied, this count stays 0 and
                // the seasonal stage is skipped.
                seasonalControlSets = maxSeasonalARIMAControls.length;
                seasonalARIMAControls = new ARIMAControls[seasonalControlSets];
                ARIMAControls eachControls = null;
                for (int eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {
                    eachControls = maxSeasonalARIMAControls[eachControlSet];
                    if (eachControls.getLag() <= 0) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4066, Proper frequency has to be specified along with maxSeasonalARIMAControls !", null);
                    }
                    if (eachControls.getOrderForDifferencing() != null && eachControls.getOrderForDifferencing() > 1) {
                        //Higher orders of stationarity operations may affect seasonal periodicity if order is not multiple of frequency in seasonal case.
                        throw new MLException(StatusCode.BAD_REQUEST, "4067, Seasonality adjustment is safe only when applied once per frequency in sARIMA !"
                                + eachControls.getLag(), null);
                    }
                    seasonalARIMAControls[eachControlSet] = new ARIMAControls().setLag(eachControls.getLag());
                }
            } else if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
                seasonalControlSets = seasonalARIMAControls.length;
                maxSeasonalARIMAControls = new ARIMAControls[seasonalControlSets];
                for (int eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {
                    if (seasonalARIMAControls[eachControlSet].getLag() <= 0) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4068, Proper frequency has to be specified along with seasonalARIMAControls !", null);
                    }
                    // Explicit seasonal controls default to one seasonal difference per set.
                    if (seasonalARIMAControls[eachControlSet].getOrderForDifferencing() == null) {
                        seasonalARIMAControls[eachControlSet].setOrderForDifferencing(1);
                    } else if (seasonalARIMAControls[eachControlSet].getOrderForDifferencing() > 1) {
                        throw new MLException(StatusCode.BAD_REQUEST, "4067, Seasonality adjustment is safe only when applied once per frequency in sARIMA !"
                                + seasonalARIMAControls[eachControlSet].getLag(), null);
                    }
                    maxSeasonalARIMAControls[eachControlSet] = new ARIMAControls().setLag(seasonalARIMAControls[eachControlSet].getLag());
                }
            }
        } else {
            if (maxSeasonalARIMAControls != null && maxSeasonalARIMAControls.length != 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "4127, Enable seasonalARIMA to set maxSeasonalARIMAControls !", null);
            }
            if (seasonalARIMAControls != null && seasonalARIMAControls.length != 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "4128, Enable seasonalARIMA to set seasonalARIMAControls !", null);
            }
        }
        //Size of the signal, always primitive arrays needs to be explicitly copied.
        int sampleSize = series.length;
        // Later steps change the signal in place, and this copy keeps the caller's array
        // unchanged. With useLog the log of the input replaces the copy.
        double[] signal = new double[sampleSize]; //copy the original array so that original value is un-impacted.
        System.arraycopy(series, 0, signal, 0, sampleSize);
        //Arithmetic operations on big numbers consume more resources and time, reduce considerably, during residual analysis exponentiate residuals to get results
        if (useLog) {
            signal = TimeSeriesUtils.findLog(series); //Values in this signification are essential for further numerical operations.
        }
        //Apply ACF, ACVF, PACF on a given signal to get possible degree of freedom.
        AutoCorrelationAnalysis populatePlots = new AutoCorrelationAnalysis();
        // The reported ACF, ACVF and PACF plots come from the signal before exogenous effects are
        // removed.
        populatePlots.populateAutoCorrelationAndCovariancePlots(signal);
        
        double[] exogenousCoefficients = new double[0];
        double[] exogenousCoeffStdErrors = new double[0];
        double[] overallExogContribution = new double[0];
        int exogenousRegressorCount = 0;
        boolean isTrendDifferencing = parameters.isTrendDifferencing();
        boolean useDifferencedSeriesForExogFit = parameters.isUseDifferencedSeriesForExogFit();
        validateExogenousVariables(pastExogenousVariables, futureExogenousVariables, sampleSize, forecastPoints);
        // Exogenous regression runs only without trend differencing. With trend differencing,
        // exogenous variables are validated but ignored.
        if (pastExogenousVariables != null && pastExogenousVariables.length > 0 && !isTrendDifferencing) {
            exogenousRegressorCount = pastExogenousVariables.length;
            double[] exogFitSignal = Arrays.copyOf(signal, signal.length);
            double[][] exogFitExogenousVariables = MatrixUtils.copy(pastExogenousVariables);
            
            // Target and regressors are differenced with the same seasonal (first seasonal set
            // only) and non-seasonal orders, so the regression relates changes in the target to
            // changes in the regressors.
            if (useDifferencedSeriesForExogFit)
            {
                if (doSeasonalARIMA && seasonalControlSets > 0) {
                    int sLag = seasonalARIMAControls[0].getLag();
                    int seasonalDOrder = seasonalARIMAControls[0].getOrderForDifferencing() != null
                            ? seasonalARIMAControls[0].getOrderForDifferencing() : 1;

                    if (seasonalDOrder > 0) {
                        StationarityOperations seasonalDifferencingOperator = new StationarityOperations()
                                .setLag(sLag)
                                .setOrder(seasonalDOrder);
                        exogFitSignal = seasonalDifferencingOperator.specificOrderDifferencing(exogFitSignal);
                        exogFitExogenousVariables = performDifferenceExogenous(exogFitExogenousVariables, sLag, seasonalDOrder);
                    }
                }

                int estimatedDifferencingOrder = 0;
                if (simpleARIMAControls.getOrderForDifferencing() != null) {
                    estimatedDifferencingOrder = simpleARIMAControls.getOrderForDifferencing();
                    if (estimatedDifferencingOrder > 0) {
                        StationarityOperations nonSeasonalDifferencingOperator = new StationarityOperations()
                                .setOrder(estimatedDifferencingOrder);
                        exogFitSignal = nonSeasonalDifferencingOperator.specificOrderDifferencing(exogFitSignal);
                    }
                }
                else {
                    // When no non-seasonal order is given, differencing for the regression is
                    // estimated with a cap between 1 and 2, bounded by maxLag of the series.
                    int maxDiffAllowed = Math.min(2, Math.max(1, AutoCorrelationAnalysis.maxLag(exogFitSignal.length)));
                    StationarityOperations nonSeasonalDifferencingOperator = new StationarityOperations();
                    exogFitSignal = nonSeasonalDifferencingOperator.optimizeOrderForDifferencing(exogFitSignal, maxDiffAllowed);
                    estimatedDifferencingOrder = nonSeasonalDifferencingOperator.getOrder();
                }

                if (estimatedDifferencingOrder > 0) {
                    exogFitExogenousVariables = performDifferenceExogenous(exogFitExogenousVariables, 1, estimatedDifferencingOrder);
                }
            }

            // Differencing shortens series by different amounts. Every series is cut to the
            // shortest one, keeping the start, so rows stay aligned by index.
            int alignedLength = exogFitSignal.length;
            for (double[] row : exogFitExogenousVariables) {
                alignedLength = Math.min(alignedLength, row.length);
            }

            // Two points or fewer give no regression. Coefficients then stay empty and no
            // exogenous adjustment is made anywhere.
            if (alignedLength > 2) {
                double[] alignedSignal = Arrays.copyOf(exogFitSignal, alignedLength);
                double[][] alignedExog = new double[exogFitExogenousVariables.length][alignedLength];
                for (int eachIndex = 0; eachIndex < exogFitExogenousVariables.length; eachIndex++) {
                    System.arraycopy(exogFitExogenousVariables[eachIndex], 0, alignedExog[eachIndex], 0, alignedLength);
                }

                ExogenousOLSRegression exogenousFitDetails = new ExogenousOLSRegression(alignedSignal, MatrixUtils.transpose(alignedExog));
                exogenousCoefficients = exogenousFitDetails.getCoefficients();
                exogenousCoeffStdErrors = exogenousFitDetails.getCoeffStdErrors();
            }

            if (exogenousCoefficients.length > 0) {
                // Coefficients are applied to the undifferenced past regressors, and the result is
                // removed from the signal before any ARIMA stage.
                double[] historicalExogenousEffect = computeCurrentExogContributionForRegressorMajor(
                        pastExogenousVariables, exogenousCoefficients);
                for (int eachIndex = 0; eachIndex < signal.length && eachIndex < historicalExogenousEffect.length; eachIndex++) {
                    signal[eachIndex] -= historicalExogenousEffect[eachIndex];
                }

                // Spans the history plus the forecast horizon. When future regressors are absent,
                // the forecast part of the contribution is zero.
                double[][] exogenousVariables = mergeExogenousVariablesForForecast(
                        pastExogenousVariables, futureExogenousVariables, forecastPoints);
                overallExogContribution = computeCurrentExogContributionForRegressorMajor(
                        exogenousVariables, exogenousCoefficients);
            }
        }
        
        ARIMAFitDetails eachFitDetails = null, finalFitDetails = null;
        ArrayList<ARIMAFitDetails> fitsPerSeason = new ArrayList<>();
        ArrayList<double[]> seriesFeedsPerSeason = new ArrayList<>();
        //processing seasonal ARIMA
        double[] seriesFeed = signal, seasonalARMAResiduals = Arrays.copyOf(signal, seriesFeed.length);
        if (doSeasonalARIMA) {
            //The combined effect of multiple seasonality signals is obtained by aggregating their individual signal residuals after each is modeled separately.
            //Processing stages exercise to perform addition of each seasonality signal from latest to earlier. Except seasonal residual, seriesFeed is shrinked by seasonality lag.
            int feedDimension = 0;
            for (int eachControlSet = 0; eachControlSet < seasonalControlSets; eachControlSet++) {
                seriesFeedsPerSeason.add(seriesFeed);
                // Passing a copy leaves the feed stored in seriesFeedsPerSeason unchanged for the
                // residual computed right after the fit.
                eachFitDetails = modelARIMA(Arrays.copyOf(seriesFeed, seriesFeed.length), useConstant,
                        seasonalARIMAControls[eachControlSet], maxSeasonalARIMAControls[eachControlSet], forecastPoints, false,
                        ARIMAParameters.OptimizationStrategy.ACF_PACF_PLOTS);
                // The residual keeps only the feed's own length and drops the forecast tail. The
                // residual becomes the feed for the next seasonal set, and after the last set it
                // becomes the input of the non-seasonal model.
                seasonalARMAResiduals = residual(seriesFeedsPerSeason.get(eachControlSet), eachFitDetails.getForecasts());
                //If series is undergone differencing, very first period signal will estimate only a partial residual. Hence avoid it to preserve size of original signal.
                Integer seasonalD = eachFitDetails.getSimpleARIMAControls().getOrderForDifferencing();
                int seasonalLag = seasonalARIMAControls[eachControlSet].getLag();
                // A differenced season cannot explain its first lag points, so they are dropped.
                // The reconstruction below shifts by the same lag to line the series up again.
                if (seasonalD != null && seasonalD > 0) {
                    seasonalARMAResiduals = Arrays.copyOfRange(seasonalARMAResiduals, seasonalLag, seasonalARMAResiduals.length);
                }
                feedDimension = seasonalARMAResiduals.length;
                System.arraycopy(seasonalARMAResiduals, 0, seriesFeed = new double[feedDimension], 0, feedDimension);

                fitsPerSeason.add(eachFitDetails);
            }
        }
        //Quantify residuals and trim them in accordance with order of Integration (d). We are interested in final residual obtained after removing all seasonalities.
        int hyperparameterCount = useConstant ? 1 : 0;
        //getting details of residual fit
        finalFitDetails = modelARIMA(seasonalARMAResiduals, useConstant, simpleARIMAControls, maxARIMAControls, forecastPoints,
                parameters.isTrendDifferencing(), optimizationStrategy);
        hyperparameterCount += finalFitDetails.getSimpleARIMAControls().getHyperparameterCount();
        double consolidatedConstant = finalFitDetails.getConstant();

        //Agglomerating series with estimates fit; Inclusion of greater number of periodicities yields stray predictions.
        double[] estimates = finalFitDetails.getForecasts();
        ARIMAControls[] seasonalARIMAControlsConsolidation = new ARIMAControls[seasonalControlSets];
        ARIMAFitDetails.ARIMASummary[] seasonalARIMASummaryConsolidation = new ARIMAFitDetails.ARIMASummary[seasonalControlSets];
        // Seasons are recombined from the last modelled to the first, the reverse of the order
        // they were removed in, so each stage adds onto the estimates of all stages fitted after
        // it.
        for (int eachControlSet = seasonalControlSets - 1; eachControlSet >= 0; eachControlSet--) {
            eachFitDetails = fitsPerSeason.get(eachControlSet);
            double[] seasonalARMA = eachFitDetails.getForecasts();
            //If differencing order of residuals > 0, signal should be shifted by its seasonality period to what time residual combination began
            Integer seasonalDRecon = fitsPerSeason.get(eachControlSet).getSimpleARIMAControls().getOrderForDifferencing();
            int seasonalLagOffset = (seasonalDRecon != null && seasonalDRecon > 0) ? fitsPerSeason.get(eachControlSet).getSimpleARIMAControls().getLag() : 0;
            // Rebuilds this season's level by adding the inner stage's estimates onto its
            // forecasts. When the season was differenced, its residuals were trimmed by the lag,
            // so they are shifted back by that lag. Example: feed 100, lag 12, forecastPoints 10:
            // seasonal forecasts have 110 points, the trimmed residual has 88, inner estimates
            // have 98, and these fill indices 12..109. The first 12 keep the seasonal forecast
            // only.
            double[] combined = Arrays.copyOf(seasonalARMA, seasonalARMA.length);
            //Assuming residuals grow in accordance to each Integration process of order d with coefficient +1.
            for (int eachEstimate = 0; eachEstimate < estimates.length; eachEstimate++) {
                if (eachEstimate + seasonalLagOffset < combined.length) {
                    combined[eachEstimate + seasonalLagOffset] += estimates[eachEstimate];
                }
            }
            estimates = combined;
            seasonalARIMAControlsConsolidation[eachControlSet] = eachFitDetails.getSimpleARIMAControls();
            seasonalARIMASummaryConsolidation[eachControlSet] = eachFitDetails.getSimpleARIMASummary();
            hyperparameterCount += seasonalARIMAControlsConsolidation[eachControlSet].getHyperparameterCount();
            // The reported constant is the sum of the non-seasonal and all seasonal stage
            // constants.
            consolidatedConstant += eachFitDetails.getConstant();
        }
        double[] armaOnlyForecast = new double[0];
        double[] baselineFutureExogContrib = new double[0];
        // The ARMA-only forecast is taken before exogenous effects are added, so it holds the
        // model part of the last forecastPoints values alone (on the log scale with useLog).
        if (overallExogContribution.length > 0 && forecastPoints > 0 && estimates.length >= forecastPoints) {
            int forecastStartIndex = estimates.length - forecastPoints;
            armaOnlyForecast = Arrays.copyOfRange(estimates, forecastStartIndex, estimates.length);
            int exogForecastStart = overallExogContribution.length - forecastPoints;
            if (exogForecastStart >= 0) {
                baselineFutureExogContrib = Arrays.copyOfRange(
                        overallExogContribution, exogForecastStart, overallExogContribution.length);
            }
        }
        if (overallExogContribution.length > 0) {
            for (int eachIndex = 0; eachIndex < estimates.length && eachIndex < overallExogContribution.length; eachIndex++) {
                estimates[eachIndex] += overallExogContribution[eachIndex];
            }
        }
        // Estimates return from log scale here, after exogenous contributions, fitted on that
        // scale, are added.
        if (useLog) {
            estimates = DoubleStream.of(estimates).map(elem -> Math.exp(elem)).toArray();
        }

        if (exogenousCoefficients.length > 0)
        {
            hyperparameterCount += exogenousCoefficients.length;
        }

        ARIMAFitDetails result = finalFitDetails.setConstant(consolidatedConstant)
                .setForecasts(MathUtils.fourDecimalFormat(estimates))
                                .setExogenousCoefficients(exogenousCoefficients)
                .setArmaOnlyForecast(armaOnlyForecast)
                .setUseLog(useLog)
                .setBaselineFutureExogContribution(baselineFutureExogContrib)
                .setExogenousRegressorCount(exogenousRegressorCount)
                .setExogenousCoeffStdErrors(exogenousCoeffStdErrors)
                .setSeasonalARIMAControls(seasonalARIMAControlsConsolidation)
                .setSeasonalARIMASummary(seasonalARIMASummaryConsolidation)
                //Performance measured between the original series and the consolidated estimates
                .setPerformanceIndicators(new PerformanceIndicators(series, estimates, doSeasonalARIMA, hyperparameterCount))
                .setSeasonalityEstimate(null) // It shall contain some stray patterns
                .setSeasonalitySignal(null)
                .setLagVsAutoCorrelation(populatePlots.getLagsVsACFs())
                .setLagVsAutoCovariance(populatePlots.getLagsVsACVFs())
                .setLagVsPartialAutoCorrelation(populatePlots.getLagsVsPACFs());
        // The reduced form combines the non-seasonal AR coefficients with those of the first
        // seasonal set only, dropping the constant at index 0. It is stored on the result.
        double[] simpleARCoefficients = extractSimpleARCoefficients(result);
        int seasonalLag = extractSeasonalLag(result);
        double[] seasonalARCoefficients = extractSeasonalARCoefficients(result, seasonalLag);
        return result.setReducedFormARCoefficients(
                buildReducedFormARCoefficients(simpleARCoefficients, seasonalARCoefficients, seasonalLag));

    }

    /**
     * Performs ARIMA fitting.
     * @param series signal to perform arima
     * @param useConstant whether to prepend constant or not
     * @param controls IMAC orders at each application
     * @param maxControls Maximum IMAC orders
     * @param forecastPoints how many points to forecast
     * @param trendDifferencing Flag to detrend the signal instead of differencing it
     * @param optimizationStrategy which algorithm to employ for in finding phi and theta coefficients
     * @return ARIMA fit details
     * @throws MLException Thrown if runtime issues arise
     */
    public ARIMAFitDetails modelARIMA(double[] series, boolean useConstant, ARIMAControls controls, ARIMAControls maxControls, int forecastPoints,
                                      boolean trendDifferencing, ARIMAParameters.OptimizationStrategy optimizationStrategy) throws MLException {
        //Input sanity checks
        int observations = series.length;
        //Number of non seasonal controls points auto estimated from size of the signal and not form permutation of Controls.
        //It is automatically derived from length of the input signal.
        Integer maxLag = AutoCorrelationAnalysis.maxLag(observations);
        Integer maxOrderForAutoRegression = maxControls.getOrderForAutoRegression(), maxOrderForDifferencing = maxControls.getOrderForDifferencing();
        Integer maxOrderForMovingAverage = maxControls.getOrderForMovingAverage();
        Integer lag = controls.getLag();
        Integer orderForAutoRegression = controls.getOrderForAutoRegression();
        Integer orderForDifferencing = controls.getOrderForDifferencing();
        Integer orderForMovingAverage = controls.getOrderForMovingAverage();

        //Maximum possible number of Controls depends on length of input series.
        if (maxOrderForDifferencing == null) {
            //Differencing order can't be greater than 2, for practical purposes.
            maxOrderForDifferencing = Math.min(2, maxLag);
        } else {
            checkOrdersWithMaxLag(maxOrderForDifferencing, maxLag, "maxOrderForDifferencing");
        }
        checkOrdersWithMaxLag(orderForDifferencing, maxLag, "orderForDifferencing");
        double[] signal = null;
        ARIMAFitDetails arimaFitDetails = new ARIMAFitDetails();

        //Depending on whether trend differencing let signal to be differenced or not, anything beyond a point it should be mitigated.
        StationarityOperations stationarityOperations = new StationarityOperations().setLag(lag);
        //trendDifferencing boolean flag decides on whether to perform trend differencing or not.
        TrendHandler handler = null;
        if (trendDifferencing) {
            //If dataseries is stationary, there is no change.
            handler = new TrendHandler(series, false);
            signal = handler.isTrendDetected() ? handler.detrendWithoutScaling(series) : series;
            // Detrending replaces differencing, so the reported differencing order is 0 in this
            // branch.
            orderForDifferencing = 0;
        } else {
            if (orderForDifferencing == null) {
                signal = stationarityOperations.optimizeOrderForDifferencing(series, maxOrderForDifferencing);
                orderForDifferencing = stationarityOperations.getOrder();
            } else {
                stationarityOperations.setOrder(orderForDifferencing);
                signal = stationarityOperations.specificOrderDifferencing(series);
            }
            // Differencing shortens the signal, so maxLag is recomputed before the AR and MA
            // limits below are checked against it. The differencing order itself was checked
            // against the undifferenced length.
            maxLag = AutoCorrelationAnalysis.maxLag(signal.length);
        }

        // AR and MA terms are spaced by the seasonal lag only when differencing is in use, the lag
        // exceeds 1 and the differencing order is 0. In every other case consecutive lags are
        // used.
        int lagStep = (!trendDifferencing && lag != null && lag > 1 && orderForDifferencing != null && orderForDifferencing == 0) ? lag : 1;
        //Keeping the stationary signal as seasonality signal
        arimaFitDetails.setSeasonalitySignal(signal);
        //Constant/unit prepending indicator and its value
        double mean = 0.0;
        if (useConstant) {
            if (trendDifferencing) {
                BasicStatistics statistics = new BasicStatistics(signal);
                mean = statistics.getMean();
                statistics.meanCenteredSignal(signal);
            } else {
                // Mean centering works on signal in place. The removed mean is added back to every
                // estimate, forecasts included, in coreARIMA.
                stationarityOperations.meanCenteringSignal(signal);
                mean = stationarityOperations.getMean();
            }
        }
        /*
        Order based adjustments like trim of order for AR, MA done here.
         */
        //Check for validity of input controls, can't be more than length of the series
        if (maxOrderForAutoRegression == null) {
            //Order for Auto Regression can't be greater than 5, for practical purposes.
            maxOrderForAutoRegression = Math.min(5, maxLag);
        } else {
            checkOrdersWithMaxLag(maxOrderForAutoRegression, maxLag, "maxOrderForAutoRegression");
        }

        if (maxOrderForMovingAverage == null) {
            //MA order can't be greater than 5, for practical purposes.
            maxOrderForMovingAverage = Math.min(5, maxLag);
        } else {
            checkOrdersWithMaxLag(maxOrderForMovingAverage, maxLag, "maxOrderForMovingAverage");
        }

        checkOrdersWithMaxLag(orderForAutoRegression, maxLag, "orderForAutoRegression");
        checkOrdersWithMaxLag(orderForMovingAverage, maxLag, "orderForMovingAverage");

        //Apply ACF, ACVF, PACF on a given signal to get possible degree of freedom.
        /*
        Calculate propensity lag for Auto Regression and Moving average using ACF, ACVF, PACF plots.
         */
        AutoCorrelationAnalysis acAnalysis = new AutoCorrelationAnalysis();
        acAnalysis.populateAutoCorrelationAndCovariancePlots(signal);

        boolean zeroVariance = new BasicStatistics(signal).isZeroVariance();
        // ACF/PACF order selection runs only when at least one order is missing. Given orders are
        // kept as they are.
        if (orderForAutoRegression == null || orderForMovingAverage == null) {
            /*
             * Phi which is (1 x orderForAutoRegression) row matrix is a vector comprising of Auto Regressive coefficients,
             * Theta which is (1 x orderForMovingAverage) row matrix is a vector comprising of Moving Average coefficients.
             * Best possible candidate values for these two matrices can be calculated by computing ACF and PACF and deducing from their plots.
             */
            acAnalysis.optimizeOrdersForARandMA(signal);
            if (orderForAutoRegression == null) {
                // if flat signal, AR order = 0
                orderForAutoRegression = zeroVariance ? 0 : Math.min(acAnalysis.getOptimalOrderForAutoRegression(), maxOrderForAutoRegression);
            }
            if (orderForMovingAverage == null) {
                //if flat signal, MA order = 0
                orderForMovingAverage = zeroVariance ? 0 : Math.min(acAnalysis.getOptimalOrderForMovingAverage(), maxOrderForMovingAverage);
            }
        }

        //based on orderForAutoRegression, orderForMovingAverage, lag run
        switch (optimizationStrategy) {
            case HK_Algorithm:
                arimaFitDetails = hkARIMA(signal, orderForAutoRegression, orderForMovingAverage, orderForDifferencing, acAnalysis, lag, maxLag,
                        forecastPoints, zeroVariance, handler, stationarityOperations, mean, trendDifferencing, useConstant, optimizationStrategy, arimaFitDetails);
                break;
            default:
                // This branch writes the chosen orders into the caller's controls object. fitARIMA
                // reads that object back through getSimpleARIMAControls. The HK branch builds
                // fresh controls instead.
                ARIMAFitDetails fitDetails = coreARIMA(signal, orderForAutoRegression, orderForMovingAverage, acAnalysis, maxLag, forecastPoints,
                        zeroVariance, handler, stationarityOperations, mean, useConstant, trendDifferencing, lagStep, optimizationStrategy);
                arimaFitDetails.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
                        .setForecasts(fitDetails.getForecasts())
                        .setConstant(fitDetails.getConstant())
                        .setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
                        .setSimpleARIMAControls(controls.setLag(lag)
                                .setOrderForAutoRegression(orderForAutoRegression)
                                .setOrderForDifferencing(orderForDifferencing)
                                .setOrderForMovingAverage(orderForMovingAverage));
        }
        return arimaFitDetails;
    }


    /**
     * Searches AR and MA orders (each below 6 unless the initial orders are larger; AR orders the series is too short for,
     * 2·p &gt;= n, are skipped) by RMSE, starting from a few initial orders and moving to neighbouring orders while RMSE improves.
     */
    public ARIMAFitDetails hkARIMA(double[] series, Integer orderForAutoRegression, Integer orderForMovingAverage, Integer orderForDifferencing,
                                   AutoCorrelationAnalysis acAnalysis, Integer lag, Integer maxLag, int forecastPoints, boolean zeroVariance, TrendHandler handler,
                                   StationarityOperations stationarityOperations, double mean, boolean trendDifferencing, boolean useConstant,
                                   ARIMAParameters.OptimizationStrategy optimizationStrategy, ARIMAFitDetails arimaFitDetails) throws MLException {
        //Picking best auto regression and moving average orders from model fit
        List<int[]> hkARMAOrders = new ArrayList<>(HK_ARMA_INITIAL_ORDERS);
        hkARMAOrders.add(new int[]{orderForAutoRegression, orderForMovingAverage});
        // RMSE grid indexed by [AR order][MA order], orders 0..5 or up to the initial orders when
        // larger. A cell holding
        // positive infinity has not been fitted yet, so each order pair is fitted at most once.
        // This also skips an initial order that repeats another one.
        double[][] rmseMatrix = new double[Math.max(6, orderForAutoRegression + 1)][Math.max(6, orderForMovingAverage + 1)];
        //Used to access index in rmse matrix where certain computation is used, basically marking future moves
        //Positive infinity marks orders that are not evaluated yet
        for (int eachRow = 0; eachRow < rmseMatrix.length; eachRow++) {
            Arrays.fill(rmseMatrix[eachRow], Double.POSITIVE_INFINITY);
        }
        double minRMSE = Double.POSITIVE_INFINITY;
        int[] eachOrder;
        int minRMSEindex = -1;
        int hkARMAOrdersSize = hkARMAOrders.size();
        double[] signalDuplicate;
        ARIMAFitDetails fitDetails;
        for (int eachOrd = 0; eachOrd < hkARMAOrdersSize; eachOrd++) {
            eachOrder = hkARMAOrders.get(eachOrd);
            //Running each initial model
            if (rmseMatrix[eachOrder[0]][eachOrder[1]] == Double.POSITIVE_INFINITY && 2 * eachOrder[0] < series.length) {
                signalDuplicate = Arrays.copyOfRange(series, 0, series.length);
                //No further differencing. More stationary nature of data more accurate the results.
                fitDetails = coreARIMA(signalDuplicate, eachOrder[0], eachOrder[1], acAnalysis, maxLag, forecastPoints, zeroVariance, handler,
                        stationarityOperations, mean, useConstant, trendDifferencing, 1, optimizationStrategy);
                double eachOrderRMSE = fitDetails.getPerformanceIndicators().getRMSE();
                rmseMatrix[eachOrder[0]][eachOrder[1]] = eachOrderRMSE;
                if (eachOrderRMSE < minRMSE) {
                    minRMSE = eachOrderRMSE;
                    minRMSEindex = eachOrd;
                    arimaFitDetails.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
                            .setForecasts(fitDetails.getForecasts())
                            .setConstant(fitDetails.getConstant())
                            .setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
                            .setPerformanceIndicators(fitDetails.getPerformanceIndicators())
                            .setSimpleARIMAControls(new ARIMAControls().setLag(lag)
                                    .setOrderForAutoRegression(eachOrder[0])
                                    .setOrderForMovingAverage(eachOrder[1])
                                    .setOrderForDifferencing(orderForDifferencing));
                }
            }
        }
        //running best model until best results are obtained
        if (minRMSEindex < 0) {
            return arimaFitDetails;
        }
        int[] hkMinOrder = hkARMAOrders.get(minRMSEindex);
        List<int[]> nearbyOrders = findNearbyIndices(rmseMatrix.length, rmseMatrix[0].length, hkMinOrder[0], hkMinOrder[1]);
        boolean improved = true;
        int[] minOrder;
        // Hill climb over the eight neighbours of the current best cell. Because minRMSE tightens
        // during a sweep, the last improving neighbour is the best one found in it. The loop ends
        // when a sweep improves nothing, and it must end because each fit fills one of the
        // cells.
        while (improved) {
            improved = false;
            minOrder = null;
            for (int[] eachNearbyOrder : nearbyOrders) {
                if (rmseMatrix[eachNearbyOrder[0]][eachNearbyOrder[1]] == Double.POSITIVE_INFINITY && 2 * eachNearbyOrder[0] < series.length) {
                    signalDuplicate = Arrays.copyOfRange(series, 0, series.length);
                    //No further differencing. More stationary nature of data more accurate the results.
                    fitDetails = coreARIMA(signalDuplicate, eachNearbyOrder[0], eachNearbyOrder[1], acAnalysis, maxLag, forecastPoints, zeroVariance, handler,
                            stationarityOperations, mean, useConstant, trendDifferencing, 1, optimizationStrategy);
                    double eachNearbyOrderRMSE = fitDetails.getPerformanceIndicators().getRMSE();
                    rmseMatrix[eachNearbyOrder[0]][eachNearbyOrder[1]] = eachNearbyOrderRMSE;
                    if (eachNearbyOrderRMSE < minRMSE) {
                        minOrder = eachNearbyOrder;
                        minRMSE = eachNearbyOrderRMSE;
                        arimaFitDetails.setSeasonalityEstimate(fitDetails.getSeasonalityEstimate())
                                .setForecasts(fitDetails.getForecasts())
                                .setConstant(fitDetails.getConstant())
                                .setSimpleARIMASummary(fitDetails.getSimpleARIMASummary())
                                .setPerformanceIndicators(fitDetails.getPerformanceIndicators())
                                .setSimpleARIMAControls(new ARIMAControls().setLag(lag)
                                        .setOrderForAutoRegression(minOrder[0])
                                        .setOrderForMovingAverage(minOrder[1])
                                        .setOrderForDifferencing(orderForDifferencing));
                        improved = true;
                    }
                }
            }
            if (minOrder != null) {
                nearbyOrders = findNearbyIndices(rmseMatrix.length, rmseMatrix[0].length, minOrder[0], minOrder[1]);
            }
        }
        return arimaFitDetails;
    }

    /**
     * Fits AR and MA coefficients of the given orders, builds in-sample and forecast estimates and integrates them back to the original scale.
     */
    public ARIMAFitDetails coreARIMA(double[] signal, Integer orderForAutoRegression, Integer orderForMovingAverage, AutoCorrelationAnalysis acAnalysis,
                                     Integer maxLag, int forecastPoints, boolean zeroVariance, TrendHandler handler, StationarityOperations stationarityOperations,
                                     double mean, boolean useConstant, boolean trendDifferencing,
                                     int lagStep, ARIMAParameters.OptimizationStrategy optimizationStrategy) throws MLException {
        ARIMAFitDetails fitDetails = new ARIMAFitDetails();
        double[] coefficientsAR = new double[0];
        double[] residuals = new double[0];
        double[] stdErrorsAR = new double[0];
        double[] coefficientsMA = new double[0];
        double[] innovations = new double[0];
        double[] stdErrorsMA = new double[0];
        if (orderForAutoRegression > 0) {
            //seasonality handling
            AutoRegression autoRegression = new AutoRegression(signal, orderForAutoRegression, false, lagStep);
            coefficientsAR = autoRegression.getCoefficients(); /* constant followed by orderForAutoRegression coefficients */
            stdErrorsAR = autoRegression.getCoeffStdErrors();
            residuals = autoRegression.getResiduals();
            // A failed AR fit falls back to all-zero coefficients of length order + 1. The AR part
            // then adds nothing, but arma still skips p·lagStep warm-up points.
            if (coefficientsAR == null || coefficientsAR.length == 0) {
                coefficientsAR = new double[orderForAutoRegression + 1];
            }
            //Scaling down AR coefficients whose absolute sum approaches 1 to keep the process stationary
            if (coefficientsAR.length > 1) {
                double sumAbsPhi = 0.0;
                for (int i = 1; i < coefficientsAR.length; i++) {
                    sumAbsPhi += Math.abs(coefficientsAR[i]);
                }
                if (sumAbsPhi >= 0.99) {
                    double scale = 0.95 / sumAbsPhi;
                    for (int i = 1; i < coefficientsAR.length; i++) {
                        coefficientsAR[i] *= scale;
                    }
                }
            }
            if (stdErrorsAR == null || stdErrorsAR.length == 0) {
                stdErrorsAR = new double[orderForAutoRegression + 1];
            }
            if (residuals == null || residuals.length == 0) {
                residuals = signal;
            }
        }
        if (orderForMovingAverage > 0) {
            //Implementing Innovations algorithm to estimate optimal coefficients for MA
            InnovationsAlgorithm iA = new InnovationsAlgorithm();

            double[] acvfForFit = acAnalysis.getLagsVsACVFs();
            int maxLagForFit = maxLag;
            if (lagStep > 1) {
                maxLagForFit = seasonalMaxLag(orderForMovingAverage, maxLag, lagStep, signal.length);
                acvfForFit = seasonalAutoCovariance(signal, maxLagForFit, lagStep);
            }
            iA.estimateMAProcess(signal, acvfForFit, orderForMovingAverage, maxLagForFit, forecastPoints, coefficientsAR, lagStep);
            coefficientsMA = iA.getCoefficientsMA(); /* thetaN x orderForMovingAverage */
            stdErrorsMA = iA.getStdErrorsMA();
            innovations = iA.getInnovations(); //Not read by arma, whose MA terms use the model's own one-step errors.
            // A flat series gives no usable MA fit. Its one-step errors in arma are 0, so the MA
            // terms contribute nothing there.
            if (zeroVariance) {
                //zero variance series : NaN MA coefficients
                Arrays.fill(innovations, 0.0);
            }
        }
        // adding forecast
        int signalDimension = signal.length;
        int estimateDimension = signalDimension + forecastPoints;
        // Forecast slots start at zero and are filled by arma as it predicts.
        double[] signalCopy = new double[estimateDimension];
        System.arraycopy(signal, 0, signalCopy, 0, signalDimension);
        double[] estimates = arma(signalCopy, innovations, coefficientsAR, coefficientsMA, forecastPoints, lagStep);
        // The constant reported is the removed mean. The AR intercept at coefficientsAR[0] is
        // added separately inside arma.
        double constant = useConstant ? mean : 0.0;
        if (useConstant) {
            for (int eachObservation = 0; eachObservation < estimateDimension; eachObservation++) {
                estimates[eachObservation] += constant;
            }
        }
        // Estimates before integration or re-trending
        fitDetails.setSeasonalityEstimate(estimates);

        // Reconstitute tapped up estimates and signal to get actual.
        if (trendDifferencing) {
            //this ensures higher accuracy when dealing with stationary seasonality.
            estimates = handler.isTrendDetected() ? handler.retrendWithoutScaling(estimates) : estimates; //Integration
        } else {
            // Integration uses the lag and order that were set on this operator in modelARIMA. The
            // HK search shares the same operator for every candidate.
            estimates = stationarityOperations.integrate(estimates);
        }//This proceedure may cause 2 issues : Slow incremental trend is being added or decreased to signal re-trending ; if the series is long, it shall perform significant number of additions and subtraction
        for (int eachEstimate = 0; eachEstimate < estimateDimension; eachEstimate++) {
            estimates[eachEstimate] = MathUtils.fourDecimalFormat(estimates[eachEstimate]);
        }
        // For the HK search, RMSE is measured on the stationary scale before integration or
        // re-trending. All candidates are therefore scored against the same signal. The parameter
        // count is p + q plus one for the constant. The signal is mean centred, so the constant is
        // taken off the estimates before scoring.
        if (optimizationStrategy.equals(ARIMAParameters.OptimizationStrategy.HK_Algorithm)) {
            fitDetails.setPerformanceIndicators(new PerformanceIndicators(signal, Arrays.stream(fitDetails.getSeasonalityEstimate()).map(eachEstimate -> eachEstimate - constant).toArray(), false,
                    orderForAutoRegression + orderForMovingAverage + (useConstant ? 1 : 0)));
        }
        return fitDetails.setForecasts(estimates)
                .setConstant(constant)
                .setSimpleARIMASummary(new ARIMAFitDetails.ARIMASummary(
                        MathUtils.fourDecimalFormat(coefficientsAR),
                        MathUtils.fourDecimalFormat(coefficientsMA),
                        MathUtils.fourDecimalFormat(stdErrorsAR),
                        MathUtils.fourDecimalFormat(stdErrorsMA)
                ));
    }

    /**
     *  forecasted = constantForecast + armaForecast; constantForecast = arma[0] + arma[1]...arma[forecastPoints]
     * @param signal  == X = {0,0,0,....,X1,X2,X3...Xm,e1,e2...em} series of observations/variance
     * @param innovations not read: the MA terms use the errors of the model's own fitted values
     * @param coefficientsAR phi -Coefficients of AR
     * @param coefficientsMA theta -Coefficients of MA
     * @param forecastPoints how many future points to forecast
     * @param lagStep spacing between consecutive AR and MA terms
     * @return arma[]
     */
    protected static double[] arma(double[] signal, double[] innovations, double[] coefficientsAR, double[] coefficientsMA, int forecastPoints, int lagStep) {
        int totalDimension = signal.length;
        int sampleSize = totalDimension - forecastPoints;
        int orderForAR = coefficientsAR.length, orderForMA = coefficientsMA.length;
        int trueAROrder = orderForAR > 0 ? orderForAR - 1 : 0; //excludes constant

        // Points before this index have too little history for the AR and MA terms and are copied
        // from the signal. This also keeps every index read below non-negative. Example: AR order
        // 2 (three coefficients with the constant), MA order 1 and lagStep 12 copy the first 24
        // points.
        int firstFewObservations = Math.max(trueAROrder, orderForMA) * lagStep; //excludes initial innovations as forecast

        //This implements a equality of f(x) = phiIX(j-1) + thetaIe(i-1)
        double[] arma = new double[totalDimension];
        //No arma for first n observations as innovation e1,e2..en and theta is not present for first n
        // If series is stationary, these forecasts shall be set to the time series signal.
        for (int eachObservation = 0; eachObservation < firstFewObservations; eachObservation++) {
            arma[eachObservation] = signal[eachObservation];
        }
        // Arma starts from m + nPrev + 1, sums nPrev number of values for AR; [i.e startValStart -j to startValStart + nPrev] and MA[i.e startValStart -i to startValStart +n]
        double eachARsum = 0.0, eachMAsum = 0.0;
        for (int eachObservation = firstFewObservations; eachObservation < totalDimension; eachObservation++) {
            //Compute the contribution for AutoRegression
            //Spared constant from accounting as if they are present they are to be ignored, they need at prediction.// Every term added
            for (int eachAR = 0; eachAR < orderForAR - 1; eachAR++) {
                //phiX(m+1 - j); Read forward terms are never included for calculation of particular date. Added only at the end.
                eachARsum += coefficientsAR[eachAR + 1] * signal[eachObservation - (eachAR + 1) * lagStep];
            }
            // The MA terms read the model's own one-step errors, observed minus fitted. They are 0
            // over the copied first points and over the forecast, where the signal holds arma.
            for (int eachMA = 0; eachMA < orderForMA; eachMA++) {
                //thetaI(e) = e(m+1-n);
                int past = eachObservation - (eachMA + 1) * lagStep;
                eachMAsum += coefficientsMA[eachMA] * (signal[past] - arma[past]);
            }
            //X(m+1)=Σj=1p φj X(m+1−j)+e(m+1)+Σi=1q Ρ*i e(m+1−i)
            //Coefficient for AutoRegression constant, which has no cross correlation is zeroth term.
            arma[eachObservation] = eachARsum + eachMAsum + (orderForAR > 0 ? coefficientsAR[0] : 0.0);
            if (eachObservation >= sampleSize) {
                // Model estimates shall be fed to the series so that future estimates perform on predictions
                int horizonStep = eachObservation - sampleSize + 1;
                // The damping factor is 0.98^h at forecast step h, e.g. 0.98 at step 1 and about
                // 0.817 at step 10. The damped value is written back into signal, so later
                // forecast steps read the damped predictions.
                arma[eachObservation] *= Math.pow(0.98, horizonStep);//Mean reversion
                signal[eachObservation] = arma[eachObservation];
            }
            eachARsum = eachMAsum = 0.0;
        }
        return arma;
    }

    private static int seasonalMaxLag(int orderForMovingAverage, int maxLag, int lagStep, int signalLength) {
        // Number of whole seasonal steps the data can hold, never below the MA order. Example: q =
        // 2, maxLag = 10, lagStep = 12, length 50 gives min(10, 49 / 12 = 4) = 4.
        int dataBound = Math.max(orderForMovingAverage, (signalLength - 1) / lagStep);
        return Math.max(orderForMovingAverage, Math.min(maxLag, dataBound));
    }

    private static double[] seasonalAutoCovariance(double[] signal, int maxLag, int lagStep) {
        int observations = signal.length;
        double mean = 0.0;
        for (double eachValue : signal) {
            mean += eachValue;
        }
        mean = mean / observations;
        double[] acvf = new double[maxLag + 1];
        for (int eachLag = 0; eachLag <= maxLag; eachLag++) {
            // Autocovariance at physical lag k·lagStep, divided by the full length n rather than n
            // - k. This is the usual biased estimator. Lags at or beyond n sum nothing and give 0.
            int physicalLag = eachLag * lagStep;
            double sum = 0.0;
            for (int eachObservation = physicalLag; eachObservation < observations; eachObservation++) {
                sum += (signal[eachObservation] - mean) * (signal[eachObservation - physicalLag] - mean);
            }
            acvf[eachLag] = sum / observations;
        }
        return acvf;
    }

    private static double[] extractSimpleARCoefficients(ARIMAFitDetails fitDetails) {
        ARIMAFitDetails.ARIMASummary simpleARIMASummary = fitDetails.getSimpleARIMASummary();
        if (simpleARIMASummary == null) {
            return new double[0];
        }
        double[] autoRegressionCoefficients = simpleARIMASummary.getAutoRegressionCoefficients();
        if (autoRegressionCoefficients == null || autoRegressionCoefficients.length <= 1) {
            return new double[0];
        }
        return Arrays.copyOfRange(autoRegressionCoefficients, 1, autoRegressionCoefficients.length);
    }

    private static int extractSeasonalLag(ARIMAFitDetails fitDetails) {
        ARIMAControls[] seasonalARIMAControls = fitDetails.getSeasonalARIMAControls();
        if (seasonalARIMAControls == null || seasonalARIMAControls.length == 0 || seasonalARIMAControls[0] == null) {
            return 0;
        }
        Integer seasonalLag = seasonalARIMAControls[0].getLag();
        // A lag of 1 or less, or a missing lag, counts as non-seasonal and gives 0.
        return seasonalLag != null && seasonalLag > 1 ? seasonalLag : 0;
    }

    private static double[] extractSeasonalARCoefficients(ARIMAFitDetails fitDetails, int seasonalLag) {
        if (seasonalLag <= 1) {
            return new double[0];
        }
        ARIMAFitDetails.ARIMASummary[] seasonalARIMASummary = fitDetails.getSeasonalARIMASummary();
        if (seasonalARIMASummary == null || seasonalARIMASummary.length == 0 || seasonalARIMASummary[0] == null) {
            return new double[0];
        }
        double[] autoRegressionCoefficients = seasonalARIMASummary[0].getAutoRegressionCoefficients();
        if (autoRegressionCoefficients == null || autoRegressionCoefficients.length <= 1) {
            return new double[0];
        }
        return Arrays.copyOfRange(autoRegressionCoefficients, 1, autoRegressionCoefficients.length);
    }

    // Expands the product of the simple and seasonal AR polynomials into a single AR coefficient vector
    private static double[] buildReducedFormARCoefficients(double[] simpleARCoefficients, double[] seasonalARCoefficients, int seasonalLag) {
        if (seasonalARCoefficients.length == 0 || seasonalLag <= 1) {
            return simpleARCoefficients;
        }
        // Length p + P·s covers the highest cross lag P·s + p, so every product term has a slot.
        // When s ≤ p, seasonal terms overlap simple lags and are added into them.
        int maxLag = simpleARCoefficients.length + seasonalARCoefficients.length * seasonalLag;
        double[] reducedForm = new double[maxLag];
        System.arraycopy(simpleARCoefficients, 0, reducedForm, 0, simpleARCoefficients.length);

        for (int eachSeasonalOrder = 0; eachSeasonalOrder < seasonalARCoefficients.length; eachSeasonalOrder++) {
            int seasonalLagIndex = (eachSeasonalOrder + 1) * seasonalLag - 1;
            reducedForm[seasonalLagIndex] += seasonalARCoefficients[eachSeasonalOrder];
            for (int eachAROrder = 0; eachAROrder < simpleARCoefficients.length; eachAROrder++) {
                int crossLagIndex = seasonalLagIndex + eachAROrder + 1;
                if (crossLagIndex < maxLag) {
                    reducedForm[crossLagIndex] -= seasonalARCoefficients[eachSeasonalOrder] * simpleARCoefficients[eachAROrder];
                }
            }
        }
        return reducedForm;
    }

    private static void validateExogenousVariables(double[][] exogenousVariables, double[][] futureExogenousVariables,
                                                   int sampleSize, int forecastPoints) throws MLException {
        if (exogenousVariables == null || exogenousVariables.length == 0) {
            // Future regressors without past regressors cannot be used and are rejected.
            if (futureExogenousVariables != null && futureExogenousVariables.length > 0) {
                throw new MLException(StatusCode.BAD_REQUEST,
                        "4213, future Exogenous Variables cannot be set when exog is empty !", null);
            }
            return;
        }
        for (int eachRegressor = 0; eachRegressor < exogenousVariables.length; eachRegressor++) {
            // Each past regressor row must be non-null and as long as the series. Future rows are
            // optional, but when given there must be one per past row, each of length
            // forecastPoints.
            if (exogenousVariables[eachRegressor] == null || exogenousVariables[eachRegressor].length != sampleSize) {
                throw new MLException(StatusCode.BAD_REQUEST,
                        "4210, Each exogenous sample must match in-sample series length !", null);
            }
        }
        if (futureExogenousVariables == null || futureExogenousVariables.length == 0) {
            return;
        }
        if (futureExogenousVariables.length != exogenousVariables.length) {
            throw new MLException(StatusCode.BAD_REQUEST,
                    "4211, futureExog must be set for every exog row when forecastPoints > 0 !", null);
        }
        for (int eachRegressor = 0; eachRegressor < futureExogenousVariables.length; eachRegressor++) {
            if (futureExogenousVariables[eachRegressor] == null
                    || futureExogenousVariables[eachRegressor].length != forecastPoints) {
                throw new MLException(StatusCode.BAD_REQUEST,
                        "4212, Each futureExog row must match forecastPoints !", null);
            }
        }
    }

    private static double[][] mergeExogenousVariablesForForecast(double[][] pastExogenousVariables,
                                                                 double[][] futureExogenousVariables,
                                                                 int forecastPoints) {
        if (pastExogenousVariables == null || pastExogenousVariables.length == 0) {
            return null;
        }
        // All past rows were validated to the same length, so row 0 gives the sample size. Missing
        // future values stay zero.
        int sampleSize = pastExogenousVariables[0].length;
        int totalLength = sampleSize + Math.max(forecastPoints, 0);
        double[][] exogenousVariables = new double[pastExogenousVariables.length][totalLength];
        for (int eachRegressor = 0; eachRegressor < pastExogenousVariables.length; eachRegressor++) {
            System.arraycopy(pastExogenousVariables[eachRegressor], 0, exogenousVariables[eachRegressor], 0, sampleSize);
            if (forecastPoints > 0 && futureExogenousVariables != null
                    && futureExogenousVariables.length > eachRegressor) {
                System.arraycopy(futureExogenousVariables[eachRegressor], 0,
                        exogenousVariables[eachRegressor], sampleSize, forecastPoints);
            }
        }
        return exogenousVariables;
    }

    private static double[][] performDifferenceExogenous(double[][] exogenousVariables, int lag, int order)
            throws MLException {
        if (exogenousVariables == null || exogenousVariables.length == 0 || order <= 0) {
            return MatrixUtils.copy(exogenousVariables);
        }
        double[][] differenced = new double[exogenousVariables.length][];
        for (int eachRegressor = 0; eachRegressor < exogenousVariables.length; eachRegressor++) {
            // A new operator per row keeps each row's differencing state separate.
            StationarityOperations exogOperations = new StationarityOperations()
                    .setLag(lag)
                    .setOrder(order);
            differenced[eachRegressor] = exogOperations.specificOrderDifferencing(exogenousVariables[eachRegressor]);
        }
        return differenced;
    }

    private static double[] computeCurrentExogContributionForRegressorMajor(double[][] exogByRegressor,
                                                                            double[] exogenousCoefficients) {
        if (exogByRegressor == null || exogByRegressor.length == 0
                || exogenousCoefficients == null || exogenousCoefficients.length == 0) {
            return new double[0];
        }
        // Output length follows row 0. Only the first min(rows, coefficients) regressors are used,
        // null rows are skipped and shorter rows contribute over their own length. Example:
        // coefficients {2, -1} with rows {1, 2} and {3, 3} give {-1, 1}.
        int length = exogByRegressor[0].length;
        double[] contribution = new double[length];
        int regressorsCount = Math.min(exogByRegressor.length, exogenousCoefficients.length);
        for (int r = 0; r < regressorsCount; r++) {
            double[] eachExog = exogByRegressor[r];
            if (eachExog == null) {
                continue;
            }
            int seriesLen = Math.min(length, eachExog.length);
            for (int eachIndex = 0; eachIndex < seriesLen; eachIndex++) {
                contribution[eachIndex] += exogenousCoefficients[r] * eachExog[eachIndex];
            }
        }
        return contribution;
    }

    /**Checks if order crosses maxLag
     *
     * @param order Order to check with maxLag
     * @param maxLag Max possible order
     * @param orderName Name of the order used in the error message
     * @throws MLException will be thrown if order is greater than maxLag
     */
    protected static void checkOrdersWithMaxLag(Integer order, int maxLag, String orderName) throws MLException {
        // A null order means it is to be estimated and always passes. An order equal to maxLag is
        // allowed.
        if ((order != null && order > maxLag)) {
            throw new MLException(StatusCode.BAD_REQUEST, "4070, Incompatible " + orderName + ", maximum possible is " + maxLag, null);
        }
    }

    private static List<int[]> findNearbyIndices(int maxRow, int maxCol, int row, int col) {
        List<int[]> nearbyIndices = new ArrayList<>();
        int[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
        for (int[] direction : directions) {
            int newRow = row + direction[0];
            int newCol = col + direction[1];
            // Neighbours are clipped to the grid, so a corner cell such as (0, 0) yields only
            // three.
            if (newRow >= 0 && newRow < maxRow && newCol >= 0 && newCol < maxCol) {
                nearbyIndices.add(new int[]{newRow, newCol});
            }
        }

        return nearbyIndices;
    }

    /**
     *
     * @param ground series 1
     * @param estimates series 1 estimates
     * @return residuals series obtained by subtracting estimate from ground truth
     */
    private double[] residual(double[] ground, double[] estimates) {
        // The output follows the ground length, so estimates must be at least as long. Their
        // forecast tail is ignored.
        int residualLength = ground.length;
        double[] residuals = new double[residualLength];
        for (int eachResidualRow = 0; eachResidualRow < residualLength; eachResidualRow++) {
            residuals[eachResidualRow] = ground[eachResidualRow] - estimates[eachResidualRow];
        }
        return residuals;
    }
}
