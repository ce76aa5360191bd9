package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

/**
 * The result of a forecast query: the JSON array of per-column results, errors, anomaly profiles
 * or the multivariate result, read back by the platform through QueryResponse.
 */
public class QueryResult extends QueryResponse {

	/**
	 * @param forecasts the result array
	 * @return the query result
	 */
	public QueryResult setForecasts(JSONArray forecasts) {
		setResponse(forecasts);
		return this;
	}
}
