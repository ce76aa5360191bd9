package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

import org.json.JSONObject;

/**
 * The Class ARIMAParameters.
 */
public class ARIMAParameters extends AlgorithmParameters{

	/**
	 * The Enum OptimizationStrategy.
	 */
	public enum OptimizationStrategy{
		
		/** The ACF PACF plots. */
		ACF_PACF_PLOTS,
		
		/** The hk algorithm. */
		HK_Algorithm
	};
	
	/** The Constant MINIMUM_PAIRS. */
	protected static final int MINIMUM_PAIRS = 3;
	
	/** The use constant. */
	private boolean useConstant = true;
	
	/** The use log. */
	private boolean useLog = false;
	
	/** The do seasonal ARIMA. */
	private boolean doSeasonalARIMA = true;
	
	/** The trend differencing. */
	private boolean trendDifferencing = false;
	
	/**
	 * Whether the differenced series is used for the exogenous regressor fit (true by default).
	 */
	private boolean useDifferencedSeriesForExogFit = true;
	
	/** The past exogenous variables. */
	private double[][] pastExogenousVariables = null;
	
	/** The future exogenous variables. */
	private double[][] futureExogenousVariables = null;
	
	/** The simple ARIMA controls. */
	private ARIMAControls simpleARIMAControls = null;
	
	/** The maximum simple ARIMA controls. */
	private ARIMAControls maxSimpleARIMAControls = null; 
	
	/** The optimization strategy. */
	private  OptimizationStrategy optimizationStrategy = OptimizationStrategy.ACF_PACF_PLOTS;
	
	/** The seasonal ARIMA controls. */
	private ARIMAControls[] seasonalARIMAControls = null;
	
	/** The maximum seasonal ARIMA controls. */
	private ARIMAControls[] maxSeasonalARIMAControls = null;
	/**
	 * Method to check if constant will be used.
	 *
	 * @return true, if constant will be used
	 */
	public boolean isUseConstant() {
		// Defaults to true, so a constant term is used unless it is turned off.
		return useConstant;
	}

	/**
	 * Sets the use constant.
	 *
	 * @param useConstant the use constant
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setUseConstant(boolean useConstant) {
		// Every setter returns this so that settings can be chained.
		this.useConstant = useConstant;
		return this;
	}

	/**
	 * Method to check if log is used.
	 *
	 * @return true, if log is used
	 */
	public boolean isUseLog() {
		// Defaults to false.
		return useLog;
	}

	/**
	 * Sets the use log.
	 *
	 * @param useLog the use log
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setUseLog(boolean useLog) {
		this.useLog = useLog;
		return this;
	}

	/**
	 * Method to check if seasonal ARIMA will be used.
	 *
	 * @return true, if seasonal ARIMA will be used
	 */
	public boolean isDoSeasonalARIMA() {
		// Defaults to true, so seasonal ARIMA is on unless it is disabled.
		return doSeasonalARIMA;
	}

	/**
	 * Sets the do seasonal ARIMA.
	 *
	 * @param doSeasonalARIMA the do seasonal ARIMA
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setDoSeasonalARIMA(boolean doSeasonalARIMA) {
		this.doSeasonalARIMA = doSeasonalARIMA;
		return this;
	}

	/**
	 * Gets the simple ARIMA controls.
	 *
	 * @return the simpleARIMAControls
	 */
	public ARIMAControls getSimpleARIMAControls() {
		// Null until set.
		return simpleARIMAControls;
	}

	/**
	 * Sets the simple ARIMA controls.
	 *
	 * @param simpleARIMAControls the simpleARIMAControls to set
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setSimpleARIMAControls(ARIMAControls simpleARIMAControls) {
		// The controls are not copied, so later changes made by the caller are seen here.
		this.simpleARIMAControls = simpleARIMAControls;
		return this;
	}

	/**
	 * Gets the max simple ARIMA controls.
	 *
	 * @return the maxSimpleARIMAControls
	 */
	public ARIMAControls getMaxSimpleARIMAControls() {
		// Null until set. This holds the upper limit for the simple orders, separate from the
		// fixed simple controls.
		return maxSimpleARIMAControls;
	}
	
	/**
	 * Sets the max ARIMA controls.
	 *
	 * @param maxARIMAControls the maxARIMAControls to set
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setMaxSimpleARIMAControls(ARIMAControls maxARIMAControls) {
		this.maxSimpleARIMAControls = maxARIMAControls;
		return this;
	}

	/**
	 * Gets the seasonal ARIMA controls.
	 *
	 * @return the seasonalARIMAControls
	 */
	public ARIMAControls[] getSeasonalARIMAControls() {
		return seasonalARIMAControls;
	}

