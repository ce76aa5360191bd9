package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * The Class AutoCorrelationAnalysis.
 */
public class AutoCorrelationAnalysis {
	
	/** The Constant MIN_OBSERVATIONS. */
	private static final int MIN_OBSERVATIONS = 6;
	
	/** The Constant CONFIDENCE_LEVEL. */
	private static final double CONFIDENCE_LEVEL = .95;

	/** The optimal order for auto regression. */
	private int optimalOrderForAutoRegression = 0;
	
	/** The optimal order for moving average. */
	private int optimalOrderForMovingAverage = 0;
	
	/** The lag vs autocorrelation factors. */
	private double[] lagVsACF = null;
	
	/** The lag vs partial autocorrelation factors. */
	private double[] lagVsPACF = null;
	
	/** The lag vs autocovariance factors. */
	private double[] lagVsACVF = null;
	
	/**
	 * Optimize orders for AR and MA.
	 *
	 * @param signal the signal
	 * @throws MLException the ML exception
	 */
	public void optimizeOrdersForARandMA(double[] signal) throws MLException {
		// The orders are read from this signal's own plots.
		populateAutoCorrelationAndCovariancePlots(signal);
		double confidenceMargin = confidenceMargin(signal, CONFIDENCE_LEVEL);
		// A positive lag-1 ACF takes the AR order from the PACF cut-off and sets MA to 0.
		// Otherwise MA comes from the ACF cut-off from lag 1 and AR is 0.
		if(lagVsACF[1] > 0) {
			optimalOrderForAutoRegression = cutOff(lagVsPACF, confidenceMargin);
			optimalOrderForMovingAverage = 0;
		} else {
			optimalOrderForAutoRegression = 0;					
			optimalOrderForMovingAverage = cutOff(Arrays.copyOfRange(lagVsACF,1,lagVsACF.length),confidenceMargin);
		}		
	}
	
	/**
	 * Counts the leading correlation factors whose magnitude exceeds the confidence margin.
	 *
	 * @param correlationFactors the correlation factors
	 * @param confidenceMargin the confidence margin
	 * @return the int
	 */
	private int cutOff(double[] correlationFactors, double confidenceMargin) {
		int lag =0;
		for(double eachFactor : correlationFactors) {
			// Written as a negated comparison so that a NaN factor also stops the count.
			if(!(Math.abs(eachFactor) > confidenceMargin)) break;
			lag++;
		}
		return lag;
	}
	
	/**
	 * Confidence margin.
	 *
	 * @param series the series
	 * @param confidenceLevel the confidence level
	 * @return the double
	 * @throws MLException the ML exception
	 */
	public static double confidenceMargin(double[] series, double confidenceLevel) throws MLException {
		preCheck(series);
		// The margin is |z| for (1 - level)/2 divided by sqrt(n). At a level of 0.95, |z| is about
		// 1.96, so 100 observations give about 0.196.
		return Math.abs(new NormalDistribution().inverseCumulativeProbability((1.0 - confidenceLevel) / 2.0))
					   / Math.sqrt(series.length);
	}
	
	/**
	 * Populate auto correlation and covariance plots.
	 *
	 * @param series the series
	 * @throws MLException the ML exception
	 */
	public void populateAutoCorrelationAndCovariancePlots(double[] series) throws MLException {
		preCheck(series);
		int observations = series.length;
		int maxLag = maxLag(observations);
		BasicStatistics stats = new BasicStatistics (series);
		double mean = stats.getMean();
		double stdev = stats.getStandardDeviation();
		lagVsACF = new double[maxLag+1];
		lagVsPACF=new double[maxLag+1];
		lagVsACVF = new double[maxLag+1];
		double acf = 0.0;
		double lagStdev = 0.0;
		for(int eachLag = 0; eachLag<= maxLag; eachLag++) {
			acf = 0.0;
			// The deviation of the tail starting at the lag is used in the ACF denominator.
			lagStdev = new BasicStatistics(Arrays.copyOfRange(series, eachLag, observations)).getStandardDeviation();
			for(int eachObservation = eachLag; eachObservation <observations;eachObservation++ ) {
				acf += ( series[eachObservation] - mean ) * ( series[eachObservation - eachLag ] - mean );
			}
			// The ACVF divides by the full count n at every lag, not by n minus the lag.
			lagVsACVF[eachLag] = acf/observations;
			// A series or tail without variance has no correlation to measure: 0 instead of 0/0.
			lagVsACF[eachLag] = stdev*lagStdev == 0 ? 0.0 : acf/(stdev*lagStdev*observations);
			try {
				// The PACF value is the coefficient at index eachLag. A failure stores 0.0 so the
				// loop continues.
				lagVsPACF[eachLag] = AutoRegression.autoRegression(series, eachLag)[eachLag]; 
			} catch(MLException exception) {
				lagVsPACF[eachLag] = 0.0;
			}
			
		}
		// Drops lag 0, so index 0 becomes lag 1. The PACF has maxLag entries, while the ACF and
		// ACVF keep maxLag + 1.
		lagVsPACF = Arrays.copyOfRange(lagVsPACF, 1, maxLag+1);
	}
	
