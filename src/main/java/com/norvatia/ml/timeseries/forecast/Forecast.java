package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;
import com.norvatia.ml.timeseries.ets.ETSFitDetails;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.timeseries.stl.STLForecastFitDetails;
import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.wrapper.util.MathUtils;

import org.json.JSONObject;

/**
 * One model result: the estimates (fitted history followed by the forecast points), the forecast
 * keyed by timestamp, the indicators, what the data showed (trend, season) and what the chosen
 * model used of it, and the fit details of that model. Every setter returns this.
 */
public class Forecast {

	/** The frequency of the result; 1 marks a naive (flat) result. */
	private int frequency;

	/** The model that produced the result. */
	private ForecastParameters.ForecastModel forecastModel;

	/** The performance indicators. */
	private PerformanceIndicators performanceIndicators;

	/** Fitted history followed by the forecast points. */
	private double[] estimates;

	/** Forecast values keyed by String.valueOf(lastTimestamp + interval * k), k = 1..h. */
	private JSONObject forecast = null;

	/** {timestamp: {level: {"l", "u"}}}. */
	private JSONObject adaptiveThresholds = null;

	private boolean considerAdaptiveThresholds = false;

	/** The grid interval in ms. */
	private long interval;

	/** The last grid timestamp. */
	private long lastTimestamp;

	/** The refined history. */
	private double[] refinedSeries;

	/** Trend detected in the data. */
	private boolean hasTrend = false;

	/** Season detected in (or given for) the data. */
	private boolean isSeasonal = false;

	/** The chosen model has a trend component. */
	private boolean hasTrendGivenModel = false;

	/** The chosen model has a seasonal component. */
	private boolean isSeasonalGivenModel = false;

	private boolean zeroVariance = false;

	private String trendDirection;

	private double trendStrength;

	private double seasonalityStrength;

	private ARIMAFitDetails arimaFitDetails = null;

	private ETSFitDetails etsFitDetails = null;

	private STLForecastFitDetails stlForecastFitDetails = null;

	private com.norvatia.ml.algo.regression.ols.QueryResult regressionFitDetails = null;

	/**
	 * A univariate result. The components the model used follow from the model and, once set, its
	 * fit details; a naive result (frequency 1) uses none.
	 *
	 * @param frequency the frequency the model ran with, 1 for a naive result
	 * @param forecastModel the model
	 * @param performanceIndicators the indicators
	 * @param estimates fitted history followed by the forecast points
	 */
	public Forecast(int frequency, ForecastParameters.ForecastModel forecastModel, PerformanceIndicators performanceIndicators, double[] estimates) {
		this.frequency = frequency;
		this.forecastModel = forecastModel;
		this.performanceIndicators = performanceIndicators;
		this.estimates = estimates;
		if (forecastModel == ForecastParameters.ForecastModel.FREQUENCY_DOMAIN_MODEL) {
			// The inverse FFT rebuilds periodic components only.
			isSeasonalGivenModel = frequency > 1;
		} else if (forecastModel == ForecastParameters.ForecastModel.STL_MODELS) {
			isSeasonalGivenModel = hasTrendGivenModel = frequency > 1;
		}
	}

	/**
	 * A per-variable multivariate result.
	 *
	 * @param performanceIndicators the indicators
	 * @param regressionFitDetails the variable's regression fit, null for a constant series
	 */
	public Forecast(PerformanceIndicators performanceIndicators, com.norvatia.ml.algo.regression.ols.QueryResult regressionFitDetails) {
		this.performanceIndicators = performanceIndicators;
		this.regressionFitDetails = regressionFitDetails;
	}

	public double[] getEstimates() {
		return estimates;
	}

	public Forecast setEstimates(double[] estimates) {
		this.estimates = estimates;
		return this;
	}

	public JSONObject getForecast() {
		return forecast;
	}

	/**
	 * Keys the forecast values by time: value k-1 goes under String.valueOf(lastTimestamp +
	 * interval * k), with this result's last timestamp and interval.
	 *
	 * @param parameters the forecast parameters
	 * @param forecasts one value per forecast step
	 * @return the forecast
	 */
	public Forecast setForecast(ForecastParameters parameters, double[] forecasts) {
		JSONObject keyed = new JSONObject();
		for (int eachPoint = 1; eachPoint <= forecasts.length; eachPoint++) {
			keyed.put(String.valueOf(lastTimestamp + (interval * eachPoint)), forecasts[eachPoint - 1]);
		}
		this.forecast = keyed;
		return this;
	}

	public Forecast setForecast(JSONObject forecast) {
		this.forecast = forecast;
		return this;
	}