	/**
	 * Sets the seasonal ARIMA controls.
	 *
	 * @param seasonalARIMAControls the seasonalARIMAControls to set
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setSeasonalARIMAControls(ARIMAControls[] seasonalARIMAControls) {
		// The array is stored by reference, and no length or null check is made here.
		this.seasonalARIMAControls = seasonalARIMAControls;
		return this;
	}

	/**
	 * Gets the maximum seasonal ARIMA controls.
	 *
	 * @return the maxSeasonalARIMAControls
	 */
	public ARIMAControls[] getMaxSeasonalARIMAControls() {
		return maxSeasonalARIMAControls;
	}

	/**
	 * Sets the maximum seasonal ARIMA controls.
	 *
	 * @param maxSeasonalARIMAControls the maxSeasonalARIMAControls to set
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setMaxSeasonalARIMAControls(ARIMAControls[] maxSeasonalARIMAControls) {
		// The array is stored by reference and is not checked against seasonalARIMAControls.
		this.maxSeasonalARIMAControls = maxSeasonalARIMAControls;
		return this;
	}

	/**
	 * Method to check if trend differencing will be done.
	 *
	 * @return true, if trend differencing will be done
	 */
	public boolean isTrendDifferencing() {
		// Defaults to false.
		return trendDifferencing;
	}
	
	/**
	 * Sets the trend differencing.
	 *
	 * @param trendDifferencing the trend differencing
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setTrendDifferencing(boolean trendDifferencing) {
		this.trendDifferencing = trendDifferencing;
		return this;
	}

	/**
	 * Method to check if differenced series will be used for exogenous regressor fit.
	 *
	 * @return true, if differenced series will be used for exogenous fit
	 */
	public boolean isUseDifferencedSeriesForExogFit() {
		// Defaults to true.
		return useDifferencedSeriesForExogFit;
	}

	/**
	 * Sets whether differenced series will be used for exogenous regressor fit.
	 *
	 * @param useDifferencedSeriesForExogFit the flag to set
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setUseDifferencedSeriesForExogFit(boolean useDifferencedSeriesForExogFit) {
		this.useDifferencedSeriesForExogFit = useDifferencedSeriesForExogFit;
		return this;
	}

	
	/**
	 * Sets the optimization strategy; null falls back to ACF_PACF_PLOTS.
	 *
	 * @param strategy the new optimization strategy
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setOptimizationStrategy(OptimizationStrategy strategy) {
		if(strategy == null) this.optimizationStrategy = OptimizationStrategy.ACF_PACF_PLOTS;
		else this.optimizationStrategy = strategy;
		return this;
	}
	
	/**
	 * Gets the optimization strategy.
	 *
	 * @return the optimization strategy
	 */
	public OptimizationStrategy getOptimizationStrategy() {
		// Never null, because the field starts as ACF_PACF_PLOTS and the setter replaces null with
		// it.
		return optimizationStrategy;
	}

	/**
	 * Gets the past exogenous variables.
	 *
	 * @return the pastExogenousVariables
	 */
	public double[][] getPastExogenousVariables() {
		return pastExogenousVariables;
	}

	/**
	 * Sets the past exogenous variables.
	 *
	 * @param pastExogenousVariables the pastExogenousVariables to set
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setPastExogenousVariables(double[][] pastExogenousVariables) {
		// The matrix is stored by reference. Its shape is not checked against the series or the
		// future matrix here.
		this.pastExogenousVariables = pastExogenousVariables;
		return this;
	}
	
	/**
	 * Gets the future exogenous variables.
	 *
	 * @return the futureExogenousVariables
	 */
	public double[][] getFutureExogenousVariables() {
		return futureExogenousVariables;
	}

	/**
	 * Sets the future exogenous variables.
	 *
	 * @param futureExogenousVariables the futureExogenousVariables to set
	 * @return the ARIMA parameters
	 */
	public ARIMAParameters setFutureExogenousVariables(double[][] futureExogenousVariables) {
		// The matrix is stored by reference, and its row and column counts are not checked here.
		this.futureExogenousVariables = futureExogenousVariables;
		return this;
	}

	public JSONObject toJSON() {
		return null;
	}

}
