package com.norvatia.ml.timeseries.multivariateforecast;

/**
 * Lag layout of one dependent variable's regression in the VAR / VARMA fit: the lags per design
 * column, their sum (lagged design columns) and their maximum (leading rows lost).
 */
public class VariableLags {

	/** The dependent variable, in the reduced variable space. */
	private int variableIndex;

	/** The lags per design column, in design order. */
	private int[] lags;

	/** The indices of the variables this one regresses on; may be null. */
	private int[] eachFeatureRelationIndices;

	/** The sum of lags. */
	private int sumOfLags;

	/** The largest lag. */
	private int maxOfLags;

	/**
	 * @param variableIndex the dependent variable
	 * @return the variable lags
	 */
	public VariableLags setVariableIndex(int variableIndex) {
		this.variableIndex = variableIndex;
		return this;
	}

	/**
	 * @param lags the lags per design column
	 * @return the variable lags
	 */
	public VariableLags setLags(int[] lags) {
		this.lags = lags;
		return this;
	}

	/**
	 * @param eachFeatureRelationIndices the related variables, null or empty when none
	 * @return the variable lags
	 */
	public VariableLags setEachFeatureRelationIndices(int[] eachFeatureRelationIndices) {
		this.eachFeatureRelationIndices = eachFeatureRelationIndices;
		return this;
	}

	/**
	 * @param sumOfLags the sum of lags
	 * @return the variable lags
	 */
	public VariableLags setSumOfLags(int sumOfLags) {
		this.sumOfLags = sumOfLags;
		return this;
	}

	/**
	 * @param maxOfLags the largest lag
	 * @return the variable lags
	 */
	public VariableLags setMaxOfLags(int maxOfLags) {
		this.maxOfLags = maxOfLags;
		return this;
	}

	/**
	 * @return the lags per design column, as given to setLags
	 */
	public int[] getLags() {
		return lags;
	}

	/**
	 * @return the sum of lags
	 */
	public int getSumOfLags() {
		return sumOfLags;
	}

	/**
	 * @return the largest lag
	 */
	public int getMaxOfLags() {
		return maxOfLags;
	}
}