	public Forecast setAdaptiveThresholds(JSONObject adaptiveThresholds) {
		this.adaptiveThresholds = adaptiveThresholds;
		return this;
	}

	public Forecast setConsiderAdaptiveThresholds(boolean considerAdaptiveThresholds) {
		this.considerAdaptiveThresholds = considerAdaptiveThresholds;
		return this;
	}

	public ForecastParameters.ForecastModel getForecastModel() {
		return forecastModel;
	}

	public int getFrequency() {
		return frequency;
	}

	public Forecast setFrequency(int frequency) {
		this.frequency = frequency;
		return this;
	}

	/**
	 * Sets the frequency to report (the configured one when the model used a season, else -1).
	 * The components the model used are not changed by it.
	 *
	 * @param frequency the frequency to report
	 * @return the forecast
	 */
	public Forecast setFrequencyConfigured(int frequency) {
		this.frequency = frequency;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public Forecast setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public Forecast setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
		return this;
	}

	public double[] getRefinedSeries() {
		return refinedSeries;
	}

	public Forecast setHistoricalData(double[] historicalData) {
		this.refinedSeries = historicalData;
		return this;
	}

	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}

	public Forecast setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
		this.performanceIndicators = performanceIndicators;
		return this;
	}

	public boolean hasTrend() {
		return hasTrend;
	}

	public Forecast setHasTrend(boolean hasTrend) {
		this.hasTrend = hasTrend;
		return this;
	}

	public boolean hasTrendGivenModel() {
		return hasTrendGivenModel;
	}

	public boolean isSeasonal() {
		return isSeasonal;
	}

	public Forecast setIsSeasonal(boolean isSeasonal) {
		this.isSeasonal = isSeasonal;
		return this;
	}

	public boolean isSeasonalGivenModel() {
		return isSeasonalGivenModel;
	}

	public Forecast setZeroVariance(boolean zeroVariance) {
		this.zeroVariance = zeroVariance;
		return this;
	}

	public String getTrendDirection() {
		return trendDirection;
	}

	public Forecast setTrendDirection(String trendDirection) {
		this.trendDirection = trendDirection;
		return this;
	}

	public double getTrendStrength() {
		return trendStrength;
	}

	public Forecast setTrendStrength(double trendStrength) {
		this.trendStrength = trendStrength;
		return this;
	}

	public double getSeasonalityStrength() {
		return seasonalityStrength;
	}

	public Forecast setSeasonalityStrength(double seasonalityStrength) {
		this.seasonalityStrength = seasonalityStrength;
		return this;
	}

	public ARIMAFitDetails getArimaFitDetails() {
		return arimaFitDetails;
	}

	/**
	 * ARIMA has a trend when it integrates (d &gt; 0) and a season when a seasonal stage with a lag
	 * above 1 has a non-zero order.
	 */
	public Forecast setArimaFitDetails(ARIMAFitDetails arimaFitDetails) {
		this.arimaFitDetails = arimaFitDetails;
		boolean trend = false;
		boolean season = false;
		if (arimaFitDetails != null && frequency != 1) {
			ARIMAControls simple = arimaFitDetails.getSimpleARIMAControls();
			trend = simple != null && simple.getOrderForDifferencing() != null && simple.getOrderForDifferencing() > 0;
			ARIMAControls[] seasonal = arimaFitDetails.getSeasonalARIMAControls();
			if (seasonal != null) {
				for (ARIMAControls eachSeason : seasonal) {
					if (eachSeason != null && eachSeason.getLag() != null && eachSeason.getLag() > 1
							&& (positive(eachSeason.getOrderForAutoRegression()) || positive(eachSeason.getOrderForDifferencing())
									|| positive(eachSeason.getOrderForMovingAverage()))) {
						season = true;
					}
				}
			}
		}
		hasTrendGivenModel = trend;
		isSeasonalGivenModel = season;
		return this;
	}

	public ETSFitDetails getETSFitDetails() {
		return etsFitDetails;
	}

	/**
	 * Every ETS model but the SIMPLE_ ones has a trend; SEASONAL_MODELS have a season.
	 */
	public Forecast setETSFitDetails(ETSFitDetails etsFitDetails) {
		this.etsFitDetails = etsFitDetails;
		ETSParameters.ETSModel model = (etsFitDetails == null || frequency == 1) ? null : etsFitDetails.getETSModel();
		hasTrendGivenModel = model != null && !model.name().startsWith("SIMPLE_");
		isSeasonalGivenModel = model != null && ETSParameters.SEASONAL_MODELS.contains(model);
		return this;
	}

	public STLForecastFitDetails getSTLForecastFitDetails() {
		return stlForecastFitDetails;
	}

	/**
	 * STL has a trend and a season, except on the naive path (frequency 1).
	 */
	public Forecast setSTLForecastFitDetails(STLForecastFitDetails stlForecastFitDetails) {
		this.stlForecastFitDetails = stlForecastFitDetails;
		hasTrendGivenModel = isSeasonalGivenModel = stlForecastFitDetails != null && frequency > 1;
		return this;
	}

	public com.norvatia.ml.algo.regression.ols.QueryResult getRegressionFitDetails() {
		return regressionFitDetails;
	}

	/**
	 * A regression on index time is a trend line (or curve) without a season.
	 */
	public Forecast setRegressionFitDetails(com.norvatia.ml.algo.regression.ols.QueryResult regressionFitDetails) {
		this.regressionFitDetails = regressionFitDetails;
		hasTrendGivenModel = regressionFitDetails != null && frequency != 1;
		isSeasonalGivenModel = false;
		return this;
	}

	/**
	 * The per-column result of a table forecast: the univariate keys of MultivariateForecast, the
	 * detected trend, the model identifier and the adaptive thresholds when framed.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("hasTrend", hasTrendGivenModel).put("isSeasonal", isSeasonalGivenModel).put("frequency", frequency)
				.put("bestFitForecastModel", forecastModel).put("trendDirection", trendDirection)
				.put("trendStrength", MathUtils.fourDecimalFormat(trendStrength));
		if (performanceIndicators != null) {
			double rmse = performanceIndicators.getRMSE();
			double mapdBasedAccuracy = performanceIndicators.getMAPDBasedAccuracy();
			json.put("rmse", Double.isFinite(rmse) ? rmse : 9999d).put("leps", performanceIndicators.getLEPS())
					.put("lepsBasedAccuracy", performanceIndicators.getLEPSBasedAccuracy())
					.put("mapdBasedAccuracy", Double.isFinite(mapdBasedAccuracy) ? mapdBasedAccuracy : 0d)
					.put("aicc", MathUtils.fourDecimalFormat(performanceIndicators.getAICc()))
					.put("bic", MathUtils.fourDecimalFormat(performanceIndicators.getBIC()))
					.put("quality", performanceIndicators.getForecastQuality())
					.put("confidenceMargins", performanceIndicators.getConfidenceMargins())
					.put("predictionMargins", performanceIndicators.getPredictionMargins());
		}
		json.put("forecast", forecast).put("estimates", estimates);
		if (forecastModel != null) {
			switch (forecastModel) {
			case STL_MODELS:
				if (stlForecastFitDetails != null)
					json.put("stlModel", stlForecastFitDetails.getSTLModel());
				break;
			case ETS_MODELS:
				if (etsFitDetails != null)
					json.put("etsModel", etsFitDetails.getETSModel());
				break;
			case ARIMA_MODELS:
				if (arimaFitDetails != null) {
					json.put("arimaModel", arimaFitDetails.getArimaModelString())
							.put("constant", MathUtils.fourDecimalFormat(arimaFitDetails.getConstant()))
							.put("lagVsAutoCorrelation", MathUtils.fourDecimalFormat(arimaFitDetails.getLagVsAutoCorrelation()))
							.put("lagVsPartialAutoCorrelation", MathUtils.fourDecimalFormat(arimaFitDetails.getLagVsPartialAutoCorrelation()));
					if (arimaFitDetails.getSimpleARIMASummary() != null)
						json.put("arCoefficients", MathUtils.fourDecimalFormat(arimaFitDetails.getSimpleARIMASummary().getAutoRegressionCoefficients()))
								.put("maCoefficients", MathUtils.fourDecimalFormat(arimaFitDetails.getSimpleARIMASummary().getMovingAverageCoefficients()));
					if (arimaFitDetails.getExogenousCoefficients() != null)
						json.put("exogenousCoefficients", MathUtils.fourDecimalFormat(arimaFitDetails.getExogenousCoefficients()));
				}
				break;
			case REGRESSION_MODELS:
				if (regressionFitDetails != null) {
					json.put("regressionModel", regressionFitDetails.getRegressionModel());
					if (OLSRegressionParameters.RegressionModel.POLYNOMIAL.equals(regressionFitDetails.getRegressionModel()))
						json.put("degree", regressionFitDetails.getDegree());
				}
				break;
			default:
				break;
			}
		}
		if (adaptiveThresholds != null) {
			json.put("adaptiveThresholds", adaptiveThresholds).put("considerAdaptiveThresholds", considerAdaptiveThresholds);
		}
		return json;
	}

	private static boolean positive(Integer order) {
		return order != null && order > 0;
	}
}
