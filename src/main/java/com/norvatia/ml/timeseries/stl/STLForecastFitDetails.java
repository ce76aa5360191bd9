package com.norvatia.ml.timeseries.stl;

import com.norvatia.ml.timeseries.forecast.ForecastParameters;

/**
 * What an STL forecast reports about its fit: the mean and length of the history and the STL
 * model (additive or multiplicative) that produced it.
 */
public class STLForecastFitDetails {

	/** The mean of the history. */
	private double mean;

	/** The number of historical points. */
	private int historicalPoints;

	/** The STL model. */
	private ForecastParameters.STLModel stlModel;

	/**
	 * @param mean the mean of the history
	 * @param historicalPoints the number of historical points
	 * @param stlModel the STL model
	 */
	public STLForecastFitDetails(double mean, int historicalPoints, ForecastParameters.STLModel stlModel) {
		this.mean = mean;
		this.historicalPoints = historicalPoints;
		this.stlModel = stlModel;
	}

	/**
	 * @return the STL model
	 */
	public ForecastParameters.STLModel getSTLModel() {
		return stlModel;
	}
}
