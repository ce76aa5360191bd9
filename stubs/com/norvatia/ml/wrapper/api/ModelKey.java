// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api;

/**
 * Identifies a model: its id and the id of the user who owns it.
 */
public class ModelKey {

    private final String modelId;
    private final String userId;

    public ModelKey(String modelId, String userId) {
        this.modelId = modelId;
        this.userId = userId;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * The user id, used to place the model in the store.
     */
    public String getZUID() {
        return userId;
    }
}
