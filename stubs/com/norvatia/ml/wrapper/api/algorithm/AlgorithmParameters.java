// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api.algorithm;

import org.json.JSONObject;

/**
 * Base of the parameters handed to a trainer or a query.
 */
public class AlgorithmParameters {

    /**
     * The parameters as JSON; subclasses that have something to show override it.
     */
    public JSONObject toJSON() {
        return new JSONObject();
    }
}
