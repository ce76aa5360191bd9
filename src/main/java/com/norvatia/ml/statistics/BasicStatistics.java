package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.StatUtils;

public class BasicStatistics implements Serializable{


	private static final long serialVersionUID = 1L;
	/**
	 * When the variance is near zero, the thresholds use this fraction of the mean's size as the spread.
	 * For example, mean 200 and severity factor 2 give 200 ± 10.
	 */
	private static final double ZERO_VARIANCE_ERROR =0.025;
	private static final double MEAN_CONSTANT = 0.5;
	/**
	 * Variances below this count as zero in isZeroVariance.
	 */
	private static final double IS_ZERO_VARIANCE_EPSILON =1e-10;
	private int population;
	private double mean;
	private double variance;
	
	

	
	public BasicStatistics() {
		
	}

	/**
	 * Instantiates a new basic statistics.
	 * 
	 * @param inputArray the input array
	 * @throws MLException the ML exception
	 */
	public BasicStatistics(double[] inputArray) throws MLException {
		if (inputArray == null)
			throw new MLException("inputArray cannot be null ! ", null);
		if (inputArray.length == 0) 
			throw new MLException("inputArray is empty ! ", null);
		population = inputArray.length;
		double previousMean = 0.0;
		double previousVariance = 0.0;
		mean = inputArray[0];
		variance = 0.0;
		for (int index = 1; index < population; index++) {
			previousMean = mean;
			previousVariance = variance;
			// The previous mean must be kept, because the variance step uses both the old and the
			// new mean.
			mean = (mean * index + inputArray[index]) / (index + 1);
			variance = (((index - 1) * previousVariance + (inputArray[index] - mean)
					* (inputArray[index] - previousMean))) / (index);
		}
	}

	/**
	 * Method to update statistics with one more value.
	 * 
	 * @param currentValue the current value
	 */
	public void updateStatistics(double currentValue) {
		// Adds one value with the same running update as the constructor. The population is
		// incremented last because the formulas use the old count.
		double previousMean = mean;
		mean = (mean * population + currentValue) / (population + 1);
		variance = population == 0 ? 0.0 : (((population - 1) * variance + (currentValue - mean)
				* (currentValue - previousMean))) / (population);
		population++;
	}

	/**
	 * Deviation percentage.
	 *
	 * @param currentValue the current value
	 * @return the int
	 */
	public int getDeviationPercentage(double currentValue) {
		// Gives the percent change in the mean if the value were added, truncated toward zero. For
		// example, mean 10 over 4 values plus 15 gives a new mean of 11, which is 10.
		double currentMean = (mean * population + currentValue)
				/ (population + 1);
		double changeInMean = Math.abs(mean - currentMean);
		return (int) ((changeInMean / Math.abs(mean)) * 100);
	}

	/**
	 * Method to get the upper threshold based on severity factor (Sf) of signal.
	 * 
	 * <pre> mean+(Sf*sigma) </pre>
	 * @param severityFactor the severity factor
	 * @return the upper threshold
	 */
	public double getUpperThreshold(double severityFactor) {
		return mean + severityFactor * (isZeroVariance() ? Math.abs(mean) * ZERO_VARIANCE_ERROR : getStandardDeviation());
	}

	/**
	 * Method to get the lower threshold based on severity factor (Sf) of signal .
	 *
	 * <pre> mean-(Sf*sigma) </pre>
	 *
	 * @param severityFactor the severity factor
	 * @return the lower threshold
	 */
	public double getLowerThreshold(double severityFactor) {
		return mean - severityFactor * (isZeroVariance() ? Math.abs(mean) * ZERO_VARIANCE_ERROR : getStandardDeviation());
	}

	/**
	 * Gets the mean of signal.
	 *
	 * @return the mean
	 */
	public double getMean() {
		return mean;
	}

	/**
	 * Gets the variance of signal.
	 *
	 * @return the variance
	 */
	public double getVariance() {
		return variance;
	}

	/**
	 * Gets the standard deviation of signal.
	 *
	 * @return the standard deviation
	 */
	public double getStandardDeviation() {
		return Math.sqrt(variance);
	}

	/**
	 * Method to check for close to nought variance.
	 * 
	 * @return true if the variance is close to nought
	 */
	public boolean isZeroVariance() {
		
		// NaN and infinite variances are not treated as zero, so the thresholds fall through to
		// the standard deviation path.
		if(Double.isNaN(variance)) return false;
		if(Double.isInfinite(variance)) return false;
		return ( variance < IS_ZERO_VARIANCE_EPSILON );
	}

	/**
	 * Mean centers the signal passed by the input array in place, using the stored mean.
	 *
	 * @param inputArray the signal array
	 */
	public void meanCenteredSignal(double[] inputArray) {
		int signalDimension = inputArray.length;
		for (int eachIndex = 0; eachIndex < signalDimension; eachIndex++) {
			inputArray[eachIndex] = (inputArray[eachIndex] - mean);
		}
	}

	/**
	 * Gets the contextual significance.
	 *
	 * @param datapoints the datapoints
	 * @return the contextual significance
	 */
	public static double getContextualSignificance(double[] datapoints) {
		int distributionSize = datapoints.length-1;
		double mean = StatUtils.mean(datapoints, 0, distributionSize);
		double stdev = Math.sqrt(StatUtils.variance(datapoints,mean, 0, distributionSize));
		// A flat history cannot build a normal distribution. The result is 0.5 when the point
		// equals the mean, 1 when it is above and 0 when it is below.
		if(stdev ==0){
			if(datapoints[distributionSize] == mean) return MEAN_CONSTANT;
			else return (datapoints[distributionSize]>mean)?1:0;
		}
		NormalDistribution distribution = new NormalDistribution(mean, stdev);
		return distribution.cumulativeProbability(datapoints[distributionSize]);
	}

	/**
	 * Gets the confidence score.
	 *
	 * @param contextualSignificance the contextual significance
	 * @return the confidence score
	 */
	public static double getConfidenceScore(double contextualSignificance) {
		// Maps a significance in [0,1] to [0,1] by distance from 0.5. Both 0.9 and 0.1 give 0.8,
		// and 0.5 gives 0.
		return Math.abs((contextualSignificance-MEAN_CONSTANT)*2);
	}
}
