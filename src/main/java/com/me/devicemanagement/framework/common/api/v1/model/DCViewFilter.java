/*
 * Holds filter criteria as JSON text: the static mapper parses its input, so bad JSON throws at
 * creation, and the instance mapper returns a fresh JSONObject on each call.
 */
package com.me.devicemanagement.framework.common.api.v1.model;

import org.json.JSONObject;

public class DCViewFilter {

    private final String criteriaJSON;

    private DCViewFilter(String criteriaJSON) {
        this.criteriaJSON = criteriaJSON;
    }

    public static DCViewFilter dcViewFilterMapper(String json) {
        return new DCViewFilter(new JSONObject(json).toString());
    }

    public JSONObject dcViewFilterMapper() {
        return new JSONObject(criteriaJSON);
    }
}