	/**
	 * Method to get lag vs ACF relation.
	 *
	 * @param series the series
	 * @param maxLag the maximum lag value, a default is used when not positive
	 * @return the array of ACFs
	 * @throws MLException the ML exception
	 */
	public static double[] lagsVsACFs(double[] series, int maxLag) throws MLException {
		// Index i of the result holds lag i + 1.
		if(maxLag<=0) maxLag = maxLag(series.length);
		
		double[] acfs =new double[maxLag];
		for(int eachLag = 1; eachLag<= maxLag; eachLag++) {
			acfs[eachLag-1] = acf(series, eachLag);
		}
		return acfs;
	}
	
	/**
	 * Method to get lag vs PACF relation.
	 *
	 * @param series the series
	 * @param maxLag the maximum lag value, a default is used when not positive
	 * @return the array of PACFs
	 * @throws MLException the ML exception
	 */
	public static double[] lagsVsPACFs(double[] series, int maxLag) throws MLException {
		if(maxLag<=0) maxLag = maxLag(series.length);
		
		double[] pacfs =new double[maxLag];
		for(int eachLag = 1; eachLag<= maxLag; eachLag++) {
			pacfs[eachLag-1] = pacf(series, eachLag);
		}
		return pacfs;
	}
	
	
	/**
	 * Acf.
	 *
	 * @param series the series
	 * @param lag the lag
	 * @return the double
	 * @throws MLException the ML exception
	 */
	private static double acf(double[] series, int lag) throws MLException {
		// A null or empty series throws through BasicStatistics, since this path skips preCheck.
		BasicStatistics stats = new BasicStatistics (series);
		int observations = series.length;
		double mean = stats.getMean();
		double stdev = stats.getStandardDeviation();
		double lagStdev = new BasicStatistics(Arrays.copyOfRange(series, lag, observations)).getStandardDeviation();
		double acf = 0.0;
		for(int eachObservation = lag; eachObservation <observations;eachObservation++ ) {
			acf += ( series[eachObservation] - mean ) * ( series[eachObservation - lag ] - mean );
		}
		return acf/(stdev*lagStdev*observations);
	}
	
	/**
	 * Pacf.
	 *
	 * @param series the series
	 * @param lag the lag
	 * @return the double
	 * @throws MLException the ML exception
	 */
	private static double pacf(double[] series, int lag) throws MLException {
		return AutoRegression.autoRegression(series, lag)[lag];
	}
	
	/**
	 * Gets the max lag.
	 *
	 * @param observations the observations
	 * @return the max lag
	 */
	public static int maxLag(int observations) {
		// For example, 20 observations give 10, 30 give 14 and 100 give 20.
		if ( observations < 30 ) return (observations/2);
		else return (int) (10*Math.log10(observations));
	}
	
	/**
	 * Pre check.
	 *
	 * @param series the series
	 * @throws MLException the ML exception
	 */
	private static void preCheck(double[] series) throws MLException {
		// Null or fewer than 6 observations throw a BAD_REQUEST.
		if ( series != null && series.length >= MIN_OBSERVATIONS ) return;
		throw new MLException ( StatusCode.BAD_REQUEST,
		                        "4069, Insuffient observations for AutoCorrelation analysis !", null);
	}

	/**
	 * Gets the optimal order for auto regression.
	 *
	 * @return the optimalOrderForAutoRegression
	 */
	public int getOptimalOrderForAutoRegression() {
		return optimalOrderForAutoRegression;
	}

	/**
	 * Gets the optimal order for moving average.
	 *
	 * @return the optimalOrderForMovingAverage
	 */
	public int getOptimalOrderForMovingAverage() {
		return optimalOrderForMovingAverage;
	}
	
	/**
	 * Gets the lags vs ACF.
	 *
	 * @return the lagVsACF
	 */
	public double[] getLagsVsACFs() {
		return lagVsACF;
	}

	/**
	 * Gets the lags vs PACF.
	 *
	 * @return the lagVsPACF
	 */
	public double[] getLagsVsPACFs() {
		return lagVsPACF;
	}

	/**
	 * Gets the lags vs ACVF.
	 *
	 * @return the lagVsACVF
	 */
	public double[] getLagsVsACVFs() {
		return lagVsACVF;
	}
}
