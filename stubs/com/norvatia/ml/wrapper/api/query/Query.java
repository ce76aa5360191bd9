// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Base of a model query. The platform calls query, which hands on to the subclass's queryModel.
 */
public abstract class Query {

    public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        return queryModel(queryParameters, algorithmParameters, storage);
    }

    protected abstract QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException;
}
