package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

/**
 * Holds the results of one ARIMA fit. Most setters are protected and return this for chaining. The
 * getters return the stored arrays themselves, not copies.
 */
public class ARIMAFitDetails {

	private double constant = 0.0;
	private double[] forecasts = null;
	private double[] seasonalitySignal = null;
	private double[] seasonalityEstimate = null;
	private double[] lagVsAutoCorrelation = null;
	private double[] lagVsPartialAutoCorrelation = null;
	private double[] lagVsAutoCovariance = null;
	private ARIMAControls simpleARIMAControls = null;
	private ARIMAControls[] seasonalARIMAControls = null;
	private ARIMASummary simpleARIMASummary = null;
	private ARIMASummary[] seasonalARIMASummary = null;
	private PerformanceIndicators performanceIndicators = null;
	private double[] exogenousCoefficients = new double[0];
	private double[] exogenousCoeffStdErrors = new double[0];
	// Baseline decomposition outputs:
	//   armaOnlyForecast               — forecast of the ARIMA part alone, without exogenous regressors
	//   baselineFutureExogContribution — contribution of the exogenous regressors evaluated on future exogenous values
	private double[] armaOnlyForecast = new double[0];
	private double[] baselineFutureExogContribution = new double[0];
	private double[] reducedFormARCoefficients = new double[0];
	private int exogenousRegressorCount = 0;
	/**
	 * True when the fit was made on the log of the series, so the ARMA-only forecast and the x·β
	 * added to it are on that scale.
	 */
	private boolean useLog = false;
	/**
	 * True when the future exogenous values were forecasted internally rather than
	 * supplied by the caller.
	 */
	private boolean isFutureExogForecasted = false;
	/**
	 * The forecasted exogenous driver matrix, if the future exogenous values were forecasted.
	 */
	private double[][] forecastedExogSeries = null;

	/**
	 * Leaves every field at its default. The exogenous and baseline arrays start empty, and the
	 * other arrays and controls start null.
	 */
	protected ARIMAFitDetails() {}

	/**
	 * Sets only the core results. Seasonality, correlation plots and all exogenous and baseline
	 * fields keep their defaults until their setters are called.
	 */
	protected ARIMAFitDetails(double constant,
								double[] forecasts,
								ARIMAControls simpleARIMAControls,
								ARIMAControls[] seasonalARIMAControls,
								ARIMASummary simpleARIMASummary,
								ARIMASummary[] seasonalARIMASummary,
								PerformanceIndicators performanceIndicators) {
		this.constant 				   		= 	constant;
		this.forecasts                 		= 	forecasts;
		this.simpleARIMAControls       		=	simpleARIMAControls;
		this.seasonalARIMAControls     		= 	seasonalARIMAControls;
		this.simpleARIMASummary        		= 	simpleARIMASummary;
		this.seasonalARIMASummary      		= 	seasonalARIMASummary;
		this.performanceIndicators     		= 	performanceIndicators;
	}

	/**
	 * @return the ARIMA model string , e.g. (1,2,1) or (1,2,1)-4(1,1,1)-12(1,1,1)
	 */
	public String getArimaModelString() {
		String arimaModelString = "(" + simpleARIMAControls.getOrderForAutoRegression() + ","
									  + simpleARIMAControls.getOrderForDifferencing() + ","
									  + simpleARIMAControls.getOrderForMovingAverage() + ")";
		String seasonalArimaString ="";
		if(getSeasonalARIMAControls().length>0){
			for(int eachSeason =0; eachSeason<getSeasonalARIMAControls().length;eachSeason++){
				// Each season appends "-lag(p,d,q)" in array order, so the string follows the
				// order of the seasonal controls.
				seasonalArimaString = seasonalArimaString + "-"
										  + getSeasonalARIMAControls()[eachSeason].getLag()
										  + "("
										  + getSeasonalARIMAControls()[eachSeason].getOrderForAutoRegression() + ","
										  + getSeasonalARIMAControls()[eachSeason].getOrderForDifferencing() + ","
										  + getSeasonalARIMAControls()[eachSeason].getOrderForMovingAverage() + ")";
			}
		}
		return arimaModelString + seasonalArimaString;
 	}

