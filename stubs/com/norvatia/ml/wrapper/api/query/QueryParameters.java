// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;

/**
 * What a query gets: the model key and the query data (a TimeSeriesData).
 */
public class QueryParameters {

    private final ModelKey modelKey;
    private final Object data;

    public QueryParameters(ModelKey modelKey, Object data) {
        this.modelKey = modelKey;
        this.data = data;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public Object getData() {
        return data;
    }
}
