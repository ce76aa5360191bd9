package com.norvatia.ml.timeseries.arima;

/**
 * One ARIMA stage: the lag (1 for the non-seasonal stage, the period s for a seasonal one) and the
 * orders p, d and q. A null order is estimated. The same class carries exact controls and upper
 * limits ("max" controls). Plain fields, so the forecast cache can store it.
 */
public class ARIMAControls {

	/** The lag; 1 means non-seasonal (or "use the frequency" for a single seasonal control). */
	private Integer lag = 1;

	/** The order for auto regression (p). */
	private Integer orderForAutoRegression = null;

	/** The order for differencing (d, or D in a seasonal stage). */
	private Integer orderForDifferencing = null;

	/** The order for moving average (q). */
	private Integer orderForMovingAverage = null;

	/**
	 * @return the lag, 1 by default
	 */
	public Integer getLag() {
		return lag;
	}

	/**
	 * @param lag the lag to set
	 * @return the ARIMA controls
	 */
	public ARIMAControls setLag(Integer lag) {
		this.lag = lag;
		return this;
	}

	/**
	 * @return p, null when it is to be estimated
	 */
	public Integer getOrderForAutoRegression() {
		return orderForAutoRegression;
	}

	/**
	 * @param orderForAutoRegression p, null to estimate it
	 * @return the ARIMA controls
	 */
	public ARIMAControls setOrderForAutoRegression(Integer orderForAutoRegression) {
		this.orderForAutoRegression = orderForAutoRegression;
		return this;
	}

	/**
	 * @return d, null when it is to be estimated
	 */
	public Integer getOrderForDifferencing() {
		return orderForDifferencing;
	}

	/**
	 * @param orderForDifferencing d, null to estimate it
	 * @return the ARIMA controls
	 */
	public ARIMAControls setOrderForDifferencing(Integer orderForDifferencing) {
		this.orderForDifferencing = orderForDifferencing;
		return this;
	}

	/**
	 * @return q, null when it is to be estimated
	 */
	public Integer getOrderForMovingAverage() {
		return orderForMovingAverage;
	}

	/**
	 * @param orderForMovingAverage q, null to estimate it
	 * @return the ARIMA controls
	 */
	public ARIMAControls setOrderForMovingAverage(Integer orderForMovingAverage) {
		this.orderForMovingAverage = orderForMovingAverage;
		return this;
	}

	/**
	 * Parameters this stage estimates, p + q (an order not yet known counts as 0). The constant and
	 * the exogenous coefficients are counted by the caller.
	 *
	 * @return the hyperparameter count
	 */
	public int getHyperparameterCount() {
		return ((orderForAutoRegression == null) ? 0 : orderForAutoRegression)
				+ ((orderForMovingAverage == null) ? 0 : orderForMovingAverage);
	}
}
