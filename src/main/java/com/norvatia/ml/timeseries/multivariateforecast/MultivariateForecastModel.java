/*
 * Lists the multivariate model kinds whose names MultivariateForecast.toJSON writes out.
 */
package com.norvatia.ml.timeseries.multivariateforecast;

public enum MultivariateForecastModel {
	VAR, VARX, VARMA, VARMAX;
}
