package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

/**
 * Accuracy of one fit. The estimates hold the fitted history followed by the forecast (n + h):
 * the fit is measured over the first actual.length estimates, the forecast part sets the length
 * of the prediction margins. Every figure except getRMSE and the WMAPD is finite.
 */
public class PerformanceIndicators {

    // Confidence levels of the margins, as in the in-history analogue of ForecastHandler.
    private static final double[] CONFIDENCE_LEVELS = {70.0, 75.0, 80.0, 85.0, 90.0, 95.0, 99.0};
    // Floor of the mean squared error, relative to the mean square of the actuals, so a perfect
    // fit keeps a finite log-likelihood, AICc and BIC.
    private static final double RELATIVE_MSE_FLOOR = 1e-12;
    private static final double HIGH_QUALITY_ACCURACY = 90.0;
    private static final double MEDIUM_QUALITY_ACCURACY = 75.0;

    private double rmse;
    private double rmseForComparison;
    private double aicc;
    private double bic;
    private double mapdBasedAccuracy;
    private double wmapd;
    private double wmapdBasedAccuracy;
    private double leps;
    private double lepsBasedAccuracy;
    private String forecastQuality;
    private JSONObject confidenceMargins;
    private JSONObject predictionMargins;
    private JSONObject flatPredictionMargins;

    /**
     * @param actual the series the model was fitted to (n values)
     * @param estimates fitted values for the n instants, then the h forecasts
     * @param seasonalModel true for seasonal models (seasonal ARIMA, the frequency-domain model): such a
     *            model fills its first season from the data itself (a seasonally differenced
     *            ARIMA gives back the first lag values unchanged), so the leading run of
     *            estimates equal to the actuals is a warm-up and is left out of the comparison
     *            score getRMSEForComparison (never more than half the series); the other figures
     *            use all n instants
     * @param parameterCount parameters the model estimated (0 for a naive forecast)
     */
    public PerformanceIndicators(double[] actual, double[] estimates, boolean seasonalModel, int parameterCount) {
        int instants = Math.min(actual.length, estimates.length);
        int horizon = Math.max(0, estimates.length - actual.length);
        int parameters = Math.max(0, parameterCount);

        double sse = 0.0;
        double meanSquare = 0.0;
        double absoluteErrors = 0.0;
        double absoluteActuals = 0.0;
        double percentageDeviations = 0.0;
        int nonZeroActuals = 0;
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            double error = actual[eachIndex] - estimates[eachIndex];
            sse += error * error;
            meanSquare += actual[eachIndex] * actual[eachIndex] / instants;
            absoluteErrors += Math.abs(error);
            absoluteActuals += Math.abs(actual[eachIndex]);
            if (actual[eachIndex] != 0.0) {
                percentageDeviations += Math.abs(error / actual[eachIndex]);
                nonZeroActuals++;
            }
        }
        boolean finiteFit = Double.isFinite(sse);

        this.rmse = (instants == 0) ? 0.0 : Math.sqrt(sse / instants);

        // Comparison score: the residual standard error sqrt(SSE / (n - k)), i.e. the RMSE
        // corrected for the parameters the model spent, so every model family is scored alike
        // (lower wins). A non-finite fit scores +Infinity and loses every competition.
        int warmUp = 0;
        if (seasonalModel) {
            while (warmUp < instants / 2 && actual[warmUp] == estimates[warmUp]) {
                warmUp++;
            }
        }
        int scoredInstants = instants - warmUp;
        this.rmseForComparison = finiteFit ? Math.sqrt(sse / Math.max(1, scoredInstants - parameters)) : Double.POSITIVE_INFINITY;

        // Information criteria from the Gaussian likelihood, with the variance floored.
        double mse = (instants == 0) ? 0.0 : sse / instants;
        double mseFloor = RELATIVE_MSE_FLOOR * Math.max(1.0, meanSquare);
        double logMSE = Math.log(Double.isFinite(mse) ? Math.max(mse, mseFloor) : Double.MAX_VALUE);
        if (instants == 0) {
            this.aicc = 0.0;
            this.bic = 0.0;
        } else {
            this.aicc = instants * logMSE + 2.0 * parameters + (2.0 * parameters * (parameters + 1)) / Math.max(1, instants - parameters - 1);
            this.bic = instants * logMSE + parameters * Math.log(instants);
        }

