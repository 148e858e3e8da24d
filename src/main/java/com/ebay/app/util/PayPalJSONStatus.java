/*
 * getJSONFromUrl fetches the reply as a JSONObject and isSuccessful checks it, so a caller runs
 * them in that order. A failed fetch gives null, which isSuccessful treats as not successful.
 */
package com.ebay.app.util;

import android.util.Log;

import com.ebay.app.networking.NetworkUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Calls a PayPal confirmation URL and reads the JSON status it answers with. The payment went
 * through when the reply's "status" is "success" (any case).
 */
public class PayPalJSONStatus {

    private static final String TAG = PayPalJSONStatus.class.getSimpleName();
    private static final String STATUS = "status";
    private static final String SUCCESS = "success";

    /**
     * Blocking GET; returns null when the call fails or the reply is not a JSON object.
     */
    public JSONObject getJSONFromUrl(String url) {
        JSONObject json = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            // getInputStream throws an IOException for an error HTTP status, which lands in the
            // catch and leaves json null.
            InputStream in = connection.getInputStream();
            String body = NetworkUtils.streamToString(in);
            in.close();
            json = new JSONObject(body);
        } catch (Exception e) {
            Log.e(TAG, "getJSONFromUrl: unable to read JSON status from " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return json;
    }

    public boolean isSuccessful(JSONObject json) {
        // A missing status never matches, so {"status":"pending"} gives false and
        // {"status":"SUCCESS"} gives true.
        return json != null && SUCCESS.equalsIgnoreCase(json.optString(STATUS));
    }
}
