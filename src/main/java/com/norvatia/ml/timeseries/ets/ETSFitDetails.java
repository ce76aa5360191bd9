package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;

/**
 * The chosen exponential smoothing fit: fitted history followed by the forecast, its indicators and
 * its model.
 */
public class ETSFitDetails {

	/** Fitted history followed by the forecast points. */
	private double[] estimate;

	/** The performance indicators of the chosen model. */
	private PerformanceIndicators performanceIndicators;

	/** The model reported for this fit. */
	private ETSParameters.ETSModel etsModel;

	/**
	 * @param estimate fitted history followed by the forecast points
	 * @param performanceIndicators the indicators of the model
	 * @param etsModel the model
	 */
	public ETSFitDetails(double[] estimate, PerformanceIndicators performanceIndicators, ETSParameters.ETSModel etsModel) {
		this.estimate = estimate;
		this.performanceIndicators = performanceIndicators;
		this.etsModel = etsModel;
	}

	/**
	 * @return fitted history followed by the forecast points
	 */
	public double[] getEstimate() {
		return estimate;
	}

	/**
	 * @return the performance indicators of the chosen model
	 */
	public PerformanceIndicators getPerformanceIndicators() {
		return performanceIndicators;
	}

	/**
	 * Replaces the reported model (the flat-series path fits SIMPLE_ES but reports the configured
	 * model).
	 *
	 * @param etsModel the model to report
	 * @return the ETS fit details
	 */
	public ETSFitDetails setETSModel(ETSParameters.ETSModel etsModel) {
		this.etsModel = etsModel;
		return this;
	}

	/**
	 * @return the model reported for this fit
	 */
	public ETSParameters.ETSModel getETSModel() {
		return etsModel;
	}
}
