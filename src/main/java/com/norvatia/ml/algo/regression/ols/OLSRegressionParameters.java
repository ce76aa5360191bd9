package com.norvatia.ml.algo.regression.ols;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Regression configuration: the candidate models (none = no choice made), the polynomial degree,
 * whether the intercept is left out and whether another model may replace the given one.
 */
public class OLSRegressionParameters {

	/**
	 * The regression models, fitted by least squares on (transformed) data.
	 */
	public enum RegressionModel {

		/** y = a + b x */
		LINEAR,

		/** y = a e^(b x) */
		EXPONENTIAL,

		/** y = a + b x + c x^2 + ... */
		POLYNOMIAL,

		/** y = a x^b */
		POWER
	}

	/**
	 * {LINEAR}. Shared: setRegressionModels copies it, nothing may modify it.
	 */
	public static final LinkedHashSet<RegressionModel> LINEAR_MODEL = new LinkedHashSet<>(
			Arrays.asList(RegressionModel.LINEAR));

	/**
	 * Every model but POLYNOMIAL. Shared: setRegressionModels copies it, nothing may modify it.
	 */
	public static final LinkedHashSet<RegressionModel> NON_POLYNOMIAL_MODELS = new LinkedHashSet<>(
			Arrays.asList(RegressionModel.LINEAR, RegressionModel.EXPONENTIAL, RegressionModel.POWER));

	/** The candidate models; null when no choice was made. */
	private LinkedHashSet<RegressionModel> regressionModels = null;

	/** The polynomial degree; null when not given. */
	private Integer degree = null;

	/** True to fit without an intercept. */
	private boolean noIntercept = false;

	/** True when another model may replace the given one. */
	private boolean allowAlternativeModel = true;

	/**
	 * The given model becomes the only candidate.
	 *
	 * @param regressionModel the model
	 * @return the regression parameters
	 */
	public OLSRegressionParameters setRegressionModel(RegressionModel regressionModel) {
		this.regressionModels = new LinkedHashSet<>();
		this.regressionModels.add(regressionModel);
		return this;
	}

	/**
	 * Replaces the candidates by a copy of the given set (the shared sets above are passed in
	 * here and must stay as they are).
	 *
	 * @param regressionModels the candidate models, null for no choice
	 * @return the regression parameters
	 */
	public OLSRegressionParameters setRegressionModels(LinkedHashSet<RegressionModel> regressionModels) {
		this.regressionModels = (regressionModels == null) ? null : new LinkedHashSet<>(regressionModels);
		return this;
	}

	/**
	 * @return the candidate models, null when no choice was made
	 */
	public LinkedHashSet<RegressionModel> getRegressionModels() {
		return regressionModels;
	}

	/**
	 * @return the polynomial degree, null when not given
	 */
	public Integer getDegree() {
		return degree;
	}

	/**
	 * @return true when the fit has no intercept
	 */
	public boolean isNoIntercept() {
		return noIntercept;
	}

	/**
	 * @param noIntercept true to fit without an intercept
	 * @return the regression parameters
	 */
	public OLSRegressionParameters setNoIntercept(boolean noIntercept) {
		this.noIntercept = noIntercept;
		return this;
	}

	/**
	 * @return true (the default) when another model may replace the given one
	 */
	public boolean isAllowAlternativeModel() {
		return allowAlternativeModel;
	}

	/**
	 * @param allowAlternativeModel false to keep the given model
	 * @return the regression parameters
	 */
	public OLSRegressionParameters setAllowAlternativeModel(boolean allowAlternativeModel) {
		this.allowAlternativeModel = allowAlternativeModel;
		return this;
	}
}