	/**
	 * @return the constant
	 */
	public double getConstant() {
		return constant;
	}

	/**
	 * @param constant the constant to set
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setConstant(double constant) {
		this.constant = constant;
		return this;
	}

	/**
	 * @return the forecasts
	 */
	public double[] getForecasts() {
		return forecasts;
	}

	/**
	 * @param forecasts the forecasts to set
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setForecasts(double[] forecasts) {
		this.forecasts = forecasts;
		return this;
	}

	/**
	 * @return the seasonalitySignal
	 */
	protected  double[] getSeasonalitySignal() {
		return seasonalitySignal;
	}

	/**
	 * @param seasonalitySignal the seasonalitySignal
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setSeasonalitySignal(double[] seasonalitySignal) {
		this.seasonalitySignal = seasonalitySignal;
		return this;
	}

	/**
	 * @return the seasonalityEstimate
	 */
	protected  double[] getSeasonalityEstimate() {
		return seasonalityEstimate;
	}

	/**
	 * @param seasonalityEstimate the seasonalityEstimate
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setSeasonalityEstimate(double[] seasonalityEstimate) {
		this.seasonalityEstimate = seasonalityEstimate;
		return this;
	}

	/**
	 * @return the lagVsAutoCorrelation
	 */
	public double[] getLagVsAutoCorrelation() {
		return lagVsAutoCorrelation;
	}

	/**
	 * @param lagVsAutoCorrelation the lagVsAutoCorrelation to set
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setLagVsAutoCorrelation(double[] lagVsAutoCorrelation) {
		this.lagVsAutoCorrelation = lagVsAutoCorrelation;
		return this;
	}

	/**
	 * @return the lagVsPartialAutoCorrelation
	 */
	public double[] getLagVsPartialAutoCorrelation() {
		return lagVsPartialAutoCorrelation;
	}

	/**
	 * @param lagVsPartialAutoCorrelation the lagVsPartialAutoCorrelation to set
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setLagVsPartialAutoCorrelation(double[] lagVsPartialAutoCorrelation) {
		this.lagVsPartialAutoCorrelation = lagVsPartialAutoCorrelation;
		return this;
	}

	/**
	 * @return the lagVsAutoCovariance
	 */
	public double[] getLagVsAutoCovariance() {
		return lagVsAutoCovariance;
	}

	/**
	 * @param lagVsAutoCovariance the lagVsAutoCovariance to set
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setLagVsAutoCovariance(double[] lagVsAutoCovariance) {
		this.lagVsAutoCovariance = lagVsAutoCovariance;
		return this;
	}

	/**
	 * @return the simpleARIMAControls
	 */
	public ARIMAControls getSimpleARIMAControls() {
		return simpleARIMAControls;
	}

	/**
	 *
	 * @param simpleARIMAControls the simpleARIMAControls to set
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setSimpleARIMAControls(ARIMAControls simpleARIMAControls) {
		this.simpleARIMAControls = simpleARIMAControls;
		return this;
	}

	/**
	 * @return the seasonalARIMAControls
	 */
	public ARIMAControls[] getSeasonalARIMAControls() {
		return seasonalARIMAControls;
	}

	/**
	 *
	 * @param seasonalARIMAControls the seasonalARIMAControls to set
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setSeasonalARIMAControls(ARIMAControls[] seasonalARIMAControls) {
		this.seasonalARIMAControls = seasonalARIMAControls;
		return this;
	}
	/**
	 * Contains the ARIMA summary ,
	 * @return the simpleARIMASummary
	 */
	public ARIMASummary getSimpleARIMASummary() {
		return simpleARIMASummary;
	}

	/**
	 *
	 * @param simpleARIMASummary the simpleARIMASummary to set
	 *
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setSimpleARIMASummary(ARIMASummary simpleARIMASummary) {
		this.simpleARIMASummary = simpleARIMASummary;
		return this;
	}

	/**
	 * Contains the seasonal ARIMA summaries ,
	 * @return the seasonalARIMASummary
	 */
	public ARIMASummary[] getSeasonalARIMASummary() {
		return this.seasonalARIMASummary;
	}

