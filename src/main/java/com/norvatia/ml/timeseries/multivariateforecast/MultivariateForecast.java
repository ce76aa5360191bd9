/*
 * Holds the results of a forecast run over several series and turns them into JSON. The
 * constructors take the timeline, the estimate matrix (rows are time steps, columns are series),
 * optional post-processed predictions, the refined series and one Forecast per series. Fluent
 * setters then fill the remaining metadata and return this, so calls can be chained. toJSON only
 * reads this state, and in multivariate mode it needs forecastPoints and multivariateForecastModel
 * set first. It writes one object per series, keyed by a 1-based index, plus an optional trailing
 * block of exogenous forecasts.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.utils.MatrixUtils;
import com.norvatia.ml.wrapper.util.MathUtils;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultivariateForecast {

	private JSONArray forecastVsTime = null;
	private int[] optimalLags = null;
	/**
	 * Rows are time steps and columns are series. The last forecastPoints rows are reported as
	 * forecasts when postProcessedPredictions is null, and every row is reported as estimates.
	 */
	private double[][] estimateMatrix = null;
	private double[][] refinedSeries = null;
	/**
	 * Same layout as estimateMatrix. When non-null, it replaces estimateMatrix as the source of
	 * the "forecasts" slice.
	 */
	private double[][] postProcessedPredictions = null;

	/**
	 * One Forecast per series. Its length sets how many per-series JSON entries toJSON writes, so
	 * both matrices need at least that many columns.
	 */
	private Forecast[] eachSeriesPI = null;
	private double consolidatedAIC = 0.0d;

	/**
	 * Shared lag, reported only when optimalLags is null.
	 */
	private int optimalLag = 0;
	private int maxLag = 0;
	private int trainSplit = 0;
	/**
	 * Number of trailing rows treated as forecasts. For example, a 100-row matrix with 12 points
	 * is sliced from start row 88.
	 */
	private int forecastPoints = 0;
	private long interval = 0l;
	private long lastTimeStamp = 0l;
	private RealMatrix[] fevd = null;

	private MultivariateForecastModel multivariateForecastModel = null;

	/**
	 * Chooses between the two JSON layouts in toJSON: full metrics from the matrices, or
	 * per-series model details.
	 */
	private boolean isMultivariate = true;
	private boolean performedSTLDecomposition = false;

	/**
	 * Each row holds the forecasts of one exogenous series. They are written after all per-series
	 * entries.
	 */
	private double[][] forecastedExogSeries = null;

	/**
	 * Leaves optimalLags null, so toJSON reports the single optimalLag for every series.
	 */
	public MultivariateForecast(JSONArray forecastVsTime, double[][] estimateMatrix, double[][] postProcessedPredictions,
			double[][] refinedSeries, Forecast[] eachForecast) {
		this.forecastVsTime = forecastVsTime;
		this.estimateMatrix = estimateMatrix;
		this.postProcessedPredictions = postProcessedPredictions;
		this.refinedSeries = refinedSeries;
		this.eachSeriesPI = eachForecast;
	}

	/**
	 * Takes one lag per series, indexed by column. It must have at least as many entries as
	 * eachForecast.
	 */
	public MultivariateForecast(JSONArray forecastVsTime, double[][] estimateMatrix, double[][] postProcessedPredictions,
			double[][] refinedSeries, Forecast[] eachForecast, int[] optimalLags) {
		this.forecastVsTime = forecastVsTime;
		this.estimateMatrix = estimateMatrix;
		this.postProcessedPredictions = postProcessedPredictions;
		this.refinedSeries = refinedSeries;
		this.eachSeriesPI = eachForecast;
		this.optimalLags = optimalLags;
	}

	public int getForecastPoints() {
		return forecastPoints;
	}

	/**
	 * Every setter returns this, so a result can be built in one chained expression after
	 * construction.
	 */
	public MultivariateForecast setForecastPoints(int forecastPoints) {
		this.forecastPoints = forecastPoints;
		return this;
	}

	public long getLastTimeStamp() {
		return lastTimeStamp;
	}

	public MultivariateForecast setLastTimeStamp(long lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public MultivariateForecast setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public boolean isMultivariate() {
		return isMultivariate;
	}

	public MultivariateForecast setMultivariate(boolean isMultivariate) {
		this.isMultivariate = isMultivariate;
		return this;
	}

	public boolean isPerformedSTLDecomposition() {
		return performedSTLDecomposition;
	}

	public MultivariateForecast setPerformedSTLDecomposition(boolean performedSTLDecomposition) {
		this.performedSTLDecomposition = performedSTLDecomposition;
		return this;
	}

	public int getTrainSplit() {
		return trainSplit;
	}

	public MultivariateForecast setTrainSplit(int trainSplit) {
		this.trainSplit = trainSplit;
		return this;
	}

	public double[][] getRefinedSeries() {
		return refinedSeries;
	}

	public MultivariateForecast setRefinedSeries(double[][] refinedSeries) {
		this.refinedSeries = refinedSeries;
		return this;
	}

	public int getMaxLag() {
		return maxLag;
	}

	public MultivariateForecast setMaxLag(int maxLag) {
		this.maxLag = maxLag;
		return this;
	}

	public int getOptimalLag() {
		return optimalLag;
	}

	public MultivariateForecast setOptimalLag(int optimalLag) {
		this.optimalLag = optimalLag;
		return this;
	}

	public JSONArray getForecastVsTime() {
		return forecastVsTime;
	}

	public MultivariateForecast setForecastVsTime(JSONArray forecastVsTime) {
		this.forecastVsTime = forecastVsTime;
		return this;
	}

	public double[][] getEstimateMatrix() {
		return estimateMatrix;
	}

	public MultivariateForecast setEstimateMatrix(double[][] estimateMatrix) {
		this.estimateMatrix = estimateMatrix;
		return this;
	}

	public Forecast[] getEachSeriesPI() {
		return eachSeriesPI;
	}

	public MultivariateForecast setEachSeriesPI(Forecast[] eachSeriesPI) {
		this.eachSeriesPI = eachSeriesPI;
		return this;
	}

	public double getConsolidatedAIC() {
		return consolidatedAIC;
	}

	public MultivariateForecast setConsolidatedAIC(double consolidatedAIC) {
		this.consolidatedAIC = consolidatedAIC;
		return this;
	}

	public int[] getOptimalLags() {
		return optimalLags;
	}

	public MultivariateForecast setOptimalLags(int[] optimalLags) {
		this.optimalLags = optimalLags;
		return this;
	}

	public RealMatrix[] getFevd() {
		return fevd;
	}

	public MultivariateForecast setFevd(RealMatrix[] fevd) {
		this.fevd = fevd;
		return this;
	}

	public double[][] getPostProcessedPredictions() {
		return postProcessedPredictions;
	}

	public MultivariateForecast setPostProcessedPredictions(double[][] postProcessedPredictions) {
		this.postProcessedPredictions = postProcessedPredictions;
		return this;
	}

	public double[][] getForecastedExogSeries() {
		return forecastedExogSeries;
	}

	public MultivariateForecast setForecastedExogSeries(double[][] forecastedExogSeries) {
		this.forecastedExogSeries = forecastedExogSeries;
		return this;
	}

	public MultivariateForecastModel getMultivariateForecastModel() {
		return multivariateForecastModel;
	}

	public MultivariateForecast setMultivariateForecastModel(MultivariateForecastModel multivariateForecastModel) {
		this.multivariateForecastModel = multivariateForecastModel;
		return this;
	}

	/**
	 * Builds the result array. Element i holds {"i+1": metrics} for column i, and one extra
	 * {"exogenousVariables": [...]} element is added when exogenous forecasts exist.
	 */
	public JSONArray toJSON() throws JSONException {

		JSONArray forecastResult = new JSONArray();
		JSONObject json = null;

		for (int eachColumns = 0; eachColumns < eachSeriesPI.length; eachColumns++) {

			// A fresh object per series, so keys from one branch or one series never leak into the
			// next.
			json = new JSONObject();
			if (isMultivariate) {

				// org.json rejects NaN and infinite numbers on put. That is why rmse, wmapd and
				// the accuracies are swapped for sentinels below when they are not finite.
				double rmse = eachSeriesPI[eachColumns].getPerformanceIndicators().getRMSE();
				double aicc = eachSeriesPI[eachColumns].getPerformanceIndicators().getAICc();
				double bic = eachSeriesPI[eachColumns].getPerformanceIndicators().getBIC();
				double mapdBasedAccuracy = eachSeriesPI[eachColumns].getPerformanceIndicators().getMAPDBasedAccuracy();
				double wmapd = eachSeriesPI[eachColumns].getPerformanceIndicators().getWMAPD();
				double wmapdBasedAccuracy = eachSeriesPI[eachColumns].getPerformanceIndicators()
						.getWMAPDBasedAccuracy();
				// The "forecasts" slice starts at row length minus forecastPoints of whichever
				// matrix is used, while "estimates" starts at row 0.
				// multivariateForecastModel.name() requires that field to be non-null here.
				json.put("multivariate", isMultivariate).put("wmapd", Double.isFinite(wmapd) ? wmapd : 0d)
						.put("wmapdBasedAccuracy", Double.isFinite(wmapdBasedAccuracy) ? wmapdBasedAccuracy : 0d)
						.put("trendStrength", eachSeriesPI[eachColumns].getTrendStrength())
						.put("hasTrend", eachSeriesPI[eachColumns].hasTrend())
						.put("isSeasonal", eachSeriesPI[eachColumns].isSeasonal())
						.put("trendDirection", eachSeriesPI[eachColumns].getTrendDirection())
						.put("seasonalityStrength", MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getSeasonalityStrength()))
						.put("forecasts",
								MathUtils.fourDecimalFormat(postProcessedPredictions != null
										? MatrixUtils.getColumn(postProcessedPredictions, eachColumns,
												postProcessedPredictions.length - forecastPoints)
										: MatrixUtils.getColumn(estimateMatrix, eachColumns,
												estimateMatrix.length - forecastPoints)))
						.put("estimates", MathUtils.fourDecimalFormat(MatrixUtils.getColumn(estimateMatrix, eachColumns, 0)))
						.put("maxLag", maxLag)
						.put("optimalLag", optimalLags == null ? optimalLag : optimalLags[eachColumns])
						.put("rmse", Double.isFinite(rmse) ? rmse : 9999d)
						.put("leps", eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPS())
						.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0d)
						.put("aicc", MathUtils.fourDecimalFormat(aicc)).put("bic", MathUtils.fourDecimalFormat(bic))
						.put("lepsBasedAccuracy",
								eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPSBasedAccuracy())
						.put("quality", eachSeriesPI[eachColumns].getPerformanceIndicators().getForecastQuality())
						.put("confidenceMargins", eachSeriesPI[eachColumns].getPerformanceIndicators().getConfidenceMargins())
						.put("predictionMargins", eachSeriesPI[eachColumns].getPerformanceIndicators().getPredictionMargins())
						.put("ConsolidatedAIC", MathUtils.fourDecimalFormat(consolidatedAIC))
						.put("multivariateForecastModel", multivariateForecastModel.name())
						.put("performedSTLDecomposition", performedSTLDecomposition);

				// Regression statistics are added only for series fitted with a regression. Most
				// are written as strings from String.valueOf, while correctedRMSE and
				// residualStdError stay numeric.
				if (eachSeriesPI[eachColumns].getRegressionFitDetails() != null) {
					json.put("correctedRMSE",
							MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getCorrectedRMSE()))
							.put("residualStdError", MathUtils.fourDecimalFormat(
									eachSeriesPI[eachColumns].getRegressionFitDetails().getResidualStdError()))
							.put("rSquared", String.valueOf(
									MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails().getRSquared())))
							.put("adjustedRSquare", String.valueOf(MathUtils.fourDecimalFormat(
									eachSeriesPI[eachColumns].getRegressionFitDetails().getAdjustedRSquared())))
							.put("correctedAdjustedRsquare",
									String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails()
											.getCorrectedAdjustedRSquared())))
							.put("fStatistics", String.valueOf(MathUtils.fourDecimalFormat(
									eachSeriesPI[eachColumns].getRegressionFitDetails().getFStatistic())))
							.put("pValue", String.valueOf(MathUtils.fourDecimalFormat(
									eachSeriesPI[eachColumns].getRegressionFitDetails().getPValue())))
							.put("regressionAccuracy", String.valueOf(MathUtils.fourDecimalFormat(
									eachSeriesPI[eachColumns].getRegressionFitDetails().getAccuracy())))
							.put("residualStdev", String.valueOf(MathUtils.fourDecimalFormat(
									eachSeriesPI[eachColumns].getRegressionFitDetails().getResidualStdev())))
							.put("ySEaboutEstimates",
									String.valueOf(MathUtils.fourDecimalFormat(eachSeriesPI[eachColumns].getRegressionFitDetails()
											.getYSEAboutEstimates())));
				}
			} else {
				// The univariate layout takes trend, seasonality, forecast and estimates from the
				// Forecast itself rather than from the matrices. Its trend and seasonality flags
				// come from the chosen model.
				json.put("multivariate", isMultivariate)
						.put("hasTrend", eachSeriesPI[eachColumns].hasTrendGivenModel())
						.put("isSeasonal", eachSeriesPI[eachColumns].isSeasonalGivenModel())
						.put("frequency", eachSeriesPI[eachColumns].getFrequency())
						.put("bestFitForecastModel", eachSeriesPI[eachColumns].getForecastModel());

				double rmse = eachSeriesPI[eachColumns].getPerformanceIndicators().getRMSE();
				double mapdBasedAccuracy = eachSeriesPI[eachColumns].getPerformanceIndicators().getMAPDBasedAccuracy();
				double aicc = eachSeriesPI[eachColumns].getPerformanceIndicators().getAICc();
				double bic = eachSeriesPI[eachColumns].getPerformanceIndicators().getBIC();
				// The same sentinels as in the multivariate branch apply: non-finite rmse becomes
				// 9999 and non-finite accuracy becomes 0.
				json.put("rmse", Double.isFinite(rmse) ? rmse : 9999d)
						.put("leps", eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPS())
						.put("lepsBasedAccuracy",
								eachSeriesPI[eachColumns].getPerformanceIndicators().getLEPSBasedAccuracy())
						.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0d)
						.put("aicc", MathUtils.fourDecimalFormat(aicc)).put("bic", MathUtils.fourDecimalFormat(bic))
						.put("quality", eachSeriesPI[eachColumns].getPerformanceIndicators().getForecastQuality())
						.put("confidenceMargins", eachSeriesPI[eachColumns].getPerformanceIndicators().getConfidenceMargins())
						.put("predictionMargins", eachSeriesPI[eachColumns].getPerformanceIndicators().getPredictionMargins())
						.put("forecast", eachSeriesPI[eachColumns].getForecast())
						.put("estimates", eachSeriesPI[eachColumns].getEstimates());

				// Adds the description of the winning model. Each case reads the matching
				// fit-details object, so that object must be present for the model reported. A
				// null model here would throw from the switch.
				switch (eachSeriesPI[eachColumns].getForecastModel()) {
				case STL_MODELS:
					json.put("stlModel", eachSeriesPI[eachColumns].getSTLForecastFitDetails().getSTLModel());
					break;
				case ETS_MODELS:
					json.put("etsModel", eachSeriesPI[eachColumns].getETSFitDetails().getETSModel());
					break;
				case ARIMA_MODELS:
					json.put("arimaModel", eachSeriesPI[eachColumns].getArimaFitDetails().getArimaModelString());
					break;
				case REGRESSION_MODELS:
					OLSRegressionParameters.RegressionModel regressionModel = eachSeriesPI[eachColumns]
							.getRegressionFitDetails().getRegressionModel();
					json.put("regressionModel", eachSeriesPI[eachColumns].getRegressionFitDetails().getRegressionModel());
					// Degree is meaningful only for the polynomial regression form, so it is
					// omitted otherwise.
					if (regressionModel.equals(OLSRegressionParameters.RegressionModel.POLYNOMIAL)) {
						json.put("degree", eachSeriesPI[eachColumns].getRegressionFitDetails().getDegree());
					}
					break;
				default:
					break;
				}
			}
			// Keys are 1-based: column 0 is stored under "1".
			forecastResult.put(new JSONObject().put(String.valueOf(eachColumns + 1), json));
		}

		// Exogenous forecasts are grouped into a single last element, so readers must not treat
		// every element as a series entry.
		if (forecastedExogSeries != null) {

			JSONArray exogSeriesArray = new JSONArray();

			for (int eachExogSeriesIndex = 0; eachExogSeriesIndex < forecastedExogSeries.length; eachExogSeriesIndex++) {

				// Exogenous series are also keyed from "1", independently of the endogenous series
				// numbering.
				exogSeriesArray.put(new JSONObject().put(String.valueOf(eachExogSeriesIndex + 1),
						new JSONObject().put("forecasts", forecastedExogSeries[eachExogSeriesIndex])));
			}
			forecastResult.put(new JSONObject().put("exogenousVariables", exogSeriesArray));
		}

		return forecastResult;
	}

}
