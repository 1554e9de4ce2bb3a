// Stand-in for the Facebook SDK's GraphResponse: the JSON that the Graph API answered, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() { return jsonObject; }

    @Override
    public String toString() { return "{Response: " + (error == null ? jsonObject : "error: " + error) + "}"; }
}