	/**
	 *
	 * @param seasonalARIMASummary the seasonalARIMASummary to set
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setSeasonalARIMASummary(ARIMASummary[] seasonalARIMASummary) {
		this.seasonalARIMASummary = seasonalARIMASummary;
		return this;
	}

	/**
	 * @return the performanceIndicators
	 */
	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}

	/**
	 * @param performanceIndicators the performanceIndicators to set
	 *
	 * @return the ARIMA fit details
	 */
	protected  ARIMAFitDetails setPerformanceIndicators(PerformanceIndicators performanceIndicators) {
		this.performanceIndicators = performanceIndicators;
		return this;
	}

	/**
	 * Exogenous regressor coefficients.
	 * Empty array when none were set.
	 *
	 * @return array of exogenous coefficients
	 */
	public double[] getExogenousCoefficients() {
		return exogenousCoefficients;
	}

	/**
	 * Null is stored as an empty array, so getExogenousCoefficients never returns null.
	 */
	protected ARIMAFitDetails setExogenousCoefficients(double[] exogenousCoefficients) {
		this.exogenousCoefficients = exogenousCoefficients != null ? exogenousCoefficients : new double[0];
		return this;
	}

	/**
	 * Baseline forecast of the ARIMA part alone, without exogenous drivers.
	 *
	 * @return the ARMA-only forecast, empty array when none was set
	 */
	public double[] getArmaOnlyForecast() {
		return armaOnlyForecast;
	}

	/**
	 * Null becomes an empty array, so getArmaOnlyForecast never returns null.
	 */
	protected ARIMAFitDetails setArmaOnlyForecast(double[] armaOnlyForecast) {
		this.armaOnlyForecast = armaOnlyForecast != null ? armaOnlyForecast : new double[0];
		return this;
	}

	/**
	 * Baseline contribution of the exogenous drivers evaluated on future exogenous values.
	 * 
	 * @return the baseline future exogenous contribution, empty array when none was set
	 */
	public double[] getBaselineFutureExogContribution() {
		return baselineFutureExogContribution;
	}

	/**
	 * Null becomes an empty array, so this getter never returns null.
	 */
	protected ARIMAFitDetails setBaselineFutureExogContribution(double[] baselineFutureExogContribution) {
		this.baselineFutureExogContribution = baselineFutureExogContribution != null ? baselineFutureExogContribution : new double[0];
		return this;
	}

	/**
	 * Coefficients of the fitted AR lag polynomial (φ₁, ..., φₚ).
	 *
	 * @return reduced form AR coefficients, empty array when none were set
	 */
	public double[] getReducedFormARCoefficients() {
		return reducedFormARCoefficients;
	}

	/**
	 * Null becomes an empty array, so the reduced form AR coefficients are never null.
	 */
	protected ARIMAFitDetails setReducedFormARCoefficients(double[] reducedFormARCoefficients) {
		this.reducedFormARCoefficients = reducedFormARCoefficients != null ? reducedFormARCoefficients : new double[0];
		return this;
	}

	/**
	 * @return the number of exogenous regressors
	 */
	public int getExogenousRegressorCount() {
		return exogenousRegressorCount;
	}

	/**
	 * Negative counts are clamped to 0. For example, -3 is stored as 0.
	 */
	protected ARIMAFitDetails setExogenousRegressorCount(int exogenousRegressorCount) {
		this.exogenousRegressorCount = Math.max(0, exogenousRegressorCount);
		return this;
	}

	public boolean isUseLog() {
		return useLog;
	}

	protected ARIMAFitDetails setUseLog(boolean useLog) {
		this.useLog = useLog;
		return this;
	}

	/**
	 * @return true if the future exogenous values were forecasted internally; false if the caller supplied them.
	 */
	public boolean isFutureExogForecasted() {
		return isFutureExogForecasted;
	}

	/**
	 * This is public, unlike most setters here, so callers outside the package can also set this
	 * flag.
	 */
	public ARIMAFitDetails setIsFutureExogForecasted(boolean isFutureExogForecasted) {
		this.isFutureExogForecasted = isFutureExogForecasted;
		return this;
	}

	/**
	 * @return the forecasted exogenous driver matrix, or null if none was set.
	 */
	public double[][] getForecastedExogSeries() {
		return forecastedExogSeries;
	}

	/**
	 * Stored as given. It stays null unless the future exogenous values were set here.
	 */
	public ARIMAFitDetails setForecastedExogSeries(double[][] forecastedExogSeries) {
		this.forecastedExogSeries = forecastedExogSeries;
		return this;
	}

	/**
	 * Standard errors for exogenous coefficients, ordered same as exogenousCoefficients[].
	 *
	 * @return standard errors array
	 */
	public double[] getExogenousCoeffStdErrors() {
		return exogenousCoeffStdErrors;
	}

	/**
	 * Unlike the other exogenous setters, this one stores the argument as given, so a null passed
	 * here is returned by the getter. It is meant to line up index by index with
	 * exogenousCoefficients.
	 */
	public ARIMAFitDetails setExogenousCoeffStdErrors(double[] exogenousCoeffStdErrors) {
		this.exogenousCoeffStdErrors = exogenousCoeffStdErrors;
		return this;
	}

	/**
	 * The Class ARIMASummary.
	 */
	public static class ARIMASummary {
		private double[] autoRegressionCoefficients = null;
		private double[] movingAverageCoefficients = null;

		private double[] autoRegressionCoeffStdErrors = null;
		private double[] movingAverageCoeffStdErrors = null;

		protected ARIMASummary(double[] autoRegressionCoefficients,
									  double[] movingAverageCoefficients,
									  double[] autoRegressionCoeffStdErrors,
									  double[] movingAverageCoeffStdErrors
		) {
			this.autoRegressionCoefficients = autoRegressionCoefficients;
			this.movingAverageCoefficients 	= movingAverageCoefficients;
			this.autoRegressionCoeffStdErrors = autoRegressionCoeffStdErrors;
			this.movingAverageCoeffStdErrors = movingAverageCoeffStdErrors;
		}

		/**
		 * @return the autoRegressionCoefficients[]
		 */
		public double[] getAutoRegressionCoefficients() {
			return autoRegressionCoefficients;
		}

		/**
		 * @param autoRegressionCoefficients the autoRegressionCoefficients to set
		 * @return the ARIMA summary 
		 */
		protected  ARIMASummary setAutoRegressionCoefficients(double[] autoRegressionCoefficients) {
			this.autoRegressionCoefficients = autoRegressionCoefficients;
			return this;
		}

		/**
		 * @return the movingAverageCoefficients[]
		 */
		public double[] getMovingAverageCoefficients() {
			return movingAverageCoefficients;
		}

		/**
		 * @param movingAverageCoefficients the movingAverageCoefficients to set
		 * @return the ARIMA summary
		 */
		protected  ARIMASummary setMovingAverageCoefficients(double[] movingAverageCoefficients) {
			this.movingAverageCoefficients = movingAverageCoefficients;
			return this;
		}
		
		/**
		 * @return the autoRegressionCoeffStdErrors
		 */
		public double[] getAutoRegressionCoeffStdErrors() {
			return autoRegressionCoeffStdErrors;
		}
		
		/**
		 * @param autoRegressionCoeffStdErrors the autoRegressionCoeffStdErrors to set
		 * @return the ARIMA summary 
		 */
		protected  ARIMASummary setAutoRegressionCoeffStdErrors(double[] autoRegressionCoeffStdErrors) {
		 this.autoRegressionCoeffStdErrors = autoRegressionCoeffStdErrors;
		 return this;
		}
		
		/**
		 * @return the movingAverageCoeffStdErrors
		 */
		public double[] getMovingAverageCoeffStdErrors() {
			return movingAverageCoeffStdErrors;
		}
		
		/**
		 * @param movingAverageCoeffStdErrors the movingAverageCoeffStdErrors to set
		 * @return the ARIMA summary 
		 */
		protected  ARIMASummary setMovingAverageCoeffStdErrors(double[] movingAverageCoeffStdErrors) {
		 this.movingAverageCoeffStdErrors = movingAverageCoeffStdErrors;
		 return this;
		}
	}
}
