// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;

/**
 * What a trainer gets: the model key and the training or update data (a TimeSeriesData).
 */
public class TrainerParameters {

    private final ModelKey modelKey;
    private final Object data;

    public TrainerParameters(ModelKey modelKey, Object data) {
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
