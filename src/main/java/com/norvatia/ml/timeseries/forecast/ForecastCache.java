package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.timeseries.arima.ARIMAControls;
import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;

/**
 * The state of a univariate model kept between train and queries (written with Kryo): the kept
 * history, where and how often it is sampled, what the data showed, the model and what is needed to
 * refit it, the last forecast and the value range. Plain fields only.
 */
public class ForecastCache {

	/** The last forecast; null = none (the next query selects a model). */
	private double[] forecastArray = null;

	private long lastModelUpdatedTimestamp;

	private double minValue;

	private double maxValue;

	/** Count of deviation-triggered model selections. */
	private int modelSelectionCountTracker = 0;

	/** The kept history. */
	private double[] refinedSeries;

	private long lastTimestamp;

	private long interval;

	private boolean hasTrend;

	private boolean isSeasonal;

	private int frequency;

	private ForecastParameters.ForecastModel forecastModel;

	private ForecastParameters.STLModel stlModel;

	private ARIMAControls simpleARIMAControls;

	private ARIMAControls[] seasonalARIMAControls;

	/** In-sample mean squared error of the model; getsse() scales it to the kept history. */
	private double meanSquaredError;

	/**
	 * Copies from the result what a later query needs: the refined history (a copy), last
	 * timestamp, interval, trend and season, frequency and model, the fitted ARIMA controls (copies),
	 * the STL model (COMPETE when the result has none) and the in-sample error. A season without a
	 * usable period (frequency below 2, i.e. the model used none) is cached as no season, so that a
	 * refit is not asked for a season it cannot have.
	 *
	 * @param forecast the result to cache
	 */
	public ForecastCache(Forecast forecast) {
		double[] history = forecast.getRefinedSeries();
		this.refinedSeries = (history == null) ? new double[0] : history.clone();
		this.lastTimestamp = forecast.getLastTimestamp();
		this.interval = forecast.getInterval();
		this.hasTrend = forecast.hasTrend();
		this.frequency = forecast.getFrequency();
		this.isSeasonal = forecast.isSeasonal() && frequency > 1;
		this.forecastModel = forecast.getForecastModel();
		this.stlModel = (forecast.getSTLForecastFitDetails() != null && forecast.getSTLForecastFitDetails().getSTLModel() != null)
				? forecast.getSTLForecastFitDetails().getSTLModel() : ForecastParameters.STLModel.COMPETE;
		ARIMAFitDetails arimaFitDetails = forecast.getArimaFitDetails();
		if (arimaFitDetails != null) {
			this.simpleARIMAControls = copy(arimaFitDetails.getSimpleARIMAControls());
			ARIMAControls[] seasonal = arimaFitDetails.getSeasonalARIMAControls();
			if (seasonal != null) {
				this.seasonalARIMAControls = new ARIMAControls[seasonal.length];
				for (int eachSeason = 0; eachSeason < seasonal.length; eachSeason++) {
					this.seasonalARIMAControls[eachSeason] = copy(seasonal[eachSeason]);
				}
			}
		}
		this.meanSquaredError = inSampleMeanSquaredError(refinedSeries, forecast.getEstimates(),
				(forecast.getForecast() == null) ? -1 : forecast.getForecast().length());
	}

	/**
	 * Mean squared error of the fitted history against the refined history. The estimates hold the
	 * fitted history followed by the forecast points; both histories are aligned on their last
	 * point (a fit may drop leading or removed rows). Non-finite pairs are skipped.
	 */
	private static double inSampleMeanSquaredError(double[] actual, double[] estimates, int forecastPoints) {
		if (estimates == null || actual.length == 0) {
			return 0.0;
		}
		int fitted = (forecastPoints >= 0) ? estimates.length - forecastPoints : Math.min(actual.length, estimates.length);
		int pairs = Math.min(actual.length, Math.max(fitted, 0));
		double sum = 0.0;
		int used = 0;
		for (int eachPair = 1; eachPair <= pairs; eachPair++) {
			double error = actual[actual.length - eachPair] - estimates[fitted - eachPair];
			if (Double.isFinite(error)) {
				sum += error * error;
				used++;
			}
		}
		return (used == 0) ? 0.0 : sum / used;
	}

	private static ARIMAControls copy(ARIMAControls controls) {
		if (controls == null) {
			return null;
		}
		return new ARIMAControls().setLag(controls.getLag()).setOrderForAutoRegression(controls.getOrderForAutoRegression())
				.setOrderForDifferencing(controls.getOrderForDifferencing()).setOrderForMovingAverage(controls.getOrderForMovingAverage());
	}

	public double[] getForecastArray() {
		return forecastArray;
	}

	public ForecastCache setForecastArray(double[] forecastArray) {
		this.forecastArray = forecastArray;
		return this;
	}

	public long getLastModelUpdatedTimestamp() {
		return lastModelUpdatedTimestamp;
	}

	public ForecastCache setLastModelUpdatedTimestamp(long lastModelUpdatedTimestamp) {
		this.lastModelUpdatedTimestamp = lastModelUpdatedTimestamp;
		return this;
	}

	public double getMinValue() {
		return minValue;
	}

	public ForecastCache setMinValue(double minValue) {
		this.minValue = minValue;
		return this;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public ForecastCache setMaxValue(double maxValue) {
		this.maxValue = maxValue;
		return this;
	}

	public int getModelSelectionCountTracker() {
		return modelSelectionCountTracker;
	}

	public ForecastCache setModelSelectionCountTracker(int modelSelectionCountTracker) {
		this.modelSelectionCountTracker = modelSelectionCountTracker;
		return this;
	}

	public double[] getRefinedSeries() {
		return refinedSeries;
	}

	public ForecastCache setRefinedSeries(double[] refinedSeries) {
		this.refinedSeries = refinedSeries;
		return this;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public long getInterval() {
		return interval;
	}

	public boolean hasTrend() {
		return hasTrend;
	}

	public boolean isSeasonal() {
		return isSeasonal;
	}

	public int getFrequency() {
		return frequency;
	}

	public ForecastParameters.ForecastModel getForecastModel() {
		return forecastModel;
	}

	public ForecastParameters.STLModel getStlModel() {
		return stlModel;
	}

	public ARIMAControls getSimpleARIMAControls() {
		return simpleARIMAControls;
	}

	public ARIMAControls[] getSeasonalARIMAControls() {
		return seasonalARIMAControls;
	}

	/**
	 * @return the in-sample sum of squared errors over getRefinedSeries().length points (the
	 *         model's mean squared error times the kept length, so it follows a trimmed history)
	 */
	public double getsse() {
		return meanSquaredError * refinedSeries.length;
	}
}
