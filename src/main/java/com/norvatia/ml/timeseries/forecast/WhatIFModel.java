/*
 * Carries the timestamps, values and ARIMA fit details between ForecastTrainer's What-IF training
 * and parameter updates, with setters returning this for chaining.
 */
package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.timeseries.arima.ARIMAFitDetails;

import java.util.ArrayList;

public class WhatIFModel {
    
     /**
      * Package-private fields hold the caller's lists themselves, not copies.
      */
     ArrayList<Long> time = null;
	
	 ArrayList<Double> series = null;
    
     ARIMAFitDetails fitDetails = null;

	protected ArrayList<Long> getTime() {
		return time;
	}

	protected WhatIFModel setTime(ArrayList<Long> time) {
		this.time = time;
		return this;
	}

	protected ArrayList<Double> getSeries() {
		return series;
	}

	protected WhatIFModel setSeries(ArrayList<Double> series) {
		this.series = series;
		return this;
	}

	public ARIMAFitDetails getFitDetails() {
		return fitDetails;
	}

	protected WhatIFModel setFitDetails(ARIMAFitDetails fitDetails) {
		this.fitDetails = fitDetails;
		return this;
	}

    
    
}
