// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api.query;

import org.json.JSONArray;

/**
 * Result of a query; the platform reads the JSON array back to hand it to its user.
 */
public class QueryResponse {

    private JSONArray response;

    public JSONArray getResponse() {
        return response;
    }

    protected void setResponse(JSONArray response) {
        this.response = response;
    }
}
