/*
 * Holds one parsed JSON reply object, set by the constructor and read back through getResponse.
 */
package com.ebay.app.networking.utils;

import org.json.JSONObject;

public class JSONResponse extends NetResponse {
    //The JSON object
    protected JSONObject response;

    public JSONResponse(JSONObject response) {
        super();
        this.response = response;
    }

    public JSONObject getResponse() {
        return response;
    }

}