        // MAPD over the non-zero actuals; without any, a perfect fit is 100 % accurate and any
        // other 0 %.
        if (nonZeroActuals > 0) {
            this.mapdBasedAccuracy = accuracy(100.0 * percentageDeviations / nonZeroActuals);
        } else {
            this.mapdBasedAccuracy = (absoluteErrors == 0.0) ? 100.0 : 0.0;
        }
        if (absoluteActuals > 0.0) {
            this.wmapd = 100.0 * absoluteErrors / absoluteActuals;
        } else {
            this.wmapd = (absoluteErrors == 0.0) ? 0.0 : Double.POSITIVE_INFINITY;
        }
        this.wmapdBasedAccuracy = accuracy(this.wmapd);

        // LEPS: mean distance between estimate and actual in the probability space of the
        // actuals' empirical distribution (mid-rank CDF), in [0, 1].
        double lepsSum = 0.0;
        double[] sortedActuals = Arrays.copyOf(actual, instants);
        Arrays.sort(sortedActuals);
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            double estimate = Double.isNaN(estimates[eachIndex]) ? Double.POSITIVE_INFINITY : estimates[eachIndex];
            lepsSum += Math.abs(empiricalCDF(sortedActuals, estimate) - empiricalCDF(sortedActuals, actual[eachIndex]));
        }
        this.leps = (instants == 0) ? 0.0 : lepsSum / instants;
        this.lepsBasedAccuracy = 100.0 * (1.0 - this.leps);

        // Quality from the weaker of the two accuracies: close in value (WMAPD, which a high
        // level flatters) and in rank (LEPS, blind to the level).
        double qualityAccuracy = Math.min(this.wmapdBasedAccuracy, this.lepsBasedAccuracy);
        this.forecastQuality = (qualityAccuracy >= HIGH_QUALITY_ACCURACY) ? "High"
                : ((qualityAccuracy >= MEDIUM_QUALITY_ACCURACY) ? "Medium" : "Low");

        // Margins from the residual standard error sigma = sqrt(SSE / (n - k)) and the two-sided
        // normal quantile z of each level: confidence margin z * sigma / sqrt(n) (the fitted
        // level), prediction margin z * sigma * sqrt(1 + 1 / n) (one new observation), flat
        // prediction margins z * sigma * sqrt(k * (1 + 1 / n)) for forecast steps k = 1..h.
        double sigma = finiteFit ? Math.sqrt(sse / Math.max(1, instants - parameters)) : 0.0;
        double sampleFactor = (instants == 0) ? 1.0 : 1.0 / instants;
        NormalDistribution normal = new NormalDistribution();
        this.confidenceMargins = new JSONObject();
        this.predictionMargins = new JSONObject();
        this.flatPredictionMargins = new JSONObject();
        for (double eachLevel : CONFIDENCE_LEVELS) {
            double z = normal.inverseCumulativeProbability(0.5 + eachLevel / 200.0);
            String key = String.valueOf(eachLevel);
            this.confidenceMargins.put(key, round(z * sigma * Math.sqrt(sampleFactor)));
            this.predictionMargins.put(key, round(z * sigma * Math.sqrt(1.0 + sampleFactor)));
            JSONArray stepMargins = new JSONArray();
            for (int eachStep = 1; eachStep <= horizon; eachStep++) {
                stepMargins.put(round(z * sigma * Math.sqrt(eachStep * (1.0 + sampleFactor))));
            }
            this.flatPredictionMargins.put(key, stepMargins);
        }
    }

    /**
     * Gaussian log-likelihood of the residuals actual - estimates at the maximum-likelihood
     * variance SSE / n: -n / 2 * (ln(2 * pi * SSE / n) + 1); higher is better. The variance is
     * floored so a perfect fit stays finite, and non-finite estimates give -Infinity (the worst
     * score). Only invalid input (null, empty, different lengths) throws.
     */
    public static double computeLogLikelihood(double[] actual, double[] estimates) throws MLException {
        if (actual == null || estimates == null || actual.length == 0 || actual.length != estimates.length) {
            throw new MLException(StatusCode.BAD_REQUEST, "4014, Actuals and estimates must be non-empty and of the same length for the log-likelihood !", null);
        }
        int instants = actual.length;
        double sse = 0.0;
        double meanSquare = 0.0;
        for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
            double error = actual[eachIndex] - estimates[eachIndex];
            sse += error * error;
            meanSquare += actual[eachIndex] * actual[eachIndex] / instants;
        }
        if (!Double.isFinite(sse)) {
            return Double.NEGATIVE_INFINITY;
        }
        double variance = Math.max(sse / instants, RELATIVE_MSE_FLOOR * Math.max(1.0, meanSquare));
        return -0.5 * instants * (Math.log(2.0 * Math.PI * variance) + 1.0);
    }

    public double getRMSE() {
        return rmse;
    }

    public double getRMSEForComparison() {
        return rmseForComparison;
    }

    public double getAICc() {
        return aicc;
    }

    public double getBIC() {
        return bic;
    }

    public double getMAPDBasedAccuracy() {
        return mapdBasedAccuracy;
    }

    public double getWMAPD() {
        return wmapd;
    }

    public double getWMAPDBasedAccuracy() {
        return wmapdBasedAccuracy;
    }

    public double getLEPS() {
        return leps;
    }

    public double getLEPSBasedAccuracy() {
        return lepsBasedAccuracy;
    }

    public String getForecastQuality() {
        return forecastQuality;
    }

    public JSONObject getConfidenceMargins() {
        return confidenceMargins;
    }

    public JSONObject getPredictionMargins() {
        return predictionMargins;
    }

    public JSONObject getFlatPredictionMargins() {
        return flatPredictionMargins;
    }

    /**
     * Copy with every margin passed through the given operator (PostProcess applies the output
     * constraints with it); the other figures are shared.
     */
    PerformanceIndicators withAdjustedMargins(DoubleUnaryOperator adjustment) {
        PerformanceIndicators adjusted = new PerformanceIndicators(this);
        adjusted.confidenceMargins = adjustMargins(confidenceMargins, adjustment);
        adjusted.predictionMargins = adjustMargins(predictionMargins, adjustment);
        adjusted.flatPredictionMargins = adjustMargins(flatPredictionMargins, adjustment);
        return adjusted;
    }

    private PerformanceIndicators(PerformanceIndicators source) {
        this.rmse = source.rmse;
        this.rmseForComparison = source.rmseForComparison;
        this.aicc = source.aicc;
        this.bic = source.bic;
        this.mapdBasedAccuracy = source.mapdBasedAccuracy;
        this.wmapd = source.wmapd;
        this.wmapdBasedAccuracy = source.wmapdBasedAccuracy;
        this.leps = source.leps;
        this.lepsBasedAccuracy = source.lepsBasedAccuracy;
        this.forecastQuality = source.forecastQuality;
    }

    private static JSONObject adjustMargins(JSONObject margins, DoubleUnaryOperator adjustment) {
        JSONObject adjusted = new JSONObject();
        for (String eachLevel : margins.keySet()) {
            Object value = margins.get(eachLevel);
            if (value instanceof JSONArray) {
                JSONArray steps = (JSONArray) value;
                JSONArray adjustedSteps = new JSONArray();
                for (int eachStep = 0; eachStep < steps.length(); eachStep++) {
                    adjustedSteps.put(adjustment.applyAsDouble(steps.getDouble(eachStep)));
                }
                adjusted.put(eachLevel, adjustedSteps);
            } else {
                adjusted.put(eachLevel, adjustment.applyAsDouble(margins.getDouble(eachLevel)));
            }
        }
        return adjusted;
    }

    private static double accuracy(double percentageError) {
        return Double.isFinite(percentageError) ? Math.max(0.0, 100.0 - percentageError) : 0.0;
    }

    // Mid-rank empirical CDF: (count below + half the count equal) / n, by binary search.
    private static double empiricalCDF(double[] sortedValues, double value) {
        int below = firstIndexNotBelow(sortedValues, value, false);
        int belowOrEqual = firstIndexNotBelow(sortedValues, value, true);
        return (below + 0.5 * (belowOrEqual - below)) / sortedValues.length;
    }

    // First index whose value is >= value (> value when inclusive), i.e. the count before it.
    private static int firstIndexNotBelow(double[] sortedValues, double value, boolean inclusive) {
        int low = 0;
        int high = sortedValues.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sortedValues[middle] < value || (inclusive && sortedValues[middle] == value)) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private static double round(double value) {
        return Double.isFinite(value) ? Math.round(value * 10000.0) / 10000.0 : 0.0;
    }
}
